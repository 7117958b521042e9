/*
 * Decides whether a notification is forwarded and what it carries. Ongoing, secret or
 * unlisted-package notifications are dropped, and at most ten pass per rolling minute.
 */
package dev.ralvilia.data

class NotificationPrivacy(private val nowMs: () -> Long) {
    /**
     * Timestamps of accepted notifications, oldest first.
     */
    private val delivered = ArrayDeque<Long>()

    fun filter(
        meta: NotificationMetadata,
        allowed: Set<String>,
        mode: NotificationMode,
        contents: () -> Pair<String, String>,
    ): NotificationPayload? {
        if (meta.ongoing || meta.secret || meta.packageName !in allowed) return null
        val now = nowMs()
        // If ten were accepted at t=0..9, a call at 59,999 is rejected, while one at 60,000 evicts
        // t=0 and passes.
        while (delivered.isNotEmpty() && now - delivered.first() >= 60_000) {
            delivered.removeFirst()
        }
        // A rejected notification is not recorded, so it does not extend the limit.
        if (delivered.size >= 10) return null
        delivered.addLast(now)
        // contents is invoked only in FULL_TEXT mode, so APP_NAME never reads the title or text.
        val (title, text) = if (mode == NotificationMode.FULL_TEXT) contents() else "" to ""
        return NotificationPayload(
            app = meta.appName.take(120),
            title = title.take(256),
            text = text.take(1024),
        )
    }
}
