/*
 * Tests the sign-in gate that runs when AlvaVexActivity starts. It checks which URL the login
 * dialog loads with no token, with OpenID on, or after a session has expired, and how a live
 * session leads on without a login or through the fingerprint dialog. Each test starts the
 * activity through Robolectric and reads the login WebView's last URL, the dialogs shown, stored
 * preferences or the events AppTestBase records. fingerprintReady and liveSession set up the
 * device and the session that the fingerprint path depends on. The last test checks how
 * ManageOAuth's stored flags read back and clear.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.Manifest
import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.widget.Button
import android.widget.TextView
import com.alvavex.fulfillmentkit.apicontrol.model.OAuth
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.events.LoadUrlAlvaVexLoginDialogEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateCategoryLanguageEvent
import com.alvavex.svenbenny.whitelabelapplication.events.UpdateFeaturedContentEvent
import com.alvavex.svenbenny.whitelabelapplication.fingerprint.FingerPrintAuthenticationDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import java.security.KeyStore
import java.util.Locale

class GateTest : AppTestBase() {

    /**
     * setup() runs the whole start-up lifecycle, so the login dialog can be read right after this
     * returns.
     */
    private fun start() = Robolectric.buildActivity(AlvaVexActivity::class.java).setup().get()

    private fun loadedUrl(activity: AlvaVexActivity) = shadowOf(loginWebView(activity)).lastLoadedUrl

    /**
     * The returned shadow drives the scan. Its authenticationSucceeds and authenticationFails
     * reach the callback that FingerPrintUiHelper.startListening registered.
     */
    private fun fingerprintReady(): ShadowFingerprintManager {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        val fingerprintManager = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        fingerprintManager.setIsHardwareDetected(true)
        fingerprintManager.setDefaultFingerprints(1)
        return fingerprintManager
    }

    private fun liveSession() {
        prefs.saveOAuth(OAuth("token", 43200, "refresh", "K100", "mac", "profile"))
        // An expiry one hour ahead makes the session live. Tests overwrite it with a past time to
        // make it expired.
        loginPreferences.saveOAuthExpiryTime(System.currentTimeMillis() + 3_600_000)
    }

    @Test
    fun withoutTokenTheLoginDialogOpensAtTheOAuthUrl() {
        val activity = start()
        // Robolectric's default locale is English, hence the lang=en suffix.
        assertEquals(FulfillmentService.service.mAppConfig.entireUrl + "&lang=en", loadedUrl(activity))
        assertTrue(posted<LoadUrlAlvaVexLoginDialogEvent>().single().getLoadUrl())

        // localeDevice keeps only the language, so es-US gives es. The default is restored so that
        // later tests still get en.
        val default = Locale.getDefault()
        Locale.setDefault(Locale("es", "US"))
        try {
            assertEquals("es", manageOAuth.localeDevice)
        } finally {
            Locale.setDefault(default)
        }
    }

    @Test
    fun openIdLoginCarriesAFreshStateAndNonce() {
        // The override is read through FlavourResources. State and nonce are expected as 100 and
        // 50 characters, and the state is also saved to loginPreferences.
        FlavourResources.booleans[R.bool.app_enable_open_id] = true
        val uri = android.net.Uri.parse(loadedUrl(start()))
        assertTrue(uri.toString().startsWith(FulfillmentService.service.mAppConfig.openIdLaunchUrl + "&"))
        assertEquals(loginPreferences.openIdOAuthState, uri.getQueryParameter("state"))
        assertEquals(100, uri.getQueryParameter("state")!!.length)
        assertEquals(50, uri.getQueryParameter("nonce")!!.length)
    }

    @Test
    fun expiredSessionIsWipedAndSignInStartsOver() {
        // An expiry one second in the past makes the start wipe the token and fall back to Public
        // in both stores. It also posts one featured-content update and shows the classic login
        // URL.
        liveSession()
        loginPreferences.saveOAuthExpiryTime(System.currentTimeMillis() - 1000)
        val classic = start()
        assertNull(prefs.oAuth.access_token)
        assertEquals("Public", loginPreferences.oauthUserRole)
        assertEquals("Public", FulfillmentService.service.userRole)
        assertEquals(1, posted<UpdateFeaturedContentEvent>().size)
        assertEquals(manageOAuth.oAuthUrl() + "&lang=en", loadedUrl(classic))

        // With OpenID on, the same expiry must also clear the OpenID token, and the WebView goes
        // to the OpenID log-out URL rather than to a login page.
        FlavourResources.booleans[R.bool.app_enable_open_id] = true
        liveSession()
        prefs.saveOpenIdOAuth(prefs.openIdOAuth.copy(access_token = "token"))
        loginPreferences.saveOAuthExpiryTime(System.currentTimeMillis() - 1000)
        val openId = start()
        assertNull(prefs.openIdOAuth.access_token)
        assertEquals(FulfillmentService.service.mAppConfig.openIdLogOutUrl, loadedUrl(openId))
    }

    @Test
    fun liveSessionFetchesTheRoleOrAsksForTheFinger() {
        // A sign-in through the server switches fragments once. A second start with that session
        // and no fingerprint setup switches again without a login dialog.
        signIn(start(), "director")
        waitFor { posted<SwitchFragmentEvent>().size == 1 }
        start()
        waitFor { posted<SwitchFragmentEvent>().size == 2 }

        // Once the fingerprint is ready, a start must create the DEFAULT_KEY_NAME key in
        // AndroidKeyStore and show the dialog. A recognised finger then gives a third switch, the
        // success text and the stored fingerprint-enabled flag.
        val fingerprintManager = fingerprintReady()
        val activity = start()
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(ManageOAuth.DEFAULT_KEY_NAME))
        waitFor { dialog<FingerPrintAuthenticationDialog>(activity) != null }
        fingerprintManager.authenticationSucceeds()
        waitFor { posted<SwitchFragmentEvent>().size == 3 }
        assertEquals(app.getString(R.string.fingerprint_success),
                dialog<FingerPrintAuthenticationDialog>(activity)!!.requireView().findViewById<TextView>(R.id.fingerprint_status).text)
        assertTrue(app.getSharedPreferences(ManageOAuth.PREFERENCE_FILE, 0).getBoolean(ManageOAuth.PREFS_FINGERPRINT_ENABLED, false))
        // A progress dialog appears, then both dialogs close without further input.
        waitFor { dialog<AlvaVexProgressDialog>(activity) != null }
        waitFor { dialog<FingerPrintAuthenticationDialog>(activity) == null && dialog<AlvaVexProgressDialog>(activity) == null }
    }

    @Test
    fun unknownFingerIsToldAndCancelSignsOut() {
        // A failed scan only changes the status text. After the dialog's onError, listening has
        // stopped, so the shadow throws IllegalStateException when asked for a success.
        liveSession()
        val fingerprintManager = fingerprintReady()
        val activity = start()
        waitFor { dialog<FingerPrintAuthenticationDialog>(activity) != null }
        val view = dialog<FingerPrintAuthenticationDialog>(activity)!!.requireView()
        fingerprintManager.authenticationFails()
        assertEquals(app.getString(R.string.fingerprint_not_recognized), view.findViewById<TextView>(R.id.fingerprint_status).text)
        dialog<FingerPrintAuthenticationDialog>(activity)!!.onError()
        assertThrows("listening stopped", IllegalStateException::class.java) { fingerprintManager.authenticationSucceeds() }

        // Cancel signs out just as an expired session does, then reopens the login dialog at the
        // classic URL and drops the fingerprint dialog.
        view.findViewById<Button>(R.id.cancel_button).performClick()
        assertNull(prefs.oAuth.access_token)
        assertEquals("Public", loginPreferences.oauthUserRole)
        assertEquals("Public", FulfillmentService.service.userRole)
        assertEquals(1, posted<UpdateFeaturedContentEvent>().size)
        waitFor { dialog<AlvaVexLoginDialogInterface>(activity) != null }
        assertEquals(manageOAuth.oAuthUrl() + "&lang=en", loadedUrl(activity))
        waitFor { dialog<FingerPrintAuthenticationDialog>(activity) == null }
    }

    @Test
    fun fingerprintDialogsCloseWhenTheAppGoesToTheBackground() {
        liveSession()
        val fingerprintManager = fingerprintReady()
        // The controller is kept so the activity can be paused and stopped. Once in the
        // background, the cancelled fingerprint dialog must be gone.
        val cancelled = Robolectric.buildActivity(AlvaVexActivity::class.java).setup()
        waitFor { dialog<FingerPrintAuthenticationDialog>(cancelled.get()) != null }
        dialog<FingerPrintAuthenticationDialog>(cancelled.get())!!.requireView().findViewById<Button>(R.id.cancel_button).performClick()
        cancelled.pause().stop()
        waitFor { dialog<FingerPrintAuthenticationDialog>(cancelled.get()) == null }

        // Second case: a recognised finger while a progress dialog is also showing. Stopping the
        // activity must close both.
        signIn(start(), "director")
        waitFor { posted<SwitchFragmentEvent>().size == 1 }
        val recognised = Robolectric.buildActivity(AlvaVexActivity::class.java).setup()
        val activity = recognised.get()
        waitFor { dialog<FingerPrintAuthenticationDialog>(activity) != null }
        AlvaVexProgressDialog().show(activity.supportFragmentManager, "AlvaVexProgressDialog")
        waitFor { dialog<AlvaVexProgressDialog>(activity) != null }
        fingerprintManager.authenticationSucceeds()
        recognised.pause().stop()
        waitFor { dialog<FingerPrintAuthenticationDialog>(activity) == null && dialog<AlvaVexProgressDialog>(activity) == null }
    }

    @Test
    fun sessionFlagsReadBackAndClearAsTheirCommentsSay() {
        val activity = start()
        manageOAuth.saveFingerPrint(true)
        manageOAuth.savePauseState(true)
        manageOAuth.saveOrientationState(true)
        assertTrue(manageOAuth.isPauseState())
        assertTrue(manageOAuth.isOrientationChanged())
        assertEquals(FulfillmentService.service.mAppConfig.baseUrl, manageOAuth.oAuthBaseUrl())

        // oAuthUserRole returns the stored code N, while loginPreferences holds its name. N and W
        // post no category event, but 0 posts one and sets the logged-in user to IBC.
        manageOAuth.saveOAuthUserRole("N")
        assertEquals("N", manageOAuth.oAuthUserRole())
        assertEquals("National Sales Director", loginPreferences.oauthUserRole)
        manageOAuth.checkUserRole("N")
        manageOAuth.checkUserRole("W")
        assertTrue(posted<UpdateCategoryLanguageEvent>().isEmpty())
        manageOAuth.checkUserRole("0")
        assertEquals(1, posted<UpdateCategoryLanguageEvent>().size)
        assertEquals("IBC", prefs.loggedInUser)

        // The login dialog is removed first so a new one would show. waitFor { true } idles the
        // looper once, letting any posted show run before the check.
        activity.supportFragmentManager.beginTransaction().remove(dialog<AlvaVexLoginDialogInterface>(activity)!!).commitNow()
        manageOAuth.checkOAuth(activity)
        waitFor { true }
        assertNull(dialog<AlvaVexLoginDialogInterface>(activity))

        // clearOAuthDetails is the full reset. clearUrlAndUserRoleDetails below nulls only the
        // URL, base URL and role and keeps the fingerprint flag.
        manageOAuth.clearOAuthDetails()
        val pref = app.getSharedPreferences(ManageOAuth.PREFERENCE_FILE, 0)
        assertFalse(pref.contains(ManageOAuth.PREFS_FINGERPRINT_ENABLED) || manageOAuth.isPauseState() || manageOAuth.isOrientationChanged())
        assertEquals("Public", manageOAuth.oAuthUserRole())
        assertEquals(FulfillmentService.service.mAppConfig.entireUrl, manageOAuth.oAuthUrl())

        manageOAuth.saveFingerPrint(true)
        manageOAuth.clearUrlAndUserRoleDetails()
        // The elvis chain gives null only when all three are null.
        assertNull(manageOAuth.oAuthUrl() ?: manageOAuth.oAuthBaseUrl() ?: manageOAuth.oAuthUserRole())
        assertTrue(pref.contains(ManageOAuth.PREFS_FINGERPRINT_ENABLED))
    }
}
