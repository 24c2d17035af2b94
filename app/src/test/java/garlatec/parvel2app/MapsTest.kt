/*
 * Robolectric tests of MapsActivity, opened from the monitor tab's map button, showing a unit's
 * position that arrives over Ably. Play services' map renderer can't run here, so ShownMap builds
 * a GoogleMap on a java.lang.reflect.Proxy delegate that records markers and camera moves.
 * ShownMap also gives CameraUpdateFactory a delegate so that newLatLngZoom yields a readable pair.
 * Positions come from a DeviceStandIn process for a P2 unit, or from a HouseholdPhone that hears
 * START_GPS and answers as the unit. ClosedAfterTest closes every helper a test adds.
 */
package garlatec.parvel2app

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import garlatec.parvel2app.activity.MapsActivity
import garlatec.parvel2app.dataobjects.DeviceStatus
import garlatec.parvel2app.dataobjects.DeviceType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.time.Duration

/** A unit's position on a map, from the Monitor tab's map button, over Ably. */
@RunWith(RobolectricTestRunner::class)
class MapsTest {
    /**
     * Every tab, phone and unit passed to add is closed after the test.
     */
    @get:Rule val closing = ClosedAfterTest()

    /**
     * The map SupportMapFragment hands over once Play services' map renderer is ready; that renderer can't run here, so its
     * delegate only keeps the markers and the camera the activity sets.
     */
    private class ShownMap {
        val markers = ArrayList<MarkerOptions>()
        var camera: Pair<LatLng, Float>? = null
        // Dispatches on the method name only; clear, addMarker and moveCamera update the recorded
        // state, and every delegate call returns null.
        val map = GoogleMap(proxy(IGoogleMapDelegate::class.java) { name, args ->
            when (name) {
                "clear" -> markers.clear()
                "addMarker" -> markers.add(args[0] as MarkerOptions)
                "moveCamera" -> camera = ObjectWrapper.unwrap<Pair<LatLng, Float>>(args[0] as IObjectWrapper)
            }
            null
        })

