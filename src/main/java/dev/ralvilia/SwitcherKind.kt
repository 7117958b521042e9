/*
 * Lists the three kinds of device a switcher entry can be.
 */
package dev.ralvilia

enum class SwitcherKind { IR, WIFI_TV, COMPUTER }
