/*
 * Has the same three nullable fields as CustomAttributes but is a distinct type, so the two are
 * never equal and cannot stand in for each other.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class OpenIdOAuthUser(         val authorized_contactType:String?,
                                    val authorized_consultant_id:String?,
                                    val authorized_consultant_key:String?
)
