/*
 * Drives the sign-in flow of AlvaVexActivity under Robolectric and checks what each path leaves
 * behind: the role name in loginPreferences, the role code in FulfillmentService.service, the
 * events posted and whether the login and progress dialogs close. Each test starts an activity,
 * acts through signIn, the skip view, a redirect passed to finishAt or a call to manageOAuth, and
 * then polls with waitFor for results that arrive later. The OpenID flavour is chosen by setting a
 * flag in FlavourResources before the activity is built.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.AlertDialog
import android.widget.TextView
import com.alvavex.fulfillmentkit.apicontrol.model.OAuth
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdOAuth
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.events.SwitchFragmentEvent
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.events.LoadUrlAlvaVexLoginDialogEvent
import com.alvavex.svenbenny.whitelabelapplication.events.RemoveLogOutEvent
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLoaderForIssuesEvent
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class SignInTest : AppTestBase() {

    /**
     * setup() takes the activity through create, start and resume, so the login dialog is already
     * on screen when a test gets the activity, as the skip tests rely on.
     */
    private fun start() = Robolectric.buildActivity(AlvaVexActivity::class.java).setup().get()

    private fun useOpenId() {
        // Must be called before start(), so that the activity is built for the OpenID flavour.
        FlavourResources.booleans[R.bool.app_enable_open_id] = true
    }

    /**
     * True only when neither the login dialog nor the progress dialog can be found, so waitFor {
     * closed(...) } passes once both are dismissed.
     */
    private fun closed(activity: AlvaVexActivity) =
            dialog<AlvaVexLoginDialogInterface>(activity) == null && dialog<AlvaVexProgressDialog>(activity) == null

    @Test
    fun classicSignInFindsTheRoleThroughTheMacHeader() {
        val activity = start()
        signIn(activity, "director")
        waitFor { dialog<AlvaVexProgressDialog>(activity) != null }
        // The progress dialog must be waited for before its message can be read.
        assertEquals(app.getString(R.string.login_page_success), shadowOf(dialog<AlvaVexProgressDialog>(activity)!!.dialog as AlertDialog).message)
        waitFor { posted<ShowLoaderForIssuesEvent>().isNotEmpty() }
        assertEquals("Sales Director", loginPreferences.oauthUserRole)
        // The stored role is a name ("Sales Director"), while the service holds the matching code
        // ("S").
        assertEquals("S", FulfillmentService.service.userRole)
        assertEquals("Issues", posted<SwitchFragmentEvent>().single().title)
        // Exactly one issues load is posted, so a second post would fail here.
        assertEquals(1, posted<ShowLoaderForIssuesEvent>().size)
        // An expiry 12 hours ahead gives 43,200,000 ms / 3,600,000 = 12.0; the lower bound of 11.9
        // allows up to 360 seconds between issuing the token and this check.
        val hours = (loginPreferences.oAuthExpiryTime - System.currentTimeMillis()) / 3_600_000.0
        assertTrue(hours in 11.9..12.0)
        waitFor { closed(activity) }
    }

    @Test
    fun signInOutsideTheUsSignsItsCountryAndClosesInTheBackground() {
        val config = FulfillmentService.service.mAppConfig
        // Swaps the country segment of the configured URL; if that URL has no "/us/", replace
        // leaves it unchanged.
        config.entireUrl = config.entireUrl.replace("/us/", "/ca/")
        val controller = Robolectric.buildActivity(AlvaVexActivity::class.java).setup()
        signIn(controller.get(), "director")
        waitFor { posted<ShowLoaderForIssuesEvent>().isNotEmpty() }
        assertEquals("Sales Director", loginPreferences.oauthUserRole)
        // Pausing and stopping the activity before the dialogs close requires them to close while
        // the activity is in the background.
        controller.pause().stop()
        waitFor { closed(controller.get()) }
    }

    @Test
    fun openIdSignInFindsTheRoleThroughUserInfo() {
        useOpenId()
        val activity = start()
        signIn(activity, "national")
        waitFor { posted<ShowLoaderForIssuesEvent>().isNotEmpty() }
        assertEquals("National Sales Director", loginPreferences.oauthUserRole)
        // The consultant key from the OpenID user info is kept on openIdOAuthUser.
        assertEquals("K200", prefs.openIdOAuthUser.authorized_consultant_key)
        assertEquals("N", FulfillmentService.service.userRole)
        assertEquals(1, posted<SwitchFragmentEvent>().size)
        waitFor { closed(activity) }
    }

    @Test
    fun skipSignsInAsPublic() {
        val activity = start()
        // The !! fails the test if the login dialog is not on screen right after start().
        dialog<AlvaVexLoginDialogInterface>(activity)!!.requireView().findViewById<TextView>(R.id.skip).performClick()
        // These checks run right after the click, without waitFor, so the Public role must already
        // be set during the click.
        assertEquals("Public", loginPreferences.oauthUserRole)
        assertEquals("Public", FulfillmentService.service.userRole)
        assertEquals("Public", prefs.loggedInUser)
        assertEquals("Issues", posted<SwitchFragmentEvent>().single().title)
        assertEquals(1, posted<ShowLoaderForIssuesEvent>().size)
        waitFor { dialog<AlvaVexProgressDialog>(activity) != null }
        // This message is a literal rather than a string resource, so it only matches an English
        // text.
        assertEquals("Continuing without signing in…", shadowOf(dialog<AlvaVexProgressDialog>(activity)!!.dialog as AlertDialog).message)
        waitFor { posted<RemoveLogOutEvent>().isNotEmpty() }
        assertEquals(1, posted<RemoveLogOutEvent>().single().getRemove())
        waitFor { closed(activity) }
    }

    @Test
    fun skipClosesTheProgressDialogAlreadyOnScreen() {
        val activity = start()
        // Opens a progress dialog before skipping, so skip has to dismiss one it did not open
        // itself.
        AlvaVexProgressDialog().show(activity.supportFragmentManager, "AlvaVexProgressDialog")
        waitFor { dialog<AlvaVexProgressDialog>(activity) != null }
        dialog<AlvaVexLoginDialogInterface>(activity)!!.requireView().findViewById<TextView>(R.id.skip).performClick()
        waitFor { posted<RemoveLogOutEvent>().isNotEmpty() }
        waitFor { closed(activity) }
    }

    @Test
    fun codeTheServerRefusesShowsLoginFailedOnce() {
        for (flavour in listOf("oauth", "openid")) {
            FlavourResources.booleans[R.bool.app_enable_open_id] = flavour == "openid"
            // The toast record is reset on each round, so the latest toast comes from that
            // flavour's activity.
            ShadowToast.reset()
            val activity = start()
            // The redirect carries the stored state, so the state check passes and only the code
            // exchange can fail.
            finishAt(activity, "alvavex-app://$flavour/callback?code=forged&state=${loginPreferences.openIdOAuthState}")
            waitFor { ShadowToast.getTextOfLatestToast() == "Login failed" }
            waitFor { closed(activity) }
            assertFalse(loginPreferences.oauthExitLogin)
        }
        // Checked after both rounds: neither flavour may have kept an access token.
        assertNull(prefs.oAuth.access_token)
        assertNull(prefs.openIdOAuth.access_token)
    }

    @Test
    fun openIdRedirectWithAnotherStateIsRefused() {
        useOpenId()
        val activity = start()
        // The state "other" differs from the stored openIdOAuthState.
        finishAt(activity, "alvavex-app://openid/callback?code=abc&state=other")
        // Checked without waitFor, so the refusal happens within finishAt; no code is stored, the
        // state-failure flag stays false and no progress dialog opens.
        assertEquals(app.getString(R.string.revoke_error), ShadowToast.getTextOfLatestToast())
        assertNull(loginPreferences.oauthCode)
        assertFalse(loginPreferences.openIdOAuthStateFail)
        assertNull(dialog<AlvaVexProgressDialog>(activity))
    }

    @Test
    fun consultantWithoutCareerLevelBecomesIbc() {
        val activity = start()
        signIn(activity, "newcomer")
        waitFor { posted<ShowLoaderForIssuesEvent>().isNotEmpty() }
        // A consultant key without a career level gives the role name "IBC" and the code "0".
        assertEquals("IBC", loginPreferences.oauthUserRole)
        assertEquals("0", FulfillmentService.service.userRole)
        assertEquals("0", manageOAuth.oAuthUserRole())
        waitFor { closed(activity) }
    }

    @Test
    fun tokenTheServerDoesNotHoldIsRefreshedAndTheLookupRunsAgain() {
        useOpenId()
        val activity = start()
        signIn(activity, "consultant")
        // Waits for the first sign-in to finish fully, so that the count of switch events starts
        // at one.
        waitFor { posted<SwitchFragmentEvent>().size == 1 && closed(activity) }
        val held = prefs.openIdOAuth
        // Only the access token is spoiled, so the lookup is refused while the refresh token still
        // works.
        prefs.saveOpenIdOAuth(held.copy(access_token = "stale"))
        manageOAuth.getAuthHeader(null, activity, null)
        // A second switch event shows that the lookup ran again after the refresh.
        waitFor { posted<SwitchFragmentEvent>().size == 2 }
        assertNotEquals("stale", prefs.openIdOAuth.access_token)
        // The refresh must also hand out a new refresh token.
        assertNotEquals(held.refresh_token, prefs.openIdOAuth.refresh_token)
        assertEquals("IBC", loginPreferences.oauthUserRole)
    }

    @Test
    fun refusedRefreshSignsOutToPublic() {
        val activity = start()
        signIn(activity, "director")
        waitFor { posted<SwitchFragmentEvent>().size == 1 && closed(activity) }
        // With both tokens spoiled, the refresh is refused as well.
        prefs.saveOAuth(prefs.oAuth.copy(access_token = "stale", refresh_token = "stale"))
        manageOAuth.getAuthHeader(null, activity, null)
        // The login dialog coming back is the sign that the user was signed out.
        waitFor { dialog<AlvaVexLoginDialogInterface>(activity) != null }
        assertNull(prefs.oAuth.access_token)
        assertEquals("Public", loginPreferences.oauthUserRole)
        assertEquals("Public", FulfillmentService.service.userRole)
        assertTrue(shadowOf(loginWebView(activity)).lastLoadedUrl.startsWith(manageOAuth.oAuthUrl() + "&lang="))
    }

    @Test
    fun loginPageReloadsAfterANetworkErrorAndOnRequest() {
        val activity = start()
        val webView = loginWebView(activity)
        val loginUrl = shadowOf(webView).lastLoadedUrl
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, standing in for a lost network.
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "offline", loginUrl)
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.no_internet_dialog_error_title), shadowOf(alert).title)
        // The positive button retries, reloading the URL that failed.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(webView).lastLoadedUrl == loginUrl }

        // Blanking the page first shows that the event itself loads the login page again.
        webView.loadUrl("about:blank")
        EventBus.getDefault().post(LoadUrlAlvaVexLoginDialogEvent(true))
        // Checked right after post, so the load happens while the event is delivered; the language
        // suffix is "en" under the test locale.
        assertEquals(manageOAuth.oAuthUrl() + "&lang=en", shadowOf(webView).lastLoadedUrl)
    }
}
