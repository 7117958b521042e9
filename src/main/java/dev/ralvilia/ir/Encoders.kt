package dev.ralvilia.ir

/**
 * Stateless timing encoders for the IR protocol set. Given a protocol and an address and command it
 * produces the on-wire microsecond timings together with the repeat frame and period of a held press.
 */
object Encoders {

    /** The consumer IR carrier band, 30-56 kHz. */
    val CONSUMER_IR_CARRIER_RANGE_HZ = 30000..56000

    /** Encodes from IR-native terms; [toggle] is honoured only by the RC5/RC6 families and Marantz. */
    fun encode(protocol: Protocol, address: Int, command: Int, toggle: Boolean = false): IrPress =
        when (protocol) {
            Protocol.NEC -> nec(address, command)
            Protocol.NEC2 -> nec(address, command, extended = false, repeatIsFullFrame = true)
            Protocol.EXTENDED_NEC -> nec(address, command, extended = true)
            Protocol.ONKYO -> onkyo(address, command)
            Protocol.APPLE -> apple(address, command)
            Protocol.SAMSUNG32 -> samsung(address, command)
            Protocol.SAMSUNGLG -> samsung(address, command, specialRepeat = true)
            Protocol.SAMSUNG48 -> samsung48(address, command)
            Protocol.LG -> lg(address, command)
            Protocol.SIRC12 -> sirc(address, command, addressBits = 5)
            Protocol.SIRC15 -> sirc(address, command, addressBits = 8)
            Protocol.SIRC20 -> sirc(address, command, addressBits = 13)
            Protocol.RC5 -> rc5(address, command, toggle)
            Protocol.MARANTZ -> marantz(address, command, toggle)
            Protocol.NEC_EXTENDED_WORD -> catalogNec(address, command, addressBits = 16, inverted = false)
            Protocol.NEC42 -> catalogNec(address, command, addressBits = 13, inverted = true)
            Protocol.NEC42_EXTENDED -> catalogNec(address, command, addressBits = 26, inverted = false)
            Protocol.RC5X -> rc5(address, command, toggle, seventhCommandBit = true)
            Protocol.RC6 -> rc6(address, command, toggle)
            Protocol.RCA -> rca(address, command)
            Protocol.KASEIKYO -> kaseikyo(address, command)
            Protocol.PIONEER -> pioneer(address, command)
            Protocol.JVC -> jvc(address, command)
            Protocol.DENON -> denon(address, command, sharpMarker = false)
            Protocol.SHARP -> denon(address, command, sharpMarker = true)
            Protocol.WHYNTER -> whynter(address, command)
            Protocol.BOSEWAVE -> bosewave(address, command)
            Protocol.FAST -> fast(address, command)
            Protocol.LEGO_PF -> legoPf(address, command)
            Protocol.MAGIQUEST -> magiQuest(address, command)
            Protocol.PANASONIC -> kaseikyoVendor(0x2002, address, command)
            Protocol.KASEIKYO_DENON -> kaseikyoVendor(0x3254, address, command)
            Protocol.KASEIKYO_SHARP -> kaseikyoVendor(0x5AAA, address, command)
            Protocol.KASEIKYO_JVC -> kaseikyoVendor(0x0103, address, command)
            Protocol.KASEIKYO_MITSUBISHI -> kaseikyoVendor(0xCB23, address, command)
            Protocol.RC6A -> rc6a(address, command, toggle)
            Protocol.DISH -> dish(address, command)
            Protocol.VELUX -> velux(address, command)
            Protocol.OPENLASIR -> openLasir(address, command)
            // error throws IllegalStateException, so raw commands never pass through this table.
            Protocol.RAW -> error("Raw commands require explicit timings")
        }

