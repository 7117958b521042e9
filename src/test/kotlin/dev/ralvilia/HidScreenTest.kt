package dev.ralvilia

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppQosSettings
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.IBluetoothHidDevice
import android.bluetooth.IBluetoothHidDeviceCallback
import android.content.AttributionSource
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import dev.ralvilia.hid.HidDescriptor
import dev.ralvilia.hid.TouchSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Stands in for the phone's Bluetooth HID service and the host at the far end of the link: the
 * platform's own BluetoothHidDevice proxy talks to it, it answers registration and connections
 * the way the stack does, and [reports] holds what the host received, as "id:hex bytes".
 */
internal class HidServiceStandIn : IBluetoothHidDevice.Stub() {
    /**
     * Set when the screen registers; tests read the descriptor and subclass from it, and
     * getUserAppName reads its name.
     */
    var sdp: BluetoothHidDeviceAppSdpSettings? = null
    /**
     * The screen's callback, held from registerApp until unregisterApp. connect and disconnect
     * report through it and fail with a null-pointer error when it is absent.
     */
    var app: IBluetoothHidDeviceCallback? = null
    /**
     * The single connected host; sendReport accepts reports only for it.
     */
    var host: BluetoothDevice? = null
    /**
     * Appended in send order, so tests compare whole lists.
     */
    val reports = mutableListOf<String>()

    override fun registerApp(
        sdp: BluetoothHidDeviceAppSdpSettings,
        inQos: BluetoothHidDeviceAppQosSettings?,
        outQos: BluetoothHidDeviceAppQosSettings?,
        callback: IBluetoothHidDeviceCallback,
        source: AttributionSource?,
    ): Boolean {
        this.sdp = sdp
        app = callback
        // Reports registration as done before returning, so the screen sees it at once.
        callback.onAppStatusChanged(null, true)
        return true
    }

    override fun unregisterApp(source: AttributionSource?): Boolean = true.also { app = null }

    /**
     * Reports for any device other than the connected host are refused with false and not
     * recorded.
     */
    override fun sendReport(device: BluetoothDevice, id: Int, data: ByteArray, source: AttributionSource?): Boolean {
        if (device != host) return false
        reports += "$id:" + data.joinToString(" ") { "%02x".format(it) }
        return true
    }

    override fun connect(device: BluetoothDevice, source: AttributionSource?): Boolean {
        // Passes through CONNECTING before CONNECTED, and sets host between them so the device
        // already counts as connected when CONNECTED arrives.
        app!!.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTING)
        host = device
        app!!.onConnectionStateChanged(device, BluetoothProfile.STATE_CONNECTED)
        return true
    }

    override fun disconnect(device: BluetoothDevice, source: AttributionSource?): Boolean {
        // Clears the host before announcing the drop, so reports sent from that callback are
        // refused.
        host = null
        app!!.onConnectionStateChanged(device, BluetoothProfile.STATE_DISCONNECTED)
        return true
    }

    /**
     * These calls answer false, and the device queries below answer from host alone.
     */
    override fun replyReport(device: BluetoothDevice?, type: Byte, id: Byte, data: ByteArray?, source: AttributionSource?) = false
    override fun reportError(device: BluetoothDevice?, error: Byte, source: AttributionSource?) = false
    override fun unplug(device: BluetoothDevice?, source: AttributionSource?) = false
    override fun getConnectedDevices(source: AttributionSource?): List<BluetoothDevice> = listOfNotNull(host)
    override fun getDevicesMatchingConnectionStates(states: IntArray?, source: AttributionSource?): List<BluetoothDevice> =
        listOfNotNull(host)
    override fun getConnectionState(device: BluetoothDevice?, source: AttributionSource?) =
        if (device != null && device == host) BluetoothProfile.STATE_CONNECTED else BluetoothProfile.STATE_DISCONNECTED
    override fun getUserAppName(source: AttributionSource?) = sdp?.name.orEmpty()
    override fun setConnectionPolicy(device: BluetoothDevice?, policy: Int, source: AttributionSource?) = true
}

