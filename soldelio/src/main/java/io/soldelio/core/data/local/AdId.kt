package io.soldelio.core.data.local

/** The advertising ID; [tracking] holds whether the user limited ad tracking. */
data class AdId(val id: String?, val tracking: Boolean?)
