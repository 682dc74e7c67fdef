/*
 * Checks buildAdtsHeader in two ways: against a whole fixed header for a 338-byte raw frame at
 * 44100 Hz stereo, and by reading back the sampling-frequency index and channel configuration as a
 * demuxer would, including an unlisted rate and channel counts clamped to 1 through 7.
 */
package com.jaldelia.lan_cast

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AdtsHeaderTest {

    @Test
    fun headsARawFrameAsAnAacLcEncoderDoes() {
        val expected = intArrayOf(0xFF, 0xF1, 0x50, 0x80, 0x2B, 0x3F, 0xFC).map { it.toByte() }.toByteArray()
        assertArrayEquals(expected, buildAdtsHeader(338, 44100, 2))
    }

    /** (sampling_frequency_index, channel_configuration) as a demuxer reads them from the header. */
    private fun fields(h: ByteArray) =
        ((h[2].toInt() shr 2) and 0xF) to (((h[2].toInt() and 1) shl 2) or ((h[3].toInt() shr 6) and 3))

    @Test
    fun sampleRateAndChannelsLandInTheirFields() {
        // 48000 Hz mono gives index 3 and channel configuration 1.
        assertEquals(3 to 1, fields(buildAdtsHeader(100, 48000, 1)))
        assertEquals(4 to 2, fields(buildAdtsHeader(100, 44000, 2)), "a rate not in the table takes 44100's index")
        assertEquals(11 to 7, fields(buildAdtsHeader(100, 8000, 9)), "channels above 7 are clamped")
        assertEquals(4 to 1, fields(buildAdtsHeader(100, 44100, 0)), "channels below 1 are clamped")
    }
}
