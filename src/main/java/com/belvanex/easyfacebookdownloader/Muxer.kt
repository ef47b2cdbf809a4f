package com.belvanex.easyfacebookdownloader

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/** Merges a DASH video stream and its separate sound stream into one MP4, on the device. */
object Muxer {

    /** Writes the video track of [video] and the audio track of [audio] into [out].
     *  Throws when either file has no such track. */
    fun mux(video: File, audio: File, out: File) {
        val videoIn = MediaExtractor().apply { setDataSource(video.path) }
        val audioIn = MediaExtractor().apply { setDataSource(audio.path) }
        val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            val videoTrack = muxer.addTrack(selectTrack(videoIn, "video/"))
            val audioTrack = muxer.addTrack(selectTrack(audioIn, "audio/"))
            muxer.start()
            copySamples(videoIn, videoTrack, muxer)
            copySamples(audioIn, audioTrack, muxer)
            muxer.stop()
        } finally {
            muxer.release()
            videoIn.release()
            audioIn.release()
        }
    }

    /** Selects the first track whose MIME type starts with [prefix] and returns its format. */
    private fun selectTrack(extractor: MediaExtractor, prefix: String): MediaFormat {
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            if (format.getString(MediaFormat.KEY_MIME).orEmpty().startsWith(prefix)) {
                extractor.selectTrack(i)
                return format
            }
        }
        throw IllegalArgumentException("No ${prefix.trimEnd('/')} track found.")
    }

    /** Copies every sample of the selected track, with its time and flags. */
    private fun copySamples(extractor: MediaExtractor, track: Int, muxer: MediaMuxer) {
        val buffer = ByteBuffer.allocate(1 shl 20)
        val info = MediaCodec.BufferInfo()
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) break
            info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
            muxer.writeSampleData(track, buffer, info)
            extractor.advance()
        }
    }
}