    // NEC: 8960/4480 header, 560 marks, 560/1680 spaces, LSB first, stop 560.
    private fun nec(
        address: Int,
        command: Int,
        extended: Boolean = false,
        repeatIsFullFrame: Boolean = false,
    ): IrPress {
        // require throws IllegalArgumentException for out-of-range values, and negative inputs are
        // rejected too.
        require(address in 0..if (extended) 0xFFFF else 0xFF)
        require(command in 0..0xFF)
        // The address byte is followed by its complement: address 0x04 and command 0x08 give the
        // word 0xF708FB04. Extended sends the 16-bit address as it is.
        val addressWord = if (extended) address else (address xor 0xFF) shl 8 or address
        val frame = pulseDistanceFrame(
            word = addressWord.toLong() or (command.toLong() shl 16) or ((command xor 0xFF).toLong() shl 24),
            bits = 32,
            carrierHz = 38000,
            header = 8960 to 4480,
            mark = 560,
            zero = 560,
            one = 1680,
        )
        // NEC2 resends the whole frame, while the others send the short 8960/2240/560 burst.
        val repeat = if (repeatIsFullFrame) frame else IrFrame(38000, listOf(8960, 2240, 560))
        return IrPress(frame, repeat, 110000)
    }

    // Onkyo: NEC with 16-bit address and 16-bit command.
    private fun onkyo(address: Int, command: Int): IrPress {
        require(address in 0..0xFFFF && command in 0..0xFFFF)
        val word = address.toLong() or (command.toLong() shl 16)

        return IrPress(
            pulseDistanceFrame(word, 32, 38000, 8960 to 4480, 560, 560, 1680),
            IrFrame(38000, listOf(8960, 2240, 560)),
            110000,
        )
    }

    // Apple: NEC with the vendor address 0x87ee, 8-bit device id and command.
    private fun apple(deviceId: Int, command: Int): IrPress {
        require(deviceId in 0..0xFF && command in 0..0xFF)
        // The vendor 0x87EE fills bits 0-15, the command bits 16-23 and the device id bits 24-31,
        // with no complement byte.
        val word = 0x87EEL or (deviceId.toLong() shl 24) or (command.toLong() shl 16)
        return IrPress(
            pulseDistanceFrame(word, 32, 38000, 8960 to 4480, 560, 560, 1680),
            IrFrame(38000, listOf(8960, 2240, 560)),
            110000,
        )
    }

    // Samsung32: 4480/4480 header, the address (doubled when it fits a byte), the command and
    // its complement, LSB first. With [specialRepeat] the repeat is a short
    // 4480/4480/560/560/560 burst; otherwise the whole frame repeats.
    private fun samsung(address: Int, command: Int, specialRepeat: Boolean = false): IrPress {
        require(address in 0..0xFFFF)
        require(command in 0..0xFF)
        // A one-byte address is doubled, so 0x07 and 0x0707 produce the same frame; larger
        // addresses go out as given.
        val word = (
            if (address <= 0xFF) address shl 8 or address else address
            ).toLong() or
            (command.toLong() shl 16) or
            ((command xor 0xFF).toLong() shl 24)
        val frame = pulseDistanceFrame(word, 32, 38000, 4480 to 4480, 560, 560, 1680)
        val repeat = if (specialRepeat) {
            IrFrame(38000, listOf(4480, 4480, 560, 560, 560))
        } else {
            frame
        }
        return IrPress(frame, repeat, 110000)
    }

    // Samsung48 posts a 16-bit address plus a companion word made of the command's low
    // byte, its complement, the high byte and its complement, all LSB first; the whole
    // frame repeats.
    private fun samsung48(address: Int, command: Int): IrPress {
        require(address in 0..0xFFFF && command in 0..0xFFFF)
        val lo = command and 0xFF
        val hi = (command ushr 8) and 0xFF
        // Command 0x1234 gives the companion 0xED12CB34.
        val companion = lo.toLong() or
            ((lo xor 0xFF).toLong() shl 8) or
            (hi.toLong() shl 16) or
            ((hi xor 0xFF).toLong() shl 24)
        val frame = pulseDistanceFrame(
            word = address.toLong() or (companion shl 16),
            bits = 48,
            carrierHz = 38000,
            header = 4480 to 4480,
            mark = 560,
            zero = 560,
            one = 1680,
        )

        return IrPress(frame, frame, 110000)
    }

