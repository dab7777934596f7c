/*
 * Mutable event holding an Int remove value, zero until setRemove.
 */
package com.alvavex.svenbenny.whitelabelapplication.events

class RemoveLogOutEvent {
    private var remove: Int = 0

    fun getRemove(): Int = remove

    fun setRemove(remove: Int) {
        this.remove = remove
    }
}
