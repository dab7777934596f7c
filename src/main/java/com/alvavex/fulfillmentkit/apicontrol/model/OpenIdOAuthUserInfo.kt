/*
 * Wraps one CustomAttributes value; this field is non-null, though each field inside it may be
 * null.
 */
package com.alvavex.fulfillmentkit.apicontrol.model

data class OpenIdOAuthUserInfo(     val custom_attributes: CustomAttributes
)
