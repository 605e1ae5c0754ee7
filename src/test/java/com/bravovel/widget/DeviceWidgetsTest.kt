/*
 * Robolectric tests for the device-status and launcher widgets: battery rings and bars, storage
 * and memory gauges, the app grid and folder, and a navigation widget. Helpers feed platform state
 * through Robolectric shadows: a sticky battery broadcast, StatFs stats, installed packages with
 * solid-colour icons, and memory info. Tests then place a provider and count exact pixel colours
 * in the bitmaps it set, or click views and read the started activity. Resizing only stores new
 * options with the AppWidgetManager, and the assertions that follow expect the image already
 * redrawn at the new size.
 */
package com.bravovel.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.os.BatteryManager.BATTERY_STATUS_CHARGING
import android.os.BatteryManager.BATTERY_STATUS_DISCHARGING
import android.os.Environment
import android.speech.RecognizerIntent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import testing.WidgetHost

@RunWith(RobolectricTestRunner::class)
class DeviceWidgetsTest {
    /**
     * Getters, so each use reads WidgetHost's current context and preferences instead of values
     * captured when the test class was built.
     */
    private val ctx get() = WidgetHost.context
    private val prefs get() = WidgetHost.prefs()

    /**
     * Sent sticky, so a later registration for ACTION_BATTERY_CHANGED still gets the last level,
     * scale and status.
     */
    private fun battery(level: Int, status: Int = BATTERY_STATUS_DISCHARGING, scale: Int = 100) =
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status))

    /**
     * Sizes are in blocks: 2^18 blocks make one gigabyte, as the storageUsage assertion below
     * confirms by expecting 128 shl 30 bytes for 128. Free and available blocks get the same
     * value.
     */
    private fun storage(totalGb: Long, availGb: Long) =
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (totalGb shl 18).toInt(), (availGb shl 18).toInt(), (availGb shl 18).toInt())

    private fun image(id: Int, name: String): Bitmap = WidgetHost.images(WidgetHost.view(id)).getValue(name)

    /**
     * !! fails the test at once when the view id is missing.
     */
    private fun <T : View> find(id: Int, viewId: Int): T = WidgetHost.view(id).findViewById<T>(viewId)!!

    /** Pixels of exactly [color], in row [y] when given. */
    private fun count(b: Bitmap, color: Int, y: Int? = null): Int =
        (if (y == null) 0 until b.height else y..y).sumOf { r -> (0 until b.width).count { b.getPixel(it, r) == color } }

    /**
     * Only stores the options for w x h dp; no broadcast is sent from here.
     */
    private fun resize(id: Int, wDp: Int, hDp: Int) = AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(id, WidgetHost.size(wDp, hDp))

    /**
     * Registers a package with a label, a solid-colour icon and a launcher activity, so an icon's
     * centre pixel and a launch intent can both be checked.
     */
    private fun install(pkg: String, label: String, color: Int) = shadowOf(ctx.packageManager).run {
        installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        setApplicationIcon(pkg, ColorDrawable(color))
        addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
    }

    private fun centre(b: Bitmap) = b.getPixel(b.width / 2, b.height / 2)

    private fun tap(id: Int, viewId: Int): Intent? {
        find<View>(id, viewId).performClick()
        // null when the click started no activity.
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    @Test fun batteryWidgetShowsLevelAndCharging() {
        val normal = 0xFF4FC3F7.toInt(); val low = 0xFFFF5252.toInt(); val charging = 0xFF66BB6A.toInt()
        battery(80)
        val id = WidgetHost.place(BatteryWidgetProvider::class.java)
        // The pixel count of the normal colour at 80% is kept to compare with the 15% ring.
        val ring80 = count(image(id, "battery_image"), normal)
        assertTrue(ring80 > 0)
        assertEquals(0, count(image(id, "battery_image"), charging))

        battery(15, BATTERY_STATUS_CHARGING)
        // The charging colour must replace the normal one, and the provider must store the level
        // and charging state in prefs.
        WidgetHost.deliver(BatteryWidgetProvider::class.java, Intent(Intent.ACTION_POWER_CONNECTED))
        assertEquals(0, count(image(id, "battery_image"), normal))
        assertTrue(count(image(id, "battery_image"), charging) > 0)
        assertEquals(15, prefs.getInt("battery_level", -1))
        assertTrue(prefs.getBoolean("battery_charging", false))

        battery(15)
        // The unparseable low colour must fall back to 0xFFFF5252.
        prefs.edit().putString("battery_batteryLow", "nothex").commit()
        WidgetHost.deliver(BatteryWidgetProvider::class.java, Intent(Intent.ACTION_POWER_DISCONNECTED))
        val ring15 = count(image(id, "battery_image"), low)
        // The ring grows with the level: 80% must draw more than four times the pixels of 15%, a
        // ratio of about 5.3 by level alone.
        assertTrue(ring15 > 0 && ring80 > 4 * ring15)

        resize(id, 400, 200)
        // The bitmap must take the new dp size as its pixel size.
        image(id, "battery_image").let { assertEquals(400 to 200, it.width to it.height) }
    }

    @Test fun batteryWidgetRRefreshesOnTapWithDynamicColour() {
        val bm = shadowOf(ctx.getSystemService(BatteryManager::class.java))
        val high = 0xFF00E676.toInt(); val low = 0xFFFF5252.toInt()
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        battery(80)
        val id = WidgetHost.place(BatteryWidgetProviderr::class.java)
        assertTrue(count(image(id, "widget_content"), high) > 0)

        // Only the capacity property drops before the tap while the broadcast still says 80, so
        // the low colour afterwards shows the level comes from that property.
        bm.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 10)
        find<View>(id, android.R.id.background).performClick()
        // The click sends BATTERY_WIDGET_REFRESH; settle lets it run before the image is read.
        val refresh = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals("BATTERY_WIDGET_REFRESH", refresh.action)
        WidgetHost.settle()
        assertEquals(0, count(image(id, "widget_content"), high))
        assertTrue(count(image(id, "widget_content"), low) > 0)

        // With dynamic colour off and an unparseable accent of #12, the fallback 0xFFFFD600 must
        // be drawn.
        prefs.edit().putBoolean("battery_dynamicColor_default", false).putString("battery_accentColor_default", "#12").commit()
        WidgetHost.update(BatteryWidgetProviderr::class.java, id)
        assertTrue(count(image(id, "widget_content"), 0xFFFFD600.toInt()) > 0)

        val info = ctx.packageManager.getReceiverInfo(ComponentName(ctx, BatteryWidgetProviderr::class.java), PackageManager.GET_META_DATA)
        // Advances the provider's metadata XML to its appwidget-provider element.
        val xml = ctx.resources.getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)).apply { while (name != "appwidget-provider") next() }
        // 1800000 ms is 30 minutes, the shortest period Android honours for updatePeriodMillis.
        assertTrue("refreshed on a period", xml.getAttributeIntValue("http://schemas.android.com/apk/res/android", "updatePeriodMillis", 0) >= 1800000)
    }

    @Test fun dualBatteryShowsPhoneAndSecondBattery() {
        val white = 0xFFFFFFFF.toInt()
        battery(50)
        prefs.edit().putInt("watch_battery_level", 30).commit()
        val id = WidgetHost.place(BatteryDualWidgetProvider::class.java)
        // Splits the image into halves; the left one draws the level from watch_battery_level, the
        // right one the phone.
        val panel = { right: Boolean -> image(id, "dualBatteryImage").let { Bitmap.createBitmap(it, if (right) it.width / 2 else 0, 0, it.width / 2, it.height) } }
        // White pixels on the row at 69.5% of the left panel's height.
        val watchFill = { panel(false).let { count(it, white, (it.height * 0.695f).toInt()) } }
        val w30 = watchFill()
        assertTrue(w30 > 0)

        prefs.edit().putInt("watch_battery_level", 90).commit()
        // No broadcast or update follows the pref change, only 30 s of main-looper time, so the
        // widget must redraw on its own.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30))
        // 90 against 30 must more than double the white run.
        assertTrue(watchFill() > 2 * w30)

        // A string where an int is expected counts as no reading: the left fill vanishes while the
        // right shows the phone in charging green.
        prefs.edit().putString("watch_battery_level", "abc").commit()
        battery(50, BATTERY_STATUS_CHARGING)
        WidgetHost.settle()
        assertEquals(0, watchFill())
        assertTrue(panel(true).let { count(it, 0xFF4CAF50.toInt(), (it.height * 0.695f).toInt()) } > 0)

        resize(id, 400, 120)
        assertEquals(400, image(id, "dualBatteryImage").width)
        // Disabling is sent last; the test only requires it not to throw.
        WidgetHost.deliver(BatteryDualWidgetProvider::class.java, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
    }

    @Test fun phoneBatteryScalesLevelAndShowsCharging() {
        val green = 0xFF4CAF50.toInt(); val red = 0xFFFF5252.toInt()
        // Level 45 on scale 50 is 90%, so green must cover more than half the row.
        battery(45, BATTERY_STATUS_CHARGING, scale = 50)
        val id = WidgetHost.place(BatteryPhoneWidgetProvider::class.java)
        val row = { b: Bitmap -> (b.height * 0.695f).toInt() }
        image(id, "phoneImage").let { assertTrue(count(it, green, row(it)) > it.width / 2) }

        battery(5, BATTERY_STATUS_DISCHARGING, scale = 50)
        WidgetHost.deliver(BatteryPhoneWidgetProvider::class.java, Intent(Intent.ACTION_POWER_DISCONNECTED))
        // 5 of 50 is 10%: no green, and red on at least one and at most a fifth of the row's
        // pixels.
        image(id, "phoneImage").let { assertEquals(0, count(it, green, row(it))); assertTrue(count(it, red, row(it)) in 1..(it.width / 5)) }

        // With scale 0 the row holds neither red nor white, -1 being 0xFFFFFFFF.
        battery(45, scale = 0)
        resize(id, 200, 200)
        image(id, "phoneImage").let { assertEquals(200, it.width); assertEquals(0, count(it, red, row(it)) + count(it, -1, row(it))) }
    }

    @Test fun storageGaugeShowsUsedShare() {
        // 70 of 100 GB free is 30% used: the normal blue shows and no red.
        storage(100, 70)
        val id = WidgetHost.place(StoragePhoneWidgetProvider::class.java)
        image(id, "storage_phone_image").let { assertTrue(count(it, 0xFF4FC3F7.toInt()) > 0); assertEquals(0, count(it, 0xFFFF5252.toInt())) }
        // 5 GB free is 95% used: only red after the redraw.
        storage(100, 5)
        resize(id, 200, 200)
        image(id, "storage_phone_image").let {
            assertEquals(200 to 200, it.width to it.height)
            assertTrue(count(it, 0xFFFF5252.toInt()) > 0); assertEquals(0, count(it, 0xFF4FC3F7.toInt()))
        }
    }

    @Test fun systemInfoShowsBatteryStorageMemory() {
        val am = shadowOf(ctx.getSystemService(android.app.ActivityManager::class.java))
        // 8 GB total with 2 GB free, so 75% used.
        am.setMemoryInfo(android.app.ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 2L shl 30 })
        storage(128, 40)
        battery(55, BATTERY_STATUS_CHARGING)
        val id = WidgetHost.place(SystemInfoWidgetProvider::class.java)
        // Row 18 of each bar is counted, at six pixels per percent: battery 55 gives 330, storage
        // 88 of 128 GB used (68.75%) gives 412, memory 75% gives 450.
        assertEquals(330.0, count(image(id, "bar_battery"), 0xFF4CAF50.toInt(), 18).toDouble(), 3.0)
        assertEquals(412.0, count(image(id, "bar_storage"), 0xFFFFB300.toInt(), 18).toDouble(), 3.0)
        assertEquals(450.0, count(image(id, "bar_memory"), 0xFF4FC3F7.toInt(), 18).toDouble(), 3.0)
        assertEquals(0, count(image(id, "tv_battery_value"), 0xFFFF0000.toInt()))

        // Creating and starting the monitor service must post a foreground notification.
        val monitor = Robolectric.buildService(BatteryMonitorService::class.java).create().startCommand(0, 1).get()
        assertNotNull("runs in the foreground, as a background start requires", shadowOf(monitor).lastForegroundNotification)
        battery(10)
        WidgetHost.settle()
        // After level 10 and settle, the bar drops to 60 pixels, 10 times 6, and the value text
        // turns red.
        assertEquals(60.0, count(image(id, "bar_battery"), 0xFF4CAF50.toInt(), 18).toDouble(), 3.0)
        assertTrue(count(image(id, "tv_battery_value"), 0xFFFF0000.toInt()) > 0)

        prefs.edit().putString("sysInfo_widgetStyle", "si2").putString("sysInfo_batteryBarColor_si2", "FF0000FF").commit()
        resize(id, 300, 200)
        // Style si2 reads its own bar colour key; after the resize redraw, the bar is blue at the
        // same 60 pixels.
        assertEquals(60.0, count(image(id, "bar_battery"), 0xFF0000FF.toInt(), 18).toDouble(), 3.0)
        assertEquals("si2", tap(id, android.R.id.background)?.getStringExtra("widgetType"))
    }

    @Test fun appGridShowsChosenAppsAndLaunchesThem() {
        install("com.example.red", "Red", 0xFFFF0000.toInt()); install("com.example.blue", "Blue", 0xFF0000FF.toInt())
        // Only slot 0 holds an app; slot 1 stays empty.
        prefs.edit().putString("appGrid_gridLayout_ag1", "2x2").putBoolean("appGrid_showLabel_ag1", true)
            .putString("appGrid_app0_ag1", "com.example.red").commit()
        val id = WidgetHost.place(AppGridWidgetProvider::class.java)
        assertEquals(0xFFFF0000.toInt(), centre(image(id, "appGridIcon0")))
        assertEquals("Red", find<android.widget.TextView>(id, R.id.appGridLabel0).text.toString())
        assertEquals(View.GONE, find<View>(id, R.id.appGridCell2).visibility)
        assertEquals("com.example.red", tap(id, R.id.appGridCell0)?.component?.packageName)
        // Tapping the empty cell 1 opens MainActivity instead of an app.
        assertEquals(MainActivity::class.java.name, tap(id, R.id.appGridCell1)?.component?.className)

        // An unknown 9x9 layout and a never-installed package in slot 1.
        prefs.edit().putString("appGrid_app0_ag1", "com.example.blue").putString("appGrid_gridLayout_ag1", "9x9")
            .putString("appGrid_app1_ag1", "com.example.gone").commit()
        WidgetHost.update(AppGridWidgetProvider::class.java, id)
        assertEquals(0xFF0000FF.toInt(), centre(image(id, "appGridIcon0")))
        assertEquals("Blue", find<android.widget.TextView>(id, R.id.appGridLabel0).text.toString())
        assertEquals(View.VISIBLE, find<View>(id, R.id.appGridCell8).visibility)
        assertEquals(View.GONE, find<View>(id, R.id.appGridCell3).visibility)
        // The missing package in slot 1 draws the same centre as the empty slot 2.
        assertEquals(centre(image(id, "appGridIcon2")), centre(image(id, "appGridIcon1")))
        resize(id, 300, 300)
        // The background follows the 300 dp width.
        assertEquals(300, image(id, "appGridBg").width)

        prefs.edit().putString("appGrid_bgStyle_ag1", "glass").commit()
        WidgetHost.update(AppGridWidgetProvider::class.java, id)
        // A copy of the glass background drawn with glow and reflection on, for comparison once
        // both are off.
        val glass = image(id, "appGridBg").copy(Bitmap.Config.ARGB_8888, false)
        prefs.edit().putBoolean("appGrid_glassEnableGlow_ag1", false).putBoolean("appGrid_glassEnableReflection_ag1", false).commit()
        WidgetHost.update(AppGridWidgetProvider::class.java, id)
        assertFalse(glass.sameAs(image(id, "appGridBg")))
    }

    @Test fun appGridTakesEachRowsByColumnsUpdateAfterUpdate() {
        install("com.example.red", "Red", 0xFFFF0000.toInt())
        prefs.edit().putString("appGrid_app3_ag1", "com.example.red").commit()
        val id = WidgetHost.place(AppGridWidgetProvider::class.java)
        // Each layout is paired with the cell where app slot 3 must appear; slots and cell ids do
        // not match one to one, so slot 3 lands in cell 4, 3 or 5.
        for ((spec, redCell) in listOf("2x3" to 4, "3x4" to 3, "2x2" to 5)) {
            prefs.edit().putString("appGrid_gridLayout_ag1", spec).commit()
            WidgetHost.update(AppGridWidgetProvider::class.java, id)
            // Drawing lays the views out, so top and left hold real positions.
            WidgetHost.draw(WidgetHost.view(id))
            val shown = AppGridWidgetProvider.cellIds.map { find<View>(id, it) }.filter { it.visibility == View.VISIBLE }
            // Distinct tops count rows and distinct lefts count columns among the visible cells:
            // 2x3 needs two row positions and three column positions.
            assertEquals(spec, "${shown.map { it.top }.distinct().size}x${shown.map { it.left }.distinct().size}")
            assertEquals(0xFFFF0000.toInt(), centre(image(id, "appGridIcon$redCell")))
        }
    }

    @Test fun appFolderShowsItsCountOfApps() {
        install("com.example.red", "Red", 0xFFFF0000.toInt()); install("com.example.blue", "Blue", 0xFF0000FF.toInt())
        prefs.edit().putInt("appFolder_appCount_af1", 2).putString("appFolder_app0_af1", "com.example.red")
            .putString("appFolder_app1_af1", "com.example.blue").commit()
        val id = WidgetHost.place(AppFolderWidgetProvider::class.java)
        // appCount 2 shows icons 1 and 2, numbered from one, for slots 0 and 1; icon 3 is hidden.
        assertEquals(0xFFFF0000.toInt(), centre(image(id, "icon_1")))
        assertEquals(0xFF0000FF.toInt(), centre(image(id, "icon_2")))
        assertEquals(View.GONE, find<View>(id, R.id.icon_3).visibility)
        assertEquals("com.example.blue", tap(id, R.id.icon_2)?.component?.packageName)

        // Count 12 with a green accent: after the resize redraw icon 8 shows and, holding no app,
        // is drawn in the accent colour.
        prefs.edit().putInt("appFolder_appCount_af1", 12).putString("appFolder_app0_af1", "com.example.blue")
            .putString("appFolder_accentColor_af1", "FF00FF00").commit()
        resize(id, 400, 120)
        assertEquals(0xFF0000FF.toInt(), centre(image(id, "icon_1")))
        assertEquals(View.VISIBLE, find<View>(id, R.id.icon_8).visibility)
        assertEquals(0xFF00FF00.toInt(), centre(image(id, "icon_8")))
        assertEquals(400, image(id, "folder_bg").width)
    }

    @Test fun youTubeNavTapsOpenTheirPages() {
        val id = WidgetHost.place(YouTubeNavWidgetProvider::class.java)
        // Without the YouTube app installed, taps open web pages, and the mic opens a voice web
        // search.
        assertEquals("https://www.youtube.com/feed/subscriptions", tap(id, R.id.btnNavSubscriptions)?.dataString)
        assertEquals("https://www.youtube.com/results?search_query=", tap(id, R.id.btnYtSearchBar)?.dataString)
        assertEquals(RecognizerIntent.ACTION_WEB_SEARCH, tap(id, R.id.btnYtMic)?.action)

        // Once the package is installed, taps target it; at 150 x 100 dp the search bar gives way
        // to the search icon, and the Shorts button is hidden by its setting.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.youtube" })
        prefs.edit().putBoolean("youtubeNav_showNavShorts_yn1", false).commit()
        resize(id, 150, 100)
        tap(id, R.id.btnNavHistory)!!.let {
            assertEquals("https://www.youtube.com/feed/history", it.dataString)
            assertEquals("com.google.android.youtube", it.`package`)
        }
        assertEquals(Intent.ACTION_SEARCH, tap(id, R.id.btnYtSearchIcon)?.action)
        assertEquals(View.GONE, find<View>(id, R.id.btnNavShorts).visibility)
        assertEquals(View.GONE, find<View>(id, R.id.btnYtSearchBar).visibility)
        // With glass off the background bitmap has no ink at all; turning glass on must add some.
        assertEquals(0.0, WidgetHost.inked(image(id, "ivYtWidgetBackground")), 0.0)

        prefs.edit().putBoolean("youtubeNav_enableGlass_yn1", true).commit()
        WidgetHost.update(YouTubeNavWidgetProvider::class.java, id)
        assertTrue(WidgetHost.inked(image(id, "ivYtWidgetBackground")) > 0.0)
    }

    @Test fun batteryReadingsFallBackAsTheCodeSays() {
        shadowOf(ctx.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        // With no battery broadcast yet, the capacity property supplies the level and charging
        // reads false.
        assertEquals(64 to false, render.WidgetRenderer.readBatteryStatus(ctx))
        battery(100, BatteryManager.BATTERY_STATUS_FULL)
        // Status FULL from the broadcast counts as charging, and its level of 100 wins over the
        // capacity of 64.
        assertEquals(100 to true, render.WidgetRenderer.readBatteryStatus(ctx))
        prefs.edit().putLong("watch_battery_level", 70L).commit()
        // A Long stored under the key is accepted; an Int of 150 is out of range and reads as -1.
        assertEquals(70, app.widget.render.WidgetRenderer.getWatchBatterySetting(ctx))
        prefs.edit().putInt("watch_battery_level", 150).commit()
        assertEquals(-1, app.widget.render.WidgetRenderer.getWatchBatterySetting(ctx))
    }

    @Test fun systemInfoTextsFormatSizesAndDigits() {
        // 25 shl 29 bytes is 12.5 times 2^30, printed with one decimal.
        assertEquals("12.5 GB", app.widget.render.WidgetBitmaps.formatGigabytes(25L shl 29))
        assertEquals("٥٥", format.NumberFormatter("arabic")("55"))
        storage(128, 40)
        // 128 GB total and 40 free: 88 used is 68.75%, truncated to 68, with a total of 128 shl 30
        // bytes.
        assertEquals(68 to (128L shl 30), app.widget.render.WidgetBitmaps.storageUsage())
    }
}
