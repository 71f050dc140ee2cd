/*
 * Builds one Robolectric world around App, AudioPlayerService and MainActivity, then lets a test
 * drive it through run() and fragment(). The constructor wires these in order: media lengths, the
 * session, the service binding, and then the activity. Each run() delivers pending start intents,
 * advances the main looper, and reports an item change to the activity's controller. The static
 * session is shared with the SessionRouting shadow, so transport controls only reach a service
 * once a Host has been built.
 */
package com.altero.pugpigbolt;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaControllerCompat;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * What Android does for the app under Robolectric: it has started App, creates the playback service
 * for whoever binds it and hands it the intents that start it, launches the launcher screen, and runs
 * the main thread, routes a controller's transport controls to the media session and tells the
 * controller when the session's item changes. The MediaPlayer
 * shadow learns each audio's length from the given provider.
 */
public class Host {
    /**
     * Static because the shadow methods run on TransportControls objects the platform creates,
     * which hold no Host; each new Host overwrites it, so only the newest one is served.
     */
    private static MediaSession session;

    /**
     * The platform's routing of transport controls to the session (robolectric.properties names it).
     */
    @Implements(MediaController.TransportControls.class)
    public static class SessionRouting {
        @Implementation
        protected void play() {
            dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            dispatch("dispatchPause");
        }

        @Implementation
        protected void rewind() {
            dispatch("dispatchRewind");
        }

        @Implementation
        protected void stop() {
            dispatch("dispatchStop");
        }

        /**
         * Builds a caller identity from this app's package, pid and uid, then reflectively calls
         * the session's dispatch method that takes a single RemoteUserInfo.
         */
        private static void dispatch(String method) {
            RemoteUserInfo caller = new RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
            ReflectionHelpers.callInstanceMethod(session, method, ClassParameter.from(RemoteUserInfo.class, caller));
        }
    }

    public final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * create() has already run when the constructor body starts, so the service's media session
     * exists there.
     */
    public final ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class).create();
    public final ActivityController<MainActivity> activity;
    private AudioItem toldItem;

    public Host(ShadowMediaPlayer.MediaInfoProvider lengths) {
        ShadowMediaPlayer.setMediaInfoProvider(lengths);
        session = (MediaSession) service.get().getMediaSession().getMediaSession();
        // Registered before the activity is set up, so a bind made during setup gets this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Zero duration runs only what is already due, without moving the clock, and delivers any
        // start intents from setup.
        run(Duration.ZERO);
    }

    /**
     * Hands the service the intents that started it, then runs the main thread for that long.
     */
    public void run(Duration duration) {
        // Drains the queue of started-service intents, delivering each with flags 0 and start id
        // 0.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, 0);
        }
        // Advances the paused main looper's clock by the duration, running every task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity.get());
        // Compares by reference, so it notifies only when the service holds a different item
        // object. With no controller yet, toldItem stays unchanged and a later run retries.
        if (controller != null && toldItem != service.get().getCurrentAudioItem()) {
            toldItem = service.get().getCurrentAudioItem();
            // Fires the controller's metadata callbacks with null metadata, and idle() then runs
            // whatever they post.
            shadowOf((MediaController) controller.getMediaController()).executeOnMetadataChanged(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Null when no fragment carries that id.
     */
    public MiniAudioPlayerFragment fragment() {
        return (MiniAudioPlayerFragment) activity.get().getSupportFragmentManager().findFragmentById(R.id.mini_audio_player);
    }
}
