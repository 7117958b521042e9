package dev.ralvilia

import android.content.Context
import android.hardware.ConsumerIrManager
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Robolectric has no shadow of the IR service, so the tests give it one: a phone with an emitter
 * and the carrier ranges set below, recording every transmit(carrierHz, pattern) the app makes.
 */
@Implements(ConsumerIrManager::class)
class ShadowConsumerIrManager {
    @RealObject
    private lateinit var real: ConsumerIrManager

    @Implementation
    fun __constructor__(context: Context) = Unit

    @Implementation
    fun hasIrEmitter(): Boolean = hasEmitter

    @Implementation
    fun getCarrierFrequencies(): Array<ConsumerIrManager.CarrierFrequencyRange> =
        ranges.map { real.CarrierFrequencyRange(it.first, it.last) }.toTypedArray()

    @Implementation
    fun transmit(carrierFrequency: Int, pattern: IntArray) {
        sent += Sent(carrierFrequency, pattern.toList())
    }

    data class Sent(val carrierHz: Int, val pattern: List<Int>)

    companion object {
        @Volatile var hasEmitter = true
        @Volatile var ranges = listOf(30_000..60_000)
        val sent = CopyOnWriteArrayList<Sent>()

        fun reset() {
            hasEmitter = true
            ranges = listOf(30_000..60_000)
            sent.clear()
        }
    }
}

/**
 * Drops the app-wide database so each test opens a fresh one in its own files directory. The old one
 * is left open: a screen of the test before may still be re-reading it as the test ends.
 */
fun resetRemoteDatabase() {
    RemoteDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
