package com.alvavex.svenbenny.mibkit.jsevaluator

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alvavex.svenbenny.mibkit.jsevaluator.interfaces.JsCallback
import org.mozilla.javascript.RhinoException

/**
 * Evaluates JavaScript in Rhino, interpreted, on a thread of its own, and hands the value of the
 * script's last expression (or the error's message) to the callback on the context's main thread.
 */
class JsEvaluator(private val context: Context?) {

    fun evaluate(script: String?, callback: JsCallback) {
        val handler = Handler(context?.mainLooper ?: Looper.getMainLooper())
        Thread {
            val rhino = org.mozilla.javascript.Context.enter()
            try {
                rhino.setInterpretedMode(true)
                rhino.languageVersion = org.mozilla.javascript.Context.VERSION_ES6
                val result = rhino.evaluateString(rhino.initStandardObjects(), script, "JsEvaluator", 1, null)
                val value = org.mozilla.javascript.Context.toString(result)
                handler.post { callback.onResult(value) }
            } catch (e: RhinoException) {
                handler.post { callback.onError(e.message) }
            } finally {
                org.mozilla.javascript.Context.exit()
            }
        }.start()
    }
}
