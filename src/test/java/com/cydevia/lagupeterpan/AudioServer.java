/*
 * Local HTTP server on a fixed port that answers each registered path with a generated WAV body,
 * closed by the tests through try-with-resources.
 */
package com.cydevia.lagupeterpan;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The app's audio host on this machine: serves small WAV files (or any content type asked for) on
 * localhost:8439, where the playlist's track URLs point. Other paths answer 404.
 */
final class AudioServer implements AutoCloseable {

    static final String URL = "http://localhost:8439";

    private final HttpServer server;

    AudioServer() throws IOException {
        // The port is fixed, so only one AudioServer can be open at a time. Backlog 0 leaves the
        // queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 8439), 0);
        server.start();
    }

    /** Serves a quarter second of silence at path with the given content type. */
    AudioServer serve(String path, final String contentType) {
        server.createContext(path, exchange -> {
            // 2000 samples at 8000 per second is 0.25 s, giving a body of 44 header bytes plus
            // 2000 data bytes.
            byte[] body = wav(2000);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    /** 8-bit mono PCM at 8 kHz. */
    private static byte[] wav(int samples) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes("US-ASCII"));
        // The RIFF chunk size counts everything after this field: 36 header bytes plus the data.
        writeInt(out, 36 + samples, 4);
        out.write("WAVEfmt ".getBytes("US-ASCII"));
        writeInt(out, 16, 4);
        // The fields are PCM format 1, one channel, 8000 Hz, a byte rate of 8000 (8000 × 1 channel
        // × 1 byte), a block align of 1 and 8 bits per sample.
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, 8000, 4);
        writeInt(out, 8000, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        out.write("data".getBytes("US-ASCII"));
        writeInt(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            // 128 is the midpoint of unsigned 8-bit samples, which is silence.
            out.write(128);
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Writes little-endian. ByteArrayOutputStream.write keeps only the low 8 bits of each
            // shifted value.
            out.write(value >> (8 * i));
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }
}
