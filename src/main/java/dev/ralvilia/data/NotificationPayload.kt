/*
 * Notification content to forward; NotificationPrivacy caps each field's length.
 */
package dev.ralvilia.data

data class NotificationPayload(val app: String, val title: String, val text: String)
