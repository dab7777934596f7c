package com.alvavex.fulfillmentkit.apicontrol.model

/**
 * The career level of a consultant; code is what ManageOAuth maps to a role.
 */
data class CareerLevel(             val code: String?
)
