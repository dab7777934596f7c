/*
 * Wraps one private preferences file with a getter and a saver per key; each save commits, so the
 * value is written before the call returns. Several instances can exist at once, since the web
 * view client makes its own, and they share state through this file. Unset booleans read false and
 * unset strings read null.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The sign-in state of the login dialogs, kept in SharedPreferences: the flags the web view client
 * raises, the code and state of an OAuth redirect, the session expiry and role, and the sign-in
 * settings that ManageOAuth copies here.
 */
public class LoginPreferences {

    private static final String PREFERENCE_FILE = "com.alvavex.svenbenny.mibkit.utils.LoginPreferences";
    private static final String DEVICE_ID = "device_id";
    private static final String EXIT_LOGIN = "exit_login";
    private static final String OAUTH_EXIT_LOGIN = "oauth_exit_login";
    private static final String OPEN_ID_OAUTH_STATE_FAIL = "open_id_oauth_state_fail";
    private static final String REVOKE_ISSUES = "revoke_issues";
    private static final String SESSION_TOKEN = "session_token";
    private static final String OAUTH_CODE = "oauth_code";
    private static final String OPEN_ID_OAUTH_STATE = "open_id_oauth_state";
    private static final String OAUTH_REDIRECT_URI = "oauth_redirect_uri";
    private static final String OPEN_ID_OAUTH_URL = "open_id_oauth_url";
    private static final String OPEN_ID_OAUTH_BASE_URL = "open_id_oauth_base_url";
    private static final String OPEN_ID_OAUTH_LOG_OUT_URL = "open_id_oauth_log_out_url";
    private static final String OPEN_ID_OAUTH_ENABLED = "open_id_oauth_enabled";
    private static final String OAUTH_USER_ROLE = "oauth_user_role";
    private static final String OAUTH_EXPIRY_TIME = "oauth_expiry_time";

    /**
     * The constructor's context must be non-null; only the preferences it yields are kept, not the
     * context.
     */
    private final SharedPreferences mPreferences;

