package co.bridador.streams.ui

import co.bridador.streams.data.repo.SleeplessRepository

// Captions are enabled whenever a language is given
internal suspend fun setCaptions(repo: SleeplessRepository, lang: String?) {
    // A null lang turns captions off and passes null as the language.
    repo.setCaptions(lang != null, lang)
}
