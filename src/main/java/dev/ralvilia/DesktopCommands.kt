/*
 * Packs desktop input into protocol Frames: pointer motion, scrolling and buttons, text, keys and
 * key combinations, typed commands, power commands and clipboard reads or writes. Each builder
 * only fills a payload and sends nothing.
 */
package dev.ralvilia

import dev.ralvilia.hid.PointerAction
import dev.ralvilia.net.Frame
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Maps desktop controls to protocol frames. */
object DesktopCommands {
	/** Converts a pointer action into a protocol frame, clamping deltas to 16-bit range. */
	fun pointer(action: PointerAction): Frame = when (action) {
		is PointerAction.Move -> Frame.of("mouse.move", "dx" to JsonPrimitive(action.dx.coerceIn(-32768, 32767)),
			"dy" to JsonPrimitive(action.dy.coerceIn(-32768, 32767)))
		is PointerAction.Scroll -> Frame.of("mouse.scroll", "dx" to JsonPrimitive(action.dx.coerceIn(-32768, 32767)),
			"dy" to JsonPrimitive(action.dy.coerceIn(-32768, 32767)))
		is PointerAction.Button -> Frame.of("mouse.button", "button" to JsonPrimitive(action.button.name.lowercase()),
			"action" to JsonPrimitive(action.action.name.lowercase()))
	}

	/**
	 * The whole string goes into one field without the clamping that pointer deltas get.
	 */
	fun text(value: String): Frame = Frame.of("key.text", "text" to JsonPrimitive(value))

	fun key(value: String): Frame = Frame.of("key.press", "key" to JsonPrimitive(value), "action" to JsonPrimitive("click"))

	/**
	 * Uses the Frame constructor instead of Frame.of because the payload holds a JSON array of key
	 * names, kept in argument order.
	 */
	fun combo(vararg keys: String): Frame = Frame(
		1,
		"key.combo",
		d = JsonObject(mapOf("keys" to JsonArray(keys.map { JsonPrimitive(it) })))
	)

	fun action(type: String, command: String): Frame = Frame.of(type, "cmd" to JsonPrimitive(command))

	/**
	 * Yields null unless confirmed is true, so an unconfirmed power command produces no frame at
	 * all.
	 */
	fun power(command: String, confirmed: Boolean): Frame? = confirmed.takeIf { it }
		?.let { Frame.of("power.cmd", "cmd" to JsonPrimitive(command), "confirm" to JsonPrimitive(true)) }

	/**
	 * A null value selects a read (clip.get); any non-null value selects a write (clip.set)
	 * carrying it as data.
	 */
	fun clipboard(kind: String, value: String? = null): Frame =
		if (value == null) Frame.of("clip.get", "kind" to JsonPrimitive(kind))
		else Frame.of("clip.set", "kind" to JsonPrimitive(kind), "data" to JsonPrimitive(value))
}
