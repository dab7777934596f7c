/*
 * Wraps a ManageOAuth.getAuthHeader call in a Runnable so it can be posted or scheduled, with the
 * owner and arguments stored untyped and cast when run.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.app.Dialog
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog

internal class AuthHeaderRunnable(
          private val kind: Int, private val owner: Any, private val dialog: Any, private val activity: Any, private val progressDialog: Any) : Runnable {
	override fun run() {
		// Only kinds 0 and 1 are accepted, both making identical calls; other values throw
		// NullPointerException.
		when (kind) {
			0 -> (owner as ManageOAuth).getAuthHeader(dialog as Dialog, activity as Activity, progressDialog as AlvaVexProgressDialog)
			1 -> (owner as ManageOAuth).getAuthHeader(dialog as Dialog, activity as Activity, progressDialog as AlvaVexProgressDialog)
			else -> throw NullPointerException()
		}
	}
}
