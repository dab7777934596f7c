package com.alvavex.svenbenny.whitelabelapplication.fingerprint

import android.hardware.fingerprint.FingerprintManager
import android.hardware.fingerprint.FingerprintManager.CryptoObject
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.annotation.RequiresApi
import androidx.fragment.app.DialogFragment

import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateFeaturedContentEvent

import de.greenrobot.event.EventBus

import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

/**
 * A full-screen dialog that is also its own FingerPrintCallback. The helper built in onCreateView
 * reports success to onAuthenticated and failure to onError, while onResume and onPause start and
 * stop listening.
 */
class FingerPrintAuthenticationDialog : DialogFragment(), FingerPrintCallback {
    private var cancelButton: Button? = null
    private var fingerPrintContent: View? = null

    private var loginPreferences: LoginPreferences? = null

    private var fingerPrintUiHelper: FingerPrintUiHelper? = null
    /**
     * Only the FINGERPRINT stage is acted on in this class; the cancel listener, updateStage and
     * onResume all check for it.
     */
    private var mStage = Stage.FINGERPRINT

    /**
     * Stays null unless setCryptoObject is called, and is passed to startListening unchanged.
     */
    private var mCryptoObject: CryptoObject? = null

    /**
     * The when has a single branch, so any stage other than FINGERPRINT leaves the button text as
     * inflated.
     */
    private fun updateStage() {
        when (mStage) {
            Stage.FINGERPRINT -> cancelButton?.setText(resources.getString(R.string.cancel))
        }
    }

    /**
     * On success the fingerprint flag is saved and an auth header request is started, then a
     * success message is shown and both dialogs close after 2000 ms. The non-null assertions on
     * activity throw if the fragment is no longer attached.
     */
    override fun onAuthenticated() {
        ManageOAuth.getInstance(activity?.applicationContext!!).saveFingerPrint(true)

        ManageOAuth.getInstance(activity?.applicationContext!!).getAuthHeader(null,activity!!,null)


        // Reuses an AlvaVexProgressDialog already held by the activity's fragment manager, or else
        // creates one, so the timer below has a dialog to dismiss either way.
        val progressDialog =  activity?.supportFragmentManager?.fragments?.filterIsInstance<AlvaVexProgressDialog>()?.firstOrNull() ?: AlvaVexProgressDialog()
        // Only one progress dialog is shown, so nothing new is added if one already exists; the
        // timer below then closes that one.
        if(!AlvaVexProgressDialog.checkDialogExists(activity)){
            val bundle  = Bundle()

            bundle.putString("message",resources.getString(R.string.login_page_success))

            progressDialog.arguments = bundle

            activity?.let { act ->
                act.supportFragmentManager?.let {
                    progressDialog.show(it,AlvaVexProgressDialog::class.java.simpleName)
                }
            }
        }

        // After 2000 ms the task dismisses this dialog and then the progress dialog; the
        // state-loss variant lets dismissal go ahead even after the activity has saved its state.
        Timer().schedule (object : TimerTask() {
            override fun run() {
                dismissAllowingStateLoss()
                progressDialog.dismissAllowingStateLoss()
            }
        },2000)



    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retaining the instance keeps the stage and crypto object across configuration changes,
        // and onDestroyView checks this flag.
        retainInstance = true
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog)
        loginPreferences = LoginPreferences(activity)
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Back-press and outside touches cannot close the dialog, so only the cancel button or a
        // successful scan closes it in this class.
        isCancelable = false
        val v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false)
        cancelButton = v.findViewById(R.id.cancel_button)
        // Cancelling signs the user out and falls back to the public role
        cancelButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Stored OAuth details are cleared from login preferences, SharedPrefManager and
                // ManageOAuth before the login dialog is shown again.
                if (mStage == Stage.FINGERPRINT) {
                    loginPreferences?.clearOAuthDetails()
                    activity?.applicationContext?.let { SharedPrefManager.getInstance(it).clearOAuth() }
                    activity?.applicationContext?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuth() }
                    activity?.applicationContext?.let { SharedPrefManager.getInstance(it).clearOpenIdOAuthUser() }
                    ManageOAuth.getInstance(activity?.applicationContext).clearOAuthDetails()

                    // The resource flag picks the URL: the OpenID logout URL when enabled,
                    // otherwise ManageOAuth's OAuth URL; both are shown with the value 1.
                    if(activity?.resources?.getBoolean(R.bool.app_enable_open_id)!!) {
                        activity?.let { act ->
                            ManageOAuth.getInstance(activity?.applicationContext).showAlvaVexLoginDialog(
                                act,loginPreferences?.openIdOAuthLogOutUrl,1
                            )
                        }
                    } else {
                        activity?.let { act ->
                            ManageOAuth.getInstance(activity?.applicationContext).showAlvaVexLoginDialog(
                                act,ManageOAuth.getInstance(activity?.applicationContext).oAuthUrl(),1
                            )
                        }
                    }

                    // Products are cleared, the role "Public" is saved and passed to the
                    // fulfillment service, the product list is rebuilt for that role, and featured
                    // content is told to refresh.
                    IssueManager.getInstance()!!.clearProducts()
                    ManageOAuth.getInstance(activity?.applicationContext).saveOAuthUserRole("Public")

                    FulfillmentService.getService()?.setUserRole("Public")

                    IssueManager.getInstance()!!.updateProductListWithRole("Public")

                    EventBus.getDefault().post(UpdateFeaturedContentEvent(true))

                    // The dialog closes 2000 ms later, the same delay used after a successful
                    // scan.
                    Timer().schedule(2000) {
                        this@FingerPrintAuthenticationDialog.dismissAllowingStateLoss()
                    }
                }
            }
        })
        fingerPrintContent = v.findViewById(R.id.fingerprint_container)
        // Without an activity or a manager the helper stays null, and every later helper call is
        // skipped by the safe calls.
        val fingerprintManager = activity?.getSystemService(FingerprintManager::class.java)
        fingerPrintUiHelper = if (activity != null && fingerprintManager != null)
            FingerPrintUiHelper(
                fingerprintManager,
                v.findViewById(R.id.fingerprint_icon),
                v.findViewById(R.id.fingerprint_status),
                this
            ) else null
        updateStage()
        return v
    }

    override fun onDestroyView() {
        // For a retained dialog, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is torn down during a configuration change.
        if (dialog != null && retainInstance) {
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onError() {
        // Listening stops on error and restarts only when onResume runs again.
        fingerPrintUiHelper?.stopListening()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onPause() {
        super.onPause()
        // Paired with onResume, this keeps the sensor listening only while the dialog is in the
        // foreground.
        fingerPrintUiHelper?.stopListening()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onResume() {
        super.onResume()
        if (mStage == Stage.FINGERPRINT) fingerPrintUiHelper?.startListening(
            mCryptoObject
        )
    }

    /**
     * Must be called before onResume for the object to reach startListening.
     */
    fun setCryptoObject(cryptoObject: CryptoObject) {
        mCryptoObject = cryptoObject
    }

    /**
     * A stage set after onCreateView does not change the button text, since updateStage runs only
     * there.
     */
    fun setStage(stage: Stage) {
        mStage = stage
    }

    companion object {
        /**
         * Tag for showing or finding this dialog in a fragment manager.
         */
        const val DIALOG_FRAGMENT_TAG = "FingerPrintAuthenticationDialog"
        const val LOG_TAG =
            "com.alvavex.svenbenny.whitelabelapplication.fingerprint.FingerPrintAuthenticationDialog"
    }
}
