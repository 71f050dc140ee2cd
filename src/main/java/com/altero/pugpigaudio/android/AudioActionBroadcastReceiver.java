/*
 * Turns the app's own broadcasts into Action values for a Consumer. getIntentFilter registers
 * every Action's intent string, and onReceive maps an incoming intent back to its constant.
 * Register this receiver with getIntentFilter's result so that the two stay in step.
 */
package com.altero.pugpigaudio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.function.Consumer;

/**
 * Tells its listener of the audio actions that the playback service broadcasts.
 */
public class AudioActionBroadcastReceiver extends BroadcastReceiver {
    public enum Action {
        AudioNotificationPosted;

        public String getIntentAction() {
            // Prefixing the constant's name gives strings such as
            // com.altero.pugpigaudio.AudioNotificationPosted, which AudioPlayerService broadcasts.
            return "com.altero.pugpigaudio." + name();
        }
    }

    private final Consumer<Action> listener;

    public AudioActionBroadcastReceiver(Consumer<Action> listener) {
        this.listener = listener;
    }

    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        for (Action action : Action.values()) {
            filter.addAction(action.getIntentAction());
        }
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (Action action : Action.values()) {
            if (action.getIntentAction().equals(intent.getAction())) {
                listener.accept(action);
            }
        }
    }
}
