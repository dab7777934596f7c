/*
 * When fired, this timer task closes a still-visible dialog and its progress dialog, then posts a
 * ShowLogOutEvent on the default EventBus.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Dialog
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLogOutEvent
import de.greenrobot.event.EventBus
import java.util.TimerTask

class LogOutTimerTask(private val dialog: Dialog?,
                      private val progressDialog: AlvaVexProgressDialog?) : TimerTask() {

	override fun run() {
		if (dialog != null) {
			// If the dialog is null or already closed, nothing is dismissed and no event is
			// posted.
			if (dialog.isShowing) {
				dialog.dismiss()
				progressDialog?.dismiss()
				val showLogOutEvent = ShowLogOutEvent()
				showLogOutEvent.show = 1
				EventBus.getDefault().post(showLogOutEvent)
			}
		}
	}

}
