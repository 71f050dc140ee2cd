/*
 * onStartCommand replaces the playlist and loads its first item. load builds a fresh MediaPlayer
 * that prepares asynchronously, and onPrepared starts it when playWhenReady is set or otherwise
 * reports paused. onCompletion moves to the next item, or stops the service after the last one.
 * Every change goes through setState, which publishes the state, the position and the allowed
 * actions on the media session. play also posts the foreground notification and broadcasts
 * AudioNotificationPosted.
 */
package com.altero.pugpigaudio.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;

import com.altero.pugpigaudio.android.AudioActionBroadcastReceiver;
import com.altero.pugpigaudio.domain.AudioItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a list of AudioItems, one after the other, with the platform's MediaPlayer. Its media session
 * takes play, pause, rewind and stop, and tells the state and the current item. While it plays it runs
 * in the foreground with a media notification.
 */
public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    public static final String EXTRA_MEDIA = "com.altero.pugpigaudio.media";
    private static final String CHANNEL_ID = "audio";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Rewind steps back this many milliseconds, clamped at the start of the track.
     */
    private static final int REWIND_MS = 15000;

    public class Binder extends android.os.Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    private final List<AudioItem> media = new ArrayList<>();
    /**
     * Index into media of the item that is loaded or playing; only load changes it.
     */
    private int current = 0;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; the code touches player start, pause,
     * seek, position and duration only while it is set.
     */
    private boolean prepared = false;
    /**
     * Decides whether onPrepared starts playback, so a pause made while buffering still holds once
     * preparation ends.
     */
    private boolean playWhenReady = true;
    private MediaSessionCompat mediaSession;

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from API 26, and startForeground posts to this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Audio", NotificationManager.IMPORTANCE_LOW));
        }
        mediaSession = new MediaSessionCompat(this, "PugpigAudio");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                play();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onRewind() {
                if (prepared) {
                    // For example, at 9000 ms the seek goes to max(0, -6000) = 0, and at 20000 ms
                    // it goes to 5000.
                    player.seekTo(Math.max(0, player.getCurrentPosition() - REWIND_MS));
                    // Republishing the state makes the session report the position after the seek.
                    setState(player.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
                }
            }

            @Override
            public void onStop() {
                stop();
            }
        });
        mediaSession.setActive(true);
        // The first state has no actions, because media is still empty.
        setState(PlaybackStateCompat.STATE_NONE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or a missing or empty list, leaves the current playlist and playback
        // untouched.
        List<AudioItem> items = intent != null ? (List<AudioItem>) intent.getSerializableExtra(EXTRA_MEDIA) : null;
        if (items != null && !items.isEmpty()) {
            media.clear();
            media.addAll(items);
            playWhenReady = true;
            load(0);
        }
        // Not sticky: the system does not recreate the service by itself after the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        mediaSession.release();
        super.onDestroy();
    }

    private void load(int index) {
        // The old player is released before the new one is made, so at most one MediaPlayer exists
        // at a time.
        release();
        current = index;
        AudioItem item = media.get(index);
        // The metadata switches before preparation, so session listeners see the new title while
        // it buffers.
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, item.getAudioUri().toString())
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, item.getImageUri() != null ? item.getImageUri().toString() : null)
                .build());
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(this, item.getAudioUri());
            player.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException | RuntimeException e) {
            release();
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // For example, a pause during buffering clears playWhenReady, so the prepared track waits
        // in the paused state.
        if (playWhenReady) {
            play();
        } else {
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With two items, finishing index 0 loads index 1, and finishing index 1 stops the
        // service.
        if (current + 1 < media.size()) {
            load(current + 1);
        } else {
            stop();
        }
    }

    private void play() {
        playWhenReady = true;
        if (prepared) {
            player.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
            // Each play posts the notification again, so its title follows the current item.
            startForeground(NOTIFICATION_ID, buildNotification());
            // setPackage limits the broadcast to this app, where AudioActionBroadcastReceiver
            // instances pick it up.
            sendBroadcast(new Intent(AudioActionBroadcastReceiver.Action.AudioNotificationPosted.getIntentAction()).setPackage(getPackageName()));
        } else if (player == null && !media.isEmpty()) {
            load(current);
        }
    }

    private void pause() {
        // Cleared even when nothing plays yet, so a later onPrepared stays paused.
        playWhenReady = false;
        if (prepared && player.isPlaying()) {
            player.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
            // Passing false keeps the notification visible while paused; the service only leaves
            // the foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        release();
        setState(PlaybackStateCompat.STATE_STOPPED);
        stopForeground(true);
        stopSelf();
    }

    private void setState(int state) {
        long actions;
        // The actions tell session controllers which commands apply now. Buffering allows pause
        // and stop. Stopped, error and none allow only play, and nothing at all while the playlist
        // is empty.
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                actions = PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_STOP;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_STOP;
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                actions = PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
                break;
            default:
                actions = media.isEmpty() ? 0 : PlaybackStateCompat.ACTION_PLAY;
        }
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, prepared ? player.getCurrentPosition() : 0, 1f)
                .build());
    }

    private android.app.Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getCurrentAudioItem().getTitle())
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.getSessionToken()))
                .setOngoing(true)
                .build();
    }

    public List<AudioItem> getMedia() {
        return media;
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    public AudioItem getCurrentAudioItem() {
        return media.isEmpty() ? null : media.get(current);
    }

    /**
     * Both this and getCurrentPosition return 0 until the current item is prepared.
     */
    public long getCurrentDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }
}
