/*
 * Event carrying one read-only flag, exposed through getLoadUrl.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class LoadUrlAlvaVexLoginDialogEvent(private val loadUrl: Boolean) {
    fun getLoadUrl(): Boolean = loadUrl
}
