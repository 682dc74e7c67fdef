package com.jaldelia.lan_cast

import java.io.File
import java.nio.ByteBuffer
import kotlin.math.ceil
import kotlin.system.exitProcess

/**
 * Example caller: muxes an Annex-B H.264 file, and optionally an ADTS AAC file whose raw frames
 * it frames again with [buildAdtsHeader], into one MPEG-TS file.
 */
fun main(args: Array<String>) {
    if (args.size < 3) {
        System.err.println("usage: <video.h264> <fps> <out.ts> [<audio.aac> <sampleRate> <channels>]")
        exitProcess(2)
    }
    val fps = args[1].toDouble()
    val video = accessUnits(File(args[0]).readBytes())
    val hasAudio = args.size >= 6
    val audio = if (hasAudio) rawAacFrames(File(args[3]).readBytes()) else emptyList()
    val (sampleRate, channels) = if (hasAudio) args[4].toInt() to args[5].toInt() else 0 to 0
    File(args[2]).outputStream().buffered().use { out ->
        val muxer = MpegTsMuxer(out, hasAudio)
        muxer.writePatPmt()
        // PTS rounded up to whole microseconds, so that the muxer's 90 kHz ticks land on each frame's own
        val writes = video.mapIndexed { i, (unit, keyframe) ->
            val ptsUs = ceil(i * 1_000_000 / fps).toLong()
            ptsUs to { muxer.writeVideo(ByteBuffer.wrap(unit), ptsUs, keyframe) }
        } + audio.mapIndexed { i, raw ->
            val ptsUs = (i * 1024L * 1_000_000 + sampleRate - 1) / sampleRate
            ptsUs to { muxer.writeAudioAdts(ByteBuffer.wrap(buildAdtsHeader(raw.size, sampleRate, channels) + raw), ptsUs) }
        }
        writes.sortedBy { it.first }.forEach { it.second() }
    }
    println("wrote ${video.size} video and ${audio.size} audio frames to ${args[2]}")
}

/** Cuts Annex-B H.264 into access units: each picture's slice with the non-VCL units ahead of it. */
private fun accessUnits(h264: ByteArray): List<Pair<ByteArray, Boolean>> {
    val starts = ArrayList<Int>()
    val types = ArrayList<Int>()
    var i = 0
    while (i + 3 < h264.size) {
        if (h264[i] == 0.toByte() && h264[i + 1] == 0.toByte() && h264[i + 2] == 1.toByte()) {
            starts += if (i > 0 && h264[i - 1] == 0.toByte()) i - 1 else i
            types += h264[i + 3].toInt() and 0x1F
            i += 3
        } else i++
    }
    starts += h264.size
    val units = ArrayList<Pair<ByteArray, Boolean>>()
    var from = 0
    for (n in types.indices) if (types[n] in 1..5) { // a VCL slice ends its access unit
        units += h264.copyOfRange(from, starts[n + 1]) to (types[n] == 5)
        from = starts[n + 1]
    }
    return units
}

/** The raw payload of each ADTS frame: its length read from the 7-byte header, the header dropped. */
private fun rawAacFrames(adts: ByteArray): List<ByteArray> {
    val frames = ArrayList<ByteArray>()
    var o = 0
    while (o + 7 <= adts.size) {
        val len = ((adts[o + 3].toInt() and 3) shl 11) or ((adts[o + 4].toInt() and 0xFF) shl 3) or
            ((adts[o + 5].toInt() and 0xFF) shr 5)
        frames += adts.copyOfRange(o + 7, o + len)
        o += len
    }
    return frames
}
