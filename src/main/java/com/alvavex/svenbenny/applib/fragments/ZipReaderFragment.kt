/*
 * Displays HTML content unpacked from a zip in a WebView, resuming at the last URL saved in
 * PrefsHelper for this content path, or else at the content's index.html. onCreate builds the
 * start URL from the CONTENT_PATH argument, and onCreateView configures the WebView and loads the
 * page. The web view client records every URL it navigates to, so reopening the same content
 * resumes there. Links carrying the query parameter type=self open in WebViewActivity, and pop-up
 * windows get a detached WebView that passes its first link to another app. On resume, on stop and
 * when state is saved, the issue folder taken from the URL is stored under
 * ContentFragment.ISSUE_KEY.
 */
package com.alvavex.svenbenny.applib.fragments

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import com.alvavex.designd.reader.activity.ContentReaderActivity
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.R
import com.alvavex.svenbenny.applib.util.PrefsHelper
import com.alvavex.svenbenny.mibkit.activities.WebViewActivity

/**
 * A fragment that shows unpacked HTML zip content in a WebView.
 */
class ZipReaderFragment: BaseFragment() {

    /**
     * Raw CONTENT_PATH argument. It becomes the suffix of the PrefsHelper key for the last visited
     * URL and is passed to WebViewActivity along with PDF links.
     */
    internal var contentPath : String? = null

    lateinit var mWebView: WebView

    /**
     * Set when shouldOverrideUrlLoading runs while a page is still loading. onPageFinished uses it
     * to tell a redirect from a completed load.
     */
    internal var redirect: Boolean = false
    internal var url : String? = null
    internal var loadingFinished : Boolean = true

    /**
     * Looks up the MIME type from the URL's file extension through MimeTypeMap, so "a/b/doc.pdf"
     * gives "application/pdf". It returns null when the extension is not known to the map.
     */
    public fun getMimeType(mURL : String?) : String? {
        var extension = MimeTypeMap.getFileExtensionFromUrl(mURL);
        var mimeType: String? = null
        if (extension != null) {
            val mime = MimeTypeMap.getSingleton()
            mimeType = mime.getMimeTypeFromExtension(extension)
        }
        return mimeType
    }

