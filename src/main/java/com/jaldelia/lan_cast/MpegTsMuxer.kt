package com.jaldelia.lan_cast

import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * Minimal MPEG-TS muxer for H.264 video and optional ADTS AAC audio.
 * Implements just PAT, PMT, H.264 video PES, optional AAC audio PES, PCR,
 * and the MPEG CRC32.
 */
class MpegTsMuxer(private val out: OutputStream, private val hasAudio: Boolean) {

    companion object {
        const val PAT_PID = 0
        const val PMT_PID = 0x1000
        const val VIDEO_PID = 0x100
        const val AUDIO_PID = 0x101
    }

    private var patCc = 0
    private var pmtCc = 0
    private var videoCc = 0
    private var audioCc = 0
    private var packets = 0
    private var psiPackets = -40 // packet count when PAT/PMT were last written

    @Throws(IOException::class)
    fun writePatPmt() {
        psiPackets = packets
        writePsi(PAT_PID, buildPat(), { patCc = (patCc + 1) and 0xf; patCc })
        writePsi(PMT_PID, buildPmt(), { pmtCc = (pmtCc + 1) and 0xf; pmtCc })
    }

    @Throws(IOException::class)
    fun writeVideo(nalus: ByteBuffer, ptsUs: Long, keyframe: Boolean) {
        // Re-send PAT/PMT once 40 packets have gone by since they were last written.
        if (packets - psiPackets >= 40) writePatPmt()
        val data = ByteArray(nalus.remaining()).also { nalus.get(it) }
        writePes(VIDEO_PID, streamId = 0xE0, data, ptsUs, keyframe, { videoCc = (videoCc + 1) and 0xf; videoCc })
    }

    @Throws(IOException::class)
    fun writeAudioAdts(frame: ByteBuffer, ptsUs: Long) {
        if (!hasAudio) return
        val data = ByteArray(frame.remaining()).also { frame.get(it) }
        writePes(AUDIO_PID, streamId = 0xC0, data, ptsUs, false, { audioCc = (audioCc + 1) and 0xf; audioCc })
    }

    // ---- PSI ----

    private fun buildPat(): ByteArray {
        val sec = ByteArray(17)
        var i = 0
        sec[i++] = 0x00                          // table_id PAT
        sec[i++] = (0xB0).toByte()               // section_syntax + reserved; length hi (len=13)
        sec[i++] = 13                            // section_length lo
        sec[i++] = 0x00; sec[i++] = 0x01         // transport_stream_id
        sec[i++] = 0xC1.toByte()                 // reserved + version(0) + current_next(1)
        sec[i++] = 0x00; sec[i++] = 0x00         // section numbers
        sec[i++] = 0x00; sec[i++] = 0x01         // program_number 1
        sec[i++] = (0xE0 or ((PMT_PID shr 8) and 0x1F)).toByte()
        sec[i++] = (PMT_PID and 0xFF).toByte()   // PMT PID
        val crc = mpegCrc(sec, 0, i)
        sec[i++] = (crc shr 24).toByte()
        sec[i++] = (crc shr 16).toByte()
        sec[i++] = (crc shr 8).toByte()
        sec[i++] = (crc and 0xFF).toByte()
        return sec.copyOf(i)
    }

    private fun buildPmt(): ByteArray {
        val sec = ArrayList<Byte>(64)
        fun b(v: Int) = sec.add(v.toByte())
        b(0x02)                                // table_id PMT
        b(0xB0); b(0x00)                       // length (fixed up later)
        b(0x00); b(0x01)                       // program_number
        b(0xC1)                                // version/reserved
        b(0x00); b(0x00)                       // section numbers
        b(0xE0 or ((VIDEO_PID shr 8) and 0x1F)); b(VIDEO_PID and 0xFF) // PCR PID = video
        b(0xF0); b(0x00)                       // program_info_length = 0
        // video stream H.264
        b(0x1B)
        b(0xE0 or ((VIDEO_PID shr 8) and 0x1F)); b(VIDEO_PID and 0xFF)
        b(0xF0); b(0x00)
        if (hasAudio) {
            // audio stream AAC ADTS
            b(0x0F)
            b(0xE0 or ((AUDIO_PID shr 8) and 0x1F)); b(AUDIO_PID and 0xFF)
            b(0xF0); b(0x00)
        }
        val arr = sec.toByteArray()
        // patch section_length: total bytes after the 3-byte header, including CRC
        val sectionLength = (arr.size - 3) + 4
        arr[1] = (0xB0 or ((sectionLength shr 8) and 0x0F)).toByte()
        arr[2] = (sectionLength and 0xFF).toByte()
        val crc = mpegCrc(arr, 0, arr.size)
        val withCrc = ByteArray(arr.size + 4)
        System.arraycopy(arr, 0, withCrc, 0, arr.size)
        withCrc[arr.size] = (crc shr 24).toByte()
        withCrc[arr.size + 1] = (crc shr 16).toByte()
        withCrc[arr.size + 2] = (crc shr 8).toByte()
        withCrc[arr.size + 3] = (crc and 0xFF).toByte()
        return withCrc
    }