    // LG: 28 bits MSB first on a 38 kHz carrier: 8-bit address, 16-bit command, 4-bit sum
    // of the command's nibbles. Header 8416/4208; bit marks 526 with 550/1578 spaces.
    private fun lg(address: Int, command: Int): IrPress {
        require(address in 0..0xFF && command in 0..0xFFFF)
        // This is the sum of the command's four nibbles, kept to four bits: 0x1234 gives 1+2+3+4 =
        // 10, so 0xA.
        val checksum = (0..3).sumOf { (command ushr (it * 4)) and 0xF } and 0xF
        // The address fills bits 20-27, the command bits 4-19 and the checksum bits 0-3.
        val frame = pulseDistanceFrame(
            word = (address.toLong() shl 20) or (command.toLong() shl 4) or checksum.toLong(),
            bits = 28,
            carrierHz = 38000,
            header = 8416 to 4208,
            mark = 526,
            zero = 550,
            one = 1578,
            msbFirst = true,
        )

        return IrPress(frame, IrFrame(38000, listOf(8416, 2104, 526)), 110000)
    }

    // SIRC: fixed 40 kHz carrier, 2400 header, 7 command bits then the address LSB first,
    // each bit a 600 slot followed by 600 for zero or 1200 for one; 45 ms period.
    private fun sirc(address: Int, command: Int, addressBits: Int): IrPress {
        require(address in 0 until (1 shl addressBits))
        require(command in 0..0x7F)
        // The command fills bits 0-6 and the address sits above it, so LSB first sends the command
        // before the address.
        val word = (address shl 7) or command
        val timings = buildList {
            add(2400)
            // Each bit adds a 600 gap and then a mark whose width carries the bit, so the list
            // ends on a mark; SIRC12 gives 1 + 2 × 12 = 25 entries.
            repeat(7 + addressBits) { i ->
                add(600)
                add(if ((word ushr i) and 1 != 0) 1200 else 600)
            }
        }
        val frame = IrFrame(40000, timings)

        return IrPress(frame, frame, 45000, minimumFrames = 3)
    }

    // RC5/RC5X: biphase 889 µs half-bits at 36 kHz, frame word = start bit and field bit (the
    // field bit is command bit 6 inverted, so 3 below command 64 and 2 from it), toggle, 5-bit
    // device, low six command bits. The whole frame repeats.
    private fun rc5(address: Int, command: Int, toggle: Boolean, seventhCommandBit: Boolean = false): IrPress {
        require(address in 0..0x1F)
        require(command in 0..if (seventhCommandBit) 0x7F else 0x3F)
        val startBits = if (command >= 0x40) 2 else 3
        // Bits 13-12 hold the start bits, 11 the toggle, 10-6 the address and 5-0 the command;
        // address 5 and command 12 without toggle give 0x314C for RC5.
        val word = ((
            (startBits shl 12)
                or ((if (toggle) 1 else 0) shl 11)
                or (address shl 6)
                or (command and 0x3F)
            ).toLong())
        val timings = ArrayList<Int>()
        appendBiphase(timings, word, 14, drop = true)
        val frame = IrFrame(36000, timings)
        // 113792 is 128 half-bits of 889 µs.
        return IrPress(frame, frame, 113792)
    }

    // Marantz: an 8-bit biphase head (start bit, a field bit cleared for RC5 commands of 64
    // and up, toggle, 5 address bits), a 3556 µs space, then 12 biphase bits holding the
    // RC5 command's low six bits and the 6-bit extension. Repeat is the full frame.
    private fun marantz(address: Int, command: Int, toggle: Boolean): IrPress {
        require(address in 0..0x1F)
        require(command in 0..0x1FFF)
        // A 13-bit command splits into a 7-bit RC5 command (bits 6-12) and a 6-bit extension (bits
        // 0-5); 0xC5 gives RC5 command 3 and extension 5.
        val rc5Command = (command ushr 6) and 0x7F
        val extension = command and 0x3F
        // The field bit is cleared for RC5 commands 64-127, and only their low six bits travel in
        // the second word.
        val fieldBit = if (rc5Command >= 0x40) 0 else 1
        // Bit 7 is the start bit, bit 6 the field bit, bit 5 the toggle and bits 4-0 the address.
        val firstWord = ((
            0x80
                or (fieldBit shl 6)
                or ((if (toggle) 1 else 0) shl 5)
                or address
            ).toLong())
        val secondWord = (((rc5Command and 0x3F) shl 6) or extension).toLong()
        val timings = ArrayList<Int>()
        var lastMark = appendBiphase(timings, firstWord, 8, drop = true)
        // The 3556 gap merges into the head's last slot when the head ends on a space, so the
        // timings keep alternating.
        lastMark = appendLevel(timings, mark = false, duration = 3556, lastMark = lastMark)
        // No drop here: the second word continues the same level stream right after the gap.
        appendBiphase(timings, secondWord, 12, drop = false, lastMark = lastMark)
        val frame = IrFrame(36000, timings)

        return IrPress(frame, frame, 100000)
    }

