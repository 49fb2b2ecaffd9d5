/*
 * Plays an audio path through a MediaPlayer while updating an optional CircleProgress view and
 * resetting an AnimationDrawable when playback ends. The constructor starts a one-second Timer
 * whose task runs off the main thread. Only while playing and while the progress view is not
 * pressed, that task posts to progressHandler, which reads position and duration and scales them
 * onto the view. playVideo resets, loads and prepares the player, then installs its prepared and
 * completion listeners. Completion and stop both cancel that task, and release ends the timer and
 * frees the player.
 */
package app.util;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.meta.chat.view.CircleProgress;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer implements
			MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener {

	public MediaPlayer player; // 媒体播放器

	private CircleProgress progressView; // 视频播放进度控件

	private AnimationDrawable animation; // 语音播放动画

	private boolean paused;
	
	private Timer timer = new Timer(); // 定时器任务
	

	public AudioPlayer(AnimationDrawable animation) {
		this.animation = animation;
		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			player.setOnBufferingUpdateListener(this);
			player.setOnPreparedListener(this);
			
			// 开始播放开始定时器
			timer.schedule(progressTask, 0, 1000);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public AnimationDrawable getAnimation() {
		return animation;
	}
	
	public boolean isPlaying(){
		return player.isPlaying();
	}

	/**
	 * Switches between pause and resume and returns the new paused state. When the player is
	 * neither playing nor paused by this method, for example after stop, nothing changes and false
	 * is returned.
	 */
	public boolean togglePause() {
		if (player.isPlaying()) {
			player.pause();
			paused = true;
		}
		else if (paused) {
			player.start();
			paused = false;
		}
		return paused;
	}
	
	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that constructs this AudioPlayer.
	 */
	public Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int position = player.getCurrentPosition();
			int duration = player.getDuration();
			if (duration > 0) {
				if (progressView != null) {
//					已知当前位置和总长度求进度条值
//					position / progress = duration / maxProgress
					long progress = position * progressView.getMaxProgress() / duration;
					// For example, position 30000 ms of 120000 ms with a max of 100 gives 30000 *
					// 100 / 120000 = 25.
					progressView.setMainProgress((int) progress);
				}
			}
		}
	};

	public TimerTask progressTask = new TimerTask() {

		@Override
		public void run() {
			if (player == null)
				return;
			if (player.isPlaying()) {
				if (progressView != null) {
					if(!progressView.isPressed()) 
						// 如果进度条按下的话表示用户想控制播放进度，则自动播放进度暂停控制
						progressHandler.sendEmptyMessage(0);
				}
			}
		}
	};

	public void playVideo(int pos, String path) {
		player.reset();
		try {
			player.setDataSource(path);
			player.prepare();
			// Installed after prepare() returns, replacing the constructor's listener. If
			// setDataSource or prepare throws, the trace is printed and neither listener below is
			// installed.
			player.setOnPreparedListener(new SeekOnPreparedListener(pos));
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// 如果mediaPlayer播放完成的话，进度条复位
					if (progressView != null) {
						progressView.setMainProgress(progressView.getMaxProgress());
					}
					// 语音播放完成，停止播放动画
					if (animation != null) {
						Logger.log("------", "ad mediaPlayer onCompletion");
						animation.stop();
						animation.selectDrawable(0);
					}else{
						Logger.log("------", "ad == null");
					}
					// 取消定时器任务
					progressTask.cancel();
				}
			});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setAnimation(AnimationDrawable pAnimation){
		this.animation = pAnimation;
	}
	
	public class SeekOnPreparedListener implements MediaPlayer.OnPreparedListener {
		private int position;

		public SeekOnPreparedListener(int pos) {
			position = pos;
		}

		/**
		 * Starts, then seeks; a position of zero or less plays from the start.
		 */
		@Override
		public void onPrepared(MediaPlayer mp) {
			player.start();
			if (position > 0) {
				player.seekTo(position);
			}
		}
	}
	
	public void stop() {
		if (player != null) {
			Logger.log("------", "stop");
			player.stop();
			if (animation != null){
				animation.stop();
				animation.selectDrawable(0);
			}
			
			if(progressView != null)
				progressView.setMainProgress(0);
			// A cancelled TimerTask does not run again, so after stop or completion this instance
			// no longer drives the progress view.
			progressTask.cancel();
		}
	}

	/**
	 * Stops the progress timer and frees the player. The owner drops this AudioPlayer afterwards
	 * and makes a new one to play again.
	 */
	public void release() {
		timer.cancel();
		player.release();
	}

	public static CircleProgress getProgressView(AudioPlayer player) {
		return player.progressView;
	}
	
	public static AnimationDrawable getAnimationView(AudioPlayer player) {
		return player.animation;
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (progressView != null) {
			progressView.setMainProgress(percent);
			// The playback percentage is only logged; the view itself shows the buffered percent.
			// For example, max 100 at 60000 of 120000 ms logs 50.
			int currentProgressPosition = progressView.getMaxProgress()
					* player.getCurrentPosition() / player.getDuration();
			Log.i(currentProgressPosition + "% play", percent + "% buffer");
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		Log.i("mediaPlayer", "onPrepared");
	}
}
