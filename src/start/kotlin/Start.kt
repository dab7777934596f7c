// The app's start under Robolectric, its host here: runs the launcher, AlvaVexActivity, with the
// device key store's stand-in in place, and prints what the screen then shows: each fragment and
// dialog that opened and the URL that its WebView loaded. -Dcontent=<folder>/ hands the launcher
// the content path of an unpacked HTML zip issue. Run it with the README's command.
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.applib.fragments.ZipReaderFragment
import com.alvavex.svenbenny.whitelabelapplication.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), AlvaVexActivity::class.java)
            System.getProperty("content")?.let { intent.putExtra(ZipReaderFragment.CONTENT_PATH, it) }
            val activity = Robolectric.buildActivity(AlvaVexActivity::class.java, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("Screen: " + activity.javaClass.simpleName)
            for (fragment in activity.supportFragmentManager.fragments) {
                println("Shows: " + fragment.javaClass.simpleName)
                val webView = fragment.view?.findViewById(R.id.login_dialog_webview) ?: fragment.view as? WebView
                webView?.let { println("Its WebView loaded: " + shadowOf(it).lastLoadedUrl) }
            }
        } finally {
            AndroidKeyStoreStandIn.uninstall()
        }
    }
}
