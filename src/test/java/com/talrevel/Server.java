package com.talrevel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Test helper: asks the stand-in server directly, to see what it kept. */
final class Server {
    private Server() {
    }

    /** GETs a backend path and returns the body. */
    static String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://server.example" + path).openConnection();
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The status of a GET of a whole URL. */
    static int status(String url) {
        try {
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** POSTs a form to the backend and returns the status. */
    static int post(String path, String token, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://server.example" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            if (token != null) c.setRequestProperty("token", token);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return c.getResponseCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
