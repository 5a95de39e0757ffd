/*
 * Reads and writes whole UTF-8 text files in the app's internal storage, one complete file per
 * call.
 */
package com.cydevia.lagupeterpan;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Text files among the app's private files, where the playlist and the audio cache maps are kept.
 */
final class PrivateFiles {

    /** FileNotFoundException when there is no such file */
    static String read(Context context, String fileName) throws IOException {
        // The buffer is sized from the file's length. A missing file gives 0 here, and
        // openFileInput then throws FileNotFoundException.
        byte[] text = new byte[(int) context.getFileStreamPath(fileName).length()];
        DataInputStream in = new DataInputStream(context.openFileInput(fileName));
        try {
            // readFully fails with EOFException if the file holds fewer bytes than that length.
            in.readFully(text);
        } finally {
            in.close();
        }
        return new String(text, "UTF-8");
    }

    static void write(Context context, String fileName, String text) throws IOException {
        // MODE_PRIVATE truncates an existing file, so each write replaces its whole content.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
