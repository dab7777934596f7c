package com.alvavex.svenbenny.mibkit.utils

import android.content.Context
import android.net.ConnectivityManager

object AlvaVexDownloadFile {

    /**
     * True when the device has a connected network; a null context gives false.
     */
    fun isNetworkAvailable(context: Context?): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}
