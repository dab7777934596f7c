/*
 * Event object carrying only a title string, fixed at construction.
 */
package com.alvavex.svenbenny.applib.events

class SwitchFragmentEvent(val title: String)
