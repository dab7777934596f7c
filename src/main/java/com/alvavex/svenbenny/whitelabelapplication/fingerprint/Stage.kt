package com.alvavex.svenbenny.whitelabelapplication.fingerprint

/**
 * The stages of the fingerprint dialog.
 */
enum class Stage {
    FINGERPRINT
}
