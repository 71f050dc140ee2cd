/*
 * Runs the whole app once for inspection rather than asserting anything. It feeds the MediaPlayer
 * shadow real lengths read from each file's header, queues the given files through
 * PugpigAudioPlayer, and advances time with Host.run. It prints the mini player's state after each
 * step.
 */
package com.altero.pugpigbolt;

import android.net.Uri;
import android.view.View;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The example that the README starts, not a test: it launches the app as Android does, hands the
 * player the audio files named in -Daudio (comma-separated; NAME.png beside NAME.wav is its image)
 * as the app's content would, and prints what the screen shows, then presses pause.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host host = new Host(source -> {
            // Reads the private dataSource field reflectively and treats it as a Uri whose path is
            // the file.
            File file = new File(Uri.parse(ReflectionHelpers.getField(source, "dataSource")).getPath());
            try {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
                // Milliseconds are frames × 1000 / frame rate, so 441000 frames at 44100 Hz give
                // 10000. The 1000L keeps the product in long arithmetic.
                return new MediaInfo((int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate()), 0);
            } catch (Exception e) {
                return new MediaInfo(60000, 0); // Java can't read its length: a minute, say.
            }
        });
        print("Launched", host);
        List<AudioItem> items = new ArrayList<>();
        // An unset property yields [""], and stray commas yield blanks; isEmpty skips both.
        for (String path : System.getProperty("audio", "").split(",")) {
            if (!path.isEmpty()) {
                File file = new File(path).getAbsoluteFile();
                // Drops only the last extension: "a.b.wav" becomes "a.b", and a name without a dot
                // stays whole.
                String name = file.getName().replaceAll("\\.[^.]*$", "");
                File image = new File(file.getParentFile(), name + ".png");
                items.add(new AudioItem(name, Uri.fromFile(file), image.exists() ? Uri.fromFile(image) : null));
            }
        }
        // Queued before run(), which then delivers the resulting start intents to the service.
        PugpigAudioPlayer.play(items);
        host.run(Duration.ofSeconds(1));
        print("Played " + items.size() + " file(s), 1 s later", host);
        // The click runs its listener at once; the following run gives the service and controller
        // time to react.
        host.fragment().getPauseButton().performClick();
        host.run(Duration.ofMillis(500));
        print("Pause pressed", host);
    }

    private static void print(String when, Host host) {
        MiniAudioPlayerFragment player = host.fragment();
        System.out.println("== " + when + ": mini player " + (player.getView().getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        if (player.getView().getVisibility() == View.VISIBLE) {
            System.out.println("   title: " + player.getTitle().getText() + ", image: " + (player.getImage().getVisibility() != View.VISIBLE ? "none"
                    : player.getImage().getDrawable().getConstantState()
                    == PugpigAudioPlayer.getUIEventListener().getFallbackNowPlayingMiniImage().getConstantState() ? "fallback" : "its own")
                    + ", progress: " + player.getProgressBar().getProgress() + "%");
            System.out.println("   " + button("back", player.getSkipBehindButton()) + button("play", player.getPlayButton())
                    + button("pause", player.getPauseButton()) + button("buffering", player.getBufferingSpinner()));
        }
    }

    private static String button(String name, View view) {
        // Hidden views give an empty string, so they vanish from the printed line.
        return view.getVisibility() != View.VISIBLE ? "" : "[" + name + (view.isEnabled() ? "] " : " (disabled)] ");
    }
}
