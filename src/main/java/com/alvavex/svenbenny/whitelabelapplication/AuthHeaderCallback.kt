/*
 * Hands the string from a JavaScript evaluation to ManageOAuth.getUserRole, together with the
 * dialog, activity and progress dialog held since construction.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.Dialog
import com.alvavex.svenbenny.mibkit.jsevaluator.interfaces.JsCallback
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import org.jetbrains.anko.doAsync

internal class AuthHeaderCallback(
          private val manageOAuth: ManageOAuth, private val dialog: Dialog, private val activity: Activity, private val progressDialog: AlvaVexProgressDialog) : JsCallback {

	override fun onError(errorMessage: String?) {

	}

	override fun onResult(result: String?) {
		// doAsync runs the call on a background thread, and a null result is passed on unchanged.
		doAsync {
			manageOAuth.getUserRole(result, dialog, activity, progressDialog)
		}
	}

}
