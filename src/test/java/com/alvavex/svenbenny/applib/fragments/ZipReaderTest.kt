/*
 * Checks how ZipReaderFragment shows an unpacked HTML issue. Before each test, a one-link
 * index.html is written into a new temporary folder. A host activity is then opened with that
 * folder as the CONTENT_PATH extra, and the reader's WebView is inspected through Robolectric
 * shadows. The tests cover the WebView settings and the saved issue path, and the hiding of the
 * action bar and menu on a long press. They also check which links stay in the reader and which
 * start WebViewActivity or an external viewer, and that the launcher can host the reader.
 */
package com.alvavex.svenbenny.applib.fragments

import android.app.ActionBar
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.PopupMenu
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity
import com.alvavex.svenbenny.whitelabelapplication.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.nio.file.Files

/**
 * DebuggingSwitch takes the place of ShadowWebView for this class. Because it extends
 * ShadowWebView, lastLoadedUrl and the client getters still work.
 */
@Config(shadows = [ZipReaderTest.DebuggingSwitch::class])
class ZipReaderTest : AppTestBase() {
    private lateinit var content: String

    @Before
    fun unpackContent() {
        val folder = Files.createTempDirectory("issue").toFile()
        File(folder, "index.html").writeText("<html><body><a href=\"page.html\">Page</a></body></html>")
        content = folder.path + "/"
    }

    /**
     * setup() runs the whole start-up lifecycle, and the tests rely on the reader's view existing
     * when this returns.
     */
    private fun <T : FragmentActivity> open(host: Class<T>): T {
        val intent = Intent(app, host).putExtra(ZipReaderFragment.CONTENT_PATH, content)
        return Robolectric.buildActivity(host, intent).setup().get()
    }

    /**
     * Looks up the reader by fragment tag and its WebView by id. Each !! turns a missing reader or
     * view into a test failure.
     */
    private fun webView(activity: FragmentActivity) =
            activity.supportFragmentManager.findFragmentByTag(ZipReaderFragment.TAG)!!.requireView().findViewById<WebView>(R.id.webview_zip_reader)!!

    @Test
    fun readerLoadsTheIndexAndKeepsTheIssuePath() {
        // AppTestBase resets this static to null, so tests that open a host other than
        // AlvaVexActivity set it themselves.
        AlvaVexActivity.mContext = app
        val activity = open(ContentReaderActivity::class.java)
        val webView = webView(activity)
        assertEquals("file://${content}index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertFalse(webView.settings.allowFileAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        // The expected value is false, not null. That means the debugging call must actually have
        // been made, turning debugging off, rather than never made.
        assertEquals(false, DebuggingSwitch.enabled)
        assertEquals(content, app.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE).getString(ContentFragment.ISSUE_KEY, null))

        // A long press on the page must hide the action bar and drop the title from its display
        // options.
        shadowOf(webView).onLongClickListener.onLongClick(webView)
        assertFalse(activity.actionBar!!.isShowing)
        assertEquals(0, activity.actionBar!!.displayOptions and ActionBar.DISPLAY_SHOW_TITLE)
        // A throwaway menu with one item in menuItemGroup is handed to the reader's
        // onPrepareOptionsMenu, which must hide that item.
        val menu = PopupMenu(activity, webView).menu
        menu.add(R.id.menuItemGroup, 1, 0, "Share")
        activity.supportFragmentManager.findFragmentByTag(ZipReaderFragment.TAG)!!.onPrepareOptionsMenu(menu)
        assertFalse(menu.getItem(0).isVisible)
    }

    @Test
    fun linksOpenInPlaceInWebViewActivityOrAnExternalViewer() {
        AlvaVexActivity.mContext = app
        val webView = webView(open(ContentReaderActivity::class.java))
        val client = shadowOf(webView).webViewClient
        // Each link maps to the expected settings of the page WebViewActivity opens: JavaScript,
        // zoom, DOM storage and file access. For example, b.pdf expects only zoom and file access,
        // and it is the only one of the three whose intent carries the content path.
        val expected = mapOf("a?type=self&f=b.html" to listOf(true, true, true, false), "a?type=self&f=b.pdf" to listOf(false, true, false, true),
                "a?type=self&f=b.mp4" to listOf(true, true, false, false))
        for ((link, flags) in expected) {
            // Following a type=self link must start an activity in a new task. That started intent
            // is then used to build WebViewActivity.
            client.shouldOverrideUrlLoading(webView, "file://$content$link")
            val started = shadowOf(app).nextStartedActivity
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            val viewer = Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
            // The viewer's WebView is the first child of android.R.id.content.
            val page = viewer.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            assertEquals(link, "file://$content$link", shadowOf(page).lastLoadedUrl)
            assertEquals(link, flags, listOf(page.settings.javaScriptEnabled, page.settings.supportZoom(),
                    page.settings.domStorageEnabled, page.settings.allowFileAccess))
            // The issue path is expected exactly when the page gets file access.
            assertEquals(link, if (flags[3]) content else null, started.getStringExtra(WebViewActivity.CONTENT_PATH))
        }

        // A plain relative link stays in the reader. A new reader on the same folder must resume
        // at that page, while one on a fresh folder starts again at index.html.
        client.shouldOverrideUrlLoading(webView, "file://${content}page.html")
        assertEquals("file://${content}page.html", shadowOf(webView).lastLoadedUrl)
        assertEquals("file://${content}page.html", shadowOf(webView(open(ContentReaderActivity::class.java))).lastLoadedUrl)
        content = Files.createTempDirectory("other").toString() + "/"
        assertEquals("file://${content}index.html", shadowOf(webView(open(ContentReaderActivity::class.java))).lastLoadedUrl)

        // Simulates a page opening a new window. The chrome client must put a WebView into the
        // transport, and a PDF link followed in that window must leave the app as an ACTION_VIEW
        // intent typed application/pdf.
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = webView.WebViewTransport()
        shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message)
        val window = (message.obj as WebView.WebViewTransport).webView
        shadowOf(window).webViewClient.shouldOverrideUrlLoading(window, "https://example.org/guide.pdf")
        val external = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("application/pdf", external.type)
    }

    @Test
    fun launcherShowsTheReaderWithoutPullToRefresh() {
        // Given a content path, the launcher shows the reader too. The SwipeRefreshLayout that
        // wraps alvavex_content must be disabled so a pull does not refresh.
        val activity = open(AlvaVexActivity::class.java)
        assertEquals("file://${content}index.html", shadowOf(webView(activity)).lastLoadedUrl)
        assertFalse((activity.findViewById<android.view.View>(R.id.alvavex_content)!!.parent as SwipeRefreshLayout).isEnabled)
        shadowOf(webView(activity)).onLongClickListener.onLongClick(webView(activity))
        assertFalse(activity.actionBar!!.isShowing)
    }

    /** Records the WebView debugging switch, of which Robolectric's WebView keeps no record. */
    @Implements(WebView::class)
    class DebuggingSwitch : ShadowWebView() {
        companion object {
            /**
             * Null until the app calls setWebContentsDebuggingEnabled, then holds the value it
             * passed.
             */
            var enabled: Boolean? = null

            @JvmStatic
            @Implementation(methodName = "setWebContentsDebuggingEnabled")
            fun recordDebugging(enabled: Boolean) {
                this.enabled = enabled
            }
        }
    }
}