    private fun writePsi(pid: Int, section: ByteArray, nextCc: () -> Int) {
        val payload = ByteArray(section.size + 1)
        payload[0] = 0 // pointer_field
        System.arraycopy(section, 0, payload, 1, section.size)
        val pkt = ByteArray(188) { 0xFF.toByte() }
        var i = 0
        pkt[i++] = 0x47
        pkt[i++] = (0x40 or ((pid shr 8) and 0x1F)).toByte() // PUSI
        pkt[i++] = (pid and 0xFF).toByte()
        pkt[i++] = (0x10 or nextCc()).toByte() // payload only
        System.arraycopy(payload, 0, pkt, i, minOf(183, payload.size))
        out.write(pkt)
        packets++
    }

    // ---- PES / TS ----

    private fun writePes(pid: Int, streamId: Int, data: ByteArray, ptsUs: Long, keyframe: Boolean, nextCc: () -> Int) {
        val ptsTicks = (ptsUs * 9) / 100 // us -> 90kHz
        // PES header: start code, stream id, length (0 = unbounded when too large), flags, header len
        val headerDataLen = 5
        val pesHeader = ByteArray(9 + headerDataLen)
        var h = 0
        pesHeader[h++] = 0x00; pesHeader[h++] = 0x00; pesHeader[h++] = 0x01
        pesHeader[h++] = streamId.toByte()
        val pesLen = data.size + 3 + headerDataLen
        if (pesLen <= 0xFFFF) {
            pesHeader[h++] = ((pesLen shr 8) and 0xFF).toByte()
            pesHeader[h++] = (pesLen and 0xFF).toByte()
        } else {
            pesHeader[h++] = 0; pesHeader[h++] = 0 // 0 = unbounded
        }
        pesHeader[h++] = 0x80.toByte() // '10' marker, no scrambling/priority/align/copyright
        pesHeader[h++] = 0x80.toByte() // PTS only
        pesHeader[h++] = headerDataLen.toByte()
        writePts(pesHeader, h, ptsTicks)

        val full = ByteArray(pesHeader.size + data.size)
        System.arraycopy(pesHeader, 0, full, 0, pesHeader.size)
        System.arraycopy(data, 0, full, pesHeader.size, data.size)

        var offset = 0
        var first = true
        while (offset < full.size) {
            val pkt = ByteArray(188) { 0xFF.toByte() }
            var i = 0
            pkt[i++] = 0x47
            pkt[i++] = (((if (first) 0x40 else 0x00) or ((pid shr 8) and 0x1F))).toByte()
            pkt[i++] = (pid and 0xFF).toByte()

            var payloadStart = 4
            val needPcr = first && keyframe
            // AF length = 1 flags byte + 6 PCR bytes, grown with stuffing so a short last chunk ends at byte 188
            val afLen = maxOf(if (needPcr) 7 else -1, 183 - (full.size - offset))
            if (afLen >= 0) {
                // adaptation field: AF length, flags, then PCR, then 0xFF stuffing
                pkt[i++] = (0x30 or nextCc()).toByte() // adaptation + payload
                pkt[i++] = afLen.toByte()
                if (afLen > 0) pkt[i++] = (if (needPcr) 0x50 else 0x00).toByte() // PCR flag (0x10) + random access indicator (0x40)
                if (needPcr) writePcr(pkt, i, ptsTicks)
                payloadStart = 5 + afLen
                i = payloadStart
            } else {
                pkt[i++] = (0x10 or nextCc()).toByte()
            }
            val room = 188 - payloadStart
            val chunk = minOf(room, full.size - offset)
            System.arraycopy(full, offset, pkt, i, chunk)
            offset += chunk
            out.write(pkt)
            packets++
            first = false
        }
    }

    private fun writePts(dst: ByteArray, off: Int, pts: Long) {
        dst[off] = (0x21 or (((pts shr 30) and 0x07).toInt() shl 1)).toByte()
        dst[off + 1] = ((pts shr 22) and 0xFF).toByte()
        dst[off + 2] = (0x01 or (((pts shr 15) and 0x7F).toInt() shl 1)).toByte()
        dst[off + 3] = ((pts shr 7) and 0xFF).toByte()
        dst[off + 4] = (0x01 or ((pts and 0x7F).toInt() shl 1)).toByte()
    }

    private fun writePcr(dst: ByteArray, off: Int, base: Long) {
        dst[off] = ((base shr 25) and 0xFF).toByte()
        dst[off + 1] = ((base shr 17) and 0xFF).toByte()
        dst[off + 2] = ((base shr 9) and 0xFF).toByte()
        dst[off + 3] = ((base shr 1) and 0xFF).toByte()
        dst[off + 4] = (0x7EL or ((base and 0x1) shl 7)).toByte()
        dst[off + 5] = 0
    }

    // MPEG-2 CRC32 (poly 0x04C11DB7, no reflection, init 0xFFFFFFFF)
    private fun mpegCrc(buf: ByteArray, start: Int, end: Int): Int {
        var crc = -1
        for (idx in start until end) {
            crc = crc xor ((buf[idx].toInt() and 0xFF) shl 24)
            repeat(8) {
                crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1
            }
        }
        return crc
    }
}
