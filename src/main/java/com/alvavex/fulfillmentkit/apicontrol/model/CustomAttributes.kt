/*
 * Holds three nullable authorization strings, so readers must check each one for null.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class CustomAttributes(        val authorized_contactType:String?,
                                    val authorized_consultant_id:String?,
                                    val authorized_consultant_key:String?
)
