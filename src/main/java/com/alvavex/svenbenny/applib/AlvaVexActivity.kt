/*
 * Builds its layout in code: a SwipeRefreshLayout wrapping a FrameLayout with a fixed id that
 * holds the reader fragment. The statics go first: mContext and FulfillmentService.service are set
 * before anything else, because PrefsHelper and IssueManager reach the context through mContext.
 * ManageOAuth then gets saveOAuthDetails, initializeFingerPrintAuth on API 23 and up, and
 * checkOAuth, in that order.
 */
package com.alvavex.svenbenny.applib

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.whitelabelapplication.ManageOAuth

/**
 * The launcher. It starts the fulfillment service from the app's settings, passes the login gate
 * of ManageOAuth and shows the HTML zip reader when its Intent carries a content path.
 */
class AlvaVexActivity : FragmentActivity() {
    private lateinit var pullToRefresh: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = applicationContext
        // Made once per process from the application context; a recreated activity reuses the
        // existing service.
        if (FulfillmentService.service == null) {
            FulfillmentService.service = FulfillmentService(applicationContext)
        }

        pullToRefresh = SwipeRefreshLayout(this)
        val content = FrameLayout(this)
        content.id = R.id.alvavex_content
        pullToRefresh.addView(content)
        setContentView(pullToRefresh)
        val contentPath = intent.getStringExtra(ZipReaderFragment.CONTENT_PATH)
        // Only with a content path and on a fresh start; after recreation the fragment manager
        // restores the reader.
        if (contentPath != null && savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.alvavex_content, ZipReaderFragment.newInstance(contentPath), ZipReaderFragment.TAG)
                    .commit()
        }

        val manageOAuth = ManageOAuth.getInstance(applicationContext)
        manageOAuth.saveOAuthDetails()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manageOAuth.initializeFingerPrintAuth(this)
        }
        manageOAuth.checkOAuth(this)
    }

    fun toggleScrubberActionBar() {
        val bar = actionBar ?: return
        if (bar.isShowing) bar.hide() else bar.show()
    }

    fun enablePullTORefresh(enabled: Boolean) {
        // pullToRefresh is lateinit, so this must not run before onCreate.
        pullToRefresh.isEnabled = enabled
    }

    companion object {
        var mContext: Context? = null
    }
}
