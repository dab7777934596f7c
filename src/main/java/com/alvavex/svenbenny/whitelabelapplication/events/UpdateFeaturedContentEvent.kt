/*
 * Event with a single update flag, set once when constructed.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class UpdateFeaturedContentEvent(val update: Boolean)