    public LoginPreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Made on the first call, then kept.
     */
    public String getDeviceId() {
        // A random UUID string, committed before returning so that a second call, even from
        // another instance, gets the same id.
        String deviceId = mPreferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            mPreferences.edit().putString(DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    public boolean getExitLogin() {
        return mPreferences.getBoolean(EXIT_LOGIN, false);
    }

    /**
     * Raised by AlvavexWebViewClient when a URL's last path segment is exit_login;
     * clearOAuthDetails resets it.
     */
    public void saveExitLogin(boolean exitLogin) {
        mPreferences.edit().putBoolean(EXIT_LOGIN, exitLogin).commit();
    }

    public boolean getOauthExitLogin() {
        return mPreferences.getBoolean(OAUTH_EXIT_LOGIN, false);
    }

    /**
     * Raised together with saveOauthCode once the redirect URI is reached and the state check
     * passes.
     */
    public void saveOauthExitLogin(boolean oauthExitLogin) {
        mPreferences.edit().putBoolean(OAUTH_EXIT_LOGIN, oauthExitLogin).commit();
    }

    public boolean getOpenIdOAuthStateFail() {
        return mPreferences.getBoolean(OPEN_ID_OAUTH_STATE_FAIL, false);
    }

    /**
     * Raised instead of saving the code when OpenID is on and the redirect's state differs from
     * the saved one.
     */
    public void saveOpenIdOAuthStateFail(boolean stateFail) {
        mPreferences.edit().putBoolean(OPEN_ID_OAUTH_STATE_FAIL, stateFail).commit();
    }

    public boolean getRevokeIssues() {
        return mPreferences.getBoolean(REVOKE_ISSUES, false);
    }

    /**
     * Taken from the revoke_issues parameter of the exit_login URL, false when absent;
     * clearOAuthDetails leaves it.
     */
    public void saveRevokeIssues(boolean revokeIssues) {
        mPreferences.edit().putBoolean(REVOKE_ISSUES, revokeIssues).commit();
    }

    public String getSessionToken() {
        return mPreferences.getString(SESSION_TOKEN, null);
    }

    /**
     * A null token, as when the exit_login URL has no session_token, removes the key.
     */
    public void saveSessionToken(String sessionToken) {
        mPreferences.edit().putString(SESSION_TOKEN, sessionToken).commit();
    }

    public String getOauthCode() {
        return mPreferences.getString(OAUTH_CODE, null);
    }

    /**
     * As with the session token, a null code removes the key.
     */
    public void saveOauthCode(String code) {
        mPreferences.edit().putString(OAUTH_CODE, code).commit();
    }

    public String getOpenIdOAuthState() {
        return mPreferences.getString(OPEN_ID_OAUTH_STATE, null);
    }

    /**
     * The web view client compares the redirect's state parameter with this; a null saved state
     * matches only a redirect with no state.
     */
    public void saveOpenIdOAuthState(String state) {
        mPreferences.edit().putString(OPEN_ID_OAUTH_STATE, state).commit();
    }

    public String getOAuthRedirectUri() {
        return mPreferences.getString(OAUTH_REDIRECT_URI, null);
    }

    /**
     * Any URL starting with this prefix counts as the OAuth redirect in the web view client; null
     * or empty turns that check off.
     */
    public void saveOAuthRedirectUri(String redirectUri) {
        mPreferences.edit().putString(OAUTH_REDIRECT_URI, redirectUri).commit();
    }

    public void saveOpenIdOAuthUrl(String url) {
        mPreferences.edit().putString(OPEN_ID_OAUTH_URL, url).commit();
    }

    public void saveOpenIdOAuthBaseUrl(String baseUrl) {
        mPreferences.edit().putString(OPEN_ID_OAUTH_BASE_URL, baseUrl).commit();
    }

    public String getOpenIdOAuthLogOutUrl() {
        return mPreferences.getString(OPEN_ID_OAUTH_LOG_OUT_URL, null);
    }

    public void saveOpenIdOAuthLogOutUrl(String logOutUrl) {
        mPreferences.edit().putString(OPEN_ID_OAUTH_LOG_OUT_URL, logOutUrl).commit();
    }

    public boolean getOpenIdOAuthEnabled() {
        return mPreferences.getBoolean(OPEN_ID_OAUTH_ENABLED, false);
    }

    /**
     * Decides whether redirects must pass the state check.
     */
    public void saveOpenIdOAuthEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(OPEN_ID_OAUTH_ENABLED, enabled).commit();
    }

    public String getOauthUserRole() {
        return mPreferences.getString(OAUTH_USER_ROLE, null);
    }

    public void saveOauthUserRole(String role) {
        mPreferences.edit().putString(OAUTH_USER_ROLE, role).commit();
    }

    /**
     * Epoch millis, or null when no session expiry is stored.
     */
    public Long getOAuthExpiryTime() {
        // Checking contains first tells a missing key, given as null, apart from a stored 0;
        // getLong alone gives 0 for both.
        return mPreferences.contains(OAUTH_EXPIRY_TIME) ? mPreferences.getLong(OAUTH_EXPIRY_TIME, 0L) : null;
    }

    /**
     * Overwrites any earlier expiry; in this class only clearOAuthDetails removes it.
     */
    public void saveOAuthExpiryTime(long expiryTime) {
        mPreferences.edit().putLong(OAUTH_EXPIRY_TIME, expiryTime).commit();
    }

    /**
     * Removes the signed-in state: code, expiry, role, state and the exit and fail flags. The
     * settings (URLs, redirect URI) stay, since the logout URL is opened right after.
     */
    public void clearOAuthDetails() {
        // One editor and one commit, so the seven keys go together; the device id, session token
        // and revoke flag also stay.
        mPreferences.edit()
                .remove(OAUTH_CODE)
                .remove(OAUTH_EXPIRY_TIME)
                .remove(OAUTH_USER_ROLE)
                .remove(OPEN_ID_OAUTH_STATE)
                .remove(OAUTH_EXIT_LOGIN)
                .remove(OPEN_ID_OAUTH_STATE_FAIL)
                .remove(EXIT_LOGIN)
                .commit();
    }
}
