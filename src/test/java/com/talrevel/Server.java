package com.talrevel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Test helper: asks the stand-in server directly, to see what it kept. */
final class Server {
    private Server() {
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
