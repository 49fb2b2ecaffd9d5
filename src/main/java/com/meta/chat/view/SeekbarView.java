/*
 * Shows a small play bar for the audio that VoiceService plays, sharing the service's static
 * mediaPlayer. playVoice and the button send intents to the service: MSG 1 with url and tit extras
 * starts a track, MSG 2 toggles play. The service reports play state back through
 * onPlaybackChanged. A Timer polls the player each second to move the bar, and a drag on the bar
 * is turned into milliseconds and applied when the finger lifts. updateView restores the bar from
 * the service state and hides the view when no url is current.
 */
package com.meta.chat.view;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meta.chat.app.VoiceService;
import com.ralsanix.app.R;

import java.util.Timer;
import java.util.TimerTask;

public class SeekbarView extends LinearLayout implements MediaPlayer.OnBufferingUpdateListener, View.OnClickListener,
		VoiceService.PlayStateListener, SeekBar.OnSeekBarChangeListener {
	public SeekBar progressBar;

	public Context context;

	public Button playButton;

	/**
	 * Replaced rather than reused by startProgressUpdates, since a cancelled Timer cannot schedule
	 * again.
	 */
	public Timer progressTimer = new Timer();

	public int bufferedPercent = 0;

	/**
	 * Target position in milliseconds, set on every progress change and applied only in
	 * onStopTrackingTouch.
	 */
	public int seekPosition;

	public TextView titleView;

	public int progressValue = 0;

	@Override
	public void onPlaybackChanged(boolean isPlaying) {
		updatePlayButton(isPlaying);
	}

	public SeekbarView(Context context) {

		super(context);
		this.context = context;
		setupContentView(context);
	}

	public SeekbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setupContentView(context);
	}

	public void playVoice(String url, String title) {
		Intent intent = new Intent(context, VoiceService.class);
		intent.putExtra("url",url);
		intent.putExtra("tit", title);
		intent.putExtra("MSG", 1);
		context.startService(intent);

		this.setVisibility(VISIBLE);

		playButton.setBackgroundResource(R.drawable.music_pause);
		titleView.setText(title);
		startProgressUpdates();
	}

	private void startProgressUpdates() {
		// one progress task at a time: the timer of the last call stops with its task
		progressTimer.cancel();
		progressTimer = new Timer();
		progressTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				MediaPlayer player = VoiceService.mediaPlayer;
				if (player == null) {
					return;
				}

				// Skipped while the bar is pressed, so the thumb does not jump under the user's
				// finger.
				if (player.isPlaying() && !progressBar.isPressed()) {
					int position = VoiceService.mediaPlayer.getCurrentPosition();
					int duration = VoiceService.mediaPlayer.getDuration();
					if (duration > 0) {
						// Multiplying before dividing keeps precision in int math: with max 100,
						// position 30000 and duration 120000 the bar gets 25.
						progressValue = progressBar.getMax() * position / duration;
						progressBar.setProgress(progressValue);
					}
				}
			}

		}, 0, 1000);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// the screen is gone: its timer thread ends; updateView or playVoice starts a new one
		progressTimer.cancel();
	}

	private void setupContentView(Context context) {

		LayoutInflater.from(context).inflate(R.layout.view_seekbar, this);
		progressBar = (SeekBar) this.findViewById(R.id.skbProgress);
		progressBar.setOnSeekBarChangeListener(this);
		playButton = (Button) this.findViewById(R.id.btnPlayUrl);
		playButton.setOnClickListener(this);

		titleView = (TextView) this.findViewById(R.id.title_music_name);
		// The views must be found before updateView, which reads progressBar, playButton and
		// titleView.
		VoiceService.addListener(this);
		updateView();
	}

	public void updateView() {

		progressBar.setSecondaryProgress(bufferedPercent);
		progressBar.setProgress(progressValue);
		// Reattached on every update so buffering reports reach this view.
		VoiceService.mediaPlayer.setOnBufferingUpdateListener(this);

		if (VoiceService.hasCurrentUrl()) {
			this.setVisibility(VISIBLE);

			if (VoiceService.mediaPlayer.isPlaying()) {
				playButton.setBackgroundResource(R.drawable.music_pause);
			} else {
				playButton.setBackgroundResource(R.drawable.music_play);
			}

			titleView.setText(VoiceService.getCurrentTitle());
			startProgressUpdates();
		} else {
			this.setVisibility(GONE);
		}
	}

	public void updatePlayButton(boolean isPlaying) {
		if (isPlaying) {
			playButton.setBackgroundResource(R.drawable.music_pause);
		} else {
			playButton.setBackgroundResource(R.drawable.music_play);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		bufferedPercent = percent;
		progressBar.setSecondaryProgress(bufferedPercent);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btnPlayUrl) {
			// The icon is flipped from the state before the service acts on MSG 2.
			if (VoiceService.mediaPlayer.isPlaying()) {
				playButton.setBackgroundResource(R.drawable.music_play);
			} else {
				playButton.setBackgroundResource(R.drawable.music_pause);
			}

			Intent intent = new Intent(context, VoiceService.class);
			intent.putExtra("MSG", 2);
			context.startService(intent);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// With progress 25, max 100 and duration 120000 this gives 30000 ms.
		this.seekPosition = (progress * VoiceService.mediaPlayer.getDuration()) / seekBar.getMax();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		VoiceService.mediaPlayer.seekTo(this.seekPosition);
	}
}
