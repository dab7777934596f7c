package com.alvavex.svenbenny.mibkit.jsevaluator

import android.content.Context

class JsFileHandler private constructor() {

    /**
     * The text of the asset at path; null without a context.
     */
    fun loadJs(path: String, context: Context?): String? =
            context?.assets?.open(path)?.bufferedReader()?.use { it.readText() }

    companion object {
        private val instance = JsFileHandler()

        fun getInstance(): JsFileHandler = instance
    }
}
