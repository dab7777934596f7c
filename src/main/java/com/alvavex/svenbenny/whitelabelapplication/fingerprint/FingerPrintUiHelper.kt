/*
 * Runs one fingerprint scan at a time and mirrors each sensor callback in the icon and status
 * text. startListening makes a new CancellationSignal and passes this object to
 * FingerprintManager.authenticate as its callback, and stopListening clears and cancels that
 * signal. The signal field also serves as the listening flag. onAuthenticationError shows the
 * error and tells the FingerPrintCallback only while the field is set.
 */
package com.alvavex.svenbenny.whitelabelapplication.fingerprint

import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.alvavex.svenbenny.whitelabelapplication.R

/**
 * Listens to the fingerprint sensor and shows its state in the icon and the status text.
 */
@RequiresApi(Build.VERSION_CODES.M)
class FingerPrintUiHelper(private val fingerprintManager: FingerprintManager,
                          private val icon: ImageView,
                          private val status: TextView,
                          private val callback: FingerPrintCallback) : FingerprintManager.AuthenticationCallback() {
    /**
     * Non-null only between startListening and stopListening. Each scan gets a new signal because
     * a cancelled signal stays cancelled.
     */
    private var cancellationSignal: CancellationSignal? = null

    fun startListening(cryptoObject: FingerprintManager.CryptoObject?) {
        cancellationSignal = CancellationSignal()
        icon.setImageResource(R.drawable.ic_fp_40px)
        status.setText(R.string.fingerprint_hint)
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null)
    }

    fun stopListening() {
        val signal = cancellationSignal
        // Cleared first, so the error that the cancel reports is not shown.
        cancellationSignal = null
        signal?.cancel()
    }

    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
        icon.setImageResource(R.drawable.ic_fingerprint_success)
        status.setText(R.string.fingerprint_success)
        callback.onAuthenticated()
    }

    override fun onAuthenticationFailed() {
        // A finger was read but not matched. The scan goes on, so only the icon and text change
        // and the callback is not told.
        showError(status.resources.getString(R.string.fingerprint_not_recognized))
    }

    override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence?) {
        // Help text is shown like an error but never reaches the callback.
        showError(helpString)
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        // Null here means stopListening ran, so this error is the cancel's own and is dropped.
        if (cancellationSignal != null) {
            showError(errString)
            callback.onError()
        }
    }

    private fun showError(error: CharSequence?) {
        icon.setImageResource(R.drawable.ic_fingerprint_error)
        status.text = error
    }
}
