/*
 * Walks AndroidHidController through its states under Robolectric. Start registers the app, and
 * connect reaches Connected. Two events drop it to Disconnected: a host-side disconnect, and a
 * status change that reports the app as no longer registered. A later start registers again, and
 * an adapter-off broadcast leaves it Unavailable with no hosts. The same controller and service
 * carry every step, so each step begins from the state the one before left.
 */
package dev.ralvilia

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.ralvilia.hid.HidHost
import dev.ralvilia.hid.HidState
import dev.ralvilia.hid.Reports
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** How the controller's state follows the stack when the link or Bluetooth goes away. */
@RunWith(RobolectricTestRunner::class)
class AndroidHidControllerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val service = HidServiceStandIn()
    private val office = HidHost("00:11:22:33:44:55", "Office PC")

    /**
     * Runs every task queued on the main looper; each action is followed by this before its state
     * is read, so anything the action posted has already run.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun stateFollowsTheLinkAndTheAdapter() {
        val adapter = bluetoothWith(service)
        // use closes the controller when the block ends, even when an assertion throws.
        AndroidHidController(app).use { controller ->
            controller.start()
            settle()
            assertEquals(HidState.Registered, controller.state.value)
            assertEquals(listOf("Living room TV", "Office PC"), controller.hosts().map { it.name })
            // Nothing reaches a host before one is connected.
            assertFalse(controller.send(Reports.keyRelease()))
            assertEquals(emptyList<String>(), service.reports)

            controller.connect(office)
            settle()
            assertEquals(HidState.Connected(office), controller.state.value)
            // The host drops the link.
            service.app!!.onConnectionStateChanged(service.host, BluetoothProfile.STATE_DISCONNECTED)
            settle()
            assertEquals(HidState.Disconnected, controller.state.value)
            assertFalse(controller.send(Reports.keyRelease()))

            // Another app takes the profile; a start registers again.
            service.app!!.onAppStatusChanged(null, false)
            settle()
            assertEquals(HidState.Disconnected, controller.state.value)
            // Clearing the recorded SDP means a non-null value below can only come from this
            // second start.
            service.sdp = null
            controller.start()
            settle()
            assertEquals(HidState.Registered, controller.state.value)
            assertEquals(app.getString(R.string.app_name), service.sdp!!.name)

            // The adapter is switched off and its state broadcast is sent here, and settle then
            // delivers it.
            shadowOf(adapter).setEnabled(false)
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
            settle()
            assertEquals(HidState.Unavailable(HidState.Reason.DISABLED), controller.state.value)
            assertEquals(emptyList<HidHost>(), controller.hosts())
        }
    }
}
