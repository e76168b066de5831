/*
 * Converts the first audio track of a file to an MP3 byte array held in memory. The extractor
 * feeds compressed samples into a MediaCodec decoder; each decoded PCM buffer goes straight to the
 * LAME encoder, and the encoded bytes collect in a stream. Any failure, or an empty result,
 * returns null. The finally block releases the encoder, the decoder and the extractor on every
 * path.
 */
package com.synezo.app;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public final class AacToMp3Converter {

    private static final String TAG = "AacToMp3";

    private AacToMp3Converter() {}

    public static byte[] convert(File srcAac) {
        // A null, missing or zero-length file returns null before any codec is created.
        if (srcAac == null || !srcAac.exists() || srcAac.length() == 0) return null;

        // Read raw AAC
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        AndroidLame lame = null;
        try {
            extractor.setDataSource(srcAac.getAbsolutePath());

            MediaFormat format = null;
            int trackIndex = -1;
            // Only the first track whose MIME type starts with "audio/" is used; later tracks are
            // ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    trackIndex = i;
                    format = f;
                    break;
                }
            }
            if (trackIndex < 0 || format == null) return null;

            extractor.selectTrack(trackIndex);

            // When the format omits these keys, the defaults are 44100 Hz and one channel.
            int sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                    ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    : 44100;
            int channelCount = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                    ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    : 1;
            if (channelCount < 1) channelCount = 1;
            if (channelCount > 2) channelCount = 2; // keep stereo max

            // The decoder is created for the track's own MIME type and configured with its full
            // format.
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();

            // The input and output sample rates are the same, and the bitrate is fixed at 128.
            lame = new LameBuilder()
                    .setInSampleRate(sampleRate)
                    .setOutChannels(channelCount)
                    .setOutBitrate(128)
                    .setOutSampleRate(sampleRate)
                    .build();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Every encode call and the final flush write into this one buffer, which is copied
            // into the stream after each call.
            byte[] mp3Buffer = new byte[8192];

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;

            // Each pass queues at most one input sample and then drains at most one output buffer,
            // waiting up to 10000 microseconds for each; the loop ends when the decoder reports
            // end of stream.
            while (!sawOutputEOS) {
                if (!sawInputEOS) {
                    int inIndex = decoder.dequeueInputBuffer(10000);
                    if (inIndex >= 0) {
                        ByteBuffer inputBuffer = decoder.getInputBuffer(inIndex);
                        // A null input buffer leaves the loop early, so the flush below still runs
                        // on whatever was encoded so far.
                        if (inputBuffer == null) break;
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer flagged end of stream is queued to let the decoder finish its
                        // output.
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawInputEOS = true;
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, sampleSize,
                                    extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                int outIndex = decoder.dequeueOutputBuffer(info, 10000);
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output yet
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // format change needs no handling
                } else if (outIndex >= 0) {
                    ByteBuffer outBuf = decoder.getOutputBuffer(outIndex);
                    if (outBuf != null && info.size > 0) {
                        // The decoded PCM is read as 16-bit little-endian samples.
                        outBuf.order(ByteOrder.LITTLE_ENDIAN);
                        ShortBuffer pcmShort = outBuf.asShortBuffer();

                        // For example, 4096 bytes give 2048 shorts, which is 1024 frames per
                        // channel when the audio is stereo.
                        int totalShorts = info.size / 2;
                        short[] pcmData = new short[totalShorts];
                        pcmShort.get(pcmData);

                        int mp3Size;
                        if (channelCount == 1) {
                            // For mono, the same array is passed as both the left and the right
                            // channel.
                            mp3Size = lame.encode(pcmData, pcmData, totalShorts, mp3Buffer);
                        } else {

                            // Interleaved stereo takes the count of frames per channel, which is
                            // half the number of shorts.
                            mp3Size = lame.encodeBufferInterLeaved(pcmData, totalShorts / 2, mp3Buffer);
                        }

                        if (mp3Size > 0) {
                            out.write(mp3Buffer, 0, mp3Size);
                        }
                    }
                    // Every dequeued output buffer is returned to the codec, including empty ones,
                    // so the decoder always has buffers to fill.
                    decoder.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        sawOutputEOS = true;
                    }
                }
            }

            // Flush encoder
            int flushSize = lame.flush(mp3Buffer);
            // The flush writes the frames the encoder still holds after the last input.
            if (flushSize > 0) out.write(mp3Buffer, 0, flushSize);

            byte[] mp3Data = out.toByteArray();
            // A conversion that produced no bytes returns null, just like a failure does.
            if (mp3Data.length > 0) return mp3Data;
            return null;
        } catch (Exception e) {
            Log.e(TAG, "convert failed", e);
            return null;
        } finally {
            // Each release has its own try, so a failure in one still lets the others run.
            try { if (lame != null) lame.close(); } catch (Exception ignored) {}
            try { if (decoder != null) { decoder.stop(); decoder.release(); } } catch (Exception ignored) {}
            try { extractor.release(); } catch (Exception ignored) {}
        }
    }
}
