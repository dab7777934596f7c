package com.alvavex.svenbenny.whitelabelapplication

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.alvavex.fulfillmentkit.apicontrol.model.OAuth
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdOAuth
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdOAuthUser
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.fulfillmentkit.apicontrol.utils.ApiUtils
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.mibkit.jsevaluator.JsEvaluator
import com.alvavex.svenbenny.mibkit.jsevaluator.JsFileHandler
import com.alvavex.svenbenny.mibkit.jsevaluator.interfaces.JsCallback
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.events.LoadUrlAlvaVexLoginDialogEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLoaderForIssuesEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateCategoryLanguageEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateFeaturedContentEvent
import com.alvavex.svenbenny.whitelabelapplication.fingerprint.FingerPrintAuthenticationDialog
import com.alvavex.svenbenny.whitelabelapplication.fingerprint.Stage
import de.greenrobot.event.EventBus
import java.net.URL
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import kotlin.concurrent.schedule
import org.jetbrains.anko.doAsync
import java.io.IOException

/**
 * Built only through getInstance, so the Context from the first call backs every preference read
 * and write for the life of the process; with a null context the preference readers throw at their
 * !! checks instead of returning defaults.
 */
class ManageOAuth private constructor(context: Context?) {
    /**
     * Keystore handle, AES key generator and two AES/CBC/PKCS7 ciphers, all null until
     * initializeFingerPrintAuth assigns them; showFingerPrintDialog initializes defaultCipher
     * through initCipher before handing it to the dialog.
     */
    private var keyStore: KeyStore? = null
    private var keyGenerator: KeyGenerator? = null
    private var defaultCipher: Cipher? = null
    private var cipherNotInvalidated: Cipher? = null
    /**
     * JavaScript source for the MAC header, rebuilt on each MAC-flow getAuthHeader call: reset
     * there, extended by runScript, then closed with the result expression.
     */
    private var script: String? = null
    private val context: Context? = context

    /**
     * Check DialogFragment exists or not.
     */
    private fun checkDialogExists(mSupportFragmentManager: FragmentManager?): Boolean {

        // A null manager means no dialog can be attached, so the answer is false.
        val fragmentList = mSupportFragmentManager?.fragments ?: return false

        // Matches by type rather than tag, so a fingerprint dialog attached under any tag counts
        // and blocks a second one.
        for (fragment in fragmentList) {
            if (fragment is FingerPrintAuthenticationDialog) {
                return true
            }
        }
        return false
    }

    /**
     * To Capitalize the Country Code.
     */
    private fun countryCodeCapitalize(countryCode: String?): String? = countryCode?.toUpperCase(Locale.getDefault())

    /**
     * Get Country Code using OAuth Url.
     */
    private fun getCountryCode(): String? {
        // Takes the first path segment of the stored login URL; e.g. a path of /us/auth/start
        // loses its leading slash to substring(1) and splits into us, auth, start, giving us. The
        // URL constructor throws MalformedURLException when the stored value is not a URL.
        if (oAuthUrl() != null) {
            val url = URL(oAuthUrl())
            return url.path.substring(1).split("/").get(0)
        }
        // No stored login URL, so no country code; localeDevice then falls back to en, and the
        // MAC-flow calls receive null.
        return null
    }

