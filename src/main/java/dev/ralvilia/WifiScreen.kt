package dev.ralvilia

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.net.PairingCard

private fun readConnection(connection: State<ConnectionState>): ConnectionState = connection.value

private fun readLocalProblem(localProblem: State<String?>): String? = localProblem.value

private fun readWaitingForWake(waitingForWake: State<Boolean>): Boolean = waitingForWake.value

private fun readComputers(computers: State<List<ComputerRow>>): List<ComputerRow> = computers.value

private fun readControlsMode(controlsMode: MutableIntState): Int = controlsMode.intValue

/**
 * Writing a Compose state value triggers recomposition of the readers of that state.
 */
private fun writeControlsMode(controlsMode: MutableIntState, next: Int) {
    controlsMode.intValue = next
}

private fun readAdd(add: MutableState<Boolean>): Boolean = add.value

private fun writeAdd(add: MutableState<Boolean>, next: Boolean) {
    add.value = next
}

private fun readManual(manual: MutableState<Boolean>): Boolean = manual.value

private fun writeManual(manual: MutableState<Boolean>, next: Boolean) {
    manual.value = next
}

private fun readInvalidQr(invalidQr: MutableState<Boolean>): Boolean = invalidQr.value

private fun writeInvalidQr(invalidQr: MutableState<Boolean>, next: Boolean) {
    invalidQr.value = next
}

private fun readHost(host: MutableState<String>): String = host.value

private fun writeHost(host: MutableState<String>, next: String) {
    host.value = next
}

private fun readPort(port: MutableState<String>): String = port.value

private fun writePort(port: MutableState<String>, next: String) {
    port.value = next
}

private fun readFingerprint(fingerprint: MutableState<String>): String = fingerprint.value

private fun writeFingerprint(fingerprint: MutableState<String>, next: String) {
    fingerprint.value = next
}

private fun readCode(code: MutableState<String>): String = code.value

private fun writeCode(code: MutableState<String>, next: String) {
    code.value = next
}

private fun readDelivery(delivery: MutableState<Int?>): Int? = delivery.value

private fun writeDelivery(delivery: MutableState<Int?>, next: Int?) {
    delivery.value = next
}

private fun readForget(forget: MutableState<ComputerRow?>): ComputerRow? = forget.value

private fun writeForget(forget: MutableState<ComputerRow?>, next: ComputerRow?) {
    forget.value = next
}

// A scanned text that is not a valid pairing card only flags the QR as invalid.
private fun handleScannedQr(
    model: DesktopViewModel,
    invalidQr: MutableState<Boolean>,
    scannedText: String?,
) {
    // A null scan, such as a cancelled scanner, returns here and leaves any earlier invalid-QR
    // flag as it was.
    if (scannedText == null) return
    // Any parse failure becomes null, so a malformed card never reaches pairing.
    val parsed = PairingCard.parse(scannedText).getOrNull()
    // The flag is written on every non-null scan, so a valid scan clears an earlier invalid one
    // before pairing starts.
    writeInvalidQr(invalidQr, parsed == null)
    if (parsed != null) {
        model.pair(parsed)
    }
}

// Back first leaves manual entry (clearing the code), otherwise closes pairing.
private fun handleBack(
    closePairing: () -> Unit,
    manual: MutableState<Boolean>,
    code: MutableState<String>,
) {
    // Manual entry takes precedence, so one Back press steps out of it and a second closes
    // pairing.
    if (readManual(manual)) {
        writeManual(manual, false)
        // The code is cleared so that reopening manual entry starts with an empty field.
        writeCode(code, "")
    } else {
        closePairing()
    }
}
