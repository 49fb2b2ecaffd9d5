/*
 * Popup that records microphone audio as AMR narrowband into a new file in the FileCache
 * directory, showing elapsed time and a live amplitude bar while recording. startRecord creates
 * the file and the recorder and starts a self-repeating timer message. stopRecord stops and
 * releases the recorder, stops the timer and hands the file path and duration to the listener.
 * Calling cancelRecord before stopRecord marks the recording as cancelled so the listener is
 * skipped, while dismiss clears that mark.
 */
package app.dialog;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meta.chat.view.AmplitudeView;
import com.ralsanix.app.R;

import java.io.File;
import java.io.IOException;

import app.storage.FileCache;
import app.util.Logger;

public class VoiceRecordPopup extends BasePopup {

	private Context context;
	private String filePath;
	private TextView timeView;
	private AmplitudeView amplitudeView;
	private MediaRecorder recorder;
	/**
	 * Set when prepare or start throws; stopRecord then leaves the recorder alone and only removes
	 * the timer message.
	 */
	private boolean recordFailed;
	private long startTime = 0;
	private OnRecordFinishedListener listener;
	private boolean cancelled = false;
	public static final int MSG_UPDATE_TIME = 1;
	
	public VoiceRecordPopup(Context context, View contentView, int width,
			int height) {
		super(contentView, width, height);
		this.context = context;
		this.timeView = (TextView) contentView.findViewById(R.id.time);
		this.amplitudeView = new AmplitudeView(this.context);
		((LinearLayout) contentView.findViewById(R.id.amp_layout)).addView(amplitudeView, 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void dismiss() {
		// Because this clears the flag, a dismiss between cancelRecord and stopRecord makes the
		// recording count again.
		cancelled = false;
		super.dismiss();
	}

	public void cancelRecord() {
		cancelled = true;
		super.dismiss();
	}

	public String formatTime(long time) {
		// Pads single digits to two characters: 5 gives "05", 12 gives "12".
		return (time<10 ? "0":"")+time;
	}

	public void setListener(OnRecordFinishedListener listener) {
		this.listener = listener;
	}

	public boolean startRecord() {
		recordFailed = false;
		// File names come from the current millisecond time, so calls in different milliseconds
		// write different files; a file with the same name is deleted and recreated empty.
		String voiceFolder = FileCache.getInstance(context).getDirPath() + "/";
		File fileFolder = new File(voiceFolder);
		if(!fileFolder.exists()) {
			fileFolder.mkdirs();
		}
		String name = System.currentTimeMillis() + ".amr";
		filePath = voiceFolder + name;
		File file = new File(filePath);
		try {
			if(file.exists()) {
				file.delete();
			}
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		recorder = new MediaRecorder();
		// 设置录音的声音来源
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// 设置录制的音频格式
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		// 设置音频的编码
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// 设置录制文件的输出路径
		recorder.setOutputFile(file.getAbsolutePath());

		try {
			recorder.prepare();
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// A 50 ms vibration after prepare signals that recording is about to begin.
			vibrator.vibrate(50);
			recorder.start();
		} catch (Exception e) {
			recordFailed = true;
			Logger.error("startRecord error", e.toString());
			recorder.release();
			dismiss();
			Toast.makeText(context, "录音时遇到错误", Toast.LENGTH_SHORT).show();
		}

		// The timer is started only when recording started; only stopRecord removes its pending
		// message.
		startTime = System.currentTimeMillis();
		if (!recordFailed) {
			this.timerHandler.sendEmptyMessage(MSG_UPDATE_TIME);
		}
		// Returns true when recording failed to start and false on success.
		return recordFailed;
	}

	public void stopRecord() {
		if (!recordFailed) {
			if (this.recorder != null) {
				this.recorder.setOnErrorListener(null);
				this.recorder.setPreviewDisplay(null);
				try {
					recorder.stop();
				} catch (IllegalStateException e) {
					Log.e("stopRecord", "stopRecord", e);
				} catch (RuntimeException e) {
					Log.e("stopRecord", "stopRecord", e);
				} catch (Exception e) {
					Log.e("stopRecord", "stopRecord", e);
				}
				recorder.release();
				recorder = null;
				// Duration is the wall-clock time in milliseconds from startRecord to this stop.
				long duration = System.currentTimeMillis() - startTime;
				this.startTime = duration;
				if (listener != null && !cancelled) {
					listener.onRecordFinished(filePath, duration);
				}
			}
		}
		this.timerHandler.removeMessages(MSG_UPDATE_TIME);
	}

	public Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_TIME:
				// Elapsed whole seconds since startRecord; once past 60, the popup is dismissed.
				// At 45 seconds the label reads "00:45".
				long time = (System.currentTimeMillis()-startTime)/1000;
				if (time>60) {
					dismiss();
				}
				timeView.setText(formatTime(time/60)+":"+formatTime(time%60));
				if (recorder != null) {
					// The amplitude is clamped to the view's maximum before it is shown.
					int value = Math.min(recorder.getMaxAmplitude(), amplitudeView.getMax());
					amplitudeView.setProgress(value);
				}
				// Re-posts itself every 80 ms, so updates continue until stopRecord removes the
				// pending message.
				timerHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 80);
				break;

			default:
				break;
			}
		}
	};
	
	public interface OnRecordFinishedListener {
		void onRecordFinished(String filePath, long duration);
	}

}