    /**
     * Fetch OpenId user info, then continue with the user role; refreshes the token when unauthorized.
     */
    private fun getUserInfo(header: String?, dialog: Dialog?, mActivity: Activity, progressDialog: AlvaVexProgressDialog?) {
        // Blocking execute(), so callers run this inside doAsync. The request goes to
        // openIdBaseUrl, with only the path of openIdUserInfoUrl passed as the header argument; a
        // missing config or base URL leaves response null and the method ends without touching any
        // dialog.
        val response = FulfillmentService.getService()?.getMAppConfig()?.openIdBaseUrl?.let { ApiUtils.getAPIService(it, header).openIdOAuthUserInfo(header = urlPathWithOutBase(FulfillmentService.getService()?.getMAppConfig()?.openIdUserInfoUrl)).execute() }

        if (response != null) {
            if (response.isSuccessful) {
                // Keeps only the three custom attributes; the consultant key saved here is what
                // getUserRole checks before it runs and splices into the role URL.
                val openIdOAuthUser = OpenIdOAuthUser(response.body()?.custom_attributes?.authorized_contactType, response.body()?.custom_attributes?.authorized_consultant_id, response.body()?.custom_attributes?.authorized_consultant_key)
                context?.let { SharedPrefManager.getInstance(it).saveOpenIdOAuthUser(openIdOAuthUser) }
                // The token is read back from preferences, so it is the one from the latest
                // exchange or refresh, not the header this method received.
                val bearerHeader = "Bearer " + SharedPrefManager.getInstance(mActivity.applicationContext).openIdOAuth.access_token
                // getUserRole also blocks on the network, so it gets its own background thread.
                doAsync {
                    getUserRole(bearerHeader, dialog, mActivity, progressDialog)
                }
            } else {
                // Both the status code and the reason phrase must match. For example, 500 with
                // Internal Server Error, or 404 with Not Found, is handled as a user without
                // career data: role code 0, which getUserRole(code) maps to IBC, and then the
                // issues screen is shown.
                if (response.code() == 401 || response.code() == 404 || response.code() == 500) {
                    if (response.message() == "Not Found" || response.message() == "Internal Server Error") {
                        IssueManager.getInstance()!!.clearProducts()
                        saveOAuthUserRole("0")
                        FulfillmentService.getService()?.setUserRole("0")
                        checkUserRole("0")
                        IssueManager.getInstance()!!.updateProductListWithRole("0")
                        EventBus.getDefault().post(SwitchFragmentEvent(mActivity.resources.getString(R.string.issues_title)))
                        EventBus.getDefault().post(ShowLoaderForIssuesEvent(true))
                        // Both dialogs close two seconds later on the Timer's thread, after the
                        // screen-switch and loader events are posted.
                        Timer().schedule(2000L) {
                            dialog?.dismiss()
                            progressDialog?.dismissAllowingStateLoss()
                        }
                        // Returning here keeps the Unauthorized check below from also running for
                        // the same response.
                        return
                    }
                }
                // Only the reason phrase Unauthorized starts a refresh, and it needs both a stored
                // refresh token and scope; otherwise the method ends with nothing dismissed.
                if (response.code() == 401 || response.code() == 404) {
                    if (response.message() == "Unauthorized") {
                        if (SharedPrefManager.getInstance(mActivity.applicationContext).openIdOAuth.refresh_token != null) {
                            if (SharedPrefManager.getInstance(mActivity.applicationContext).openIdOAuth.scope != null) {

                                // Refresh grant against the path of openIdTokenUrl, sending the
                                // stored refresh token, client id and redirect URI; it blocks like
                                // the first request.
                                val refreshResponse = FulfillmentService.getService()?.getMAppConfig()?.openIdBaseUrl?.let { ApiUtils.getAPIService(it, null).openIdOAuthRefresh(urlPathWithOutBase(FulfillmentService.getService()?.getMAppConfig()?.openIdTokenUrl), "refresh_token", context?.let { it1 -> SharedPrefManager.getInstance(it1).openIdOAuth.refresh_token }, FulfillmentService.getService()?.getMAppConfig()?.openIdClientId, FulfillmentService.getService()?.getMAppConfig()?.openIdRedirectUri).execute() }

                                if (refreshResponse != null) {
                                    if (refreshResponse.isSuccessful) {
                                        // The refresh result replaces the stored OpenID tokens
                                        // wholesale and restarts the 12-hour stamp. getAuthHeader
                                        // then reruns on the UI thread, so user info is fetched
                                        // again with the new bearer token.
                                        val openIdOAuth = OpenIdOAuth(refreshResponse.body()?.access_token, refreshResponse.body()?.refresh_token, refreshResponse.body()?.id_token, refreshResponse.body()?.scope, refreshResponse.body()?.token_type, refreshResponse.body()?.issued_at)
                                        context?.let { SharedPrefManager.getInstance(it).saveOpenIdOAuth(openIdOAuth) }
                                        loginPreferences?.saveOauthExitLogin(false)
                                        saveSessionExpireTime()
                                        mActivity.runOnUiThread(Runnable {
                                            getAuthHeader(dialog, mActivity, progressDialog)
                                        })
                                    } else {

                                        // A failed refresh logs the user out: LoginPreferences
                                        // details and the OpenID token and user are cleared, the
                                        // fingerprint, pause and orientation flags are dropped,
                                        // the role falls back to Public, the login dialog reopens,
                                        // and featured content is refreshed.
                                        loginPreferences?.clearOAuthDetails()
                                        context?.let { it1 -> SharedPrefManager.getInstance(it1).clearOpenIdOAuth() }
                                        context?.let { it1 -> SharedPrefManager.getInstance(it1).clearOpenIdOAuthUser() }
                                        clearOAuthDetails()
                                        if (context?.resources?.getBoolean(R.bool.app_enable_open_id)!!) {
                                            // With OpenID on, the dialog opens at the stored
                                            // log-out URL rather than the launch URL.
                                            showAlvaVexLoginDialog(mActivity, loginPreferences?.getOpenIdOAuthLogOutUrl(), 1)
                                        } else {
                                            showAlvaVexLoginDialog(mActivity, oAuthUrl(), 1)
                                        }
                                        IssueManager.getInstance()!!.clearProducts()
                                        saveOAuthUserRole("Public")

                                        FulfillmentService.getService()?.setUserRole("Public")

                                        IssueManager.getInstance()!!.updateProductListWithRole("Public")
                                        EventBus.getDefault().post(UpdateFeaturedContentEvent(true))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetch the user's career level and apply the matching role; refreshes the token when unauthorized.
     */
    internal fun getUserRole(header: String?, dialog: Dialog?, mActivity: Activity, progressDialog: AlvaVexProgressDialog?) {

        // Runs only when a consultant key is stored for either flow; with neither, it returns
        // without dismissing the dialogs it was given.
        if (SharedPrefManager.getInstance(mActivity.applicationContext).oAuth.authorized_consultant_key != null || SharedPrefManager.getInstance(mActivity.applicationContext).openIdOAuthUser.authorized_consultant_key != null) {

            // In the OpenID flow, the host comes from openIdRoleApiUrl's scheme and authority, and
            // the path is that URL's path plus the consultant key and a fixed suffix. In the MAC
            // flow, the request goes to baseUrl with the upper-cased country code and consultant
            // key, and header carries the MAC string from the evaluator.
            val response = if (mActivity.resources.getBoolean(R.bool.app_enable_open_id)) {
                ApiUtils.getAPIService(urlWithBase(FulfillmentService.getService()?.getMAppConfig()?.openIdRoleApiUrl), header).openIdOAuthUserDetails(header = userRoleUrlWithOutBase(FulfillmentService.getService()?.getMAppConfig()?.openIdRoleApiUrl, SharedPrefManager.getInstance(mActivity.applicationContext).openIdOAuthUser.authorized_consultant_key)).execute()
            } else {
                // Null when the config or baseUrl is missing, which skips all handling below.
                FulfillmentService.getService()?.getMAppConfig()?.baseUrl?.let { ApiUtils.getAPIService(it, header).oAuthUserDetails(header = countryCodeCapitalize(getCountryCode()), consultantId = SharedPrefManager.getInstance(mActivity.applicationContext).oAuth.authorized_consultant_key).execute() }
            }

            if (response != null) {
                if (response.isSuccessful) {
                    IssueManager.getInstance()!!.clearProducts()

                    // A missing body or career level gives null, which is saved as null and maps
                    // to Public.
                    val userRole = response.body()?.careerLevel?.code

                    // The raw code goes to this file and the mapped name goes to LoginPreferences;
                    // e.g. code N is stored as N here and as National Sales Director there.
                    saveOAuthUserRole(userRole)

                    FulfillmentService.getService()?.setUserRole(userRole)

                    // Posts UpdateCategoryLanguageEvent when the mapped role differs from the
                    // saved logged-in user.
                    checkUserRole(userRole)
                    // Product list is cleared first and then rebuilt for the new role, so no
                    // product from the previous role remains.
                    IssueManager.getInstance()!!.updateProductListWithRole(userRole)
                    EventBus.getDefault().post(SwitchFragmentEvent(mActivity.resources.getString(R.string.issues_title)))
                    EventBus.getDefault().post(ShowLoaderForIssuesEvent(true))
                    Timer().schedule(2000L) {
                        dialog?.dismiss()
                        progressDialog?.dismissAllowingStateLoss()
                    }
                } else {
                    // Same no-career-data rule as in getUserInfo: code 0 maps to IBC, and the
                    // issues screen opens.
                    if (response.code() == 401 || response.code() == 404 || response.code() == 500) {
                        if (response.message() == "Not Found" || response.message() == "Internal Server Error") {
                            IssueManager.getInstance()!!.clearProducts()
                            saveOAuthUserRole("0")
                            FulfillmentService.getService()?.setUserRole("0")
                            checkUserRole("0")
                            IssueManager.getInstance()!!.updateProductListWithRole("0")
                            EventBus.getDefault().post(SwitchFragmentEvent(mActivity.resources.getString(R.string.issues_title)))
                            EventBus.getDefault().post(ShowLoaderForIssuesEvent(true))
                            Timer().schedule(2000L) {
                                dialog?.dismiss()
                                progressDialog?.dismissAllowingStateLoss()
                            }
                            return
                        }
                    }
                    if (response.code() == 401 || response.code() == 404) {
                        if (response.message() == "Unauthorized") {

                            // The refresh differs by flow: OpenID needs only a refresh token,
                            // while the MAC flow also needs a stored scope and sends the client
                            // secret.
                            if (mActivity.resources.getBoolean(R.bool.app_enable_open_id)) {
                                if (SharedPrefManager.getInstance(mActivity.applicationContext).openIdOAuth.refresh_token != null) {
                                    // OpenID refresh, same request as in getUserInfo; success
                                    // loops back through getAuthHeader and a fresh user-info
                                    // fetch.
                                    val refreshResponse = FulfillmentService.getService()?.getMAppConfig()?.openIdBaseUrl?.let { ApiUtils.getAPIService(it, null).openIdOAuthRefresh(urlPathWithOutBase(FulfillmentService.getService()?.getMAppConfig()?.openIdTokenUrl), "refresh_token", context?.let { it1 -> SharedPrefManager.getInstance(it1).openIdOAuth.refresh_token }, FulfillmentService.getService()?.getMAppConfig()?.openIdClientId, FulfillmentService.getService()?.getMAppConfig()?.openIdRedirectUri).execute() }
                                    if (refreshResponse != null) {
                                        if (refreshResponse.isSuccessful) {
                                            val openIdOAuth = OpenIdOAuth(refreshResponse.body()?.access_token, refreshResponse.body()?.refresh_token, refreshResponse.body()?.id_token, refreshResponse.body()?.scope, refreshResponse.body()?.token_type, refreshResponse.body()?.issued_at)
                                            context?.let { SharedPrefManager.getInstance(it).saveOpenIdOAuth(openIdOAuth) }
                                            loginPreferences?.saveOauthExitLogin(false)
                                            saveSessionExpireTime()
                                            mActivity.runOnUiThread(Runnable {
                                                getAuthHeader(dialog, mActivity, progressDialog)
                                            })
                                        } else {

                                            // Unlike the getUserInfo branch, this one clears the
                                            // MAC-flow OAuth record as well as both OpenID
                                            // records.
                                            loginPreferences?.clearOAuthDetails()
                                            context?.let { it1 -> SharedPrefManager.getInstance(it1).clearOAuth() }
                                            context?.let { it1 -> SharedPrefManager.getInstance(it1).clearOpenIdOAuth() }
                                            context?.let { it1 -> SharedPrefManager.getInstance(it1).clearOpenIdOAuthUser() }
                                            clearOAuthDetails()
                                            if (context?.resources?.getBoolean(R.bool.app_enable_open_id)!!) {
                                                showAlvaVexLoginDialog(mActivity, loginPreferences?.getOpenIdOAuthLogOutUrl(), 1)
                                            } else {
                                                showAlvaVexLoginDialog(mActivity, oAuthUrl(), 1)
                                            }
                                            IssueManager.getInstance()!!.clearProducts()
                                            saveOAuthUserRole("Public")

                                            FulfillmentService.getService()?.setUserRole("Public")

                                            IssueManager.getInstance()!!.updateProductListWithRole("Public")
                                            EventBus.getDefault().post(UpdateFeaturedContentEvent(true))
                                        }
                                    }
                                }
                            } else {
                                if (SharedPrefManager.getInstance(mActivity.applicationContext).oAuth.refresh_token != null) {
                                    if (SharedPrefManager.getInstance(mActivity.applicationContext).oAuth.scope != null) {
                                        // MAC-flow refresh goes to baseUrl with the country code
                                        // as it appears in the URL, the stored refresh token and
                                        // scope, client id, redirect URI and client secret.
                                        val refreshResponse = FulfillmentService.getService()?.getMAppConfig()?.baseUrl?.let { ApiUtils.getAPIService(it, null).oAuthRefresh(getCountryCode(), "refresh_token", context?.let { it1 -> SharedPrefManager.getInstance(it1).oAuth.refresh_token }, context?.let { it1 -> SharedPrefManager.getInstance(it1).oAuth.scope }, FulfillmentService.getService()?.getMAppConfig()?.clientId, FulfillmentService.getService()?.getMAppConfig()?.redirectUri, FulfillmentService.getService()?.getMAppConfig()?.clientSecret).execute() }
                                        if (refreshResponse != null) {
                                            if (refreshResponse.isSuccessful) {
                                                // expires_in is force-unwrapped, so a successful
                                                // body without it throws on this background thread
                                                // before anything is saved.
                                                val oAuth = OAuth(refreshResponse.body()?.access_token, refreshResponse.body()?.expires_in!!, refreshResponse.body()?.refresh_token, refreshResponse.body()?.authorized_consultant_key, refreshResponse.body()?.mac_key, refreshResponse.body()?.scope)
                                                context?.let { SharedPrefManager.getInstance(it).saveOAuth(oAuth) }
                                                loginPreferences?.saveOauthExitLogin(false)
                                                saveSessionExpireTime()
                                                // getAuthHeader rebuilds the MAC script with the new
                                                // mac_key and access token before asking for the
                                                // role again.
                                                mActivity.runOnUiThread(Runnable {
                                                    getAuthHeader(dialog, mActivity, progressDialog)
                                                })
                                            } else {

                                                // Failed MAC refresh performs the same full logout
                                                // to Public as the OpenID branch.
                                                loginPreferences?.clearOAuthDetails()
                                                context?.let { it1 -> SharedPrefManager.getInstance(it1).clearOAuth() }
                                                context?.let { it1 -> SharedPrefManager.getInstance(it1).clearOpenIdOAuth() }
                                                context?.let { it1 -> SharedPrefManager.getInstance(it1).clearOpenIdOAuthUser() }
                                                clearOAuthDetails()
                                                if (context?.resources?.getBoolean(R.bool.app_enable_open_id)!!) {
                                                    showAlvaVexLoginDialog(mActivity, loginPreferences?.getOpenIdOAuthLogOutUrl(), 1)
                                                } else {
                                                    showAlvaVexLoginDialog(mActivity, oAuthUrl(), 1)
                                                }
                                                IssueManager.getInstance()!!.clearProducts()
                                                saveOAuthUserRole("Public")

                                                FulfillmentService.getService()?.setUserRole("Public")

                                                IssueManager.getInstance()!!.updateProductListWithRole("Public")
                                                EventBus.getDefault().post(UpdateFeaturedContentEvent(true))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Initialize the cipher with the stored key; returns false if the key was permanently invalidated.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun initCipher(cipher: Cipher?, keyName: String): Boolean {
        // load(null) initializes the AndroidKeyStore before the key lookup. False is returned only
        // when the key was permanently invalidated, for example the default key after new
        // fingerprint enrollment; every other failure is rethrown unchecked.
        try {
            keyStore?.load(null)
            val key = keyStore?.getKey(keyName, null)
            // ENCRYPT mode needs no caller-supplied IV. Because createKey requires user
            // authentication, the cipher is usable only after the fingerprint dialog authenticates
            // it.
            cipher?.init(Cipher.ENCRYPT_MODE, key)
            return true
        } catch (e: KeyPermanentlyInvalidatedException) {
            return false
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: IOException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        }
    }

    /**
     * Check FingerPrint enabled or not.
     */
    private fun isFingerPrintEnabled(): Boolean {
        // Returns the saved opt-in flag, or false when it was never saved; checkOAuth offers the
        // fingerprint dialog only while this is false.
        val pref = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        if (pref?.contains(PREFS_FINGERPRINT_ENABLED)!!) {
            return pref.getBoolean(PREFS_FINGERPRINT_ENABLED, false)
        }
        return false
    }

    /**
     * Check FingerPrint Enabled in Mobile or not.
     */
    private fun isFingerPrintSensorAvailable(mActivity: Activity): Boolean {
        var fingerPrintEnabled = false
        // On API 23 and above, it needs the USE_FINGERPRINT permission, sensor hardware and at
        // least one enrolled fingerprint; older versions ask the compat manager for hardware and
        // enrollment only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val fingerprintManager = mActivity.applicationContext.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                    && fingerprintManager?.isHardwareDetected == true
                    && fingerprintManager?.hasEnrolledFingerprints() == true) {
                fingerPrintEnabled = true
            }
        } else {
            val manager = FingerprintManagerCompat.from(mActivity)
            if (manager.isHardwareDetected && manager.hasEnrolledFingerprints()) {
                fingerPrintEnabled = true
            }
        }
        return fingerPrintEnabled
    }

    /**
     * Check session token time expire or not.
     */
    private fun isTimeExpired(): Boolean {
        // The format/parse round trip drops milliseconds from now. The result is then subtracted
        // from the saved expiry; e.g. expiry at 12:00:00 and now 12:00:01 UTC gives -1000, so the
        // session is expired, while exactly 0 is not.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val cal = Calendar.getInstance()
        val currentDateTime = sdf.parse(sdf.format(cal.time))
        val refreshTime = loginPreferences?.getOAuthExpiryTime()?.minus(currentDateTime.time)
        // A null difference, from missing LoginPreferences or no stored expiry, counts as not
        // expired.
        if (refreshTime != null) {
            if (refreshTime < 0L)
                return true
        }
        return false
    }

    /**
     * Build the JavaScript that computes the MAC authorization header.
     */
    private fun runScript() {
        // Appends only when mac_key, consultant key, base URL and access token are all present.
        // Otherwise script evaluates to an empty string, which getUserRole then sends as its
        // header.
        if (context?.let { SharedPrefManager.getInstance(it).oAuth.mac_key } != null) {
            if (SharedPrefManager.getInstance(context).oAuth.authorized_consultant_key != null) {
                if (oAuthBaseUrl() != null) {
                    if (SharedPrefManager.getInstance(context).oAuth.access_token != null) {
                        // Crypto-JS is prepended to the same script so HmacSHA1 and Base64 are
                        // defined for the lines that follow.
                        script += JsFileHandler.getInstance().loadJs("crypto-js/crypto-js.js", context) + "; "
                        script += "var req_mac_key = '" + SharedPrefManager.getInstance(context).oAuth.mac_key + "';"
                        // ts is Unix seconds taken by the JavaScript at evaluation time, not when
                        // the script is built.
                        script += "var ts = (Math.floor(new Date().getTime() / 1000)).toString();"
                        // The request path is embedded percent-encoded. The upper-cased country
                        // code and the consultant key are spliced in between the fixed segments,
                        // as oAuthUserDetails sends them.
                        script += "var uri = \"%2F" + countryCodeCapitalize(getCountryCode()) + "%2FPartners%2FConsultant%2F\"+'" + SharedPrefManager.getInstance(context).oAuth.authorized_consultant_key + "'+\"%2FCareerLevel%2CNames%2CKeyInformation\";"
                        // The nonce is generated per build, so each header carries a new one.
                        script += "var nonce = \"" + generateNonce() + "\";"
                        script += "var method = \"GET\";"
                        // Only the host of the stored base URL is signed, and the port is fixed at
                        // 443 whatever the URL says.
                        script += "var host = '" + URL(oAuthBaseUrl()).host + "';"
                        script += "var port = \"443\";"
                        script += "var nl = \"\\r\\n\";"
                        // The signed message is ts, nonce, method, uri, host and port, each
                        // followed by CRLF, plus one trailing CRLF; any change in order or
                        // separators changes the resulting HMAC.
                        script += "var message = ts+nl+nonce+nl+method+nl+uri+nl+host+nl+port+nl+nl;"
                        // HMAC-SHA1 keyed with mac_key, then Base64-encoded for the header.
                        script += "var hash = CryptoJS.HmacSHA1(message, req_mac_key);"
                        script += "var hashInBase64 = CryptoJS.enc.Base64.stringify(hash);"
                        script += "var access_token = '" + SharedPrefManager.getInstance(context).oAuth.access_token + "';"
                        // Header value of the form MAC id, ts, nonce, mac, with the access token
                        // as id. It is appended to jsEvaluatorResult, which the closing line added
                        // in getAuthHeader returns.
                        script += "var authstring = 'MAC id=\"'+access_token+'\", ts=\"'+ts+'\", nonce=\"'+nonce+'\", mac=\"'+hashInBase64+'\"';"
                        script += "jsEvaluatorResult += '' + authstring; "
                    }
                }
            }
        }
    }

    /**
     * 32 characters drawn with SecureRandom from 16 upper-case hex symbols, giving 128 random bits
     * per nonce.
     */
    private fun generateNonce(): String {
        val possible = "ABCDEF0123456789"
        val random = SecureRandom()
        val nonce = StringBuilder(32)
        for (i in 0 until 32) {
            nonce.append(possible[random.nextInt(possible.length)])
        }
        return nonce.toString()
    }

    /**
     * Stores now plus 12 hours as epoch milliseconds, cut to whole seconds by the format/parse
     * round trip; e.g. a call at 08:30:15.789 UTC stores 20:30:15.000. isTimeExpired compares
     * against it.
     */
    private fun saveSessionExpireTime() {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)

        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val cal = Calendar.getInstance()
        cal.add(Calendar.HOUR, 12)
        val currentDateTime = sdf.parse(sdf.format(cal.time))
        loginPreferences?.saveOAuthExpiryTime(currentDateTime.time)
    }

    /**
     * Expects initializeFingerPrintAuth to have created keyStore and defaultCipher; shows nothing
     * when initCipher reports an invalidated key. The activity must be a FragmentActivity, or the
     * cast throws ClassCastException.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun showFingerPrintDialog(mActivity: Activity) {
        if (initCipher(defaultCipher, DEFAULT_KEY_NAME)) {
            // The user has already allowed the use of fingerprints. Show the dialog to
            // ask for their authentication.
            val mSupportFragmentManager = (mActivity as FragmentActivity).supportFragmentManager
            // Prevents stacking a second fingerprint dialog when checkOAuth runs again while one
            // is open.
            if (!checkDialogExists(mSupportFragmentManager)) {
                val fingerPrintAuthenticationDialog = FingerPrintAuthenticationDialog()
                defaultCipher?.let { fingerPrintAuthenticationDialog.setCryptoObject(FingerprintManager.CryptoObject(it)) }
                fingerPrintAuthenticationDialog.setStage(Stage.FINGERPRINT)
                fingerPrintAuthenticationDialog.show(mSupportFragmentManager, DIALOG_FRAGMENT_TAG)
            }
        }
    }

    /**
     * Returns only the path of a full URL; e.g. a token URL whose path is /oauth2/token yields
     * /oauth2/token, and null yields an empty string. The result is passed as the path argument of
     * the OpenID API calls.
     */
    private fun urlPathWithOutBase(fullUrl: String?): String {
        fullUrl?.let {
            val url: URL = URL(it)
            return url.path ?: ""
        }
        return ""
    }

    private fun urlWithBase(fullUrl: String?): String {
        fullUrl?.let {
            val url = URL(it)
            return url.protocol + "://" + url.authority
        }
        return ""
    }

    /**
     * Path plus key and a fixed suffix; e.g. path /roles and key K1 give
     * /roles/K1/CareerLevel,Names,KeyInformation. A null key is inserted as the text null.
     */
    private fun userRoleUrlWithOutBase(fullUrl: String?, authorizedConsultantKey: String?): String {
        fullUrl?.let {
            val url: URL = URL(it)
            return url.path + "/" + authorizedConsultantKey + "/CareerLevel,Names,KeyInformation"
        }
        return ""
    }

    /**
     * Check OAuth
     */
    fun checkOAuth(mActivity: Activity) {

        // Checks run in order: missing MAC-flow token, then missing OpenID token, each opening the
        // login dialog and stopping; then session expiry; otherwise fingerprint or header fetch.
        // While the orientation flag is true, every branch is skipped and nothing happens.
        if (mActivity.resources.getBoolean(R.bool.app_enable_oauth)) {
            if (context?.let { it1 -> SharedPrefManager.getInstance(it1).oAuth.access_token } == null && !isOrientationChanged()) {
                // Both token checks open the dialog at oAuthUrl, which for OpenID holds
                // openIdLaunchUrl as saved by saveOAuthDetails.
                showAlvaVexLoginDialog(mActivity, oAuthUrl(), 1)
                EventBus.getDefault().post(LoadUrlAlvaVexLoginDialogEvent(true))
                return
            }
        }

        if (mActivity.resources.getBoolean(R.bool.app_enable_open_id)) {
            if (context?.let { it1 -> SharedPrefManager.getInstance(it1).openIdOAuth.access_token } == null && !isOrientationChanged()) {
                showAlvaVexLoginDialog(mActivity, oAuthUrl(), 1)
                EventBus.getDefault().post(LoadUrlAlvaVexLoginDialogEvent(true))
                return
            }
        }

        // An expired session gets the same full logout as a failed refresh: tokens and flags
        // cleared, role Public, login dialog reopened.
        if (isTimeExpired() && !isOrientationChanged()) {
            loginPreferences?.clearOAuthDetails()
            context?.let { it1 -> SharedPrefManager.getInstance(it1).clearOAuth() }
            context?.let { it1 -> SharedPrefManager.getInstance(it1).clearOpenIdOAuth() }
            context?.let { it1 -> SharedPrefManager.getInstance(it1).clearOpenIdOAuthUser() }
            clearOAuthDetails()

            if (context?.resources?.getBoolean(R.bool.app_enable_open_id)!!) {
                showAlvaVexLoginDialog(mActivity, loginPreferences?.getOpenIdOAuthLogOutUrl(), 1)
            } else {
                showAlvaVexLoginDialog(mActivity, oAuthUrl(), 1)
            }

            IssueManager.getInstance()!!.clearProducts()
            saveOAuthUserRole("Public")

            FulfillmentService.getService()?.setUserRole("Public")

            IssueManager.getInstance()!!.updateProductListWithRole("Public")
            EventBus.getDefault().post(UpdateFeaturedContentEvent(true))

        } else {
            // With a sensor on API 23 and above, the dialog is offered until the user's choice is
            // saved as enabled. After that, or without a sensor, getAuthHeader runs directly with
            // no dialogs to dismiss later.
            if (isFingerPrintSensorAvailable(mActivity)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isFingerPrintEnabled() && !isOrientationChanged()) {
                    showFingerPrintDialog(mActivity)
                } else if (!isOrientationChanged()) {
                    getAuthHeader(null, mActivity, null)
                }
            } else {
                if (!isOrientationChanged()) {
                    getAuthHeader(null, mActivity, null)
                }
            }
        }
    }

    /**
     * Saves the mapped role name as loggedInUser. The category-language event is posted only when
     * a previous value exists and differs, so the first save posts nothing; e.g. stored IBC and
     * code S, which maps to Sales Director, fire the event.
     */
    fun checkUserRole(role: String?) {
        if (context?.let { SharedPrefManager.getInstance(it).loggedInUser } != null) {
            if (getUserRole(role) != context?.let { SharedPrefManager.getInstance(it).loggedInUser }) {
                EventBus.getDefault().post(UpdateCategoryLanguageEvent(true))
                context?.let { SharedPrefManager.getInstance(it).saveLoggedInUser(getUserRole(role)) }
            }
        } else {
            context?.let { SharedPrefManager.getInstance(it).saveLoggedInUser(getUserRole(role)) }
        }
    }

    /**
     * Clear Saved OAuth Details from preferences.
     */
    fun clearOAuthDetails() {
        // Removes the fingerprint, pause and orientation flags synchronously, then resets the role
        // to Public here and in FulfillmentService. Tokens are cleared by the callers through
        // SharedPrefManager and LoginPreferences. Dropping the orientation flag lets checkOAuth
        // act again.
        val pref = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = pref?.edit()
        if (pref?.contains(PREFS_FINGERPRINT_ENABLED)!!) {
            editor?.remove(PREFS_FINGERPRINT_ENABLED)
            editor?.commit()
        }
        if (pref.contains(PREFS_PAUSE_STATE)) {
            editor?.remove(PREFS_PAUSE_STATE)
            editor?.commit()
        }
        if (pref.contains(PREFS_ORIENTATION_STATE)) {
            editor?.remove(PREFS_ORIENTATION_STATE)
            editor?.commit()
        }

        saveOAuthUserRole("Public")

        FulfillmentService.getService()?.setUserRole("Public")
    }

    /**
     * Clear saved OAuth URLs and user role from preferences.
     */
    fun clearUrlAndUserRoleDetails() {
        // Removes the stored login URLs and raw role with apply(). Afterwards oAuthUrl,
        // oAuthBaseUrl and getCountryCode return null until saveOAuthDetails runs again.
        val pref = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = pref?.edit()

        if (pref?.contains(PREFS_OAUTH_URL)!!) {
            editor?.remove(PREFS_OAUTH_URL)
            editor?.apply()
        }
        if (pref.contains(PREFS_OAUTH_BASE_URL)) {
            editor?.remove(PREFS_OAUTH_BASE_URL)
            editor?.apply()
        }
        if (pref.contains(PREFS_OAUTH_USER_ROLE)) {
            editor?.remove(PREFS_OAUTH_USER_ROLE)
            editor?.apply()
        }
    }

    /**
     * Creates a new symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun createKey(keyName: String, invalidatedByBiometricEnrollment: Boolean) {
        // AES key for encrypt and decrypt, CBC with PKCS7 padding, usable only after user
        // authentication; keyGenerator must already be set by initializeFingerPrintAuth or nothing
        // is generated.
        try {
            keyStore?.load(null)
            val builder = KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            // setInvalidatedByBiometricEnrollment exists only from API 24, so on 23 the flag
            // passed in is not applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment)
            }

            keyGenerator?.init(builder.build())
            keyGenerator?.generateKey()
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw RuntimeException(e)
        } catch (e: CertificateException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Get Header for Mac Access.
     */
    fun getAuthHeader(dialog: Dialog?, mActivity: Activity, progressDialog: AlvaVexProgressDialog?) {
        // In the OpenID flow, user info is fetched in the background with a bearer header built
        // from the stored access token, and without a token nothing happens. In the MAC flow, the
        // header comes from evaluating the JavaScript built by runScript.
        if (mActivity.resources.getBoolean(R.bool.app_enable_open_id)) {
            if (SharedPrefManager.getInstance(mActivity.applicationContext).openIdOAuth.access_token != null) {
                val bearerHeader = "Bearer " + SharedPrefManager.getInstance(mActivity.applicationContext).openIdOAuth.access_token
                doAsync {
                    getUserInfo(bearerHeader, dialog, mActivity, progressDialog)
                }
            }
        } else {
            val jsEvaluator = JsEvaluator(context)
            // Resetting the script discards the previous build before runScript appends the new
            // one.
            script = "var jsEvaluatorResult = ''; "

            runScript()
            // The last expression makes the evaluator return the accumulated header string.
            script += "jsEvaluatorResult;"

            // Evaluation is asynchronous; the result string becomes getUserRole's header on a
            // background thread, and onError does nothing, so no dialog is dismissed on a script
            // failure.
            jsEvaluator.evaluate(script, object : JsCallback {
                override fun onResult(value: String?) {
                    doAsync {
                        getUserRole(value, dialog, mActivity, progressDialog)
                    }
                }

                override fun onError(errorMessage: String?) {
                }
            })
        }
    }

    /**
     * Returns the product when its role is at or below the user's stored role, in the order
     * National Sales Director, Sales Director, IBC, Public; otherwise returns null. E.g. a Sales
     * Director gets IBC products but null for a National Sales Director one, and an unknown stored
     * role gets null for everything.
     */
    fun getLocalIssues(productInfo: ProductInfo?): ProductInfo? {
        if (productInfo != null) {
            if (loginPreferences?.getOauthUserRole() == "National Sales Director") {
                if (productInfo.getRole() == "National Sales Director" || productInfo.getRole() == "Sales Director" || productInfo.getRole() == "IBC" || productInfo.getRole() == "Public") {
                    return productInfo
                }
            } else if (loginPreferences?.getOauthUserRole() == "Sales Director") {
                if (productInfo.getRole() == "Sales Director" || productInfo.getRole() == "IBC" || productInfo.getRole() == "Public") {
                    return productInfo
                }

            } else if (loginPreferences?.getOauthUserRole() == "IBC") {
                if (productInfo.getRole() == "IBC" || productInfo.getRole() == "Public") {
                    return productInfo
                }
            } else if (loginPreferences?.getOauthUserRole() == "Public") {
                if (productInfo.getRole() == "Public") {
                    return productInfo
                }
            }
        }

        return null
    }

    /**
     * Language for content: es or fr only for the us and ca country codes when the device language
     * matches, en otherwise, including when no login URL is stored. Matching is on the lower-case
     * segment as it appears in the URL path.
     */
    val localeDevice: String get() {
        var localeCode = "en"
        if (getCountryCode() != null) {
            when (getCountryCode()) {
                "us" -> localeCode = if (Locale.getDefault().language == "es") "es" else "en"
                "ca" -> localeCode = if (Locale.getDefault().language == "fr") "fr" else "en"
            }
        }
        return localeCode
    }

    /**
     * Initialize FingerPrint
     */
    @RequiresApi(Build.VERSION_CODES.M)
    fun initializeFingerPrintAuth(mActivity: Activity) {
        // Must run before the fingerprint path in checkOAuth, since it assigns keyStore,
        // keyGenerator and both ciphers; every lookup failure is rethrown unchecked.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to get an instance of KeyStore", e)
        }

        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }

        try {
            defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7)

            cipherNotInvalidated = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get an instance of Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get an instance of Cipher", e)
        }
        val keyguardManager = mActivity.applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        val fingerprintManager = mActivity.applicationContext.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
        // Keys are created only with a secure lock screen and enrolled fingerprints. The default
        // key is invalidated by new enrollment and the second key is not, and createKey runs on
        // every call that passes this check.
        if (keyguardManager?.isKeyguardSecure == true && fingerprintManager?.hasEnrolledFingerprints() == true) {
            createKey(DEFAULT_KEY_NAME, true)
            createKey(KEY_NAME_NOT_INVALIDATED, false)
        }

    }

    /**
     * Check Current Activity Orientation.
     */
    fun isOrientationChanged(): Boolean {
        // Reads the flag written by saveOrientationState, or false when never saved; while it is
        // true, checkOAuth makes no calls at all.
        val pref = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        if (pref?.contains(PREFS_ORIENTATION_STATE)!!) {
            return pref.getBoolean(PREFS_ORIENTATION_STATE, false)
        }
        return false
    }

    /**
     * Check Current Activity Pause State or not.
     */
    fun isPauseState(): Boolean {
        // Reads the flag written by savePauseState, or false when never saved.
        val pref = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        if (pref?.contains(PREFS_PAUSE_STATE)!!) {
            return pref.getBoolean(PREFS_PAUSE_STATE, false)
        }
        return false
    }

    /**
     * Fetch OAuth base Url from preferences.
     */
    fun oAuthBaseUrl(): String? {
        // Written by saveOAuthDetails; null before that or after clearUrlAndUserRoleDetails, which
        // also makes runScript add nothing.
        val pref = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        return if (pref?.contains(PREFS_OAUTH_BASE_URL)!!) {
            pref.getString(PREFS_OAUTH_BASE_URL, null)
        } else null
    }

    /**
     * Fetch OAuth Url from preferences.
     */
    fun oAuthUrl(): String? {
        // Same storage rules as oAuthBaseUrl; getCountryCode and the login dialogs read this
        // value.
        val pref = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        return if (pref?.contains(PREFS_OAUTH_URL)!!) {
            pref.getString(PREFS_OAUTH_URL, null)
        } else null
    }

    /**
     * Fetch OAuth User Role from preferences.
     */
    fun oAuthUserRole(): String? {
        // Returns the raw career code or Public as saved by saveOAuthUserRole, not the mapped name
        // kept in LoginPreferences.
        val pref = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        return if (pref?.contains(PREFS_OAUTH_USER_ROLE)!!) {
            pref.getString(PREFS_OAUTH_USER_ROLE, null)
        } else null
    }

    /**
     * Save FingerPrint Status.
     */
    fun saveFingerPrint(isFingerPrintEnabled: Boolean) {
        val pref = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = pref?.edit()
        // commit writes synchronously, so the next isFingerPrintEnabled call already sees the new
        // value.
        editor?.putBoolean(PREFS_FINGERPRINT_ENABLED, isFingerPrintEnabled)
        editor?.commit()
    }

    /**
     * Getting Mac Key, Access Token etc.
     */
    fun saveOAuthAccessToken(mActivity: Activity, dialog: Dialog?, progressDialog: AlvaVexProgressDialog?) {
        // Exchanges the authorization code saved in LoginPreferences for tokens with a blocking
        // call. Success stamps the session and hands over to getAuthHeader on the UI thread.
        // Failure resets the exit-login flag and, when the given dialog is showing, closes both
        // dialogs and shows a toast.
        if (mActivity.resources.getBoolean(R.bool.app_enable_open_id)) {
            // OpenID exchange sends the token endpoint path, the code, client id and redirect URI,
            // with no client secret.
            val response = FulfillmentService.getService()?.getMAppConfig()?.openIdBaseUrl?.let { ApiUtils.getAPIService(it, null).openIdOAuthToken(urlPathWithOutBase(FulfillmentService.getService()?.getMAppConfig()?.openIdTokenUrl), "authorization_code", loginPreferences?.getOauthCode(), FulfillmentService.getService()?.getMAppConfig()?.openIdClientId, FulfillmentService.getService()?.getMAppConfig()?.openIdRedirectUri).execute() }
            if (response != null) {
                if (response.isSuccessful) {
                    val openIdOAuth = OpenIdOAuth(response.body()?.access_token, response.body()?.refresh_token, response.body()?.id_token, response.body()?.scope, response.body()?.token_type, response.body()?.issued_at)
                    context?.let { SharedPrefManager.getInstance(it).saveOpenIdOAuth(openIdOAuth) }
                    loginPreferences?.saveOauthExitLogin(false)
                    saveSessionExpireTime()
                    mActivity.runOnUiThread(Runnable {
                        getAuthHeader(dialog, mActivity, progressDialog)
                    })
                } else {
                    loginPreferences?.saveOauthExitLogin(false)
                    if (dialog != null) {
                        if (dialog.isShowing) {
                            dialog.dismiss()
                            progressDialog?.dismiss()
                            mActivity.runOnUiThread(Runnable {
                                Toast.makeText(mActivity, "Login failed", Toast.LENGTH_SHORT).show()
                            })
                        }
                    }
                }
            }
        } else {
            // MAC-flow exchange goes to baseUrl with the country code and the client secret; a
            // null response, from missing config, leaves everything unchanged.
            val response = FulfillmentService.getService()?.getMAppConfig()?.baseUrl?.let { ApiUtils.getAPIService(it, null).oAuthDetails(header = getCountryCode(), grantType = "authorization_code", code = loginPreferences?.getOauthCode(), clientId = FulfillmentService.getService()?.getMAppConfig()?.clientId, redirectUri = FulfillmentService.getService()?.getMAppConfig()?.redirectUri, clientSecret = FulfillmentService.getService()?.getMAppConfig()?.clientSecret).execute() }
            if (response != null) {

                if (response.isSuccessful) {
                    // expires_in is force-unwrapped, so a successful body without it throws before
                    // the tokens are saved.
                    val oAuth = OAuth(response.body()?.access_token, response.body()?.expires_in!!, response.body()?.refresh_token, response.body()?.authorized_consultant_key, response.body()?.mac_key, response.body()?.scope
                    )
                    context?.let { SharedPrefManager.getInstance(it).saveOAuth(oAuth) }
                    loginPreferences?.saveOauthExitLogin(false)
                    saveSessionExpireTime()
                    mActivity.runOnUiThread(Runnable {
                        getAuthHeader(dialog, mActivity, progressDialog)
                    })
                } else {
                    loginPreferences?.saveOauthExitLogin(false)
                    if (dialog != null) {
                        if (dialog.isShowing) {
                            dialog.dismiss()
                            progressDialog?.dismiss()
                            mActivity.runOnUiThread(Runnable {
                                Toast.makeText(mActivity, "Login failed", Toast.LENGTH_SHORT).show()
                            })
                        }
                    }
                }
            }
        }
    }

    /**
     * Save OAuth Details into preferences.
     */
    fun saveOAuthDetails() {
        // Copies the active flow's login URLs from the app config into this file and
        // LoginPreferences. oAuthUrl, oAuthBaseUrl and getCountryCode read these values, so this
        // must run before checkOAuth can open a useful login dialog.
        val pref = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = pref?.edit()
        if (context != null) {
            if (context?.resources?.getBoolean(R.bool.app_enable_open_id)!!) {
                if (editor != null) {
                    editor.putString(PREFS_OAUTH_URL, FulfillmentService.getService()?.getMAppConfig()?.openIdLaunchUrl)
                }
                if (editor != null) {
                    editor.putString(PREFS_OAUTH_BASE_URL, FulfillmentService.getService()?.getMAppConfig()?.openIdBaseUrl)
                }

                loginPreferences?.saveOpenIdOAuthUrl(FulfillmentService.getService()?.getMAppConfig()?.openIdLaunchUrl)
                loginPreferences?.saveOpenIdOAuthBaseUrl(FulfillmentService.getService()?.getMAppConfig()?.openIdBaseUrl)
                loginPreferences?.saveOAuthRedirectUri(FulfillmentService.getService()?.getMAppConfig()?.openIdRedirectUri)
                loginPreferences?.saveOpenIdOAuthLogOutUrl(FulfillmentService.getService()?.getMAppConfig()?.openIdLogOutUrl)
                val resources: Resources? = context?.resources
                if (resources != null) {
                    val isEnabled = resources.getBoolean(R.bool.app_enable_open_id)
                    loginPreferences?.saveOpenIdOAuthEnabled(isEnabled)
                }

            } else {
                if (editor != null) {
                    editor.putString(PREFS_OAUTH_URL, FulfillmentService.getService()?.getMAppConfig()?.entireUrl)
                }
                if (editor != null) {
                    editor.putString(PREFS_OAUTH_BASE_URL, FulfillmentService.getService()?.getMAppConfig()?.baseUrl)
                }

                loginPreferences?.saveOAuthRedirectUri(FulfillmentService.getService()?.getMAppConfig()?.redirectUri)
            }
            // apply() writes to disk in the background, but reads in this process see the new
            // values at once.
            editor?.apply()
            if (FulfillmentService.getService() != null) {
                // OAuth counts as enabled when either resource flag is on.
                FulfillmentService.getService()?.setOAuthEnabled(context?.resources?.getBoolean(R.bool.app_enable_oauth)!! || context?.resources?.getBoolean(R.bool.app_enable_open_id)!!)
            }
        }
    }

    /**
     * Save User Role associated with OAuth URL.
     */
    fun saveOAuthUserRole(user: String?) {
        // Stores two forms: the raw code here and the mapped name in LoginPreferences for
        // getLocalIssues. E.g. code 3 is stored as 3 here and IBC there, and null maps to Public.
        val pref = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = pref?.edit()
        editor?.putString(PREFS_OAUTH_USER_ROLE, user)
        editor?.commit()

        loginPreferences?.saveOauthUserRole(getUserRole(user))
    }

    /**
     * Save Current Orientation State.
     */
    fun saveOrientationState(isOrientationChanged: Boolean) {
        val pref = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = pref?.edit()
        // commit makes the flag visible to the next isOrientationChanged call at once.
        editor?.putBoolean(PREFS_ORIENTATION_STATE, isOrientationChanged)
        editor?.commit()
    }

    /**
     * Save Current Activity Pause State.
     */
    fun savePauseState(isPause: Boolean) {
        val pref = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
        val editor = pref?.edit()
        // Synchronous write, read back by isPauseState.
        editor?.putBoolean(PREFS_PAUSE_STATE, isPause)
        editor?.commit()
    }

    /**
     * Open AlvaVex Login Dialog
     */
    fun showAlvaVexLoginDialog(mActivity: Activity, url: String?, type: Int) {
        // Keeps one login dialog at a time by returning when one is already attached. The URL,
        // which may be null when none is stored, and the type travel as fragment arguments. The
        // activity must be a FragmentActivity.
        val mSupportFragmentManager = (mActivity as FragmentActivity).supportFragmentManager
        if (AlvaVexLoginDialogInterface.checkDialogExists(mSupportFragmentManager)) {
            return
        }
        val alvaVexLoginDialogInterface = AlvaVexLoginDialogInterface()
        val args = Bundle()
        args.putString(AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_URL, url)
        args.putInt(AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_URL_TYPE, type)
        alvaVexLoginDialogInterface.arguments = args
        alvaVexLoginDialogInterface.show(mSupportFragmentManager, AlvaVexLoginDialogInterface.ALVAVEX_LOGIN_DIALOG)
    }

    /**
     * Same role rules as the single-product overload, and a product must also be in STATE_READY. A
     * null set gives null, while an empty set or an unknown stored role gives an empty list in the
     * set's iteration order.
     */
    fun getLocalIssues(productList: Set<ProductInfo?>?): ArrayList<ProductInfo?>? {
        val productInfoList = ArrayList<ProductInfo?>()
        if (productList == null) {
            return null
        }
        productList.forEach {
            if (it?.state == ProductInfo.STATE_READY) {
                if (loginPreferences?.getOauthUserRole() == "National Sales Director") {
                    if (it.getRole() == "National Sales Director" || it.getRole() == "Sales Director" || it.getRole() == "IBC" || it.getRole() == "Public") {
                        productInfoList.add(it)
                    }
                } else if (loginPreferences?.getOauthUserRole() == "Sales Director") {
                    if (it.getRole() == "Sales Director" || it.getRole() == "IBC" || it.getRole() == "Public") {
                        productInfoList.add(it)
                    }

                } else if (loginPreferences?.getOauthUserRole() == "IBC") {
                    if (it.getRole() == "IBC" || it.getRole() == "Public") {
                        productInfoList.add(it)
                    }
                } else if (loginPreferences?.getOauthUserRole() == "Public") {
                    if (it.getRole() == "Public") {
                        productInfoList.add(it)
                    }
                }

            }
        }
        return productInfoList
    }

    /**
     * Getting User Role depend on "Career Level Code".
     */
    private fun getUserRole(code: String?): String? {
        // Exact, case-sensitive mapping from career code to role name, so lower-case s, an empty
        // string or null all give Public. E.g. ET maps to IBC and W to National Sales Director.
        return when (code) {
            "S", "A", "B", "D", "E" -> "Sales Director"
            "N", "W", "X", "Y" -> "National Sales Director"
            "0", "1", "2", "3", "4", "5", "6", "C", "Q", "ET", "GM", "RE", "SM", "SR", "TL", "TM" -> "IBC"
            else -> "Public"
        }
    }

    companion object {
        /**
         * Keystore aliases shared by createKey, initCipher and initializeFingerPrintAuth.
         */
        const val DEFAULT_KEY_NAME = "default_key"
        const val KEY_NAME_NOT_INVALIDATED = "key_not_invalidated"
        const val DIALOG_FRAGMENT_TAG = "FingerPrintAuthenticationDialog"
        /**
         * Name of the private preferences file that holds every PREFS_ key below.
         */
        const val PREFERENCE_FILE = "com.alvavex.svenbenny.whitelabelapplication.ManageOAuth"
        const val PREFS_FINGERPRINT_ENABLED = "fingerprint_enabled"
        const val PREFS_PAUSE_STATE = "pause_state"
        const val PREFS_ORIENTATION_STATE = "orientation_state"
        const val PREFS_OAUTH_URL = "oauth_url"
        const val PREFS_OAUTH_BASE_URL = "oauth_base_url"
        const val PREFS_OAUTH_USER_ROLE = "oauth_user_role"
        /**
         * Created together with the instance from the first context. Until getInstance runs it is
         * null, and every loginPreferences?. call is skipped.
         */
        private var loginPreferences: LoginPreferences? = null
        private var instance: ManageOAuth? = null
        /**
         * Synchronized so concurrent first calls create one instance; later calls ignore their
         * context argument.
         */
        @Synchronized
        fun getInstance(context: Context?): ManageOAuth {

            if (instance == null) {
                instance = ManageOAuth(context)
                loginPreferences = LoginPreferences(context)
            }
            return instance!!
        }


    }


}
