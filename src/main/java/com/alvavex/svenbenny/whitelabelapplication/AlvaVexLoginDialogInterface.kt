/*
 * Shows a full-screen, non-cancelable dialog that signs the user in through a WebView, building
 * the start URL from the fragment arguments and resource flags. onCreate reads the arguments,
 * preferences and URL helper, then registers on the EventBus. onCreateView builds the URL, wires
 * the skip link, the WebView and chrome clients, and loads the page. When a page finishes, flags
 * in LoginPreferences decide whether to dismiss, save the OAuth access token or show an error. A
 * LoadUrlAlvaVexLoginDialogEvent reloads the WebView with the OAuth URL, and onStart and onStop
 * lock and release the screen orientation.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.mibkit.events.SearchPageEvent
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.MIBUtils
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.events.LoadUrlAlvaVexLoginDialogEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveLogOutEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLoaderForIssuesEvent
import de.greenrobot.event.EventBus
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.doAsync

/**
 * Represents the Login Interface
 */

class AlvaVexLoginDialogInterface : DialogFragment() {
    /**
     * Supplies the base login URL; it is read only when the URL type is not 1.
     */
    private var mAlvaVexLoginUrl: AlvaVexLoginUrl? = null
    private var mLoginPreferences: LoginPreferences? = null
    private var mAlertDialog: AlertDialog? = null
    /**
     * Assigned in onCreateView before any WebView callback can read it; reused to retry after a
     * load error and as the target of the custom-view intent.
     */
    private lateinit var mLoginUrl: String
    /**
     * True when either store's single-issue flag is set; it selects which branch of onPageFinished
     * runs.
     */
    private var mSingleIssue: Boolean = false
    private var mSkipLayout: LinearLayout? = null
    private var mSkipText: TextView? = null
    private var mWebView: WebView? = null
    private var mUrl: String? = null
    /**
     * A value of 1 means "use the argument URL" and shows the skip link. Any other value uses the
     * default login URL, including a missing key, because getInt gives 0 for it.
     */
    private var mUrlType: Int? = 0

