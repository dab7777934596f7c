/*
 * Holds the parts of a token response as strings; every field is nullable, so any part may be
 * absent.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

/**
 * The names access_token, refresh_token, id_token, scope and token_type match OAuth 2.0 token
 * response keys.
 */
data class OpenIdOAuth(             val access_token: String?,
                                    val refresh_token: String?,
                                    val id_token: String?,
                                    val scope: String?,
                                    val token_type: String?,
                                    val issued_at: String?
)
