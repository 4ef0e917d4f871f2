/*
 * Robolectric tests of the e-Edition screen against a stub HTTP server that a Python script starts
 * once for the JVM. Each test builds MainActivity, points the config at the stub and waits for the
 * edition grid's adapter, then drives views directly and idles the main looper so posts from the
 * loader threads arrive.
 */
package com.callavia.android

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper.getMainLooper
import android.view.MotionEvent
import androidx.recyclerview.widget.*
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.callavia.android.appsetup.config.CustomizationConfig
import com.callavia.android.databinding.ItemEditionBinding
import com.callavia.android.eedition.model.PageAsset
import com.callavia.android.eedition.ui.*
import com.squareup.picasso.PicassoProvider
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

/**
 * Started on first use of these top-level values and killed by a shutdown hook when the JVM exits.
 */
private val server = ProcessBuilder("python3", "stubs/eedition_server.py", "stubs/sample", "0").start()
    .also { Runtime.getRuntime().addShutdownHook(Thread(it::destroy)) }
/**
 * Blocks until the server prints its first line, whose last space-separated word is taken as the
 * port.
 */
private val baseUrl = "http://localhost:" + server.inputStream.bufferedReader().readLine().substringAfterLast(' ') + "/"

@RunWith(RobolectricTestRunner::class)
class EEditionTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Getters rather than stored values, so each access sees the current fragment and dialog after
     * recreate().
     */
    private val fragment get() = activity.get().supportFragmentManager.fragments[0] as EEditionFragment
    private val dialog get() = fragment.childFragmentManager.fragments.last() as DialogEEditionAssets
    private val grid get() = fragment.binding.rvEditions
    private val first get() = ItemEditionBinding.bind(grid.getChildAt(0))

    @Before
    fun start() {
        CustomizationConfig.eEditionBaseUrl = baseUrl
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        activity.setup()
        waitFor { grid.adapter != null }
    }

    private fun waitFor(done: () -> Boolean) {
        // Up to 100 rounds of 100 ms looper time plus a 20 ms real sleep, so worker threads can
        // post; throws if the condition never holds.
        repeat(100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        error("timed out")
    }

    /**
     * Invokes the listener the refresh layout keeps in a private field, by reflection, to trigger
     * a refresh without a swipe gesture.
     */
    private fun refresh() = SwipeRefreshLayout::class.java.getDeclaredField("mListener").let {
        it.isAccessible = true
        (it.get(fragment.binding.swRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun open(): DialogEEditionAssets {
        first.root.performClick()
        // Lets the dialog transaction commit before the dialog is looked up.
        shadowOf(getMainLooper()).idle()
        return dialog
    }

    private fun share(): Intent {
        dialog.binding.ivShare.performClick()
        // The share starts a chooser, so the real intent is the one wrapped in EXTRA_INTENT.
        return shadowOf(activity.get()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun showsNewestEditions() {
        waitFor { first.ivCover.drawable != null }
        val span = (grid.layoutManager as GridLayoutManager).spanSizeLookup.getSpanSize(0)
        assertEquals("[5, 2, 2026-12-18]", "${listOf(grid.adapter!!.itemCount, span, first.tvDate.text)}")
        assertEquals("e-Edition | https://news.example/", ShadowLog.getLogsForTag("AnalyticsCollector")[0].msg)
    }

    @Test
    fun chosenPublicationStaysAcrossReloads() {
        fragment.binding.rvPublications.getChildAt(1).performClick()
        waitFor { grid.adapter!!.itemCount == 2 }
        val shown = grid.adapter
        refresh()
        waitFor { grid.adapter !== shown }
        assertEquals("2026-12-13", "${first.tvDate.text}")
    }

    @Test
    fun refreshReloads() {
        refresh()
        assertEquals(true, fragment.binding.swRefresh.isRefreshing)
        waitFor { !fragment.binding.swRefresh.isRefreshing }
    }

    @Test
    fun loadErrorShowsOnce() {
        // The assertion below expects this address to refuse connections, so the load fails.
        CustomizationConfig.eEditionBaseUrl = "http://localhost:9/"
        refresh()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Connection refused", "${shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message}")
        CustomizationConfig.eEditionBaseUrl = baseUrl
        activity.recreate()
        waitFor { grid.adapter != null }
        // Exactly one child fragment after recreation, so the error is not shown a second time.
        assertEquals(1, fragment.childFragmentManager.fragments.size)
    }

    @Test
    fun opensEditionOnFirstPage() = with(open().let { activity.recreate(); dialog.binding }) {
        assertEquals("[1/3, 01 Front page, Daily, 2026-12-18]", "${listOf(tvCount.text, tvCaption.text, tvByline.text)}")
    }

    @Test
    fun swipeMovesCounterAndCaption() = with(open().binding) {
        vpImages.currentItem = 1
        // Visibility 8 is View.GONE: the swipe hint hides after the first page.
        assertEquals("[2/3, 02 City, 8]", "${listOf(tvCount.text, tvCaption.text, tvSwipeForNext.visibility)}")
    }

    @Test
    fun touchHidesCaptionAndInfoBringsItBack() = with(open().binding) {
        (vpImages.getChildAt(0) as RecyclerView).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 1f, 1f, 0))
        val shown = { listOf(tvCaption, tvByline, ivInfo).map { it.visibility } }
        // Visibilities 0 and 8 are View.VISIBLE and View.GONE: the touch hides caption and byline
        // and shows the info icon.
        assertEquals("[8, 8, 0]", "${shown()}")
        ivInfo.performClick()
        assertEquals("[0, 0, 8]", "${shown()}")
    }

    @Test
    fun sharesBitmapAsContentUriElseUrl() {
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        DialogEEditionAssets.create(fragment.childFragmentManager, "p", listOf(PageAsset("p", "P", null, null, bitmap)))
        shadowOf(getMainLooper()).idle()
        assertEquals("content://com.example.paper.nx.fileprovider/images/capture_image.jpg", "${share().extras!![Intent.EXTRA_STREAM]}")
        assertEquals(true, File(activity.get().cacheDir, "images/capture_image.jpg").length() > 0)
        open()
        // A server page is then shared by its URL as text instead.
        assertEquals(baseUrl + "files/Daily/2026-12-18/01-Front-page.png", share().getStringExtra(Intent.EXTRA_TEXT))
    }
}
