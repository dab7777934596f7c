/*
 * Declares the Retrofit calls of two sign-in flows. The OpenID calls take their whole URL per call
 * through @Url, which Retrofit resolves against the base URL given in ApiUtils; the classic calls
 * fill {country} into fixed relative paths. Token calls send form-encoded fields, and each
 * response body is parsed into the model class of its Call.
 */
package com.alvavex.fulfillmentkit.apicontrol.utils

import com.alvavex.fulfillmentkit.apicontrol.model.OAuth
import com.alvavex.fulfillmentkit.apicontrol.model.OAuthUserDetails
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdOAuth
import com.alvavex.fulfillmentkit.apicontrol.model.OpenIdOAuthUserInfo
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

/**
 * The OAuth and OpenID endpoints. A "header" argument is the part of the URL that leads the
 * request: the path of an OpenID URL, or the country of a classic one.
 */
interface APIService {

    /**
     * Exchanges an authorization code for tokens; grantType is sent exactly as the caller gives
     * it.
     */
    @FormUrlEncoded
    @POST
    fun openIdOAuthToken(@Url header: String, @Field("grant_type") grantType: String, @Field("code") code: String?,
                         @Field("client_id") clientId: String?, @Field("redirect_uri") redirectUri: String?): Call<OpenIdOAuth>

    /**
     * Same form as openIdOAuthToken, with refresh_token in place of code.
     */
    @FormUrlEncoded
    @POST
    fun openIdOAuthRefresh(@Url header: String, @Field("grant_type") grantType: String, @Field("refresh_token") refreshToken: String?,
                           @Field("client_id") clientId: String?, @Field("redirect_uri") redirectUri: String?): Call<OpenIdOAuth>

    @GET
    fun openIdOAuthUserInfo(@Url header: String): Call<OpenIdOAuthUserInfo>

    @GET
    fun openIdOAuthUserDetails(@Url header: String): Call<OAuthUserDetails>

    /**
     * Classic code exchange; unlike the OpenID one it also sends client_secret.
     */
    @FormUrlEncoded
    @POST("{country}/oauth/token")
    fun oAuthDetails(@Path("country") header: String?, @Field("grant_type") grantType: String, @Field("code") code: String?,
                     @Field("client_id") clientId: String?, @Field("redirect_uri") redirectUri: String?,
                     @Field("client_secret") clientSecret: String?): Call<OAuth>

    /**
     * Classic refresh; it adds scope and client_secret to the OpenID refresh fields.
     */
    @FormUrlEncoded
    @POST("{country}/oauth/token")
    fun oAuthRefresh(@Path("country") header: String?, @Field("grant_type") grantType: String, @Field("refresh_token") refreshToken: String?,
                     @Field("scope") scope: String?, @Field("client_id") clientId: String?, @Field("redirect_uri") redirectUri: String?,
                     @Field("client_secret") clientSecret: String?): Call<OAuth>

    /**
     * The comma-joined segment is literal; only country and consultantId are substituted, and
     * Retrofit path-encodes them.
     */
    @GET("{country}/Partners/Consultant/{consultantId}/CareerLevel,Names,KeyInformation")
    fun oAuthUserDetails(@Path("country") header: String?, @Path("consultantId") consultantId: String?): Call<OAuthUserDetails>
}
