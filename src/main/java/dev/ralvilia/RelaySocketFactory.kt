package dev.ralvilia

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Builds the fixed relay proof string as a hex HMAC-SHA256:
 *   subkey     = SHA-256(token)              // 32 bytes
 *   mac        = HMAC-SHA256(subkey, DOMAIN) // 32 bytes
 *   deviceKey  = hex(mac)                    // 64 lowercase hex
 *
 * Pure: no Android dependencies.
 */
fun relayDeviceProof(token: String): String {
    // Hashing first turns a token of any length into a fixed 32-byte HMAC key.
    val subkey = MessageDigest.getInstance("SHA-256").digest(token.encodeToByteArray()) // 32 bytes
    val mac = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(subkey, "HmacSHA256"))
        // Changing this label or its encoding changes every derived proof.
        doFinal("airpad-relay-device-v1".encodeToByteArray()) // canonical UTF-8 bytes
    }
    return hex(mac) // 64 lowercase hex chars
}

/** Lowercase hex encoding, two digits per byte. */
internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