    // NEC framing with a wider address: when [inverted], address and command are each
    // followed by their complement, otherwise they are sent as they are. Short repeat burst.
    private fun catalogNec(address: Int, command: Int, addressBits: Int, inverted: Boolean): IrPress {
        val addressMask = (1 shl addressBits) - 1
        require(address in 0..addressMask)
        require(command in 0..if (inverted) 0xFF else 0xFFFF)
        // When inverted, the complement sits above the address and the command starts at twice
        // addressBits. NEC42 sends 13 + 13 + 16 = 42 bits; the uninverted variants send
        // addressBits + 16.
        val addressWord = if (inverted) (address xor addressMask) shl addressBits or address else address
        val commandWord = if (inverted) (command xor 0xFF) shl 8 or command else command
        val shift = if (inverted) addressBits * 2 else addressBits
        val word = addressWord.toLong() or (commandWord.toLong() shl shift)
        val frame = pulseDistanceFrame(
            word = word,
            bits = shift + 16,
            carrierHz = 38000,
            header = 9000 to 4500,
            mark = 560,
            zero = 560,
            one = 1690,
        )
        // The period is at least 110 ms and stretches for long frames, so at least 4 ms always
        // follows the frame.
        return IrPress(
            frame,
            IrFrame(38000, listOf(9000, 2250, 560)),
            maxOf(110000, frame.durationUs + 4000),
        )
    }

    // RC6 mode 0: header mark 2666 space 889, start bit, 3-bit mode 000, the double-width
    // trailer bit (toggle), then address and command MSB first as manchester half-bits of
    // 444; 36 kHz.
    private fun rc6(address: Int, command: Int, toggle: Boolean): IrPress {
        require(address in 0..0xFF && command in 0..0xFF)
        // Bit 20 is the start bit, bits 19-17 the zero mode and bit 16 the toggle, so the 21 slots
        // run start, mode, toggle, address, command.
        val word = (1L shl 20) or
            ((if (toggle) 1L else 0L) shl 16) or
            (address.toLong() shl 8) or command.toLong()

        return rc6Frame(21, 16, word, minPeriodUs = 0)
    }

    // RC6A mode 6: 36 bits MSB first — start bit and mode 110, the double-width toggle at
    // bit 31, a set bit 30, then customer, system and command; 107 ms minimum period.
    private fun rc6a(address: Int, command: Int, toggle: Boolean): IrPress {
        require(address in 0..0x3FFFFF && command in 0..0xFF)
        // Address bits 8-21 become the 14-bit customer and bits 0-7 the system; 0x012345 gives
        // customer 0x0123 and system 0x45.
        val customer = (address ushr 8) and 0x3FFF
        val system = address and 0xFF
        // Bits 35-33 (0xE00000000) carry the start bit and mode 110; bit 32 stays zero, bit 31 is
        // the toggle, bit 30 is always set and customer fills bits 16-29.
        val word = ((if (toggle) 1L else 0L) shl 31) or
            0xE00000000L or
            0x40000000L or
            (customer.toLong() shl 16) or
            (system.toLong() shl 8) or
            command.toLong()

        return rc6Frame(36, 31, word, minPeriodUs = 107000)
    }

