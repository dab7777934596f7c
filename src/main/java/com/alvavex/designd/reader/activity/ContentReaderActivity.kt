/*
 * Hosts one ZipReaderFragment, under ZipReaderFragment.TAG, in the window's root content view, and
 * lets callers show or hide the action bar.
 */
package com.alvavex.designd.reader.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment

/**
 * Shows the HTML zip reader for the content path in its Intent.
 */
class ContentReaderActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start; after recreation the fragment manager restores the reader itself,
        // so it is not added twice.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, ZipReaderFragment.newInstance(intent.getStringExtra(ZipReaderFragment.CONTENT_PATH)), ZipReaderFragment.TAG)
                    .commit()
        }
    }

    fun toggleActionBar() {
        val bar = actionBar ?: return
        if (bar.isShowing) bar.hide() else bar.show()
    }
}
