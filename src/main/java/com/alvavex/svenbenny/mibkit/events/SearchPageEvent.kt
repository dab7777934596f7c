/*
 * Mutable event with one show flag, false until set.
 */
package com.alvavex.svenbenny.mibkit.events

class SearchPageEvent {
    var show: Boolean = false
}
