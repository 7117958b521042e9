/*
 * Chooses between forwarding only the app name or the full title and text.
 */
package dev.ralvilia.data

enum class NotificationMode { APP_NAME, FULL_TEXT }
