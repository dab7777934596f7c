/*
 * Immutable event carrying one show flag, fixed at construction.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class ShowLoaderForIssuesEvent(val show: Boolean)