    // Shared RC6 framing: leader, `bits` manchester slots with the one at `toggleIndex`
    // double-width, reused as the repeat; the period is at least [minPeriodUs].
    private fun rc6Frame(bits: Int, toggleIndex: Int, word: Long, minPeriodUs: Int): IrPress {
        val timings = ArrayList<Int>()
        timings.add(2666)
        timings.add(889)
        // Starting as a space makes a leading space half merge into the 889 header space. The
        // start bit here is always one, so the first slot is a 444 mark.
        var lastMark = false
        for (i in bits - 1 downTo 0) {
            val one = (word ushr i) and 1L != 0L
            // Only the toggle slot is double-width, 888 instead of 444 for each of its two halves.
            val duration = if (i == toggleIndex) 888 else 444
            lastMark = appendLevel(timings, mark = one, duration = duration, lastMark = lastMark)
            lastMark = appendLevel(timings, mark = !one, duration = duration, lastMark = lastMark)
        }
        val frame = IrFrame(36000, timings)

        // The period is the frame plus a 27 ms gap, raised to minPeriodUs when that is longer; RC6
        // passes 0, so only the gap counts.
        return IrPress(frame, frame, maxOf(minPeriodUs, frame.durationUs + 27000))
    }

    // RCA: 4000/4000 header, 24 bits LSB-first 500 µs pulses with 1000 µs spaces for 0 and
    // 2000 µs spaces for 1, bit word address | command << 4 | ~address << 12 | ~command << 16.
    // The whole frame repeats.
    private fun rca(address: Int, command: Int): IrPress {
        require(address in 0..0xF && command in 0..0xFF)
        // Address 0x5 and command 0x12 give 0xEDA125, with the address in bits 0-3, the command in
        // 4-11 and their complements in 12-15 and 16-23.
        val word = address or ((address xor 0xF) shl 12) or
            (command shl 4) or ((command xor 0xFF) shl 16)
        val frame = pulseDistanceFrame(word.toLong(), 24, 38000, 4000 to 4000, 500, 1000, 2000)

        return IrPress(frame, frame, frame.durationUs + 8000)
    }

    /**
     * This is the xor of the vendor's four nibbles; 0xCB23 gives 0xC xor 0xB xor 0x2 xor 0x3 = 6.
     */
    private fun vendorParity(vendor: Int) = (0..3).fold(0) { acc, i -> acc xor ((vendor ushr (i * 4)) and 0xF) }

    // Kaseikyo: 48 bits LSB first; the 16-bit vendor is taken from address bits 8-23. The
    // second word packs the vendor parity, the address's low byte, the 10 command bits and
    // the address's top bits; the checksum is the xor of its three bytes.
    private fun kaseikyo(address: Int, command: Int): IrPress {
        require(address in 0..0x3FFFFFF && command in 0..0x3FF)
        val id = (address ushr 8) and 0xFFFF
        // Bits 0-3 hold the vendor parity, 4-7 keep address bits 4-7 in place, 8-11 take the
        // address's low nibble, 12-21 the command and 22-23 address bits 24-25.
        val word2 = vendorParity(id) or
            (address and 0xF0) or
            ((address and 0xF) shl 8) or
            (command shl 12) or
            ((address ushr 24) shl 22)
        // Infix calls bind left to right, so this is the xor of word2's bytes 0, 1 and 2.
        val checksum = (word2 ushr 8 xor word2 xor (word2 ushr 16)) and 0xFF
        // The vendor id sits in bits 0-15, word2 in 16-39 and the checksum in 40-47.
        val word = id.toLong() or (word2.toLong() shl 16) or (checksum.toLong() shl 40)
        val frame = pulseDistanceFrame(word, 48, 38000, 3456 to 1728, 432, 432, 1296)

        return IrPress(frame, frame, 130000)
    }

    // Shared body of the fixed-vendor Kaseikyo variants (Panasonic, Denon, Sharp, JVC,
    // Mitsubishi): 12-bit address and 8-bit command after the vendor; the first data byte
    // holds the vendor parity and the address's low nibble, the checksum is the xor of the
    // three data bytes.
    private fun kaseikyoVendor(vendor: Int, address: Int, command: Int): IrPress {
        require(address in 0..0xFFF && command in 0..0xFF)
        // The address's low nibble rides above the vendor parity, and its upper eight bits form
        // the next byte.
        val addrByte = ((address shl 4) or vendorParity(vendor)) and 0xFF
        val addrHighByte = (address ushr 4) and 0xFF
        val commandByte = command and 0xFF
        val checksum = addrByte xor addrHighByte xor commandByte
        val word = vendor.toLong() or
            (addrByte.toLong() shl 16) or
            (addrHighByte.toLong() shl 24) or
            (commandByte.toLong() shl 32) or
            (checksum.toLong() shl 40)
        // This shared body uses a 37 kHz carrier, while the generic Kaseikyo path uses 38 kHz.
        val frame = pulseDistanceFrame(word, 48, 37000, 3456 to 1728, 432, 432, 1296)

        return IrPress(frame, frame, 130000)
    }

