/*
 * Shows the revoke_error string as a long Toast in the given activity. Kinds 0 and 1 do the same,
 * and any other kind throws NullPointerException.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Activity
import android.widget.Toast

internal class RevokeErrorToast(private val kind: Int, private val activity: Any) : Runnable {
	override fun run() {
		when (kind) {
			0 -> Toast.makeText(activity as Activity, R.string.revoke_error, Toast.LENGTH_LONG).show()
			1 -> Toast.makeText(activity as Activity, R.string.revoke_error, Toast.LENGTH_LONG).show()
			else -> throw NullPointerException()
		}
	}
}
