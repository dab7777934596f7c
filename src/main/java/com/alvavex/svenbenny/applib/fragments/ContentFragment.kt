package com.alvavex.svenbenny.applib.fragments

/**
 * The base of the content readers; the open issue's path is kept under ISSUE_KEY in PREFERENCE_FILE.
 */
abstract class ContentFragment : BaseFragment() {

    companion object {
        const val PREFERENCE_FILE = "com.alvavex.svenbenny.applib.fragments.ContentFragment"
        const val ISSUE_KEY = "issue_path"
    }
}
