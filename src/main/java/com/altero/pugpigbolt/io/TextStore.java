/*
 * Reads the whole file into a buffer sized by its length and decodes it as UTF-8.
 */
package com.altero.pugpigbolt.io;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A text file read whole.
 */
public class TextStore {
    private final File file;

    public TextStore(File file) {
        this.file = file;
    }

    /**
     * The file's text, or null when it can't be read.
     */
    public String read() {
        byte[] data = new byte[(int) file.length()];
        // readFully fills the buffer or throws, so an unopenable file, or one shorter than its
        // length, gives null rather than partial text.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
