package com.alvavex.fulfillmentkit.apicontrol.model

/**
 * The classic OAuth token body; expires_in is in seconds and mac_key signs the MAC header.
 */
data class OAuth(                   val access_token: String?,
                                    val expires_in: Int,
                                    val refresh_token: String?,
                                    val authorized_consultant_key: String?,
                                    val mac_key: String?,
                                    val scope: String?
)
