/*
 * Tests MpegTsMuxer by muxing into memory and reading the bytes back as a demuxer would. parse
 * yields 188-byte packets after checking sync bytes and per-PID continuity, section and streams
 * follow the PAT to the PMT with CRCs verified, pes rejoins each PID's payloads at start flags,
 * and body checks the PES header and PTS before returning the payload.
 */
package com.jaldelia.lan_cast

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class MpegTsMuxerTest {

    private class Packet(val pid: Int, val start: Boolean, val cc: Int, val pcr: Long?, val payload: ByteArray)

    /** Splits a stream into packets as a demuxer reads them, checking sync bytes and continuity per PID. */
    private fun parse(ts: ByteArray): List<Packet> {
        assertEquals(0, ts.size % 188)
        val packets = (ts.indices step 188).map { o ->
            fun u(i: Int) = ts[o + i].toInt() and 0xFF
            assertEquals(0x47, u(0))
            val hasAf = u(3) and 0x20 != 0
            // When there is no adaptation field, -1 makes the payload offset o + 5 + afLen fall
            // back to o + 4; with an adaptation field of length n, the payload starts at o + 5 +
            // n.
            val afLen = if (hasAf) u(4) else -1
            // The 33-bit PCR base is four bytes doubled, plus the top bit of byte 10; the
            // extension is ignored, so the value compares directly with 90 kHz ticks.
            val pcr = if (afLen > 0 && u(5) and 0x10 != 0) (0..3).fold(0L) { a, k -> (a shl 8) or u(6 + k).toLong() } * 2 + (u(10) shr 7) else null
            Packet(((u(1) and 0x1F) shl 8) or u(2), u(1) and 0x40 != 0, u(3) and 0xF, pcr, ts.copyOfRange(o + 5 + afLen, o + 188))
        }
        /**
         * Counters wrap at 16, so 15 followed by 0 passes.
         */
        packets.groupBy { it.pid }.values.forEach { p -> p.zipWithNext { a, b -> assertEquals((a.cc + 1) and 0xF, b.cc) } }
        return packets
    }

    /** The PSI section on [pid], its MPEG CRC32 checked (the CRC over a whole section leaves 0). */
    private fun section(packets: List<Packet>, pid: Int): ByteArray {
        val p = packets.first { it.pid == pid }.payload
        val s = 1 + p[0] // after the pointer_field
        // section_length counts the bytes after the first three, CRC included, so the copy spans 3
        // + length.
        val sec = p.copyOfRange(s, s + 3 + (((p[s + 1].toInt() and 0xF) shl 8) or (p[s + 2].toInt() and 0xFF)))
        // This is an unreflected CRC-32 starting from all ones.
        val crc = sec.fold(-1) { c0, b -> (0 until 8).fold(c0 xor ((b.toInt() and 0xFF) shl 24)) { c, _ -> if (c < 0) (c shl 1) xor 0x04C11DB7 else c shl 1 } }
        assertEquals(0, crc)
        return sec
    }

    /** (stream_type, PID) of each stream the PMT lists, found through the PAT. */
    private fun streams(packets: List<Packet>): List<Pair<Int, Int>> {
        val pat = section(packets, 0).map { it.toInt() and 0xFF }
        val pmt = section(packets, ((pat[10] and 0x1F) shl 8) or pat[11]).map { it.toInt() and 0xFF }
        val out = ArrayList<Pair<Int, Int>>()
        // The stream loop starts after the 12 fixed bytes and program_info_length more.
        var i = 12 + (((pmt[10] and 0xF) shl 8) or pmt[11])
        // The loop stops before the trailing 4-byte CRC.
        while (i < pmt.size - 4) {
            out += pmt[i] to (((pmt[i + 1] and 0x1F) shl 8) or pmt[i + 2])
            // Each entry is 5 bytes plus its ES_info_length.
            i += 5 + (((pmt[i + 3] and 0xF) shl 8) or pmt[i + 4])
        }
        return out
    }

    /** Each PES on [pid] with the PCR of its first packet: the packets' payloads joined. */
    private fun pes(packets: List<Packet>, pid: Int): List<Pair<ByteArray, Long?>> {
        val out = ArrayList<Pair<ByteArrayOutputStream, Long?>>()
        for (p in packets.filter { it.pid == pid }) {
            // A PCR on a continuation packet fails the test.
            if (p.start) out += ByteArrayOutputStream() to p.pcr else assertNull(p.pcr)
            out.last().first.write(p.payload)
        }
        return out.map { it.first.toByteArray() to it.second }
    }

    /** Checks the PES header for [streamId] and [ptsUs], and returns what it carries. */
    private fun body(pes: ByteArray, streamId: Int, ptsUs: Long): ByteArray {
        fun u(i: Int) = pes[i].toLong() and 0xFF
        assertArrayEquals(byteArrayOf(0, 0, 1, streamId.toByte()), pes.copyOf(4))
        // For the 70273-byte frame, 14 + 70273 - 6 exceeds 0xFFFF, so the field must be 0; for the
        // 1000-byte frame it is 1008.
        assertEquals(if (pes.size - 6 > 0xFFFF) 0L else pes.size - 6L, (u(4) shl 8) or u(5))
        // A header data length of 5 holds a PTS and nothing more, which puts the body at byte 14.
        assertEquals(5L, u(8))
        // Rebuilds the PTS from its 3-, 15- and 15-bit pieces; each shr 1 drops a marker bit.
        val pts = ((u(9) shr 1) and 7 shl 30) or (u(10) shl 22) or (u(11) shr 1 shl 15) or (u(12) shl 7) or (u(13) shr 1)
        assertEquals(ptsUs * 90 / 1000, pts)
        return pes.copyOfRange(14, pes.size)
    }

    @Test
    fun muxesVideoWithPcrOnKeyframes() {
        val out = ByteArrayOutputStream()
        val muxer = MpegTsMuxer(out, false)
        val key = ByteArray(1000) { (it * 7).toByte() }
        val big = ByteArray(70273) { (it * 13).toByte() } // its last chunk leaves a one-byte gap
        muxer.writePatPmt()
        muxer.writeVideo(ByteBuffer.wrap(key), 40_000, true)
        muxer.writeVideo(ByteBuffer.wrap(big), 80_000, false)

        val packets = parse(out.toByteArray())
        assertEquals(listOf(0x1B to 0x100), streams(packets))
        val (k, b) = pes(packets, 0x100)
        assertArrayEquals(key, body(k.first, 0xE0, 40_000))
        assertEquals(40_000L * 90 / 1000, k.second)
        assertArrayEquals(big, body(b.first, 0xE0, 80_000))
        // The non-keyframe PES starts without a PCR.
        assertNull(b.second)

        // three packets a frame never land the count on a multiple of 40; PAT/PMT still come back after 40
        val resent = ByteArrayOutputStream()
        MpegTsMuxer(resent, false).apply { writePatPmt(); repeat(20) { writeVideo(ByteBuffer.wrap(ByteArray(400)), it * 40_000L, false) } }
        // The PAT appears exactly twice, at packet 0 and packet 41.
        assertEquals(listOf(0, 41), parse(resent.toByteArray()).withIndex().filter { it.value.pid == 0 }.map { it.index })
    }

    @Test
    fun muxesAdtsAudioOnlyWhenAsked() {
        val frame = buildAdtsHeader(300, 44100, 2) + ByteArray(300) { it.toByte() }
        val out = ByteArrayOutputStream()
        // 23_220 µs truncates to 2089 ticks at 90 kHz, the value body expects.
        MpegTsMuxer(out, true).apply { writePatPmt(); writeAudioAdts(ByteBuffer.wrap(frame), 23_220) }
        val packets = parse(out.toByteArray())
        assertEquals(listOf(0x1B to 0x100, 0x0F to 0x101), streams(packets))
        assertArrayEquals(frame, body(pes(packets, 0x101).single().first, 0xC0, 23_220))

        val silent = ByteArrayOutputStream()
        MpegTsMuxer(silent, false).apply { writePatPmt(); writeAudioAdts(ByteBuffer.wrap(frame), 0) }
        assertEquals(listOf(0x1B to 0x100), streams(parse(silent.toByteArray())))
        // Without audio the frame is dropped, so only the PAT and PMT packets remain.
        assertEquals(2 * 188, silent.size())
    }
}
