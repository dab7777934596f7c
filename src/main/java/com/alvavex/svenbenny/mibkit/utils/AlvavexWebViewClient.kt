package com.alvavex.svenbenny.mibkit.utils

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The web view client of the login pages. It catches the OAuth redirect (code and state) and the
 * end of the AlvaVex initial page (exit_login) and leaves them in LoginPreferences for the page
 * that finishes next. The content type and issue position name what the client serves (the login
 * dialog gives 0 and -1: no issue); a loading view, when given, shows while a page loads.
 */
@Suppress("UNUSED_PARAMETER")
open class AlvavexWebViewClient(activity: Activity?, contentType: Int, issuePosition: Int, private val loadingView: View?) : WebViewClient() {
    private val loginPreferences = LoginPreferences(activity)

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        loadingView?.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String) {
        loadingView?.visibility = View.GONE
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        loadingView?.visibility = View.GONE
    }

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
