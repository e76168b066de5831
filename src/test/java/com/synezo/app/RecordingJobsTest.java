package com.synezo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaFormat;
import android.util.Base64;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

// Jobs 13 to 16: audio recording to MP3, video recording, the tuner and the sample player.
public class RecordingJobsTest extends AppTestBase {
    static final String REC_READY = "if(window.onNativeRecReady)window.onNativeRecReady('";

    // A 440 Hz tone as 16-bit little-endian PCM.
    static byte[] tone(int frames, int channels) {
        ByteBuffer pcm = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames * channels; i++) {
            pcm.putShort((short) (12000 * Math.sin(2 * Math.PI * 440 * (i / channels) / 44100.0)));
        }
        return pcm.array();
    }

    // The page's answer once the recording is stopped, decoded.
    byte[] stopAudio() throws InterruptedException {
        bridge.stopAudioRec();
        awaitJs(REC_READY);
        String js = js();
        return Base64.decode(js.substring(REC_READY.length(), js.length() - 3), Base64.DEFAULT);
    }

    // The microphone writes AAC into the file; the decoder stand-in hands its samples out as PCM.
    byte[] recordMp3(int channels) throws Exception {
        assertEquals("ok", bridge.startAudioRec());
        byte[] pcm = tone(22050, channels);
        Files.write(activity.audioFile.toPath(), pcm);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, channels);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity.audioFile.getAbsolutePath()), format, pcm);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        return stopAudio();
    }

    // An MPEG audio frame header (sync 0xFFE) with the channel mode asked for: 3 mono, 1 joint stereo.
    static void assertMp3(byte[] mp3, int mode) {
        assertTrue(mp3.length > 1000);
        assertEquals(0xFF, mp3[0] & 0xFF);
        assertEquals(0xE0, mp3[1] & 0xE0);
        assertEquals(mode, (mp3[3] & 0xC0) >> 6);
    }

    @Test
    public void aRecordingReachesThePageAsMp3() throws Exception {
        assertEquals("perm", bridge.startAudioRec());
        grant(Manifest.permission.RECORD_AUDIO);
        assertMp3(recordMp3(1), 3);
        assertMp3(recordMp3(2), 1);
    }

    @Test
    public void withoutAConversionTheRecordingGoesAsItIs() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        assertEquals("err", bridge.pauseAudioRec());
        assertEquals("ok", bridge.startAudioRec());
        assertEquals("ok", bridge.pauseAudioRec());
        assertEquals("ok", bridge.resumeAudioRec());
        File file = activity.audioFile;
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, stopAudio());
        assertFalse(file.exists());
        assertEquals(0, stopAudio().length);
    }
}
