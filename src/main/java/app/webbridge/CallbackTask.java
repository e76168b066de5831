/*
 * Posted runnable whose mode selects one job, with target and payload cast to the types that job
 * expects. The jobs are answering a page's audio or video permission request, showing an error
 * toast, passing a value to the page's video ready or error handler, or forwarding to NativeTuner
 * and NativeVideoRecorder static helpers. If a mode gets the wrong target or payload type, it
 * fails with a ClassCastException when it runs.
 */
package app.webbridge;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import com.synezo.app.MainActivity;
import com.synezo.app.NativeTuner;
import com.synezo.app.NativeVideoRecorder;

import java.util.ArrayList;
import java.util.List;

public final class CallbackTask implements Runnable {
	public final int mode;

	public final Object target;

	public final Object payload;

	public CallbackTask(Object target, int mode, Object payload) {
		this.mode = mode;
		this.target = target;
		this.payload = payload;
	}


	@Override
	public void run() {
		switch(mode) {
			case 0: {
				final MainChromeClient client = (MainChromeClient)target;

				final MainActivity owner = client.activity;
				// فقط صدا و دوربین بررسی می‌شوند؛ برای هر کدام که مجوز اندروید ندارد، همان مجوز خواسته می‌شود.
				List<String> granted = new ArrayList<String>();
				List<String> missing = new ArrayList<String>();
				final PermissionRequest req = (PermissionRequest)payload;
				// Resources other than audio and video capture are neither granted nor asked for.
				// Example: audio and video are requested but only RECORD_AUDIO is held, so granted
				// holds the audio resource, missing holds CAMERA, and nothing is granted yet.
				for(String res : req.getResources()) {
					if(PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) {
						if(owner.hasPermission(Manifest.permission.RECORD_AUDIO)) granted.add(res);
						else missing.add(Manifest.permission.RECORD_AUDIO);
					} else if(PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) {
						if(owner.hasPermission(Manifest.permission.CAMERA)) granted.add(res);
						else missing.add(Manifest.permission.CAMERA);
					}
				}
				if(missing.isEmpty()) {
					// مجوز هست → نوع‌های صدا/تصویرِ خواسته‌شده را بده. فوکوس صوتی هم بگیر که صدا به گوش برسه.
					AudioManager am = (AudioManager)owner.getSystemService(Context.AUDIO_SERVICE);
					// A null listener means later focus changes are not observed; a transient gain
					// asks other audio to pause briefly.
					if(am != null) am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
					req.grant(granted.toArray(new String[0]));
				} else {
					// مجوز ندارد → درخواست را نگه دار و مجوز را بپرس.
					owner.pendingPermissionRequest = req;
					// The request is kept in pendingPermissionRequest while the system dialog is
					// shown. Before M there are no runtime permissions, so every requested
					// resource is granted at once and the pending slot is cleared.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) Permissions.requestPermissions(owner, missing.toArray(new String[0]));
					else {
						req.grant(req.getResources());
						owner.pendingPermissionRequest = null;
					}
				}
				return;
			}
			case 1: {
				final NativeBridge owner = (NativeBridge)target;

				final Exception failure = (Exception)payload;
				// A null message shows as the text null after the prefix.
				Toast.makeText(owner.activity, "خطا: " + failure.getMessage(), Toast.LENGTH_LONG).show();
				return;
			}
			// The payload is turned into a string and placed inside single quotes in the script.
			case 2: {
				((BillingCallbacks)target).holder.activity.webView.evaluateJavascript("if(window.onNativeVidError)window.onNativeVidError('" + payload + "');", null);
				return;
			}
			case 3: {
				((BillingCallbacks)target).holder.activity.webView.evaluateJavascript("if(window.onNativeVidReady)window.onNativeVidReady('" + payload + "');", null);
				return;
			}
			case 4: {
				NativeTuner.callEvaluateScript((NativeTuner)target, (String)payload);
				return;
			}
			// Every mode above 4 lands here.
			default: {
				NativeVideoRecorder.callStopRecording((NativeVideoRecorder)target, (RecordingCallback)payload);
				return;
			}
		}
	}

}
