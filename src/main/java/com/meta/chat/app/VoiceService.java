/*
 * Plays one audio URL at a time through a static MediaPlayer and keeps an ongoing notification
 * with a play/pause button. Commands arrive through the onStartCommand extras url, tit and MSG,
 * where MSG is compared with STATE_PLAYING, STATE_PAUSED or STATE_STOPPED. The notification button
 * sends a broadcast that ButtonReceiver turns into togglePlayPause, which redraws the notification
 * and tells every registered PlayStateListener. Playback starts asynchronously: startPlayback
 * prepares the player, and PreparedListener starts it and refreshes the notification. Player, URL,
 * title and listeners are static and outlive any single service instance; onDestroy replaces the
 * player and clears the URL.
 */
package com.meta.chat.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.ralsanix.app.R;

import app.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VoiceService extends Service {

    /**
     * Action of the broadcast sent by the notification's play/pause button; EXTRA_BUTTON_ID is 1
     * for that button and 0 for the text-bar intent.
     */
    public final static String ACTION_PLAY_BUTTON_CLICK = "com.notifications.intent.action.BookPlayButtonClick";
    public final static String EXTRA_BUTTON_ID = "BookPlayButtonId";

    /**
     * Values compared against the MSG extra in onStartCommand.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_STOPPED = 3;
    public static final int STATE_PREPARING = 4;

    public Handler handler = new Handler();
    /**
     * Becomes true only when togglePlayPause pauses a playing player and decides whether the next
     * toggle resumes. Listeners receive !paused, so startPlayback reports playing before
     * preparation finishes.
     */
    public boolean paused;

    /**
     * Static and shared by every instance; onDestroy releases it and puts a new player in its
     * place.
     */
    public static MediaPlayer mediaPlayer = new MediaPlayer();

    public static String currentUrl;
    public static String currentTitle;

    private NotificationManager notificationManager;
    private ButtonReceiver receiver;

    /**
     * Static listener list; notifyListeners iterates over a copy, so a listener may call
     * removeListener during its callback.
     */
    private static List<PlayStateListener> listeners = new LinkedList<>();

    public static void refreshNotification(VoiceService service) {
        service.showNotification();
    }

    /**
     * Inner class, so togglePlayPause acts on the service that registered it; only broadcasts
     * whose EXTRA_BUTTON_ID is 1 toggle playback.
     */
    public class ButtonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,Intent intent) {

            final String action = intent.getAction();
            if(action.equals(ACTION_PLAY_BUTTON_CLICK) && intent.getIntExtra(EXTRA_BUTTON_ID,0) == 1){
                togglePlayPause();
            }
        }
    }

    public static void addListener(PlayStateListener listener){
        listeners.add(listener);
    }

    /**
     * Wraps an empty Intent with request code 1; showNotification passes
     * Notification.FLAG_ONGOING_EVENT as the PendingIntent flags.
     */
    private PendingIntent createContentIntent(int flags) {
        Intent intent = new Intent();
        return PendingIntent.getActivity(this, 1, intent, flags);
    }

    public static String getCurrentTitle(){
        return currentTitle;
    }


    /**
     * Registered in onCreate and unregistered in onDestroy through the receiver field.
     */
    private void registerButtonReceiver(){
        receiver = new ButtonReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PLAY_BUTTON_CLICK);
        registerReceiver(receiver, filter);
    }

    public static boolean hasCurrentUrl(){
        return  currentUrl!=null;
    }

    /**
     * Rebuilt from scratch on every call and posted under id 200, so each call replaces the
     * previous notification. The button icon follows mediaPlayer.isPlaying() when the notification
     * is built; on GINGERBREAD and older the button is hidden.
     */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        RemoteViews view_custom = new RemoteViews(getPackageName(), R.layout.layout_voice_notification);
        view_custom.setTextViewText(R.id.title_music_name, currentTitle);
        if(Build.VERSION.SDK_INT <=Build.VERSION_CODES.GINGERBREAD ){
            view_custom.setViewVisibility(R.id.notifi_btnPlayUrl,View.GONE);
        }else{
            view_custom.setViewVisibility(R.id.notifi_btnPlayUrl,View.VISIBLE);
            if (mediaPlayer.isPlaying()) {
                view_custom.setImageViewResource(R.id.notifi_btnPlayUrl, R.drawable.monologue_pause);
            }else {
                view_custom.setImageViewResource(R.id.notifi_btnPlayUrl, R.drawable.monologue_play);
            }
        }

        // Tapping the text bar opens the sign-in activity class supplied by MsApplication, with
        // the extra "to" set to 3.
        Intent gotosignin = new Intent();
        gotosignin.setClass(this, MsApplication.getInstance().getSigninClass());
        gotosignin.putExtra(EXTRA_BUTTON_ID, 0);
        gotosignin.putExtra("to", 3);
        PendingIntent pi_gotosignin = PendingIntent.getActivity(this, 0, gotosignin, Intent.FLAG_ACTIVITY_NEW_TASK);
        view_custom.setOnClickPendingIntent(R.id.notifi_textbar, pi_gotosignin);

        Intent btn_click = new Intent(ACTION_PLAY_BUTTON_CLICK);
        btn_click.putExtra(EXTRA_BUTTON_ID, 1);
        // FLAG_UPDATE_CURRENT keeps the single broadcast PendingIntent with request code 1 current
        // across rebuilds.
        PendingIntent pi = PendingIntent.getBroadcast(this, 1, btn_click, PendingIntent.FLAG_UPDATE_CURRENT);
        view_custom.setOnClickPendingIntent(R.id.notifi_btnPlayUrl, pi);

        builder.setContent(view_custom)
                .setContentIntent(createContentIntent(Notification.FLAG_ONGOING_EVENT))
                .setWhen(System.currentTimeMillis())
                .setTicker("开始播放")
                .setOngoing(true)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher);


        Notification notification = builder.build();
        // This assignment replaces every flag the builder set, including the auto-cancel one, and
        // leaves only FLAG_ONGOING_EVENT.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        notificationManager.notify(200, notification);
    }

    /**
     * Stops the player and then prepares it synchronously; any failure is printed and ignored. It
     * runs before a new URL is loaded and on MSG STATE_STOPPED.
     */
    private void resetPlayer() {
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            try {
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pauses when playing; it resumes only if this method did the pausing, so a stopped or
     * never-started player is left as it is. The notification and listeners are updated either
     * way.
     */
    public void togglePlayPause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
        } else if (paused) {
            mediaPlayer.start();
            paused = false;
        }
        showNotification();
        notifyListeners();
    }

    /**
     * position is in milliseconds and is applied by PreparedListener after start. paused is
     * cleared and listeners are notified at once, before preparation completes.
     */
    public void startPlayback(final int position) {
        try {
            Logger.info("VoiceService",currentUrl);
            // reset returns the player to the idle state, which setDataSource needs before it
            // accepts a new URL.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(currentUrl);
            mediaPlayer.setOnPreparedListener(
                    new PreparedListener(position));
            mediaPlayer.prepareAsync();
            paused=false;

            notifyListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface PlayStateListener{
        public void onPlaybackChanged(boolean isPlaying);
    }

    public void removeListener(PlayStateListener listener){
        listeners.remove(listener);
    }

    public void notifyListeners() {
        List<PlayStateListener> copy = new ArrayList<>(listeners);
        for (PlayStateListener listener : copy)
            listener.onPlaybackChanged(!paused);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // notificationManager must be set before showNotification posts through it; the
        // notification appears as soon as the service is created, even before any title is set.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        registerButtonReceiver();
        showNotification();
    }

    @Override
    public void onDestroy() {

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // The player is static and outlives this service: a fresh one for the next start.
            mediaPlayer = new MediaPlayer();
            // Clearing currentUrl makes hasCurrentUrl false and lets the same URL be started
            // again.
            currentUrl = null;
        }
        if(receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null ) {
            try {
                String url = intent.getStringExtra("url");
                int MSG = intent.getIntExtra("MSG",0);
                // A new non-empty URL with MSG STATE_PLAYING restarts playback from 0. The same
                // URL with STATE_PLAYING matches no branch and changes nothing. Example: while url
                // "a" plays, url "a" with MSG 1 is ignored and MSG 2 toggles pause.
                if (!TextUtils.isEmpty(url) && !url.equals(currentUrl) && MSG == STATE_PLAYING) {
                    resetPlayer();
                    currentTitle = intent.getStringExtra("tit");
                    currentUrl = url;
                    startPlayback(0);
                } else if (MSG == STATE_PAUSED) {
                        togglePlayPause();
                } else if (MSG == STATE_STOPPED) {
                    resetPlayer();
                }
            }catch (Exception e){
                Logger.error("VoiceService","onStartCommand:" + e.toString());
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the player, seeks only when position is positive, then redraws the notification so
     * the button shows the pause icon.
     */
    public final class PreparedListener implements MediaPlayer.OnPreparedListener {
        private int position;

        public PreparedListener(int position) {
            this.position = position;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            if (position > 0) {
                mp.seekTo(position);
            }
            refreshNotification(VoiceService.this);
        }
    }
}
