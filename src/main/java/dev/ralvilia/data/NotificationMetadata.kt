/*
 * Describes a posted notification's source and whether it is ongoing or secret.
 */
package dev.ralvilia.data

data class NotificationMetadata(
    val packageName: String,
    val appName: String,
    val ongoing: Boolean,
    val secret: Boolean,
)
