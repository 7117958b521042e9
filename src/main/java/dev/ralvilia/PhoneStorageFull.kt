/*
 * IOException subtype for a phone that ran short of storage during a transfer.
 */
package dev.ralvilia

import java.io.IOException

internal class PhoneStorageFull : IOException()
