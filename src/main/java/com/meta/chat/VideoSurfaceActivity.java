/*
 * Plays the video named by the "dataPath" extra in a SurfaceView through one MediaPlayer whose
 * callbacks all come back to this activity. onCreate sets the data source, surfaceCreated attaches
 * the display and starts asynchronous preparation, and onPrepared shrinks the view to fit the
 * screen before starting playback. The activity finishes when playback completes or the source
 * cannot be set, and it releases the player in onDestroy.
 */
package com.meta.chat;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import com.ralsanix.app.R;

import app.util.Logger;

import java.io.IOException;

public class VideoSurfaceActivity extends Activity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private Display display;
    private int videoWidth, videoHeight;
    /**
     * Set on the first surfaceCreated and never cleared, so prepareAsync runs at most once for
     * this player.
     */
    private boolean preparing;

    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.info("Play Over:::", "onComletion called");
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_surface);
        // Set surface area
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push-buffer type is ignored from API level 11 on, but older platforms need it to show
        // video on this surface.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Route all player callbacks to this activity
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        Logger.info("Begin:::", "surfaceDestroyed called");
        String dataPath = getIntent().getStringExtra("dataPath");
        // Failures here are printed and close the activity, as a playback error does.
        try {
            Logger.debug("dataPath", dataPath);
            mediaPlayer.setDataSource(dataPath);
            Logger.info("Next:::", "surfaceDestroyed called");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            finish();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            finish();
        }
        // Screen size used to scale the video
        display = getWindowManager().getDefaultDisplay();
    }

    @Override
    public void onDestroy() {
        // Released once here; no call on this player is valid afterwards.
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.info("Play Error:::", "onError called");
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Logger.info("Play Error:::", "MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Logger.info("Play Error:::", "MEDIA_ERROR_UNKNOWN");
                break;
            default:
                break;
        }
        // Returning false tells MediaPlayer the error is unhandled, so it then calls onCompletion,
        // which finishes the activity.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        videoWidth = player.getVideoWidth();
        videoHeight = player.getVideoHeight();
        // Only a video larger than the screen in either dimension is resized; a smaller one keeps
        // the size the layout gives it.
        if (videoWidth > display.getWidth() || videoHeight > display.getHeight()) {
            float heightRatio = (float) videoHeight / (float) display.getHeight();
            float widthRatio = (float) videoWidth / (float) display.getWidth();
            // Dividing both sides by the larger ratio fits the video on screen and keeps its
            // aspect ratio. Example: 1920x1080 on a 1080x1920 display gives a width ratio of about
            // 1.78 and a height ratio of 0.5625, so the view becomes about 1080x608.
            float ratio = Math.max(heightRatio, widthRatio);
            videoHeight = (int) Math.ceil((float) videoHeight / ratio);
            videoWidth = (int) Math.ceil((float) videoWidth / ratio);
            surfaceView.setLayoutParams(new LinearLayout.LayoutParams(videoWidth, videoHeight));
        }
        // start is legal here because onPrepared is only called once prepareAsync has finished.
        player.start();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Logger.info("Video Size Change", "onVideoSizeChanged called");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.info("Surface Change:::", "surfaceChanged called");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Preparing starts only once the surface exists, so the display is attached before
        // onPrepared starts playback. A surface made again on return only gets the display.
        mediaPlayer.setDisplay(holder);
        if (!preparing) {
            preparing = true;
            mediaPlayer.prepareAsync();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info("Surface Destory:::", "surfaceDestroyed called");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Logger.info("Seek Completion", "onSeekComplete called");
    }

    @Override
    public boolean onInfo(MediaPlayer player, int whatInfo, int extra) {
        return false;
    }
}
