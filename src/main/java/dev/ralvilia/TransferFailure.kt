/*
 * Four causes a transfer can fail with: size, computer storage, phone storage and expired access.
 */
package dev.ralvilia

enum class TransferFailure { SIZE, COMPUTER_STORAGE, PHONE_STORAGE, EXPIRED_ACCESS }
