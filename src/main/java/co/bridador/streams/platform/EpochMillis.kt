package co.bridador.streams.platform

/** The wall clock, in milliseconds since the epoch. */
fun epochMillis(): Long = System.currentTimeMillis()