    // Pioneer: 32 bits LSB first on a 40 kHz carrier, 8500/4225 header, 500/500 and
    // 500/1500 bits, no stop mark; the period is the frame plus a 26 ms gap.
    private fun pioneer(address: Int, command: Int): IrPress {
        require(address in 0..0xFF && command in 0..0xFF)
        val word = address.toLong() or
            ((address xor 0xFF).toLong() shl 8) or
            (command.toLong() shl 16) or
            ((command xor 0xFF).toLong() shl 24)
        val frame = pulseDistanceFrame(word, 32, 40000, 8500 to 4225, 500, 500, 1500, stopMark = false)

        return IrPress(frame, frame, frame.durationUs + 26000, minimumFrames = 2)
    }

    // JVC: 16 bits LSB first in 526 µs units: a 16/8 unit header, one-unit marks, one-unit
    // zero and three-unit one spaces. The repeat frame is the frame without its header; both
    // are followed by a 45-unit gap.
    private fun jvc(address: Int, command: Int): IrPress {
        require(address in 0..0xFF && command in 0..0xFF)
        val unit = 526
        val word = ((command shl 8) or address).toLong()
        val frame = pulseDistanceFrame(word, 16, 38000, unit * 16 to unit * 8, unit, unit, unit * 3)
        // Dropping the first two entries removes the 8416/4208 header and leaves the bits and the
        // stop mark.
        val repeat = IrFrame(frame.carrierHz, frame.timings.drop(2))

        // Both gaps are 45 units (23670 µs), measured after the frame actually sent.
        return IrPress(frame, repeat, frame.durationUs + unit * 45, repeatPeriodUs = repeat.durationUs + unit * 45)
    }

    // Denon/Sharp: 15 bits LSB first without header: five address bits, eight command bits
    // and a marker bit set for Sharp. The repeat frame inverts bits 5-14.
    private fun denon(address: Int, command: Int, sharpMarker: Boolean): IrPress {
        require(address in 0..0x1F && command in 0..0xFF)
        val marker = if (sharpMarker) 1 shl 8 else 0
        // The address fills bits 0-4, the command bits 5-12 and the Sharp marker bit 13; bit 14
        // stays zero.
        val word = ((command or marker) shl 5) or address
        val first = pulseDistanceFrame(word.toLong(), 15, 38000, 0 to 0, 260, 780, 1820)

        // Xor with 0x7FE0 inverts bits 5-14, which flips the command, the marker and bit 14 and
        // keeps the address.
        val repeat = pulseDistanceFrame(word.toLong() xor 0x7FE0L, 15, 38000, 0 to 0, 260, 780, 1820)

        return IrPress(first, repeat, first.durationUs + 45000, minimumFrames = 2, repeatPeriodUs = repeat.durationUs + 45000)
    }

    // Whynter: 16-bit address then 16-bit command, 32 bits MSB first, 2850/2850 header,
    // 750 marks with 750/2150 spaces.
    private fun whynter(address: Int, command: Int): IrPress {
        require(address in 0..0xFFFF && command in 0..0xFFFF)
        val word = (address.toLong() shl 16) or command.toLong()
        val frame = pulseDistanceFrame(word, 32, 38000, 2850 to 2850, 750, 750, 2150, msbFirst = true)

        return IrPress(frame, frame, 110000)
    }

    // Bosewave: address 0 only; the command and its complement as 16 bits LSB first,
    // 1014/1468 header, 520 marks with 468/1468 spaces.
    private fun bosewave(address: Int, command: Int): IrPress {
        // Any nonzero address is rejected; only the command is sent, with its complement in the
        // high byte.
        require(address == 0 && command in 0..0xFF)
        val word = ((command xor 0xFF) shl 8) or command
        val frame = pulseDistanceFrame(word.toLong(), 16, 38000, 1014 to 1468, 520, 468, 1468)

        return IrPress(frame, frame, 75000)
    }

