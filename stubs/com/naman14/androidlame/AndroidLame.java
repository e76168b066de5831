/*
 * Stand-in for com.naman14.androidlame's AndroidLame, which no reachable registry serves: only the
 * members this app calls. 16-bit PCM goes to the MP3 encoder of de.sciss:jump3r (a Java port of
 * LAME); each call returns the number of MP3 bytes written to the given buffer.
 */
package com.naman14.androidlame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class AndroidLame {
    private final LameEncoder encoder;
    private final int channels;

    AndroidLame(LameBuilder builder) {
        channels = builder.outChannels;
        int outRate = builder.outSampleRate > 0 ? builder.outSampleRate : builder.inSampleRate;
        Map<String, Object> properties = new HashMap<>();
        properties.put(LameEncoder.P_BITRATE, builder.outBitrate);
        properties.put(LameEncoder.P_CHMODE, channels == 1 ? "mono" : "jointstereo");
        AudioFormat source = new AudioFormat(builder.inSampleRate, 16, channels, true, false);
        AudioFormat target = new AudioFormat(LameEncoder.MPEG1L3, outRate, AudioSystem.NOT_SPECIFIED, channels,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false, properties);
        encoder = new LameEncoder(source, target);
    }

    // One buffer a channel; a mono encoder reads only the left one.
    public int encode(short[] left, short[] right, int samples, byte[] mp3Buffer) {
        short[] interleaved = new short[samples * channels];
        for (int i = 0; i < samples; i++) {
            interleaved[i * channels] = left[i];
            if (channels == 2) interleaved[i * 2 + 1] = right[i];
        }
        return encodeBufferInterLeaved(interleaved, samples, mp3Buffer);
    }

    // samples counts frames: one short a channel each.
    public int encodeBufferInterLeaved(short[] pcm, int samples, byte[] mp3Buffer) {
        int count = samples * channels;
        byte[] bytes = new byte[count * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, 0, count);
        return encoder.encodeBuffer(bytes, 0, bytes.length, mp3Buffer);
    }

    public int flush(byte[] mp3Buffer) {
        return encoder.encodeFinish(mp3Buffer);
    }

    public void close() {
        encoder.close();
    }
}
