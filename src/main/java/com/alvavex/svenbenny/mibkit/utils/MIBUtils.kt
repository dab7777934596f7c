package com.alvavex.svenbenny.mibkit.utils

import android.net.Uri
import java.security.SecureRandom

object MIBUtils {
    private const val CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    private val random = SecureRandom()

    /**
     * The last path segment of the URL, or null for a null URL or an empty path.
     */
    fun lastSegmentFromUrl(url: String?): String? = url?.let { Uri.parse(it).lastPathSegment }

    fun generateRandomString(length: Int): String {
        val builder = StringBuilder(length)
        for (i in 0 until length) {
            builder.append(CHARACTERS[random.nextInt(CHARACTERS.length)])
        }
        return builder.toString()
    }

    /**
     * The URL with the entries appended as encoded query parameters; a null URL gives "".
     */
    fun addPostEntriesToUrl(url: String?, entries: Map<String, String>): String {
        if (url == null) {
            return ""
        }
        val builder = Uri.parse(url).buildUpon()
        for ((key, value) in entries) {
            builder.appendQueryParameter(key, value)
        }
        return builder.build().toString()
    }
}
