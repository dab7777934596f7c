/*
 * Stores each token object as one JSON string under its own key: write turns it into JSON through
 * Gson, and read parses it back into the requested class. The logged-in user name is a plain
 * string, not JSON. With a null context, preferences is null, so every getter gives its empty
 * default and every save or clear does nothing.
 */
package com.alvavex.fulfillmentkit.apicontrol.preferences

import android.content.Context
import com.alvavex.fulfillmentkit.apicontrol.model.OAuth
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdOAuth
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdOAuthUser
import com.google.gson.Gson

/**
 * Singleton that keeps the OAuth and OpenID tokens and the signed-in user in SharedPreferences,
 * as JSON. Nothing stored reads back as an object whose fields are null.
 */
class SharedPrefManager private constructor(context: Context?) {
    private val preferences = context?.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)
    private val gson = Gson()

    val oAuth: OAuth
        get() = read(KEY_OAUTH, OAuth::class.java) ?: OAuth(null, 0, null, null, null, null)

    val openIdOAuth: OpenIdOAuth
        get() = read(KEY_OPEN_ID_OAUTH, OpenIdOAuth::class.java) ?: OpenIdOAuth(null, null, null, null, null, null)

    val openIdOAuthUser: OpenIdOAuthUser
        get() = read(KEY_OPEN_ID_OAUTH_USER, OpenIdOAuthUser::class.java) ?: OpenIdOAuthUser(null, null, null)

    val loggedInUser: String?
        get() = preferences?.getString(KEY_LOGGED_IN_USER, null)

    private fun <T> read(key: String, type: Class<T>): T? = preferences?.getString(key, null)?.let { gson.fromJson(it, type) }

    private fun write(key: String, value: Any?) {
        // commit writes before returning, so a getter called next sees the value; a null value is
        // put as null, which SharedPreferences treats as removing the key, and that is how the
        // clear methods work.
        preferences?.edit()?.putString(key, value?.let { gson.toJson(it) })?.commit()
    }

    fun saveOAuth(oAuth: OAuth) = write(KEY_OAUTH, oAuth)

    fun saveOpenIdOAuth(openIdOAuth: OpenIdOAuth) = write(KEY_OPEN_ID_OAUTH, openIdOAuth)

    fun saveOpenIdOAuthUser(openIdOAuthUser: OpenIdOAuthUser) = write(KEY_OPEN_ID_OAUTH_USER, openIdOAuthUser)

    fun saveLoggedInUser(loggedInUser: String?) {
        preferences?.edit()?.putString(KEY_LOGGED_IN_USER, loggedInUser)?.commit()
    }

    fun clearOAuth() = write(KEY_OAUTH, null)

    fun clearOpenIdOAuth() = write(KEY_OPEN_ID_OAUTH, null)

    fun clearOpenIdOAuthUser() = write(KEY_OPEN_ID_OAUTH_USER, null)

    companion object {
        private const val PREFERENCE_FILE = "com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager"
        private const val KEY_OAUTH = "oauth"
        private const val KEY_OPEN_ID_OAUTH = "open_id_oauth"
        private const val KEY_OPEN_ID_OAUTH_USER = "open_id_oauth_user"
        private const val KEY_LOGGED_IN_USER = "logged_in_user"
        private var instance: SharedPrefManager? = null

        // Only the first caller's context is kept, as in ManageOAuth.
        @Synchronized
        fun getInstance(context: Context?): SharedPrefManager {
            if (instance == null) {
                // The application context is kept, not the caller's activity; a null context
                // yields an instance that keeps nothing for the life of the process.
                instance = SharedPrefManager(context?.applicationContext)
            }
            return instance!!
        }
    }
}
