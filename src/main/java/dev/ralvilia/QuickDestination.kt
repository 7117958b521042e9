/*
 * Lists the screens quickDestination can pick, declared in its order of priority.
 */
package dev.ralvilia

enum class QuickDestination { FAVORITES, RECENT_IR, SETTINGS }
