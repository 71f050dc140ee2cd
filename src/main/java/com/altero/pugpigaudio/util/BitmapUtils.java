/*
 * Loads one image per call on a new thread and hands the result back through the view's post, so
 * the view and the callback are touched only on the UI thread. Nothing is cached or cancelled, and
 * the callback runs once per call.
 */
package com.altero.pugpigaudio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Size;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.function.Consumer;

public class BitmapUtils {
    /**
     * Loads the image at src (file:, content: or http(s):) off the main thread, scales it to size and
     * sets it on the view on the main thread; the callback hears whether that worked. The placeholder,
     * when given, shows while the image loads.
     */
    public static void applyBitmapToImageView(String src, ImageView imageView, Size size, Drawable placeholder, Consumer<Boolean> callback) {
        if (placeholder != null) {
            imageView.setImageDrawable(placeholder);
        }
        new Thread(() -> {
            Bitmap bitmap = null;
            // A src starting with http is opened through URL; any other src goes to the content
            // resolver, which opens file: and content: Uris.
            try (InputStream in = src.startsWith("http") ? new URL(src).openStream()
                    : imageView.getContext().getContentResolver().openInputStream(Uri.parse(src))) {
                Bitmap decoded = BitmapFactory.decodeStream(in);
                if (decoded != null) {
                    // The bitmap is stretched to exactly the given size with filtering, so its
                    // aspect ratio is not kept.
                    bitmap = Bitmap.createScaledBitmap(decoded, size.getWidth(), size.getHeight(), true);
                }
            } catch (Exception ignored) {
            }
            // A failure while opening, decoding or scaling leaves result null, so the callback
            // gets false and the placeholder stays.
            final Bitmap result = bitmap;
            imageView.post(() -> {
                if (result != null) {
                    imageView.setImageBitmap(result);
                }
                callback.accept(result != null);
            });
        }, "BitmapLoader").start();
    }
}
