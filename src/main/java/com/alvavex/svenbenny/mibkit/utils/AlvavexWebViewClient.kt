package com.alvavex.svenbenny.mibkit.utils

import android.app.Activity
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The web view client of the login pages. It catches the OAuth redirect (code and state) and the
 * end of the AlvaVex initial page (exit_login) and leaves them in LoginPreferences for the page
 * that finishes next. The login dialog gives no content type, issue position or loading view
 * (0, -1, null); nothing in this slice gives others.
 */
@Suppress("UNUSED_PARAMETER")
open class AlvavexWebViewClient(activity: Activity?, contentType: Int, issuePosition: Int, loadingView: View?) : WebViewClient() {
    private val loginPreferences = LoginPreferences(activity)

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val redirectUri = loginPreferences.oAuthRedirectUri
        val uri = Uri.parse(url)
        if (!redirectUri.isNullOrEmpty() && url.startsWith(redirectUri)) {
            // An OpenID redirect must carry the state that the login dialog saved.
            if (loginPreferences.openIdOAuthEnabled && uri.getQueryParameter("state") != loginPreferences.openIdOAuthState) {
                loginPreferences.saveOpenIdOAuthStateFail(true)
            } else {
                loginPreferences.saveOauthCode(uri.getQueryParameter("code"))
                loginPreferences.saveOauthExitLogin(true)
            }
            return true
        }
        if (MIBUtils.lastSegmentFromUrl(url) == "exit_login") {
            loginPreferences.saveSessionToken(uri.getQueryParameter("session_token"))
            loginPreferences.saveRevokeIssues(uri.getBooleanQueryParameter("revoke_issues", false))
            loginPreferences.saveExitLogin(true)
        }
        return false
    }
}
