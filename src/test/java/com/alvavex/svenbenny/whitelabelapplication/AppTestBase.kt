/*
 * Gives each app test freshly built singletons and a local SignInServer. Before each test,
 * startHost nulls cached instances by reflection, empties IssueManager's lists and calls
 * AndroidKeyStoreStandIn.install(). It then starts the server, builds a new FulfillmentService
 * whose config URLs point at the server, and registers with EventBus so every posted event lands
 * in events. stopHost closes the server, uninstalls the key store and clears the boolean
 * overrides. The helpers idle the main looper until a condition holds, find dialogs, and play the
 * browser's part of a sign-in against the login dialog's WebView.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.content.res.Resources
import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.alvavex.fulfillmentkit.apicontrol.preferences.SharedPrefManager
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import stubs.AndroidKeyStoreStandIn
import stubs.SignInServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Resets the app's singletons, starts the sign-in stand-in on a free port with the settings
 * pointing there, registers the key store stand-in and records every EventBus event.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppTestBase.FlavourResources::class])
abstract class AppTestBase {
    /**
     * Created in each startHost and closed in stopHost.
     */
    lateinit var server: SignInServer
    /**
     * onEvent runs on whichever thread posted, which may differ from the test thread reading the
     * list.
     */
    val events = CopyOnWriteArrayList<Any>()
    /**
     * Getters rather than stored values, so each use reaches the instances that startHost
     * recreated.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val loginPreferences get() = LoginPreferences(app)
    val prefs get() = SharedPrefManager.getInstance(app)
    val manageOAuth get() = ManageOAuth.getInstance(app)

    @Before
    fun startHost() {
        // Nulling these static fields makes the next getInstance or getDefault build a new object,
        // so no state carries over from the previous test. Each name must match a declared field,
        // or getDeclaredField throws.
        for ((type, name) in listOf(ManageOAuth::class.java to "instance", ManageOAuth::class.java to "loginPreferences",
                SharedPrefManager::class.java to "instance", EventBus::class.java to "defaultInstance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        AlvaVexActivity.mContext = null
        IssueManager.getInstance().localProducts.clear()
        IssueManager.getInstance().products.clear()
        AndroidKeyStoreStandIn.install()
        server = SignInServer()
        // A new service per test, so the port rewrite below always starts from a freshly built
        // config.
        FulfillmentService.service = FulfillmentService(app)
        val config = FulfillmentService.service.mAppConfig
        for (field in config.javaClass.fields) {
            (field.get(config) as String?)?.let { field.set(config, it.replace("127.0.0.1:8088", "127.0.0.1:${server.port}")) }
        }
        // EventBus finds the onEvent method below by its name.
        EventBus.getDefault().register(this)
    }

    @After
    fun stopHost() {
        server.close()
        AndroidKeyStoreStandIn.uninstall()
        // The map lives in a companion object, so it is cleared here or its overrides would reach
        // the next test.
        FlavourResources.booleans.clear()
    }

    /**
     * With an Any parameter, every event type is delivered here, since EventBus also matches an
     * event's supertypes.
     */
    fun onEvent(event: Any) {
        events.add(event)
    }

    inline fun <reified T> posted(): List<T> = events.filterIsInstance<T>()

    /** Idles the main thread until the condition holds, for at most 20 s. */
    fun waitFor(condition: () -> Boolean) {
        // Each pass runs queued main-thread work and then checks the condition. It sleeps 20 ms so
        // background work such as server calls can progress. Past the 20 s deadline, the assertion
        // fails the test.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * First added fragment of that type, or null if none is added.
     */
    inline fun <reified T : DialogFragment> dialog(activity: FragmentActivity): T? =
            activity.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    fun loginWebView(activity: FragmentActivity): WebView =
            dialog<AlvaVexLoginDialogInterface>(activity)!!.requireView().findViewById<WebView>(R.id.login_dialog_webview)!!

    /**
     * The browser's part: asks the stand-in for the login page that the dialog's WebView loaded,
     * signs in as the user and hands the redirect to the dialog's WebViewClient.
     */
    fun signIn(activity: FragmentActivity, user: String) {
        val webView = loginWebView(activity)
        val page = URL(shadowOf(webView).lastLoadedUrl)
        val form = page.openStream().bufferedReader().readText()
        // Copies each name/value field of the login form. For example, name="state" value="a b"
        // becomes &state=a+b, so the post carries back what the page sent.
        val fields = Regex("name=\"(\\w+)\" value=\"([^\"]*)\"").findAll(form).joinToString("") {
            "&" + it.groupValues[1] + "=" + java.net.URLEncoder.encode(it.groupValues[2], "UTF-8")
        }
        val connection = page.openConnection() as HttpURLConnection
        // The redirect is not followed, so its Location header can be read and handed to the
        // dialog.
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        // Writing a body with doOutput set sends the request as a POST.
        connection.outputStream.use { it.write("username=$user$fields".toByteArray()) }
        finishAt(activity, connection.getHeaderField("Location"))
    }

    fun finishAt(activity: FragmentActivity, url: String) {
        val webView = loginWebView(activity)
        val client = shadowOf(webView).webViewClient
        // Acts like a browser: if the client does not take the URL over, the WebView loads it.
        // onPageFinished is called by hand because Robolectric's WebView fires no page events.
        if (!client.shouldOverrideUrlLoading(webView, url)) webView.loadUrl(url)
        client.onPageFinished(webView, url)
    }

    /** Answers the app's bool resources that a test sets in booleans, and the others as given. */
    @Implements(Resources::class)
    class FlavourResources : ShadowResources() {
        @RealObject
        lateinit var resources: Resources

        @Implementation
        fun getBoolean(id: Int): Boolean = booleans[id] ?: reflector(ResourcesBooleans::class.java, resources).getBoolean(id)

        companion object {
            val booleans = HashMap<Int, Boolean>()
        }
    }

    @ForType(Resources::class)
    interface ResourcesBooleans {
        @Direct
        fun getBoolean(id: Int): Boolean
    }
}
