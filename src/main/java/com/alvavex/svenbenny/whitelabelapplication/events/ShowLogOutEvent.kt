/*
 * Mutable event holding an Int show value, zero until set.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class ShowLogOutEvent {
    var show: Int = 0
}
