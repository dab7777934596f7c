/*
 * Configures a WebView only from the Intent extras that createBundle writes, then loads the URL. A
 * missing flag reads as false, so without extras every setting stays off, and without a URL
 * nothing loads.
 */
package com.alvavex.svenbenny.mibkit.activities

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows the URL of its bundle in a WebView, with the settings that the bundle's flags name.
 */
class WebViewActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras ?: Bundle()
        val webView = WebView(this)
        // A plain WebViewClient keeps followed links inside this WebView rather than opening
        // another app.
        webView.webViewClient = WebViewClient()
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = extras.getBoolean(JAVASCRIPT_ENABLED)
        webSettings.setSupportZoom(extras.getBoolean(SUPPORT_ZOOM))
        // Both zoom settings follow the single SUPPORT_ZOOM flag.
        webSettings.builtInZoomControls = extras.getBoolean(SUPPORT_ZOOM)
        webSettings.domStorageEnabled = extras.getBoolean(DOM_STORAGE_ENABLED)
        webSettings.allowFileAccess = extras.getBoolean(ALLOW_FILE_ACCESS)
        setContentView(webView)

        // A relative URL is taken from the content folder.
        val url = extras.getString(URL) ?: return
        val contentPath = extras.getString(CONTENT_PATH)
        webView.loadUrl(if (Uri.parse(url).scheme == null && contentPath != null) "file://$contentPath$url" else url)
    }

    companion object {
        const val URL = "url"
        const val JAVASCRIPT_ENABLED = "javascript_enabled"
        const val SUPPORT_ZOOM = "support_zoom"
        const val DOM_STORAGE_ENABLED = "dom_storage_enabled"
        const val ALLOW_FILE_ACCESS = "allow_file_access"
        const val CONTENT_PATH = "content_path"

        /**
         * Writes exactly the keys onCreate reads; the last three arguments default to off and to
         * no content path.
         */
        fun createBundle(url: String, javaScriptEnabled: Boolean, supportZoom: Boolean, domStorageEnabled: Boolean = false,
                         allowFileAccess: Boolean = false, contentPath: String? = null): Bundle {
            val bundle = Bundle()
            bundle.putString(URL, url)
            bundle.putBoolean(JAVASCRIPT_ENABLED, javaScriptEnabled)
            bundle.putBoolean(SUPPORT_ZOOM, supportZoom)
            bundle.putBoolean(DOM_STORAGE_ENABLED, domStorageEnabled)
            bundle.putBoolean(ALLOW_FILE_ACCESS, allowFileAccess)
            bundle.putString(CONTENT_PATH, contentPath)
            return bundle
        }
    }
}