        init {
            // Each ShownMap installs a new factory delegate through CameraUpdateFactory.zza;
            // newLatLngZoom wraps its LatLng and Float arguments as a pair, and every other
            // factory method returns null.
            CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate::class.java) { name, args ->
                if (name == "newLatLngZoom") ObjectWrapper.wrap(args[0] as LatLng to args[1] as Float) else null
            })
        }

        private companion object {
            /**
             * Calls with no arguments pass a null args array, so it is replaced with an empty one
             * before reaching the lambda.
             */
            fun <T> proxy(type: Class<T>, call: (String, Array<Any?>) -> Any?): T =
                type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> call(method.name, args ?: emptyArray()) })
        }
    }

    /** The map button of the child's page; the map activity it starts, built as the system would, its map ready before any reply. */
    private fun openMap(tab: MonitorTab, shown: ShownMap? = ShownMap()): MapsActivity {
        tab.page().imageViewMap!!.performClick()
        val intent = waitForStartedActivity()
        assertEquals(MapsActivity::class.java.name, intent?.component?.className)
        val maps = Robolectric.buildActivity(MapsActivity::class.java, intent)
        // onMapReady runs before setup, on the activity instance that setup then creates; with
        // shown null no map is ever delivered.
        if (shown != null) maps.get().onMapReady(shown.map)
        return maps.setup().get()
    }

    private fun MapsActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun mapButtonShowsTheGrowWhereItsGpsPutsIt() {
        val tab = closing.add(MonitorTab("Gus", DeviceType.P2))
        val grow = tab.devices.single()
        // The unit is started with a fixed GPS fix at these coordinates and joins the household's
        // channel.
        val unit = closing.add(DeviceStandIn(tab.household.id!!, grow, "--gps", "47.0707,15.4395"))
        assertTrue("the GROW is online", idleUntil(20000) { grow.deviceStatus == DeviceStatus.CONNECTED })

        val shown = ShownMap()
        val maps = openMap(tab, shown)
        assertEquals("Fetching the position of Parvel® GROW", maps.findViewById<TextView>(R.id.progressTxt).text.toString())
        assertTrue(idleUntil { shown.markers.isNotEmpty() })
        val marker = shown.markers.single()
        assertEquals(LatLng(47.0707, 15.4395), marker.position)
        assertEquals("Parvel® GROW", marker.title)
        // The camera is centred on the unit at zoom 15.
        assertEquals(LatLng(47.0707, 15.4395) to 15f, shown.camera)
        assertFalse(maps.shown(R.id.loadingLayout))
        assertTrue(maps.shown(R.id.maps_container))
        assertFalse(maps.shown(R.id.message_position))
        assertFalse(maps.shown(R.id.message_no_position_found))

        // Every 15 s the map tells the unit it still wants positions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        unit.awaitLine("received GPS_COMMAND_PING")
        assertEquals(1, shown.markers.size)
    }

    @Test
    fun noFixShowsNoPositionAfter15sAndRetryShowsAPositionNotFromGps() {
        val tab = closing.add(MonitorTab("Hal", DeviceType.HUB))
        val home = tab.devices.single()
        val phone = closing.add(HouseholdPhone(tab.household.id!!))
        // The phone announces the HOME unit, so the app treats it as online and asks it for GPS.
        phone.announce(home)
        val shown = ShownMap()
        val maps = openMap(tab, shown)
        assertEquals(home.id, phone.hear("START_GPS"))
        // The unit has no fix and does not answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(maps.shown(R.id.message_no_position_found))
        assertFalse(maps.shown(R.id.loadingLayout))
        assertTrue(shown.markers.isEmpty())

        maps.findViewById<Button>(R.id.retryButton).performClick()
        assertTrue(maps.shown(R.id.loadingLayout))
        assertEquals(home.id, phone.hear("START_GPS"))
        // A NETWORK fix that is not lastKnown should show the marker together with the message
        // about a position not from GPS.
        phone.sendAsUnit("GPS_LOCATION_UPDATED",
            JSONObject().put("latitude", 48.2082).put("longitude", 16.3738).put("lastKnown", false).put("provider", "NETWORK"))
        assertTrue(idleUntil { shown.markers.isNotEmpty() })
        assertEquals("Parvel® HOME", shown.markers.single().title)
        assertEquals(LatLng(48.2082, 16.3738), shown.markers.single().position)
        assertTrue(maps.shown(R.id.message_position))
        assertFalse(maps.shown(R.id.message_no_position_found))
        assertFalse(maps.shown(R.id.loadingLayout))
    }

    @Test
    fun offlinePhoneAsksForInternetAndRequestsNothing() {
        val tab = closing.add(MonitorTab("Ike", DeviceType.HUB))
        val phone = closing.add(HouseholdPhone(tab.household.id!!))
        phone.announce(tab.devices.single())
        // A null active network makes the phone appear offline before the map opens.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val maps = openMap(tab)
        assertTrue(idleUntil { maps.supportFragmentManager.findFragmentByTag("device_lost") != null })
        val dialog = maps.supportFragmentManager.findFragmentByTag("device_lost") as CustomDialog
        assertEquals(maps.getString(R.string.internet_connection_required).uppercase(), dialog.errorTitle)
        assertEquals(maps.getString(R.string.internet_connection_missing_for_device_location), dialog.errorMessage)
        // No START_GPS is heard within 2 s, so idleUntil times out and returns false.
        assertFalse(idleUntil(2000) { "START_GPS" in phone.names() })
    }

    @Test
    fun noUnitOnlineSuggestsTheStore() {
        val tab = closing.add(MonitorTab("Ena", DeviceType.P2))
        // No unit is online and no map is delivered, so the store suggestion dialog appears
        // instead.
        val maps = openMap(tab, null)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(maps.getString(R.string.want_more), dialog.findViewById<TextView>(R.id.dialog_title)!!.text.toString())
        dialog.findViewById<Button>(R.id.btn_create_account)!!.performClick()
        val store = shadowOf(maps).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The create-account button opens the shop page in a VIEW intent, and the activity
        // finishes once the looper idles.
        assertEquals("shop.example", store.data!!.host)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(maps.isFinishing)
    }
}