/** Robolectric's adapter, enabled, with two bonded hosts and the HID-device proxy over [service]. */
internal fun bluetoothWith(service: HidServiceStandIn, granted: Boolean = true, enabled: Boolean = true): BluetoothAdapter {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // Without the grant, the screen must ask for both permissions itself.
    if (granted) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    shadowOf(adapter).setEnabled(enabled)
    val office = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("Office PC") }
    val tv = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB").also { shadowOf(it).setName("Living room TV") }
    shadowOf(adapter).setBondedDevices(setOf(office, tv))
    // The platform builds this proxy itself and binds it to the stack's service.
    val proxy = BluetoothHidDevice::class.java
        .getDeclaredConstructor(Context::class.java, BluetoothAdapter::class.java)
        .apply { isAccessible = true }
        .newInstance(app, adapter)
    proxy.onServiceConnected(service)
    shadowOf(adapter).setProfileProxy(BluetoothProfile.HID_DEVICE, proxy)
    return adapter
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class HidScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val service = HidServiceStandIn()

    private fun text(id: Int) = app.getString(id)

    private fun open(settings: TouchSettings = TouchSettings()) {
        rule.setContent { RalviLiaTheme { HidScreen(settings = settings) } }
    }

    /**
     * Connects to Office PC and waits for the Disconnect button. It then clears the reports so
     * each test sees only those its own input caused.
     */
    private fun openConnected() {
        bluetoothWith(service)
        open()
        rule.onNodeWithText("Office PC").performClick()
        rule.onNodeWithText(text(R.string.disconnect)).assertExists()
        service.reports.clear()
    }

    /**
     * The all-zero release for a report id: 2 is the eight-byte keyboard report, and anything else
     * is the five-byte mouse report.
     */
    private fun release(id: Int) = if (id == 2) "2:00 00 00 00 00 00 00 00" else "1:00 00 00 00 00"

    @Test
    fun registersWithTheDescriptorAndAsksToBeDiscoverable() {
        bluetoothWith(service)
        open()
        rule.onNodeWithText(text(R.string.hid_pair_help)).assertExists()
        // The registration carries exactly the descriptor bytes HidDescriptor builds, with the
        // combo subclass.
        assertArrayEquals(HidDescriptor.bytes(), service.sdp!!.descriptors)
        assertEquals(BluetoothHidDevice.SUBCLASS1_COMBO, service.sdp!!.subclass)

        rule.onNodeWithText(text(R.string.make_discoverable)).performClick()
        // The discoverable request asks for 120 seconds.
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.action)
        assertEquals(120, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0))
    }

    @Test
    fun grantingThePermissionRegisters() {
        bluetoothWith(service, granted = false)
        open()
        rule.onNodeWithText(text(R.string.hid_permissions)).assertExists()
        rule.onNodeWithText(text(R.string.grant_bluetooth)).performClick()
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE),
            request.requestedPermissions.toList(),
        )
        // The result is granted and then delivered by hand through the activity's deprecated
        // callback, on the UI thread.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        rule.runOnUiThread {
            @Suppress("DEPRECATION")
            rule.activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        // Once granted, the pairing help and the bonded hosts show, meaning registration went
        // ahead.
        rule.onNodeWithText(text(R.string.hid_pair_help)).assertExists()
        rule.onNodeWithText("Office PC").assertExists()
    }

    @Test
    fun enablingBluetoothRegisters() {
        val adapter = bluetoothWith(service, enabled = false)
        open()
        rule.onNodeWithText(text(R.string.bluetooth_off)).assertExists()
        rule.onNodeWithText(text(R.string.enable_bluetooth)).performClick()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).nextStartedActivity.action)
        // The person accepts the system dialog: Bluetooth comes on and the system says so.
        shadowOf(adapter).setEnabled(true)
        // Both the adapter state and the broadcast are set, then the host list must show and a
        // registration must follow.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        rule.onNodeWithText("Office PC").assertExists()
        assertTrue(service.sdp != null)
    }

    @Test
    fun connectsToABondedHostAndDisconnects() {
        bluetoothWith(service)
        open()
        rule.onNodeWithText("Living room TV").assertExists()
        rule.onNodeWithText("Office PC").performClick()
        rule.onNodeWithText(text(R.string.disconnect)).assertExists()
        // The connection card names the host in place of the list.
        rule.onNodeWithText("Office PC").assertExists()
        // The other bonded host is no longer listed while connected.
        rule.onNodeWithText("Living room TV").assertDoesNotExist()
        assertEquals("00:11:22:33:44:55", service.host!!.address)

        rule.onNodeWithText(text(R.string.disconnect)).performClick()
        rule.onNodeWithText("Office PC").assertExists()
        assertNull(service.host)
        // Nothing stays held on the host: the releases go out before the link drops.
        assertEquals(listOf(release(1), release(2)), service.reports)
    }

    @Test
    fun touchpadSendsMouseReports() {
        openConnected()
        val pad = rule.onNodeWithContentDescription(text(R.string.touchpad))
        // A one-finger tap is a left click: buttons 01, then the release.
        pad.performTouchInput { click(center) }
        assertEquals(listOf("1:01 00 00 00 00", release(1)), service.reports)

        service.reports.clear()
        pad.performTouchInput {
            // Each gesture starts a second later so it is not taken as a follow-up to the previous
            // tap.
            advanceEventTime(1000)
            down(0, center)
            // The second finger lands 40 dp away and both lift, a two-finger tap, so the button
            // byte is 02, the right button.
            down(1, center + Offset(40.dp.toPx(), 0f))
            up(1)
            up(0)
        }
        assertEquals(listOf("1:02 00 00 00 00", release(1)), service.reports)

        service.reports.clear()
        pad.performTouchInput {
            advanceEventTime(1000)
            down(center)
            repeat(3) { moveBy(Offset(10.dp.toPx(), 0f)) }
            up()
        }
        assertTrue(service.reports.isNotEmpty())
        // A plain drag sends only moves: no buttons, a positive dx from 01 to 7f, and never the
        // zero release.
        service.reports.forEach { assertTrue(it, Regex("1:00 [0-7][0-9a-f] 00 00 00").matches(it) && it != release(1)) }

        service.reports.clear()
        pad.performTouchInput {
            advanceEventTime(1000)
            down(0, center)
            down(1, center + Offset(40.dp.toPx(), 0f))
            // Both fingers move 24 dp down in one step before lifting.
            updatePointerBy(0, Offset(0f, 24.dp.toPx()))
            updatePointerBy(1, Offset(0f, 24.dp.toPx()))
            move()
            up(1)
            up(0)
        }
        // 24 dp of two-finger travel is two wheel steps, upward with natural scroll.
        assertEquals(listOf("1:00 00 00 02 00"), service.reports)

        service.reports.clear()
        // A tap, then a touch 100 ms later, starts a drag. Reports 0 and 1 are the tap's click and
        // release, 2 presses the left button, 3 moves down 5 dp with it held, and the last
        // releases it.
        pad.performTouchInput {
            advanceEventTime(1000)
            click(center)
            advanceEventTime(100)
            down(center)
            moveBy(Offset(0f, 5.dp.toPx()))
            up()
        }
        assertEquals("1:01 00 00 00 00", service.reports[2])
        assertTrue(Regex("1:01 00 0[1-9a-f] 00 00").matches(service.reports[3]))
        assertEquals(release(1), service.reports.last())
    }

    @Test
    fun typingUsTextSendsKeyReports() {
        openConnected()
        rule.onAllNodesWithText(text(R.string.mode_keyboard)).onFirst().performClick()
        // 'H' and '!' need shift (modifier 02) and 'i' does not; each key is followed by the
        // keyboard release, and the field empties after sending.
        rule.onNode(hasSetTextAction()).performTextInput("Hi!")
        rule.onNodeWithText(text(R.string.send_text)).performClick()
        assertEquals(
            listOf(
                "2:02 00 0b 00 00 00 00 00", release(2),
                "2:00 00 0c 00 00 00 00 00", release(2),
                "2:02 00 1e 00 00 00 00 00", release(2),
            ),
            service.reports,
        )
        rule.onNodeWithText("Hi!").assertDoesNotExist()

        service.reports.clear()
        // 'é' is not on the US keymap, so a notice appears, the text stays in the field and
        // nothing is sent.
        rule.onNode(hasSetTextAction()).performTextInput("café")
        rule.onNodeWithText(text(R.string.send_text)).performClick()
        rule.onNodeWithText(text(R.string.hid_unicode)).assertExists()
        rule.onNodeWithText("café").assertExists()
        assertEquals(emptyList<String>(), service.reports)
    }

    @Test
    fun namedKeysStickyModifiersAndShortcuts() {
        openConnected()
        rule.onAllNodesWithText(text(R.string.mode_keyboard)).onFirst().performClick()
        // Ctrl applies as modifier 01 to the next key, F5 (3e). Clicking Ctrl again before Enter
        // leaves Enter with no modifier, and Switch apps sends Tab (2b) with modifier 04.
        rule.onNodeWithText(text(R.string.escape)).performClick()
        rule.onNodeWithText(text(R.string.mod_ctrl)).performClick()
        rule.onNodeWithText("F5").performClick()
        rule.onNodeWithText(text(R.string.mod_ctrl)).performClick()
        rule.onNodeWithText(text(R.string.key_enter)).performClick()
        rule.onNodeWithText(text(R.string.switch_apps)).performClick()
        assertEquals(
            listOf(
                "2:00 00 29 00 00 00 00 00", release(2),
                "2:01 00 3e 00 00 00 00 00", release(2),
                "2:00 00 28 00 00 00 00 00", release(2),
                "2:04 00 2b 00 00 00 00 00", release(2),
            ),
            service.reports,
        )
    }

    @Test
    fun mediaKeysSendConsumerReports() {
        openConnected()
        rule.onNodeWithText(text(R.string.mode_media)).performClick()
        // Each media key is a consumer report under id 3 followed by its 00 00 release.
        rule.onNodeWithText(text(R.string.volume_up)).performClick()
        rule.onNodeWithText(text(R.string.play_pause)).performClick()
        assertEquals(listOf("3:e9 00", "3:00 00", "3:cd 00", "3:00 00"), service.reports)
    }
}