    // FAST: 16 bits LSB first on a 38 kHz carrier; 2104/1052 header, bit marks 526, zero
    // space 526, one space 1578. Whole frame repeats with 50 ms periods.
    private fun fast(address: Int, command: Int): IrPress {
        require(address == 0 && command in 0..0xFF)
        val word = ((command xor 0xFF) shl 8) or command
        val frame = pulseDistanceFrame(word.toLong(), 16, 38000, 2104 to 1052, 526, 526, 1578)

        return IrPress(frame, frame, 50000)
    }

    // LEGO Power Functions: 16 bits MSB first on 38 kHz: 4-bit channel, mode and data
    // nibbles, then a check nibble (0xF xor the other three). 158/1026 header, 158 marks,
    // 263/553 spaces. The period grows with the channel's low two bits.
    private fun legoPf(channel: Int, command: Int): IrPress {
        require(channel in 0..15 && command in 0..0xFF)
        val mode = (command ushr 4) and 0xF
        val message = command and 0xF
        // The check nibble makes the xor of all four nibbles 0xF; channel 1, mode 2 and data 3
        // give a check of 0xF.
        val check = channel xor 0xF xor mode xor message
        val word = ((channel shl 12) or (mode shl 8) or (message shl 4) or check).toLong()
        val frame = pulseDistanceFrame(word, 16, 38000, 158 to 1026, 158, 263, 553, msbFirst = true)
        // Channels whose low two bits are 0 to 3 get periods of 110, 150, 190 and 230 ms.
        return IrPress(frame, frame, ((channel and 3) * 40 + 110) * 1000, minimumFrames = 5)
    }

    // MagiQuest: 56 bits MSB first on 38 kHz, ones 576/576 and zeros 288/864: the wand id,
    // the 9-bit magnitude and a checksum byte that negates the byte sum of the wand id
    // shifted left by one and of the magnitude.
    private fun magiQuest(wandId: Int, magnitude: Int): IrPress {
        require(wandId >= 0 && magnitude in 0..0x1FF)
        // The checksum counts bytes 0-3 of the id shifted left by one; wand id 1 and magnitude 2
        // give 2 + 2 = 4, so the checksum is 0xFC.
        val idShifted = wandId.toLong() shl 1
        val byteSum = (idShifted and 0xFF) +
            ((idShifted ushr 8) and 0xFF) +
            ((idShifted ushr 16) and 0xFF) +
            ((idShifted ushr 24) and 0xFF) +
            (magnitude and 0xFF) +
            ((magnitude ushr 8) and 0xFF)
        val checksum = (-byteSum.toInt()) and 0xFF
        // Any non-negative Int id fits: starting at bit 17 it ends by bit 47, leaving the top
        // eight of the 56 bits zero.
        val word = (wandId.toLong() shl 17) or (magnitude.toLong() shl 8) or checksum.toLong()
        val frame = pulseWidthFrame(word, 56, 38000, 576, 576, 288, 864)

        return IrPress(frame, frame, 110000)
    }

    // Dish Network: address 0 only; the 16-bit command MSB first at 56 kHz, 400/6100 header,
    // 400 marks with 2800/1700 spaces and a stop mark.
    private fun dish(address: Int, command: Int): IrPress {
        require(address == 0 && command in 0..0xFFFF)
        // Zeros use the longer 2800 space and ones use 1700.
        val frame = pulseDistanceFrame(command.toLong(), 16, 56000, 400 to 6100, 400, 2800, 1700, msbFirst = true)

        // The period is the frame plus 6200 µs, but never less than 40 ms.
        return IrPress(frame, frame, maxOf(40000, frame.durationUs + 6200), minimumFrames = 5)
    }

    // Velux: 24 bits MSB first on a fixed 30 kHz carrier; address byte and command word as
    // one 24-bit value, 1275/425 for ones and 425/1275 for zeros, no header and no stop mark.
    private fun velux(address: Int, command: Int): IrPress {
        require(address in 0..0xFF && command in 0..0xFFFF)
        val word = (address.toLong() shl 16) or command.toLong()
        val frame = pulseWidthFrame(word, 24, 30000, 1275, 425, 425, 1275)

        // The repeat gap override uses 100 ms after the frame instead of 27 ms.
        return IrPress(frame, frame, frame.durationUs + 27000, minimumFrames = 2, repeatPeriodUs = frame.durationUs + 100000)
    }

