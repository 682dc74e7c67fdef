@file:JvmName("MpegTsMuxerKt")

package com.jaldelia.lan_cast

/** Build a 7-byte ADTS header for one AAC frame of [frameLen] raw bytes. */
internal fun buildAdtsHeader(frameLen: Int, sampleRate: Int, channels: Int, aacProfile: Int = 1): ByteArray {
    val freqIdx = when (sampleRate) {
        96000 -> 0; 88200 -> 1; 64000 -> 2; 48000 -> 3; 44100 -> 4; 32000 -> 5
        24000 -> 6; 22050 -> 7; 16000 -> 8; 12000 -> 9; 11025 -> 10; 8000 -> 11
        else -> 4
    }
    val chan = channels.coerceIn(1, 7)
    val total = frameLen + 7 // header + payload, no CRC
    val h = ByteArray(7)
    h[0] = 0xFF.toByte()
    h[1] = 0xF1.toByte() // MPEG-4, layer 0, no CRC
    h[2] = (((aacProfile and 0x3) shl 6) or (freqIdx shl 2) or (chan shr 2)).toByte()
    h[3] = (((chan and 0x3) shl 6) or ((total shr 11) and 0x3)).toByte()
    h[4] = ((total shr 3) and 0xFF).toByte()
    h[5] = (((total and 0x7) shl 5) or 0x1F).toByte()
    h[6] = 0xFC.toByte()
    return h
}
