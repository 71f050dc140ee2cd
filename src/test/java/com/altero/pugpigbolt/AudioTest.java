/*
 * Robolectric tests of the audio path. PugpigAudioPlayer.play starts AudioPlayerService, the mini
 * player fragment follows the session and the broadcast, and its controls send commands back. The
 * host field provides the app, activity, service and fragment, and its run advances time. Time
 * moves in steps so that buffering, playing and the switch to the next item can each be observed.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.constraintlayout.motion.widget.MotionLayout;

import com.altero.pugpigaudio.android.AudioActionBroadcastReceiver;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Every data source is given a 10000 ms duration and a 300 ms preparation delay.
     */
    private final Host host = new Host(source -> new MediaInfo(10000, 300));
    /**
     * A real drawable file from the project, so the first item's image can load.
     */
    private final Uri cover = Uri.fromFile(new File("src/main/res/drawable/ic_play.png").getAbsoluteFile());

    /**
     * Running one second covers the 300 ms preparation, so One is playing when this returns.
     */
    private MiniAudioPlayerFragment playTwo() {
        PugpigAudioPlayer.play(Arrays.asList(new AudioItem("One", Uri.parse("file:///one.mp3"), cover),
                new AudioItem("Two", Uri.parse("file:///two.mp3"), null)));
        host.run(Duration.ofSeconds(1));
        return host.fragment();
    }

    private int state() {
        return host.service.get().getMediaSession().getController().getPlaybackState().getState();
    }

    private static boolean shows(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsTheCurrentItemItsImageOrTheFallbackAndTheProgress() {
        // Before any audio plays, the fragment's view is hidden.
        assertFalse(shows(host.fragment().getView()));
        MiniAudioPlayerFragment player = playTwo();
        assertTrue(shows(player.getView()));
        assertEquals("One", player.getTitle().getText().toString());
        assertTrue(shows(player.getImage()));
        Drawable.ConstantState fallback = PugpigAudioPlayer.getUIEventListener().getFallbackNowPlayingMiniImage().getConstantState();
        // The first item's own cover shows, not the fallback.
        assertNotEquals(fallback, player.getImage().getDrawable().getConstantState());
        int progress = player.getProgressBar().getProgress();
        host.run(Duration.ofSeconds(2));
        // Two seconds of a 10 s track should add 20, so progress is expected on a 0 to 100 scale,
        // within 2.
        assertEquals(progress + 20, player.getProgressBar().getProgress(), 2);

        // After 11 s in all, the first 10 s item has ended and Two is loaded; it has no image, so
        // the fallback shows.
        host.run(Duration.ofSeconds(8));
        assertEquals("Two", player.getTitle().getText().toString());
        assertEquals(fallback, player.getImage().getDrawable().getConstantState());
    }

    @Test
    public void anImageThatDoesNotLoadIsHidden() {
        PugpigAudioPlayer.play(Arrays.asList(new AudioItem("Lost", Uri.parse("file:///one.mp3"), Uri.parse("file:///no/such.png"))));
        host.run(Duration.ofSeconds(1));
        assertEquals("Lost", host.fragment().getTitle().getText().toString());
        // The image file does not exist, so its load fails and the view is expected hidden while
        // the title still shows.
        assertFalse(shows(host.fragment().getImage()));
    }

    @Test
    public void theControlsDriveTheSessionAndFollowItsState() {
        PugpigAudioPlayer.play(Arrays.asList(new AudioItem("One", Uri.parse("file:///one.mp3"), null)));
        host.run(Duration.ofMillis(100));
        MiniAudioPlayerFragment player = host.fragment();
        // At 100 ms the 300 ms preparation is still running.
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, state());
        host.run(Duration.ofSeconds(5));
        assertTrue(shows(player.getPauseButton()) && player.getPauseButton().isEnabled());
        assertFalse(shows(player.getPlayButton()) || shows(player.getBufferingSpinner()));

        player.getPauseButton().performClick();
        host.run(Duration.ofMillis(100));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertTrue(shows(player.getPlayButton()) && player.getPlayButton().isEnabled());
        assertFalse(shows(player.getPauseButton()) || player.getPauseButton().isEnabled());

        long position = host.service.get().getCurrentPosition();
        player.getSkipBehindButton().performClick();
        host.run(Duration.ofMillis(100));
        // Skip back follows REWIND_MS: from position p the service ends at max(0, p - 15000), so
        // from under 5 s it returns to 0.
        assertEquals(Math.max(0, position - 15000), host.service.get().getCurrentPosition());

        player.getPlayButton().performClick();
        host.run(Duration.ofMillis(100));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertTrue(shows(player.getPauseButton()));
    }

    @Test
    public void closeStopsAndHidesTheMiniPlayerUntilNewAudioPlays() {
        MiniAudioPlayerFragment player = playTwo();
        // Dismissing should stop playback, store showMiniPlayer as false and hide the view.
        player.getView().findViewById(R.id.dismiss_button).performClick();
        host.run(Duration.ofSeconds(1));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertFalse(PugpigAudioPlayer.getPreferences().showMiniPlayer());
        assertFalse(shows(player.getView()));

        // Cycling the activity must not bring the view back while the preference stays false.
        host.activity.pause().stop().start().resume();
        host.run(Duration.ofSeconds(1));
        assertFalse(shows(player.getView()));

        // A new play sets the preference back to true, so the view reappears.
        playTwo();
        assertTrue(shows(player.getView()));
    }

    @Test
    public void aTapOpensTheHostsAudioPlayer() {
        View view = playTwo().getView();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // App.onOpenAudioPlayer should have started MainActivity from the application context.
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theMiniPlayerAttachesWhenTheAudioNotificationIsPosted() {
        MiniAudioPlayerFragment player = playTwo();
        // The service's AudioNotificationPosted broadcast must have been sent, with the view shown
        // afterwards.
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(intent ->
                AudioActionBroadcastReceiver.Action.AudioNotificationPosted.getIntentAction().equals(intent.getAction())));
        assertTrue(shows(player.getView()));
    }

    @Test
    public void theHintRunsOnTheFirstShowOnly() {
        // Each test starts with fresh preferences, so the flag reads its default of false.
        assertFalse(PugpigAudioPlayer.getPreferences().hasShownMiniPlayer());
        MotionLayout layout = (MotionLayout) playTwo().getView();
        assertTrue(PugpigAudioPlayer.getPreferences().hasShownMiniPlayer());
        // The hint is expected as a MotionLayout transition heading to its end, target position 1.
        assertEquals(1f, layout.getTargetPosition(), 0f);
    }

    @Test
    public void controlButtonsShrinkWhilePressedAndDimWhenDisabled() {
        ImageButton button = playTwo().getPlayButton();
        button.setEnabled(false);
        // A disabled button is drawn at alpha 63 of 255, about a quarter, and an enabled one at
        // 255.
        assertEquals(63, button.getImageAlpha());
        button.setEnabled(true);
        assertEquals(255, button.getImageAlpha());

        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.run(Duration.ofMillis(100));
        // Pressing should scale the button to 0.9 within 100 ms, and releasing should scale it
        // back to 1.
        assertEquals(0.9f, button.getScaleX(), 0.001f);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        host.run(Duration.ofMillis(100));
        assertEquals(1f, button.getScaleY(), 0.001f);
    }
}