    /**
     * Pins the activity to its current orientation while the dialog is started. Any value other
     * than portrait, such as undefined or square, maps to landscape.
     */
    private fun lockScreenOrientation() {
        val currentOrientation = resources.configuration.orientation
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Releases the lock set in onStart, letting the sensor choose the orientation again.
     */
    private fun unlockScreenOrientation() {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment across configuration changes; onDestroyView checks this flag.
        retainInstance = true
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        mSingleIssue = resources.getBoolean(R.bool.is_single_issue_app_google) || resources.getBoolean(R.bool.is_single_issue_app_amazon)
        mLoginPreferences = LoginPreferences(activity)
        // The !! throws if the fragment is not yet attached to an activity.
        mAlvaVexLoginUrl = AlvaVexLoginUrl(activity?.applicationContext!!)
        mUrl = arguments?.getString(ALVAVEX_LOGIN_URL)
        mUrlType = arguments?.getInt(ALVAVEX_LOGIN_URL_TYPE)
        // Lets onEventMainThread receive load requests; it is paired with the unregister call in
        // onDestroy.
        EventBus.getDefault().register(this)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back presses and outside taps do not close the dialog; it closes only through the
        // dismiss calls below.
        isCancelable = false
        val view = inflater.inflate(R.layout.login_dialog, container, false)
        //variables that will be appended on the webview
        val postParams = HashMap<String, String>()
        // brand_id and hardware_id go only into the default login URL, never into the type-1 URL.
        var brandId = resources.getString(R.string.brand_id)
        postParams["brand_id"] = brandId
        var hardwareDeviceId = mLoginPreferences!!.deviceId
        postParams["hardware_id"] = hardwareDeviceId

        // Query entries for the type-1 URL. With OpenID enabled and a URL not ending in "logout",
        // they are a 100-character state and a 50-character nonce, and the state is saved to
        // preferences. With OpenID enabled on a logout URL, no entries are added. Without OpenID,
        // only the device locale is added under "lang".
        var data = HashMap<String, String>()
        if ((activity?.resources)?.getBoolean(R.bool.app_enable_open_id) == true) {
            if (MIBUtils.lastSegmentFromUrl(mUrl) != "logout") {
                //save the nonce and state values
                data["state"] = MIBUtils.generateRandomString(100)
                data["nonce"] = MIBUtils.generateRandomString(50)
                mLoginPreferences?.saveOpenIdOAuthState(data["state"])
            }
        } else {
            data["lang"] = ManageOAuth.getInstance(activity?.applicationContext).localeDevice
        }

        // Type 1 with a URL gives that URL plus the data entries. Type 1 without a URL gives "",
        // which also stops the chrome client's intent. Any other type gives loginUrl +
        // "initial_page" plus the brand and hardware ids.
        mLoginUrl = if (mUrlType != null && mUrlType == 1) {
            if (mUrl != null) {
                MIBUtils.addPostEntriesToUrl(mUrl!!, data)
            } else {
                ""
            }
        } else {
            MIBUtils.addPostEntriesToUrl(mAlvaVexLoginUrl!!.loginUrl + LOGIN_INITIAL_PAGE, postParams)
        }


        mWebView = view.findViewById(R.id.login_dialog_webview)
        mWebView?.setBackgroundColor(resources.getColor(android.R.color.white))
        val bar = view.findViewById<ProgressBar>(R.id.login_dialog_loading_progress)
        mSkipLayout = view.findViewById(R.id.skip_layout)
        mSkipText = view.findViewById(R.id.skip)

        // The skip link appears only for the argument-URL flow, so it can be tapped only in that
        // flow.
        if (mUrlType == null || mUrlType != 1) {
            mSkipLayout?.visibility = View.GONE
        } else {
            mSkipLayout?.visibility = View.VISIBLE
        }

        //skip option
        mSkipText?.setOnClickListener(object : View.OnClickListener {
            // Continues as a public user. It clears the issue list, sets the role "Public" in
            // OAuth storage, the fulfillment service and the issue list, switches to the issues
            // screen, then shows the issues loader.
            override fun onClick(v: View?) {

                IssueManager.getInstance()!!.clearProducts() //Clearing the list of issues (if any)
                ManageOAuth.getInstance(activity?.applicationContext).saveOAuthUserRole("Public")
                FulfillmentService.service?.userRole = "Public"
                ManageOAuth.getInstance(activity?.applicationContext).checkUserRole("Public")
                IssueManager.getInstance()!!.updateProductListWithRole("Public")

                val dialog = activity?.supportFragmentManager?.fragments?.filterIsInstance<AlvaVexProgressDialog>()?.firstOrNull() ?: AlvaVexProgressDialog()
                // Only one progress dialog is shown: the one already there, or this new one. The
                // timer below dismisses it.
                if (!AlvaVexProgressDialog.checkDialogExists(activity)) {
                    val args = Bundle()
                    args.putString("message", resources.getString(R.string.skip_option))
                    dialog.arguments = args

                    val fm: FragmentManager? = activity?.supportFragmentManager
                    if (fm != null) {
                        dialog.show(fm, "AlvaVexProgressDialog")
                    }

                }
                // The !! throws if the fragment has been detached before the tap is handled.
                EventBus.getDefault().post(SwitchFragmentEvent(activity?.resources?.getString(R.string.issues_title)!!))
                EventBus.getDefault().post(ShowLoaderForIssuesEvent(true))
                // After 2000 ms, on the Timer's own thread, this dismisses both this dialog and
                // the progress dialog, but only if this dialog is still showing. The
                // logout-removal event is posted in every case.
                Timer().schedule(object : TimerTask() {
                    override fun run() {
                        if (this@AlvaVexLoginDialogInterface.dialog != null && this@AlvaVexLoginDialogInterface.dialog!!.isShowing) {
                            this@AlvaVexLoginDialogInterface.dismiss()
                            dialog.dismiss()
                        }
                        //call to clean logout button if it was also used at any point
                        val removeLogout = RemoveLogOutEvent()
                        removeLogout.setRemove(1)
                        EventBus.getDefault().post(removeLogout)
                    }
                }, 1000 * 2)
            }

        })


        mWebView!!.setWebViewClient(object : AlvavexWebViewClient(activity, 0, -1, null) {
            // Holds the last navigation event. onPageStarted sets PAGE_STARTED and
            // shouldOverrideUrlLoading sets PAGE_REDIRECTED. The spinner is hidden only after a
            // plain start, not after a redirect, and never for about:blank.
            private var webViewPreviousState: Int = 0
            private val PAGE_STARTED = 0x1
            private val PAGE_REDIRECTED = 0x2

            override fun onPageFinished(view: WebView, url: String) {
                if (webViewPreviousState == PAGE_STARTED && url != "about:blank")
                    bar.visibility = View.GONE
                // Checks three preference flags in order and handles only the first one that is
                // true: exitLogin, then oauthExitLogin, then openIdOAuthStateFail. exitLogin is
                // cleared at once, so a later page finish does not repeat this branch.
                if (mLoginPreferences != null && mLoginPreferences!!.exitLogin) {
                    mLoginPreferences?.saveExitLogin(false)
                    if (dialog != null && dialog!!.isShowing)
                        this@AlvaVexLoginDialogInterface.dismiss()
                    //small function to see if all we need to do is start the search page 
                    if (!mSingleIssue) {
                        if (resources.getBoolean(R.bool.app_enable_initial_page)) {
                            if (mLoginPreferences?.sessionToken != null && mLoginPreferences?.sessionToken!!.length > 0)
                                return
                            if (mLoginPreferences?.revokeIssues!!) {
                                mLoginPreferences?.saveRevokeIssues(false)
                                val productsLocalReference = IssueManager.getInstance()?.localProducts
                                // Iterates over a copy, so deleteIssue acts on a snapshot and not
                                // on the live list returned by localProducts.
                                val productsList: ArrayList<ProductInfo>? =
                                        if (productsLocalReference != null)
                                            ArrayList(productsLocalReference)
                                        else
                                            null
                                val shouldDeleteIssues = (productsList != null) && (productsList.size > 0)
                                if (shouldDeleteIssues) {

                                    for (item in productsList!!) {
                                        IssueManager.getInstance()?.deleteIssue(item)
                                    }
                                }

                            }
                        }
                    } else {
                        // With a single issue, a non-empty session token opens the search page by
                        // posting SearchPageEvent with show set to true.
                        if (resources.getBoolean(R.bool.app_enable_initial_page) && mLoginPreferences != null) {
                            if (mLoginPreferences?.sessionToken != null) {
                                if (mLoginPreferences?.sessionToken!!.length > 0) {
                                    val event = SearchPageEvent()
                                    event.show = true
                                    EventBus.getDefault().post(event)
                                }
                            }
                        }
                    }
                } else if (mLoginPreferences != null && mLoginPreferences!!.oauthExitLogin) {
                    // oauthExitLogin is not cleared here. The progress-dialog check ensures that
                    // only a finish with no progress dialog showing starts the token save.
                    if (!AlvaVexProgressDialog.checkDialogExists(activity)) {
                        val dialog = AlvaVexProgressDialog()
                        val args = Bundle()
                        args.putString("message", resources.getString(R.string.login_page_success))
                        dialog.arguments = args
                        val fm: FragmentManager? = activity?.supportFragmentManager
                        if (fm != null) {
                            dialog.show(fm, "AlvaVexProgressDialog")
                        }

                        // Saves the token off the main thread and passes both dialogs so the save
                        // can close them. activity!! throws if the fragment has detached by the
                        // time this runs.
                        doAsync {
                            ManageOAuth.getInstance(activity?.applicationContext!!).saveOAuthAccessToken(activity!!,
                                    this@AlvaVexLoginDialogInterface.dialog, dialog)
                        }
                    }

                } else if (mLoginPreferences != null && mLoginPreferences!!.openIdOAuthStateFail) {
                    // Cleared first, so the revoke error toast appears only once for each failure.
                    mLoginPreferences?.saveOpenIdOAuthStateFail(false)
                    Toast.makeText(activity?.applicationContext,
                            activity?.resources?.getString(R.string.revoke_error),
                            Toast.LENGTH_LONG).show()
                }
            }

            /**
             * Sets the state value if a new page has started
             */
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                webViewPreviousState = PAGE_STARTED
            }

            // Swaps the failed page for about:blank and shows a non-cancelable alert. Its only
            // button reloads mLoginUrl. Each error builds a new AlertDialog and stores it in
            // mAlertDialog.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                //stop loading the web page
                mWebView?.loadUrl("about:blank")
                mAlertDialog = AlertDialog.Builder(activity).create()
                mAlertDialog?.setTitle(resources.getString(R.string.no_internet_dialog_error_title))
                mAlertDialog?.setCancelable(false)
                mAlertDialog?.setCanceledOnTouchOutside(false)
                mAlertDialog?.setMessage(resources.getString(R.string.no_internet_dialog_error_message))
                mAlertDialog?.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.no_internet_dialog_error_button), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        mWebView?.loadUrl(mLoginUrl)
                        dialog.dismiss()
                    }
                })
                mAlertDialog?.show()
                super.onReceivedError(view, errorCode, description, failingUrl)

            }

            // Records the redirect for onPageFinished; whether the URL loads is left to the base
            // client.
            override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {

                //catch if a new page was redirected to
                webViewPreviousState = PAGE_REDIRECTED
                return super.shouldOverrideUrlLoading(view, urlNewString)
            }
        })
        // When a page asks for a full-screen custom view, this also opens mLoginUrl in an outside
        // app through ACTION_VIEW, unless the URL is empty.
        mWebView?.setWebChromeClient(object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                super.onShowCustomView(view, callback)
                if (mLoginUrl != "") {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mLoginUrl)))
                }
            }
        })
        val webSettings = mWebView?.settings

        if (resources.getBoolean(R.bool.override_zoom_in_web_activity)) {
            // A 100 scale together with the wide viewport and overview mode fits the page to the
            // screen width.
            mWebView!!.setInitialScale(100);
            webSettings?.useWideViewPort = true
            webSettings?.loadWithOverviewMode = true
        }

        webSettings?.javaScriptEnabled = true
        //Removing displaying the zoom controls on the screen
        webSettings?.builtInZoomControls = true
        webSettings?.displayZoomControls = false
        webSettings?.setSupportZoom(true)
        //acces local files
        webSettings?.allowFileAccess = true
        webSettings?.domStorageEnabled = true

        // In the type-1 case with no URL, this loads the empty string.
        mWebView?.loadUrl(mLoginUrl)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * For this retained fragment, clears the dialog's dismiss message before the view is
     * destroyed, so tearing down the view does not send it.
     */
    override fun onDestroyView() {
        if (getDialog() != null && retainInstance)
            getDialog()?.setDismissMessage(null);
        super.onDestroyView()

    }

    /**
     * EventBus calls this on the main thread. It does nothing when getLoadUrl is false. It builds
     * its query the same way onCreateView does, but starts from ManageOAuth's oAuthUrl instead of
     * the argument URL and adds no brand or hardware id.
     */
    fun onEventMainThread(event: LoadUrlAlvaVexLoginDialogEvent) {
        if (event.getLoadUrl()) {
            var data = HashMap<String, String>()
            if ((activity?.resources)?.getBoolean(R.bool.app_enable_open_id) == true) {
                if (MIBUtils.lastSegmentFromUrl(ManageOAuth.getInstance(activity?.applicationContext).oAuthUrl()) != "logout") {
                    //save the nonce and state values
                    data["state"] = MIBUtils.generateRandomString(100)
                    data["nonce"] = MIBUtils.generateRandomString(50)
                    if (mLoginPreferences != null) mLoginPreferences?.saveOpenIdOAuthState(data["state"])
                }
            } else {
                data["lang"] = ManageOAuth.getInstance(activity?.applicationContext).localeDevice
            }
            val oAuthUrl = MIBUtils.addPostEntriesToUrl(ManageOAuth.getInstance(activity?.applicationContext).oAuthUrl(), data)
            mWebView?.loadUrl(oAuthUrl)
        }

    }

    override fun onStart() {
        super.onStart()
        // Paired with unlockScreenOrientation in onStop, so the lock lasts only while the dialog
        // is started.
        lockScreenOrientation()
    }

    override fun onStop() {
        super.onStop()
        unlockScreenOrientation()
    }


    companion object {

        const val ALVAVEX_LOGIN_DIALOG = "alvavex_login_dialog"
        // bundle arguments for this dialog
        const val ALVAVEX_LOGIN_URL = "alvavex_login_url"
        const val ALVAVEX_LOGIN_URL_TYPE = "alvavex_login_url_type"
        /**
         * Appended straight onto the base login URL with no separator added here, so the base URL
         * must end with one.
         */
        const val LOGIN_INITIAL_PAGE = "initial_page"

        /**
         * Returns true if any fragment held directly by the given manager is this dialog type. It
         * returns false for a null manager or when no such fragment is found.
         */
        fun checkDialogExists(fm: FragmentManager?): Boolean {
            val fragments: List<Fragment>
            if (fm != null) {
                fragments = fm.fragments
                for (fragment in fragments) {
                    if (fragment is AlvaVexLoginDialogInterface) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
