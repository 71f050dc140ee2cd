/*
 * Shows a compact player for the audio service while the fragment is started and the mini player
 * preference allows it. onStart registers a broadcast receiver and binds to AudioPlayerService.
 * Once connected, an empty media list unbinds again; otherwise a MediaControllerCompat is built
 * from the service's session, and its callbacks drive the title, artwork and the play, pause or
 * buffering control. A self-reposting runnable polls the playback position for the progress bar
 * while the player is shown. Button touches are filtered so horizontal swipes drag the
 * MotionLayout root, and onStop unregisters the receiver and unbinds.
 */
package com.altero.pugpigaudio.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Size;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.util.Util;
import com.altero.pugpigaudio.android.AudioActionBroadcastReceiver;
import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.PugpigAudioPlayer;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.altero.pugpigaudio.util.BitmapUtils;
import com.altero.pugpigaudio.util.ResourceUtil;

public class MiniAudioPlayerFragment extends Fragment {

    /**
     * Used only for the delayed end of a seek; starting a new seek clears it, which drops any
     * earlier pending end.
     */
    private final Handler setSeekHandler = new Handler();
    private final Handler progressHandler = new Handler();
    /**
     * Guards against starting a second progressChecker chain, which would double the update rate;
     * it is cleared wherever the callbacks are removed.
     */
    private boolean progressCheckerRunning = false;
    /**
     * Reposts itself every 100 ms until removed from progressHandler, so there is one position
     * update per tick.
     */
    private final Runnable progressChecker = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            progressHandler.postDelayed(this, 100);
        }
    };

    private Activity activity;
    private MotionLayout rootView;
    private ConstraintLayout miniPlayer;
    private TextView title;
    private ImageView image;
    private ProgressBar progressBar;
    private ImageButton skipBehindButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar buffering;

    private AudioPlayerService service;
    /**
     * False during a seek and for 500 ms after it. A buffering state that arrives in that window
     * is stored in pendingInterfaceUpdate instead of being shown, so a short rewind does not flash
     * the spinner.
     */
    private boolean canShowBuffer = true;
    private Runnable pendingInterfaceUpdate = null;

    /**
     * The last state applied by updateInterfaceForState, compared by reference and by state code
     * so repeated work is skipped.
     */
    private PlaybackStateCompat playbackState = null;

    private Drawable defaultImage;

    /**
     * A single tap on the root view that no child consumes opens the full audio player through the
     * UI event listener.
     */
    final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            PugpigAudioPlayer.getUIEventListener().onOpenAudioPlayer(getContext());
            return true;
        }
    });

    /**
     * Latched to true once a gesture over a button is judged horizontal, and cleared on ACTION_UP.
     */
    boolean isScrollingHorizontallyOnButton = false;
    final GestureDetector horizontalScrollGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return handleScroll(e1, e2);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return handleScroll(e1, e2);
        }

        // The direction is decided once per gesture, on the first scroll or fling. For example, a
        // move of 30 px across and 10 px down is horizontal, and a tie also counts as horizontal.
        // Returning true consumes the event in the detector.
        private boolean handleScroll(MotionEvent e1, MotionEvent e2) {
            if (!isScrollingHorizontallyOnButton) {
                float deltaX = Math.abs(e2.getX() - e1.getX());
                float deltaY = Math.abs(e2.getY() - e1.getY());
                isScrollingHorizontallyOnButton = deltaY <= deltaX;
            }
            return true;
        }
    });

    /**
     * Returns the flag as it was before this event. The event that first detects a horizontal move
     * still reaches the button, and later ones are consumed so no click fires. While the gesture
     * is horizontal, events are passed to the MotionLayout so the swipe moves the player.
     */
    private boolean onButtonTouchEvent(View v, MotionEvent event) {
        boolean currentlyScrolling = isScrollingHorizontallyOnButton;
        horizontalScrollGestureDetector.onTouchEvent(event);

        // Clearing the flag on up readies it for the next gesture, while currentlyScrolling still
        // holds the old value and keeps this up event consumed.
        if (isScrollingHorizontallyOnButton && event.getAction() == MotionEvent.ACTION_UP) {
            isScrollingHorizontallyOnButton = false;
        }

        if (isScrollingHorizontallyOnButton) {
            rootView.onTouchEvent(event);
        }
        return currentlyScrolling;
    }

    /**
     * Set only in onServiceConnected, when service is assigned; onUpdatePlayingItem checks it
     * before touching service.
     */
    private boolean connectedToAudioService = false;
    // Set once bindService is called, so a stop before the connection arrives still unbinds.
    private boolean boundToAudioService = false;
    /**
     * A service with an empty media list is unbound at once, so no controller is created and the
     * player stays as it was.
     */
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            connectedToAudioService = true;
            MiniAudioPlayerFragment.this.service = ((AudioPlayerService.Binder) service).getService();
            if (!MiniAudioPlayerFragment.this.service.getMedia().isEmpty()) {
                setUpControls();
                onUpdatePlayingItem();
            } else {
                detachFromAudioService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * A posted audio notification retries the binding. attachToAudioService ignores the retry if
     * already connected or if the preference hides the player.
     */
    private final AudioActionBroadcastReceiver audioActionBroadcastReceiver = new AudioActionBroadcastReceiver(action -> {
        if (action == AudioActionBroadcastReceiver.Action.AudioNotificationPosted) {
            attachToAudioService();
        }
    });

    /**
     * Replaced in setUpControls with a stop-and-unbind action; until then, dismissing only pauses
     * and hides.
     */
    private Runnable onDismiss = () -> {};

    private float oldY = Float.NEGATIVE_INFINITY;

    public MiniAudioPlayerFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for the fragment's lifetime and used for binding, receivers and the media
        // controller.
        activity = getActivity();
        if (activity == null) {
            throw new AssertionError("MiniAudioPlayerFragment Error: activity is null.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout and ids are looked up by name through ResourceUtil; the root must be a
        // MotionLayout because it is cast below.
        ViewGroup view = (ViewGroup) inflater.inflate(ResourceUtil.getLayoutId("fragment_mini_audio_player"), container, false);
        view.setOnTouchListener((v, event) -> gestureDetector.onTouchEvent(event));

        rootView = (MotionLayout) view;
        miniPlayer = view.findViewById(ResourceUtil.getId("mini_player"));
        title = view.findViewById(ResourceUtil.getId("title"));
        image = view.findViewById(ResourceUtil.getId("image"));
        progressBar = view.findViewById(ResourceUtil.getId("progress"));
        skipBehindButton = view.findViewById(ResourceUtil.getId("skip_behind_button"));
        // All three buttons and the spinner share one touch filter, so a horizontal swipe that
        // starts on them drags the player instead of clicking.
        skipBehindButton.setOnTouchListener(this::onButtonTouchEvent);
        playButton = view.findViewById(ResourceUtil.getId("play_button"));
        playButton.setOnTouchListener(this::onButtonTouchEvent);
        pauseButton = view.findViewById(ResourceUtil.getId("pause_button"));
        pauseButton.setOnTouchListener(this::onButtonTouchEvent);
        buffering = view.findViewById(ResourceUtil.getId("buffering"));
        buffering.setOnTouchListener(this::onButtonTouchEvent);
        ImageButton close = view.findViewById(ResourceUtil.getId("dismiss_button"));

        // The close button only reacts while the touch lies horizontally outside the mini player.
        View dismissShield = view.findViewById(ResourceUtil.getId("dismiss_shield"));
        dismissShield.setOnTouchListener((View v, MotionEvent event) -> {
            // Example: with the mini player at x = 40 and 300 px wide, touches at x below 40 or
            // above 340 make the close button clickable.
            boolean touchOutsidePlayer = event.getX() < miniPlayer.getX() || event.getX() > miniPlayer.getX() + miniPlayer.getWidth();
            close.setClickable(touchOutsidePlayer);
            close.setFocusable(touchOutsidePlayer);
            // Returning false lets the shield's own touch handling continue after the close
            // button's state is set.
            return false;
        });

        close.setOnClickListener(v -> {
            // onDismiss runs first, so once controls exist, the stop and unbind happen before the
            // pause below.
            onDismiss.run();
            pauseButton.callOnClick(); // Pause playback.
            PugpigAudioPlayer.getPreferences().setMiniPLayerVisibilityPreference(false);
            hide(true);
            // Resetting the MotionLayout progress returns it to its start state for the next time
            // the player is shown.
            rootView.setProgress(0.0f);
        });
        defaultImage = PugpigAudioPlayer.getUIEventListener().getFallbackNowPlayingMiniImage();
        PugpigAudioPlayer.getUIEventListener().onMiniAudioPlayerCreated(this);

        // A TextView only runs a marquee while selected, if the layout sets one.
        title.setSelected(true);

        // The controls start disabled until a playback state enables them from its supported
        // actions.
        skipBehindButton.setEnabled(false);
        pauseButton.setEnabled(false);
        playButton.setEnabled(false);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so notification broadcasts are heard only
        // while the fragment is started.
        activity.registerReceiver(audioActionBroadcastReceiver, audioActionBroadcastReceiver.getIntentFilter());
        attachToAudioService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hardware volume keys adjust the music stream while this activity is in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Refreshes from an existing connection; if not connected yet, onServiceConnected does
        // this instead.
        onUpdatePlayingItem();
        // If the user dismissed the player earlier, drop the binding and hide without animation.
        if (!PugpigAudioPlayer.getPreferences().showMiniPlayer()) {
            detachFromAudioService();
            hide(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        activity.unregisterReceiver(audioActionBroadcastReceiver);
        detachFromAudioService();
    }

    private void setUpControls() {
        // The controller is set on the activity, where detachFromAudioService later finds it to
        // unregister the callback.
        MediaControllerCompat mediaController = new MediaControllerCompat(
                activity, service.getMediaSession().getSessionToken());
        MediaControllerCompat.setMediaController(activity, mediaController);
        // The current state is applied at once, because the callback registered at the end only
        // reports later changes.
        updateInterfaceForState(mediaController.getPlaybackState());

        MediaControllerCompat.TransportControls controls = mediaController.getTransportControls();

        // The rewind runs inside a seek window: buffering caused by the jump is deferred, and the
        // spinner is allowed again 500 ms after the click.
        skipBehindButton.setOnClickListener(v -> {
            setIsSeeking(true);
            controls.rewind();
            updateProgress();
            setIsSeeking(false);
        });

        buffering.setOnClickListener(v -> controls.pause());
        pauseButton.setOnClickListener(v -> controls.pause());
        playButton.setOnClickListener(v -> {
            controls.play();
            // Play also requests a foreground start of the service, in addition to the binding.
            Util.startForegroundService(activity, new Intent(activity, AudioPlayerService.class));
        });

        // Dismissal stops playback and unbinds; it is set here because it needs these controls.
        onDismiss = () -> {
            controls.stop();
            detachFromAudioService();
        };

        mediaController.registerCallback(controllerCallback);
    }

    private void onUpdatePlayingItem() {
        if (!connectedToAudioService) return;
        // A null current item hides the player without animation.
        AudioItem item = service.getCurrentAudioItem();
        if (item != null) {
            title.setText(item.getTitle());

            // Artwork is loaded as a square whose side is the MotionLayout's minimum height, and
            // hidden if loading fails. With no URI the fallback drawable is used, and the image is
            // hidden when that is null.
            String src = item.getImageUri() != null ? item.getImageUri().toString() : null;
            if (!TextUtils.isEmpty(src)) {
                BitmapUtils.applyBitmapToImageView(src, image, new Size(rootView.getMinHeight(),rootView.getMinHeight()), null, success -> image.setVisibility(success ? View.VISIBLE : View.GONE));
            } else {
                image.setImageDrawable(defaultImage);
                image.setVisibility(defaultImage != null ?View.VISIBLE : View.GONE);
            }

            show();
        } else {
            hide(false);
        }
    }


    /**
     * Metadata changes reload the title and artwork; state changes update the buttons.
     */
    final private MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            onUpdatePlayingItem();
        }
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            updateInterfaceForState(state);
        }
    };

    /**
     * Starting a seek cancels any pending end and blocks the spinner. Ending schedules, 500 ms
     * later, any deferred buffering display and allows the spinner again. Example: rewind at 0 ms
     * with buffering reported at 200 ms shows the spinner at 500 ms, unless a newer state change
     * cleared the pending update.
     */
    private void setIsSeeking(boolean isSeeking) {
        if (!isSeeking) {
            setSeekHandler.postDelayed(() -> {
                if (pendingInterfaceUpdate != null) {
                    pendingInterfaceUpdate.run();
                    pendingInterfaceUpdate = null;
                }
                canShowBuffer = true;
            }, 500);
        } else {
            setSeekHandler.removeCallbacksAndMessages(null);
            canShowBuffer = false;
        }
    }

    /**
     * Binds only when not connected and the preference allows the player; BIND_AUTO_CREATE creates
     * the service if it is not running.
     */
    private void attachToAudioService() {
        if (!connectedToAudioService && PugpigAudioPlayer.getPreferences().showMiniPlayer()) {
            Intent intent = new Intent(activity, AudioPlayerService.class);
            activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            boundToAudioService = true;
        }
    }

    private void detachFromAudioService() {
        // The controller is looked up on the activity, where setUpControls stored it.
        if (MediaControllerCompat.getMediaController(activity) != null) {
            MediaControllerCompat.getMediaController(activity).unregisterCallback(controllerCallback);
        }

        if (progressCheckerRunning) {
            progressHandler.removeCallbacks(progressChecker);
            progressCheckerRunning = false;
        }

        // Unbinding depends on boundToAudioService rather than on the connection, so a bind still
        // pending is also released; all connection state is cleared together.
        if (boundToAudioService) {
            activity.unbindService(connection);
            service = null;
            connectedToAudioService = false;
            boundToAudioService = false;
        }
    }

    private void updateProgress() {
        // Integer math on milliseconds in long: a position of 45,000 in a duration of 180,000
        // gives 25. A zero or negative duration leaves the bar unchanged and avoids dividing by
        // zero.
        long duration = service.getCurrentDuration();
        if (duration > 0) {
            int percent = (int) (service.getCurrentPosition() * 100L / duration);
            // The animated setProgress overload exists only from API 24.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(percent, true);
            } else {
                progressBar.setProgress(percent);
            }
        }
    }

    private void updateInterfaceForState(PlaybackStateCompat state) {
        // The same state object twice is ignored; a new object with the same state code still
        // refreshes which buttons are enabled.
        if (playbackState != null && state == playbackState) { return; }

        long capabilities = state.getActions();
        // Each button's enabled flag follows its action bit in the state's supported actions.
        skipBehindButton.setEnabled((capabilities & PlaybackStateCompat.ACTION_REWIND) != 0);
        playButton.setEnabled((capabilities & PlaybackStateCompat.ACTION_PLAY) != 0);
        pauseButton.setEnabled((capabilities & PlaybackStateCompat.ACTION_PAUSE) != 0);

        // The visible control changes only when the state code changes, and a change clears any
        // deferred buffering display. Other codes, such as error, leave the controls as they were.
        boolean shouldUpdateInterface = playbackState == null || state.getState() != playbackState.getState();
        if (shouldUpdateInterface) {
            pendingInterfaceUpdate = null;
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    showPauseButton();
                    break;
                case PlaybackStateCompat.STATE_BUFFERING:
                    if (canShowBuffer) {
                        showBuffering();
                    } else {
                        pendingInterfaceUpdate = this::showBuffering;
                    }
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_PAUSED:
                    showPlayButton();
                    break;
            }
        }

        // Stored last so the comparisons above always see the previous state.
        playbackState = state;
    }

    @SuppressWarnings("ConstantConditions")
    private void show() {
        // On the first show ever, recorded in preferences, the MotionLayout plays its transition
        // to the end and back once.
        if (!PugpigAudioPlayer.getPreferences().hasShownMiniPlayer()) {
            PugpigAudioPlayer.getPreferences().setHasShownMiniPlayer(true);
            onFirstShow();
        }

        // Fragment.isVisible() includes the root view's visibility, so a root left GONE by hide()
        // passes this check.
        if (!isVisible()) {

            // Reset any collapse translation before making the player visible again.
            rootView.setTranslationY(0f);
            rootView.setVisibility(View.VISIBLE);
        }

        if (!progressCheckerRunning) {
            // One direct run draws the progress now and starts the 100 ms repeat chain.
            progressChecker.run();
            progressCheckerRunning = true;
        }
    }

    private void onFirstShow() {
        // The fired flag makes the completion act once, so transitionToStart is requested a single
        // time.
        rootView.transitionToEnd(new Runnable() {
            boolean fired = false;

            @Override
            public void run() {
                if (!fired) {
                    fired = true;
                    rootView.transitionToStart();
                }
            }
        });
    }

    /**
     * Hiding always stops the progress polling, even when the player was already hidden.
     */
    private void hide(boolean animated) {
        if (isVisible()) {
            if (animated) {
                // The slide ends with GONE; show() resets the translation before showing again.
                collapse(() -> rootView.setVisibility(View.GONE));
            } else {
                rootView.setVisibility(View.GONE);
            }
        }

        if (progressCheckerRunning) {
            progressHandler.removeCallbacks(progressChecker);
            progressCheckerRunning = false;
        }
    }

    private void collapse(final Runnable completion) {
        // Moving down by the view's own height places it just below its original position, over
        // 200 ms.
        ObjectAnimator animY = ObjectAnimator.ofFloat(rootView, "translationY", rootView.getHeight());
        animY.setDuration(200);

        AnimatorSet animSet = new AnimatorSet();

        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                completion.run();
            }
        });

        animSet.play(animY);
        animSet.start();
    }

    private void showPauseButton() {
        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.VISIBLE);
        buffering.setVisibility(View.INVISIBLE);
    }

    private void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
        buffering.setVisibility(View.INVISIBLE);
    }

    private void showBuffering() {
        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
        buffering.setVisibility(View.VISIBLE);
    }

    public ConstraintLayout getMiniPlayerView() { return miniPlayer ; }

    public TextView getTitle() {
        return title;
    }

    public ImageView getImage() {
        return image;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ImageButton getSkipBehindButton() {
        return skipBehindButton;
    }

    public ImageButton getPlayButton() {
        return playButton;
    }

    public ImageButton getPauseButton() {
        return pauseButton;
    }

    public ProgressBar getBufferingSpinner() { return buffering;
    }
}
