package com.alvavex.fulfillmentkit.apicontrol.model

/**
 * The user-details body of both the classic and the OpenID role APIs; careerLevel may be absent.
 */
data class OAuthUserDetails(        val careerLevel: CareerLevel?
)
