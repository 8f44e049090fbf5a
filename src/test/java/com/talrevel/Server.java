/*
 * Test helper that talks to the backend directly over HttpURLConnection, to check what it stored
 * and to seed data without the app. Each method that does network or JSON work wraps failures in
 * an AssertionError, so a problem fails the calling test without a throws clause. otherUser and
 * idOf share the static ids map. otherUser registers and logs in a user and records the token's
 * user id, and idOf gives null for any token otherUser did not return. postNote builds a multipart
 * form by hand and sends it to a different host from the other calls.
 */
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
            // Delegates with no token, so the request is made without a session.
            return get(path, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** GETs a backend path as a user and returns the body. */
    static String get(String path, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://server.example" + path).openConnection();
            // The session token goes in a custom token header. Without it the request carries no
            // user.
            if (token != null) c.setRequestProperty("token", token);
            // The whole body is read as UTF-8. getInputStream throws for 4xx and 5xx replies, so
            // those end up as an AssertionError.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The status of a GET of a whole URL. */
    static int status(String url) {
        try {
            // Only the response code is read. Unlike get, an error status comes back as a number,
            // so callers can assert on it.
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Seeds a note through the backend's post route: a small JPEG photo at a point, with a tag. */
    static int postNote(String token, String message, double lat, double lon, String tag) {
        try {
            java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
            // A blank 640 by 480 image, matching the width and height fields sent below.
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB);
            javax.imageio.ImageIO.write(image, "jpg", jpeg);
            // nanoTime makes it unlikely that the boundary text appears inside the JPEG bytes or
            // the field values.
            String boundary = "----seed" + System.nanoTime();
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            // Each pair becomes a plain text part. lat and lon become text by string
            // concatenation, and location is a fixed name, a middle dot, then the message.
            String[][] fields = {{"message", message}, {"lat", "" + lat}, {"lon", "" + lon}, {"location", "测试地点·" + message},
                    {"tags", tag}, {"width", "640"}, {"height", "480"}};
            for (String[] f : fields) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The same JPEG bytes go into both the image part and the thumbImage part.
            for (String file : new String[] {"image", "thumbImage"}) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file + "\"; filename=\"" + file + ".jpg\"\r\n"
                        + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.write(jpeg.toByteArray());
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The boundary with two trailing dashes closes the multipart body, as the multipart
            // format requires.
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            HttpURLConnection c = (HttpURLConnection) new URL("https://notes.example/api/note/").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("token", token);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toByteArray());
            }
            // Any status other than 200 fails at once. Otherwise the reply's noteId is returned so
            // tests can act on that note.
            if (c.getResponseCode() != 200) throw new AssertionError("seeding a note: " + c.getResponseCode());
            return new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("noteId");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Maps each token returned by otherUser to that user's id. The map is static, so it lasts for
     * the whole JVM and grows with each call.
     */
    private static final java.util.Map<String, String> ids = new java.util.HashMap<>();

    /** The id of a user made by otherUser. */
    static String idOf(String token) {
        return ids.get(token);
    }

    /** Another user, made on the server: signs up and logs in, and returns the session token. */
    static String otherUser(String mail) {
        try {
            // The registration status is ignored. The login that follows always uses the fixed
            // password pw.
            post("/api/register/", null, "email=" + mail + "&passwd=pw");
            // Login is done here rather than through post because the token comes back in a
            // response header and the id in the JSON body, and post returns only the status.
            HttpURLConnection c = (HttpURLConnection) new URL("https://server.example/api/login/").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("email=" + mail + "&passwd=pw").getBytes(StandardCharsets.UTF_8));
            }
            String token = c.getHeaderField("token");
            ids.put(token, new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONObject("userInfo").getString("id"));
            return token;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The backend's view of one note. */
    static org.json.JSONObject note(int id, String token) {
        try {
            // get already turns network failures into AssertionError. Only a body that is not a
            // JSON object is caught here.
            return new org.json.JSONObject(get("/api/note/" + id + "/", token));
        } catch (org.json.JSONException e) {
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
            // The form string is sent exactly as given, so callers must URL-encode their values
            // themselves.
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
