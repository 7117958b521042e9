/*
 * Private IOException subtype, visible only inside this file.
 */
package dev.ralvilia

import java.io.IOException

private class PhoneStorageFull : IOException()
