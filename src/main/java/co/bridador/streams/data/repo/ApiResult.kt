package co.bridador.streams.data.repo

/** The outcome of a repository call for screens that branch on it rather than catch. */
sealed interface ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>
    data class Failure(val error: Throwable) : ApiResult<Nothing>
}
