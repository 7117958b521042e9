/*
 * Six transfer states, from queued through running, waiting or paused to complete or failed.
 */
package dev.ralvilia

enum class TransferState { QUEUED, RUNNING, WAITING_NETWORK, PAUSED, COMPLETE, FAILED }
