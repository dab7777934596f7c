/*
 * Keeps strings in its own private preferences file; before AlvaVexActivity sets mContext, reads
 * give the default and writes are dropped.
 */
package com.alvavex.svenbenny.applib.util

import android.content.Context
import com.alvavex.svenbenny.applib.AlvaVexActivity

/**
 * URLs kept in the app's SharedPreferences, through AlvaVexActivity.mContext.
 */
object PrefsHelper {
    private const val PREFERENCE_FILE = "com.alvavex.svenbenny.applib.util.PrefsHelper"

    fun readUrl(key: String, defaultValue: String?): String? =
            AlvaVexActivity.mContext?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)?.getString(key, defaultValue) ?: defaultValue

    fun writeUrl(key: String, value: String?) {
        // apply queues the disk write and returns at once, unlike commit.
        AlvaVexActivity.mContext?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)?.edit()?.putString(key, value)?.apply()
    }
}
