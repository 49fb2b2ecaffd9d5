/*
 * Plays the video file named by the "dataPath" extra in a VideoView, with tap-to-toggle playback,
 * a play button shown while it is not playing, and a "current/total" time label. A Handler on the
 * main looper repaints the label every 200 ms by re-posting its own message while updatingProgress
 * is true, and stopPlayback cancels the pending message. updatePlayState syncs the play button
 * with the player and restarts the label loop after prepare, completion, error or a tap.
 */
package com.meta.chat;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.meta.chat.view.IconView;
import com.ralsanix.app.R;

import app.util.DateUtils;

import java.io.File;

public class VideoViewActivity extends Activity {
    public TextView titleView;
    public IconView backButton;
    public String filePath;
    private VideoView videoView;
    private ImageView playButton;
    public TextView timeView;
    /**
     * True once playback was stopped, so the VideoView must be given its path again before it can
     * play.
     */
    public boolean paused = false;
    //update play progress
    public final int progressMessage = 1;
    public boolean updatingProgress = true;
    /**
     * Bound to the main looper, so handleMessage can touch timeView whichever thread posts the
     * message.
     */
    public ProgressHandler progressHandler = new ProgressHandler(Looper.getMainLooper());

    public class ProgressHandler extends Handler {
        public ProgressHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A final int field set from a constant is a constant variable, which makes it
                // legal as a case label.
                case progressMessage:
                    if (updatingProgress) {
                        //milliseconds
                        String total = DateUtils.formatDuration(getDurationMs());
                        String current = DateUtils.formatDuration(getCurrentPos());
                        timeView.setText(current + "/" + total);
                        // Re-posting keeps the loop alive; it ends only when updatingProgress is
                        // false or removeProgressMessage clears the queue.
                        progressHandler.sendEmptyMessageDelayed(progressMessage, 200);
                    }
                    break;
            }
        }
    }

    public int getCurrentPos() {
        // videoView is null until onCreate binds it; position and duration, both in milliseconds,
        // then read as 0.
        if (videoView == null)
            return 0;
        else
            return videoView.getCurrentPosition();
    }

    public int getDurationMs() {
        if (videoView == null)
            return 0;
        else
            return videoView.getDuration();
    }

    public void removeProgressMessage() {
        progressHandler.removeMessages(progressMessage);
    }

    public void scheduleProgressUpdate() {
        progressHandler.sendEmptyMessage(progressMessage);
    }


    /**
     * Call only after onCreate, since videoView is used here without a null check.
     */
    public void updatePlayState() {
        if (videoView.isPlaying()) {
            playButton.setVisibility(View.GONE);
            paused = false;
            // A playing view clears paused, so a later stop-and-reload cycle starts from a clean
            // flag.
            scheduleProgressUpdate();
        } else {
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        backButton = (IconView) findViewById(R.id.top_left_button);
        titleView = (TextView) findViewById(R.id.top_title);
        videoView = (VideoView) findViewById(R.id.video_view);
        playButton = (ImageView) findViewById(R.id.btn_play);
        timeView = (TextView) findViewById(R.id.tv_time);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initPlayer();
    }


    private void initPlayer() {

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Fires after each setVideoPath, the first from initPlayer and later ones from a
                // tap after a stop, so every load starts playing at once.
                videoView.start();
                updatePlayState();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // stopPlayback sets paused, so updatePlayState shows the play button and the next
                // tap reloads filePath.
                stopPlayback();
                updatePlayState();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopPlayback();
                updatePlayState();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and does not call onCompletion.
                return true;
            }
        });


        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Here paused means playback was stopped, not merely paused. A tap-pause clears
                // it, so the next tap resumes with start(). After a stop the path is set again and
                // onPrepared restarts it. Only the press toggles; the rest of the tap is consumed.
                if (event.getAction() != MotionEvent.ACTION_DOWN)
                    return true;
                if (videoView.isPlaying()) {
                    videoView.pause();
                    paused = false;
                } else {
                    if (paused) {
                        videoView.setVideoPath(filePath);
                    } else {
                        videoView.start();
                    }
                }
                updatePlayState();
                return true;
            }
        });

        try {
            // A missing extra makes new File(null) throw NullPointerException, which the catch
            // below takes; a path to a file that does not exist is skipped. In both cases no path
            // is set and filePath stays null.
            String path = getIntent().getStringExtra("dataPath");
            File file = new File(path);
            if (file.exists()) {
                filePath = file.getAbsolutePath();
                videoView.setVideoPath(filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopPlayback() {
        try {
            videoView.stopPlayback();
            // paused is set and the progress message removed only if stopPlayback did not throw,
            // so the time label freezes at its last value.
            paused = true;
            removeProgressMessage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayback();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView.canPause()) {
            // Pausing here does not set paused, so a tap after returning resumes with start()
            // rather than reloading the path.
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!videoView.isPlaying()) {
            videoView.resume();
        }
    }
}
