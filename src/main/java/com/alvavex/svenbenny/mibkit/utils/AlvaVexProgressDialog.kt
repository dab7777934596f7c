package com.alvavex.svenbenny.mibkit.utils

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * A dialog with a spinner and the "message" argument.
 */
class AlvaVexProgressDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val progressDialog = ProgressDialog(activity)
        progressDialog.isIndeterminate = true
        progressDialog.setMessage(arguments?.getString("message"))
        return progressDialog
    }

    companion object {
        /**
         * True when the activity's fragment manager holds a progress dialog; a null activity gives false.
         */
        fun checkDialogExists(activity: FragmentActivity?): Boolean =
                activity?.supportFragmentManager?.fragments?.any { it is AlvaVexProgressDialog } ?: false
    }
}
