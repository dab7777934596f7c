/*
 * Reports a fingerprint match, or an error that arrived while still listening.
 */
package com.alvavex.svenbenny.whitelabelapplication.fingerprint

interface FingerPrintCallback {
    fun onAuthenticated()

    fun onError()
}
