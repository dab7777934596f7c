package com.alvavex.svenbenny.mibkit.jsevaluator.interfaces

/**
 * Receives the value of an evaluated script, or the message of its error.
 */
interface JsCallback {
    fun onResult(value: String?)

    fun onError(errorMessage: String?)
}
