/*
 * Stores the Uris as strings, which Java serialization can write, and parses them again on each
 * get.
 */
package com.altero.pugpigaudio.domain;

import android.net.Uri;

import java.io.Serializable;

/**
 * One audio entry: its title, the audio's Uri and an optional image Uri.
 */
public class AudioItem implements Serializable {
    private final String title;
    private final String audioUri;
    private final String imageUri;

    public AudioItem(String title, Uri audioUri, Uri imageUri) {
        this.title = title;
        this.audioUri = audioUri.toString();
        // A null image Uri stays null, so getImageUri also returns null.
        this.imageUri = imageUri != null ? imageUri.toString() : null;
    }

    public String getTitle() {
        return title;
    }

    public Uri getAudioUri() {
        return Uri.parse(audioUri);
    }

    public Uri getImageUri() {
        return imageUri != null ? Uri.parse(imageUri) : null;
    }
}