    private fun getPath(mSingleIssuePath: String): String? {
        val value = mSingleIssuePath.substring(mSingleIssuePath.length - 10, mSingleIssuePath.length)
        if (value == "index.html") {
            val path = mSingleIssuePath.substring(0, mSingleIssuePath.length - 10)
            return path.substring(7, path.length)
        }
        return null
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // mWebView is lateinit and is assigned in onCreateView, which the fragment lifecycle runs
        // before this method.
        mWebView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if (activity is AlvaVexActivity) {
                    (activity as AlvaVexActivity).toggleScrubberActionBar()
                } else if (activity is ContentReaderActivity) {
                    (activity as ContentReaderActivity).toggleActionBar()
                }
                // Returning false leaves the long press unconsumed, so the WebView still gets its
                // default long-press handling.
                return false
            }
        })

        disableTitle()
        showPullToRefresh(false)

        super.onActivityCreated(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Without this call, onPrepareOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires arguments set by newInstance; otherwise the !! throws.
        contentPath = arguments!!.getString(CONTENT_PATH)
        url = arguments!!.getString(CONTENT_PATH)
        // Throws if the path is shorter than seven characters.
        if (url!!.substring(0, 7) != "file://") {
            url = "file://$url" + "index.html"
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.zip_reader, container, false)

        mWebView = rootView.findViewById(R.id.webview_zip_reader)
        mWebView.clearCache(true)
        val webSettings = mWebView.getSettings()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is turned on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((activity!!.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        }

        webSettings.javaScriptEnabled = true
        // Scale 1, together with overview mode and a wide viewport, makes the page start zoomed
        // out to fit the screen width.
        mWebView.setInitialScale(1)
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.setSupportZoom(true)

        webSettings.allowFileAccess = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false
        // With multiple windows supported, window.open and target=_blank links reach
        // ZipReaderWebChromeClient.onCreateWindow.
        webSettings.setSupportMultipleWindows(true)
        webSettings.allowContentAccess = true
        webSettings.loadsImagesAutomatically = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        mWebView.webViewClient = ZipReaderWebViewClient()
        mWebView.webChromeClient = ZipReaderWebChromeClient()

        // A URL saved by an earlier navigation in this content takes precedence over the computed
        // index URL.
        if (PrefsHelper.readUrl("html_zip_content_url$contentPath", null) == null) {
            val url = this.url
            if (url != null) {
                mWebView.loadUrl(url)
            }
        } else {
            val path = PrefsHelper.readUrl("html_zip_content_url$contentPath", null)
            if (path != null) {
                mWebView.loadUrl(path)
            }
        }

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.setGroupVisible(R.id.menuItemGroup, false)
    }

    override fun onResume() {
        super.onResume()
        // Saves the issue folder while the view exists. getPath stores null when url does not end
        // in index.html.
        val preferences = activity!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        if (preferences != null) {
            if (url != null) {
                if (view != null) {
                    preferences.edit().putString(ContentFragment.ISSUE_KEY, getPath(url!!)).apply()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Requires onCreate to have set url, or the !! throws.
        outState.putString(ContentFragment.ISSUE_KEY, getPath(url!!))
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        val preferences = activity!!.getSharedPreferences(ContentFragment.PREFERENCE_FILE, Context.MODE_PRIVATE)
        if (preferences != null) {
            if (url != null) {
                if (view != null) {
                    // Repeats the onResume write so the issue folder is stored again when the
                    // fragment stops.
                    preferences.edit().putString(ContentFragment.ISSUE_KEY, getPath(url!!)).apply()
                }
            }
        }
    }

    override fun showPullToRefresh(enabled: Boolean) {
        // Only AlvaVexActivity hosts have pull-to-refresh toggled. Other hosts ignore the call.
        if (activity is AlvaVexActivity)
            (activity as AlvaVexActivity).enablePullTORefresh(enabled)
    }

    /**
     * WebviewClient class that handles the http request by the webview
     */
    inner class ZipReaderWebViewClient : WebViewClient() {
        /**
         * Always returns true, so the WebView never loads the link itself. The method loads it
         * with view.loadUrl or starts WebViewActivity instead. The URL is saved in both cases,
         * including links that open in WebViewActivity.
         */
        override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
            if (!loadingFinished) {
                redirect = true
            }

            loadingFinished = false

             // Only links whose query contains type=self are routed to WebViewActivity.
             val uri = Uri.parse(urlNewString)
             val type : String? = uri.getQueryParameter("type")

             if ((type != null) && type == "self") {
                 val intent : Intent = Intent(getContext(), WebViewActivity::class.java)
                 // Builds the bundle in one of three ways. PDFs get their own flag set plus
                 // contentPath, .html and .htm links get an extra flag, and all other links get
                 // the two-flag form.
                 if (!urlNewString.endsWith(".pdf")) {
                     if (!urlNewString.endsWith(".html") && !urlNewString.endsWith(".htm")) {
                         intent.putExtras(WebViewActivity.createBundle(urlNewString, true, true))
                     } else {
                         intent.putExtras(WebViewActivity.createBundle(urlNewString, true, true, true))
                     }
                 } else {
                     intent.putExtras(WebViewActivity.createBundle(urlNewString, false, true, false, true, contentPath))
                 }

                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                 // getContext() is null after the fragment detaches, and in that case no activity
                 // is started.
                 if (getContext() != null) {
                     getContext()!!.startActivity(intent)
                 }
             } else {
                 view.loadUrl(urlNewString)
             }

            // Save url
            PrefsHelper.writeUrl("html_zip_content_url$contentPath", urlNewString)

            return true
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            return super.shouldInterceptRequest(view, request)
        }

        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
            return super.shouldInterceptRequest(view, url)
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            loadingFinished = false
        }

        /**
         * Trace of a redirect during a load: shouldOverrideUrlLoading sets redirect. The first
         * onPageFinished then leaves loadingFinished false and clears redirect. The next
         * onPageFinished sets loadingFinished to true.
         */
        override fun onPageFinished(view: WebView, url: String) {
            if (!redirect) {
                loadingFinished = true
            }

            if (!loadingFinished || redirect) {
                redirect = false
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError){
            super.onReceivedError(view, request, error)
        }
    }

    /**
     * WebChromeClient class that opens links from new windows in an external app
     */
    inner class ZipReaderWebChromeClient : WebChromeClient() {
        /**
         * Hands the page a new WebView that is never added to a layout. Its client sends the first
         * URL it is asked to load to another app with ACTION_VIEW. resultMsg must be non-null, or
         * the !! throws. If the view has no context, the transport receives null instead.
         */
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            val newWebView = if (view?.getContext() != null) WebView(view.getContext()) else null
            if (newWebView != null) {
                newWebView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        val context : Context? = view?.context
                        var intent : Intent? = null
                        val mime : String? = getMimeType(url)
                        // When no MIME type is known, the intent carries only the URI. Otherwise
                        // the type is set as well, so apps registered for that type can match it.
                        if (mime == null) {
                            intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        } else {
                            intent = Intent()
                            intent.action = Intent.ACTION_VIEW
                            intent.setDataAndType(Uri.parse(url), getMimeType(url))
                        }

                        context?.startActivity(intent)
                        return true
                    }
                }
            }

            val transport : WebView.WebViewTransport = resultMsg!!.obj as WebView.WebViewTransport
            transport.webView = newWebView
            resultMsg.sendToTarget()
            return true
        }
    }

    companion object {
        /**
         * Argument key written by newInstance and read back in onCreate.
         */
        val CONTENT_PATH = "content_path"

        /**
         * Stores contentPath in the fragment's arguments so that it is restored with them when the
         * fragment is recreated.
         */
        fun newInstance(contentPath: String?): ZipReaderFragment {
            val fragment = ZipReaderFragment()
            val args = Bundle()
            args.putString(CONTENT_PATH, contentPath)
            fragment.arguments = args
            return fragment
        }

        val TAG = ZipReaderFragment::class.java.simpleName
    }
}