    // OpenLASIR: NEC framing with the 8-bit address and its complement followed by a
    // 16-bit command.
    private fun openLasir(address: Int, command: Int): IrPress {
        require(address in 0..0xFF && command in 0..0xFFFF)
        val word = address.toLong() or ((address xor 0xFF).toLong() shl 8) or (command.toLong() shl 16)

        return IrPress(
            pulseDistanceFrame(word, 32, 38000, 8960 to 4480, 560, 560, 1680),
            IrFrame(38000, listOf(8960, 2240, 560)),
            110000,
        )
    }

    // Pulse-width frame at [carrierHz], MSB first: each bit is a mark/space pair, with no
    // header and no stop mark.
    private fun pulseWidthFrame(
        word: Long,
        bits: Int,
        carrierHz: Int,
        oneMark: Int,
        oneSpace: Int,
        zeroMark: Int,
        zeroSpace: Int,
    ): IrFrame {
        val timings = ArrayList<Int>()
        // Every bit adds two entries, so the list ends on a space.
        for (i in bits - 1 downTo 0) {
            if ((word ushr i) and 1L != 0L) {
                timings.add(oneMark); timings.add(oneSpace)
            } else {
                timings.add(zeroMark); timings.add(zeroSpace)
            }
        }
        return IrFrame(carrierHz, timings)
    }

    // Biphase bits at 889 µs, MSB first: 1 = space, mark; 0 = mark, space. With [drop] the
    // first half of the first bit is left out.
    private fun appendBiphase(
        timings: MutableList<Int>,
        word: Long,
        bits: Int,
        drop: Boolean,
        lastMark: Boolean? = null,
    ): Boolean? {
        // Carry the level of a previous emission in, so equal levels merge.
        var last = lastMark
        // With drop, the first bit's leading half is skipped, so a frame that opens with a one
        // starts on its mark rather than on a space; that bit's second half is still emitted.
        var dropped = !drop
        for (i in bits - 1 downTo 0) {
            val one = (word ushr i) and 1L != 0L
            if (dropped) {
                last = appendLevel(timings, mark = !one, duration = 889, lastMark = last)
            } else {
                dropped = true
            }
            last = appendLevel(timings, mark = one, duration = 889, lastMark = last)
        }
        return last
    }

    // Emits a level, merging it into a previous slot of the same level instead of adding
    // a new entry (doubled biphase slots).
    private fun appendLevel(timings: MutableList<Int>, mark: Boolean, duration: Int, lastMark: Boolean?): Boolean {
        // A null lastMark never equals a level, so the first entry is always added. Merging only
        // happens once the list is non-empty, which keeps marks and spaces alternating.
        if (mark == lastMark) {
            timings[timings.lastIndex] += duration
        } else {
            timings.add(duration)
        }
        return mark
    }

    // Generic pulse-distance frame: optional header, then bit marks with zero/one spaces.
    private fun pulseDistanceFrame(
        word: Long,
        bits: Int,
        carrierHz: Int,
        header: Pair<Int, Int>?,
        mark: Int,
        zero: Int,
        one: Int,
        stopMark: Boolean = true,
        msbFirst: Boolean = false,
    ): IrFrame {
        val timings = buildList {
            // A null header, or one with a zero or negative half, is skipped entirely; Denon and
            // Sharp pass 0 to 0 for a headerless frame.
            if (header != null && header.first > 0 && header.second > 0) {
                add(header.first)
                add(header.second)
            }
            repeat(bits) { i ->
                val bit = if (msbFirst) bits - 1 - i else i
                add(mark)
                add((if (((word ushr bit) and 1L) == 0L) zero else one))
            }
            // With the stop mark the list has an odd length and ends on a mark. Pioneer turns it
            // off and ends on the last bit's space.
            if (stopMark) {
                add(mark)
            }
        }

        return IrFrame(carrierHz, timings)
    }
}
