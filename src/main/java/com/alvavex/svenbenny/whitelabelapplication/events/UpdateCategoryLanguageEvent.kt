/*
 * Immutable event carrying one update flag, fixed at construction.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class UpdateCategoryLanguageEvent(val update: Boolean)
