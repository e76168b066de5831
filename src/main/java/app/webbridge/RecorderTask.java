/*
 * Runs follow-up work for a recording, picked by mode, with owner, recorder and file held as
 * Object and cast per mode. Mode 0 stops an audio recorder, converts its file to MP3 or falls back
 * to the raw bytes, deletes the file and posts the base64 to FileTask mode 4 for the page. Mode 1
 * and the default forward to NativeVideoRecorder static methods.
 */
package app.webbridge;

import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import com.synezo.app.AacToMp3Converter;
import com.synezo.app.NativeVideoRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public final class RecorderTask implements Runnable {
	public final int mode;

	public final Object owner;

	public final Object recorder;

	public final Object file;

	public RecorderTask(Object owner, Object recorder, Object file, int mode) {
		this.mode = mode;
		this.owner = owner;
		this.recorder = recorder;
		this.file = file;
	}

	/**
	 * Fixes mode 1 and stores initialErr in owner and the callback in recorder, which is where
	 * mode 1 casts them from.
	 */
	public RecorderTask(String initialErr, File file, RecordingCallback callback) {
		this.mode = 1;
		this.owner = initialErr;
		this.file = file;
		this.recorder = callback;
	}


	@Override
	public void run() {
		switch(mode) {
			case 0: {
				final NativeBridge owner = (NativeBridge)this.owner;

				final MediaRecorder r = (MediaRecorder)recorder;
				final File file = (File)this.file;
				String b64 = "";
				try {
					if(r != null) {
						// stop can throw, for example when nothing was captured; ignoring it lets
						// release still free the recorder.
						try { r.stop(); } catch(Exception ignored) {}
						r.release();
					}
					if(file != null && file.exists()) {
						// تبدیل فایل به MP3
						byte[] mp3Bytes = AacToMp3Converter.convert(file);
						// A null or empty conversion result counts as failure, and the page then
						// gets the recording's original bytes.
						if(mp3Bytes == null || mp3Bytes.length <= 0) {
							// اگر تبدیل نشد، فایل خود رو بخوان
							FileInputStream is = new FileInputStream(file);
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] buf = new byte[8192];
							int read;
							while((read = is.read(buf)) > 0) bos.write(buf, 0, read);
							is.close();
							mp3Bytes = bos.toByteArray();
						}
						b64 = Base64.encodeToString(mp3Bytes, Base64.NO_WRAP);
						// The file is deleted only after encoding succeeds; an exception before
						// this point leaves it on disk.
						file.delete();
					}
				} catch(Exception e) { Log.e("SyneZo", "stopAudioRec", e); }
				// Posted even after a failure, then with an empty string, so the page always gets
				// an answer.
				owner.activity.webView.post(new FileTask(owner,b64, 4));
				return;
			}
			case 1: {
				final RecordingCallback callback = (RecordingCallback)recorder;
				NativeVideoRecorder.callReadAndDeliver((String)owner,(File)file,callback);
				return;
			}
			// Every mode other than 0 and 1 lands here; in this mode file carries the callback and
			// recorder carries the string.
			default: {
				final BillingCallback callback = (BillingCallback)file;
				NativeVideoRecorder.callStartOnMainThread((NativeVideoRecorder)owner,(String)recorder,callback);
				return;
			}
		}
	}

}
