/*
 * Tests how ManageOAuth and IssueManager filter, order and revoke the issues a user may see. It
 * also covers the login dialog's initial page and the log-out timer. product builds a ProductInfo
 * that is ready and Public unless told otherwise. host gives a bare FragmentActivity, so
 * showAlvaVexLoginDialog can be called without the launcher's own start-up. The tests read
 * IssueManager's lists, the login WebView's URL and the events AppTestBase records.
 */
package com.alvavex.svenbenny.whitelabelapplication

import android.app.Dialog
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.events.SearchPageEvent
import com.alvavex.svenbenny.mibkit.utils.AlvaVexProgressDialog
import com.alvavex.svenbenny.whitelabelapplication.events.ShowLogOutEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.Timer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class IssueListTest : AppTestBase() {

    /**
     * A null released gives a product with no date. The arguments follow the constructor order:
     * id, type, date, position, state, role.
     */
    private fun product(id: Int, type: Int, released: Long?, position: Int, role: String = "Public", state: Int = ProductInfo.STATE_READY) =
            ProductInfo(id, type, released?.let { Date(it) }, position, state, role)

    private fun host() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Test
    fun skipLeavesTheReadyPublicProductsInTheComparatorsOrder() {
        // Skip keeps the three ready Public products and drops id 4 (state 0) and id 5 (role IBC).
        // The result is pinned (type -1), then book (type 1), then dated (type 0), which is the
        // comparator's type order.
        val dated = product(1, 0, 1000, 5)
        val book = product(2, 1, 1000, 3)
        val pinned = product(3, -1, 1000, 1)
        val activity = Robolectric.buildActivity(AlvaVexActivity::class.java).setup().get()
        IssueManager.getInstance().localProducts.addAll(listOf(dated, product(4, 0, 1000, 1, state = 0), book, product(5, 0, 1000, 2, "IBC"), pinned))
        dialog<AlvaVexLoginDialogInterface>(activity)!!.requireView().findViewById<TextView>(R.id.skip).performClick()
        assertEquals(listOf(pinned, book, dated), IssueManager.getInstance().products)
        waitFor { dialog<AlvaVexLoginDialogInterface>(activity) == null }
    }

    @Test
    fun eachRoleSeesItsOwnAndTheRolesBelow() {
        // Roles run top to bottom, and the role at index i sees products i to 3. So Sales Director
        // sees its own, IBC and Public, and Guest at index 4 sees none.
        val roles = listOf("National Sales Director", "Sales Director", "IBC", "Public", "Guest")
        val products = roles.mapIndexed { i, role -> product(i, 0, null, 0, role) }
        for ((i, role) in roles.withIndex()) {
            loginPreferences.saveOauthUserRole(role)
            assertEquals(role, products.subList(i, 4), manageOAuth.getLocalIssues(products.toSet()))
            // The single-product overload returns the product if it is visible and null otherwise,
            // which gives the same list.
            assertEquals(role, products.subList(i, 4), products.mapNotNull { manageOAuth.getLocalIssues(it) })
        }
        // A null set gives null, not an empty set.
        assertNull(manageOAuth.getLocalIssues(null as Set<ProductInfo?>?))
    }

    @Test
    fun comparatorOrdersByTypeDateThenPositionOnlineOrReleaseOffline() {
        // AppTestBase leaves the static context null, so it is set before the comparator is used.
        AlvaVexActivity.mContext = app
        val comparator = ProductInfoComparator()
        val old = product(7, 0, 1000, 9)
        val new = product(6, 0, 2000, 1)
        val sorted = { list: List<ProductInfo> -> list.sortedWith(comparator).map { it.id } }
        // Online, the expected ids are 1, 2, 3, 4, 7, 6. Both type -1 products come first, with id
        // 1 (date 9) ahead of id 2 (date 5). Next comes the type 1 product, then the undated type
        // 0 product ahead of old and new.
        assertEquals(listOf(1, 2, 3, 4, 7, 6), sorted(listOf(new, old, product(4, 0, null, 0), product(3, 1, 1000, 0), product(2, -1, 5, 0), product(1, -1, 9, 0))))
        // Products equal in type, date and position come out in id order, 3 before 5.
        assertEquals(listOf(3, 5), sorted(listOf(product(5, 0, null, 0), product(3, 0, null, 0))))
        // With no active network, old and new swap places, so new comes first.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(listOf(6, 7), sorted(listOf(old, new)))
    }

    @Test
    fun initialPageOpensWithTheDeviceAndRevokesTheIssuesAtItsEnd() {
        val activity = host()
        IssueManager.getInstance().localProducts.addAll(listOf(product(1, 0, null, 0), product(2, 0, null, 0)))
        manageOAuth.showAlvaVexLoginDialog(activity, null, 0)
        waitFor { dialog<AlvaVexLoginDialogInterface>(activity) != null }
        val url = Uri.parse(shadowOf(loginWebView(activity)).lastLoadedUrl)
        // Everything before the query must be the login base plus initial_page.
        assertEquals(AlvaVexLoginUrl(app).loginUrl + "initial_page", url.toString().substringBefore('?'))
        assertEquals("whitelabel", url.getQueryParameter("brand_id"))
        assertEquals(loginPreferences.deviceId, url.getQueryParameter("hardware_id"))
        // The skip row is hidden on the initial page.
        assertEquals(View.GONE, dialog<AlvaVexLoginDialogInterface>(activity)!!.requireView().findViewById<View>(R.id.skip_layout).visibility)

        // An exit_login URL with an empty session_token and revoke_issues=true closes the dialog
        // and removes every local product. Afterwards, neither revokeIssues nor exitLogin is left
        // set.
        finishAt(activity, AlvaVexLoginUrl(app).loginUrl + "exit_login?session_token=&revoke_issues=true")
        waitFor { dialog<AlvaVexLoginDialogInterface>(activity) == null }
        assertTrue(IssueManager.getInstance().localProducts.isEmpty())
        assertFalse(loginPreferences.revokeIssues || loginPreferences.exitLogin)
    }

    @Test
    fun singleIssueAppWithASessionOpensTheSearchPage() {
        // In a single-issue build, a non-empty session_token opens the search page instead, and
        // the local product is kept despite revoke_issues=true.
        FlavourResources.booleans[R.bool.is_single_issue_app_google] = true
        val activity = host()
        IssueManager.getInstance().localProducts.add(product(1, 0, null, 0))
        manageOAuth.showAlvaVexLoginDialog(activity, null, 0)
        waitFor { dialog<AlvaVexLoginDialogInterface>(activity) != null }
        finishAt(activity, AlvaVexLoginUrl(app).loginUrl + "exit_login?session_token=abc&revoke_issues=true")
        assertTrue(posted<SearchPageEvent>().single().show)
        assertEquals(1, IssueManager.getInstance().localProducts.size)
    }

    @Test
    fun logOutTimerClosesAShowingDialogAndAsksForLogOut() {
        val activity = host()
        val dialog = Dialog(activity)
        dialog.show()
        val progress = AlvaVexProgressDialog()
        progress.show(activity.supportFragmentManager, "progress")
        waitFor { dialog<AlvaVexProgressDialog>(activity) != null }
        val timer = Timer()
        // The task runs on the Timer's thread, so the test idles the looper until the plain Dialog
        // and the progress fragment are both closed. Exactly one ShowLogOutEvent with show 1 is
        // expected.
        timer.schedule(LogOutTimerTask(dialog, progress), 0)
        waitFor { !dialog.isShowing && dialog<AlvaVexProgressDialog>(activity) == null }
        assertEquals(1, posted<ShowLogOutEvent>().single().show)

        // With the dialog already closed and no progress dialog, the second task must post no
        // further event. The Timer runs its tasks one at a time on one thread, and the latch task
        // is queued after it.
        val done = CountDownLatch(1)
        timer.schedule(LogOutTimerTask(dialog, null), 0)
        timer.schedule(object : java.util.TimerTask() { override fun run() = done.countDown() }, 0)
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(1, posted<ShowLogOutEvent>().size)
    }
}
