package dev.ralvilia.ir

/** Result of attempting an IR transmission. */
enum class SendResult {
    /**
     * Only SENT lets the wizard accept the user's answer.
     */
    SENT,
    UNSUPPORTED,
    UNSUPPORTED_CARRIER,
    FAILED,
}
