package com.alvavex.svenbenny.whitelabelapplication

import android.content.Context

/**
 * The AlvaVex login base URL, ending in "/".
 */
class AlvaVexLoginUrl(context: Context) {
    val loginUrl: String = context.getString(R.string.alvavex_login_url)
}
