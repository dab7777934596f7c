package com.alvavex.svenbenny.applib.fragments

import androidx.fragment.app.Fragment

/**
 * The base of the app's screens: each says whether its host's pull-to-refresh is on.
 */
abstract class BaseFragment : Fragment() {

    fun disableTitle() {
        activity?.actionBar?.setDisplayShowTitleEnabled(false)
    }

    abstract fun showPullToRefresh(enabled: Boolean)
}
