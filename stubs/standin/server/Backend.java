// Stand-in for the app's backend (and WeChat's sign-in API and the geocoder): the data and the
// routes, kept in memory for the run. See StandInServer for how it is reached.
package standin.server;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.Places;
import com.tencent.mm.sdk.openapi.WeChat;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import standin.server.StandInServer.Request;
import standin.server.StandInServer.Response;

final class Backend {
    static final int ERROR_ACCOUNT_TAKEN = 794;
    static final int ERROR_WRONG_OLD_PASSWORD = 708;
    static final int ERROR_NOTE_DELETED = 760;
    static final int ERROR_NOT_LOGGED_IN = 401;
    static final int ERROR_BAD_REQUEST = 1;
    private static final String[] TAG_KEYS = {"food", "scenery", "service", "mood", "goods"};
    private static final String[] TAG_TITLES = {"美食", "风景", "服务·休闲", "心情·分享", "商品"};

    static final class User {
        int id, userType, thirdPartType;
        String email = "", mobile = "", passwd = "", nickName = "", gender = "", signature = "", avatar = "", cover = "", authId = "";
        String pushChannel;
        double lat, lon;
        boolean located;
    }

    static final class Note {
        int id, userId, width, height;
        String message, location, tag, image, thumb, dateTime;
        double lat, lon;
        boolean deleted;
        final Set<Integer> likes = new LinkedHashSet<Integer>();
    }

    static final class Comment {
        int id, noteId, userId, toCommentId, toCommentUser;
        String comment, dateTime;
    }

    static final class Notice {
        int id, toUserId, userId, noteId, commentId, toCommentUser;
        String type, comment, dateTime;
        boolean read;
    }

    static final class Chat {
        int id, userId;
        String message, dateTime;
        long seconds;
    }

    private final Map<Integer, User> users = new HashMap<Integer, User>();
    private final Map<String, Integer> tokens = new HashMap<String, Integer>();
    private final List<Note> notes = new ArrayList<Note>();
    private final List<Comment> comments = new ArrayList<Comment>();
    private final Set<String> follows = new LinkedHashSet<String>();
    private final Map<Integer, List<Integer>> favorites = new HashMap<Integer, List<Integer>>();
    private final List<Notice> notices = new ArrayList<Notice>();
    private final List<Chat> chats = new ArrayList<Chat>();
    private final Set<Integer> inChat = new LinkedHashSet<Integer>();
    private final Map<String, String> weChatTokens = new HashMap<String, String>();
    private final List<String> feedback = new ArrayList<String>();
    /** The addresses a password-reset mail went to. */
    private final List<String> resetMails = new ArrayList<String>();
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    private final File files;
    private final String background;
    private int nextId = 1;

    Backend() throws IOException {
        files = Files.createTempDirectory("deedau-static").toFile();
        files.deleteOnExit();
        background = "background_" + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date()) + ".png";
        write(new File(files, "background/" + background), png(new Color(255, 170, 0), 360, 640));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static byte[] png(Color color, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("errorcode", 0);
    }

    private static Response error(int code) throws JSONException {
        return Response.json(new JSONObject().put("errorcode", code));
    }

    private static <T> List<T> page(List<T> all, int page, int pageNum) {
        int from = Math.max(0, page - 1) * pageNum;
        if (pageNum <= 0 || from >= all.size()) return new ArrayList<T>();
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + pageNum)));
    }

    synchronized Response handle(Request r) throws Exception {
        String[] segments = r.path.replaceAll("^/|/$", "").split("/");
        String route = r.method + " " + r.path.replaceAll("/$", "");
        User me = r.token == null ? null : users.get(tokens.get(r.token));

        if (segments[0].equals("static")) return staticFile(r.path);
        if (segments[0].equals("sns")) return weChat(segments, r);
        if (segments[0].equals("maps")) return geocode(r);
        if (segments[0].equals("agreement") || segments[0].equals("privacy")) return page(segments[0].equals("agreement") ? "用户协议" : "隐私政策",
                "<p>地道是一个在地图上记录和分享笔记的应用。使用本应用即表示同意本页的条款。</p>");
        if (segments[0].equals("share")) return sharePage(r.intParam("noteId", -1));
        if (segments[0].equals("report")) return report(r);
        if (!segments[0].equals("api") || segments.length < 2) return Response.text(404, "text/plain; charset=utf-8", "not found");

        switch (route) {
            case "POST /api/register": return register(r);
            case "POST /api/login": return login(r);
            case "POST /api/forgotpwd":
                if (findByAccount(r.param("email"), r.param("mobile")) == null) return error(ERROR_BAD_REQUEST);
                resetMails.add(r.param("email"));
                return Response.json(ok());
            case "POST /api/thirdpartlogin": return thirdPartLogin(r);
            case "GET /api/background": return Response.json(new JSONObject().put("backgroundImage", background));
            case "GET /api/version": return Response.json(new JSONObject().put("versionCode", Integer.getInteger("deedau.server.versionCode", 1))
                    .put("versionName", System.getProperty("deedau.server.versionName", "1.0"))
                    .put("url", "https://app.example:443/download/").put("description", "新版本"));
            case "GET /api/tags": return tags();
            case "GET /api/notes/v3": return mapNotes(r, me);
            case "GET /api/notes/v2": return latestNotes(r, me);
            case "GET /api/recommend/notes": return noteList(page(visibleNotes(null), r.intParam("page", 1), r.intParam("pageNum", 6)), me);
            case "GET /api/search/user": return searchUsers(r, me);
            case "POST /api/feedback":
                feedback.add((me == null ? "" : me.id + ": ") + r.param("feedbackText", ""));
                return Response.json(ok());
            default: break;
        }
        if (segments[1].equals("getuserbyId") && segments.length > 2) return userById(Integer.parseInt(segments[2]));
        if (segments[1].equals("user") && segments.length > 3 && segments[2].equals("notes")) return userNotes(Integer.parseInt(segments[3]), r, me);
        if ((segments[1].equals("follower") || segments[1].equals("following")) && segments.length > 2) return followList(segments[1].equals("follower"), Integer.parseInt(segments[2]), r, me);
        if (route.equals("GET /api/note/" + (segments.length > 2 ? segments[2] : "")) && segments.length == 3 && !segments[2].equals("favorite")) return oneNote(Integer.parseInt(segments[2]), me);
        if (segments[1].equals("note") && segments.length > 3 && segments[2].equals("comment") && r.method.equals("GET")) return commentList(Integer.parseInt(segments[3]), r, me);

        if (me == null) return Response.text(ERROR_NOT_LOGGED_IN, "text/plain; charset=utf-8", "需要登录");
        switch (route) {
            case "POST /api/update/profile": return updateProfile(r, me);
            case "POST /api/changePwd":
                if (!me.passwd.equals(r.param("oldPwd"))) return error(ERROR_WRONG_OLD_PASSWORD);
                me.passwd = r.param("newPwd", me.passwd);
                return Response.json(ok());
            case "POST /api/logout":
                tokens.remove(r.token);
                return Response.json(ok());
            case "POST /api/follow": return follow(me, r.intParam("followingUserId", -1), true);
            case "POST /api/notfollow": return follow(me, r.intParam("followingUserId", -1), false);
            case "POST /api/note": return postNote(r, me);
            case "POST /api/note/favorite": return addFavorite(me, r.intParam("noteId", -1));
            case "GET /api/note/favorite": return favoriteList(r, me);
            case "GET /api/follow/notes": return noteList(page(visibleNotes(followingOf(me.id)), r.intParam("page", 1), r.intParam("pageNum", 6)), me);
            case "GET /api/notify/news": return noticeList(me, false, r.intParam("page", 1), r.intParam("pageNum", 6));
            case "GET /api/notify/likes": return noticeList(me, true, 1, Integer.MAX_VALUE);
            case "POST /api/notify/finish":
                for (Notice n : notices) if (n.toUserId == me.id) n.read = true;
                return Response.json(ok());
            case "POST /api/chat/enter":
                inChat.add(me.id);
                return Response.json(ok());
            case "POST /api/chat/leave":
                inChat.remove(me.id);
                return Response.json(ok());
            case "GET /api/chat/list": return chatList(r, me);
            case "POST /api/chat/add": return addChat(r, me);
            case "POST /api/update/location":
                me.lat = r.doubleParam("lat", me.lat);
                me.lon = r.doubleParam("lon", me.lon);
                me.located = true;
                return Response.json(ok());
            default: break;
        }
        if (segments[1].equals("note") && segments.length == 4 && (segments[2].equals("like") || segments[2].equals("unlike"))) return like(me, Integer.parseInt(segments[3]), segments[2].equals("like"));
        if (segments[1].equals("note") && segments.length == 4 && segments[2].equals("favorite") && r.method.equals("DELETE")) {
            List<Integer> mine = favorites.get(me.id);
            if (mine != null) mine.remove(Integer.valueOf(segments[3]));
            return Response.json(ok());
        }
        if (segments[1].equals("note") && segments.length == 4 && segments[2].equals("comment") && r.method.equals("POST")) return addComment(r, me, Integer.parseInt(segments[3]));
        if (segments[1].equals("note") && segments.length == 4 && segments[2].equals("comment") && r.method.equals("DELETE")) return deleteComment(me, Integer.parseInt(segments[3]));
        if (segments[1].equals("note") && segments.length == 3 && r.method.equals("DELETE")) {
            Note note = note(Integer.parseInt(segments[2]));
            if (note == null || note.userId != me.id) return error(ERROR_BAD_REQUEST);
            note.deleted = true;
            return Response.json(ok());
        }
        return Response.text(404, "text/plain; charset=utf-8", "not found");
    }

    // ---- accounts

    private User findByAccount(String email, String mobile) {
        for (User u : users.values()) {
            if (email != null && !email.isEmpty() && email.equalsIgnoreCase(u.email)) return u;
            if (mobile != null && !mobile.isEmpty() && mobile.equals(u.mobile)) return u;
        }
        return null;
    }

    private User newUser() {
        User u = new User();
        u.id = nextId++;
        users.put(u.id, u);
        return u;
    }

    private Response register(Request r) throws JSONException {
        String email = r.param("email", ""), mobile = r.param("mobile", ""), passwd = r.param("passwd", "");
        if ((email.isEmpty() && mobile.isEmpty()) || passwd.isEmpty()) return error(ERROR_BAD_REQUEST);
        if (findByAccount(email, mobile) != null) return error(ERROR_ACCOUNT_TAKEN);
        User u = newUser();
        u.email = email;
        u.mobile = mobile;
        u.passwd = passwd;
        u.nickName = "地道用户" + u.id;
        return Response.json(ok().put("userId", u.id));
    }

    private Response signedIn(User u, Request r) throws JSONException {
        if (r.param("pushChannel") != null) u.pushChannel = r.param("pushChannel");
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        Response response = Response.json(ok().put("userInfo", userInfo(u)));
        response.headers.put("token", token);
        return response;
    }

    private Response login(Request r) throws JSONException {
        User u = findByAccount(r.param("email"), r.param("mobile"));
        if (u == null || !u.passwd.equals(r.param("passwd"))) return error(ERROR_BAD_REQUEST);
        return signedIn(u, r);
    }

    private Response thirdPartLogin(Request r) throws JSONException {
        String authId = r.param("authId", "");
        if (authId.isEmpty()) return error(ERROR_BAD_REQUEST);
        User u = null;
        for (User each : users.values()) if (authId.equals(each.authId)) u = each;
        if (u == null) {
            u = newUser();
            u.authId = authId;
            u.thirdPartType = r.intParam("thirdPartType", 1);
            u.nickName = "地道用户" + u.id;
        }
        return signedIn(u, r);
    }

    private JSONObject userInfo(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("gender", u.gender).put("signature", u.signature).put("nickName", u.nickName)
                .put("avatar", u.avatar).put("cover", u.cover).put("userType", u.userType).put("email", u.email)
                .put("mobile", u.mobile).put("authId", u.authId).put("thirdPartType", u.thirdPartType);
    }

    private Response updateProfile(Request r, User me) throws Exception {
        if (r.param("nickName") != null && !r.param("nickName").isEmpty()) me.nickName = r.param("nickName");
        if (r.param("signature") != null) me.signature = r.param("signature");
        if (r.param("gender") != null && !r.param("gender").isEmpty()) me.gender = r.param("gender");
        for (String kind : new String[] {"avatar", "cover"}) {
            byte[] file = r.files.get(kind);
            if (file == null) continue;
            String name = kind + "_" + UUID.randomUUID().toString().substring(0, 8) + ".jpg";
            write(new File(files, me.id + "/" + kind + "/" + name), file);
            if (kind.equals("avatar")) me.avatar = name;
            else me.cover = name;
        }
        Response response = Response.json(ok().put("userInfo", userInfo(me)));
        response.headers.put("token", r.token);
        return response;
    }

    private boolean follows(int who, int whom) {
        return follows.contains(who + ">" + whom);
    }

    private Set<Integer> followingOf(int who) {
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (String f : follows) if (f.startsWith(who + ">")) ids.add(Integer.valueOf(f.substring(f.indexOf('>') + 1)));
        return ids;
    }

    private JSONObject listUser(User u, User me) throws JSONException {
        return new JSONObject().put("id", u.id).put("nickName", u.nickName).put("avatar", u.avatar).put("userType", u.userType)
                .put("gender", u.gender).put("signature", u.signature).put("cover", u.cover).put("email", u.email)
                .put("iFollow", me != null && follows(me.id, u.id));
    }

    private Response userById(int id) throws JSONException {
        User u = users.get(id);
        if (u == null) return error(ERROR_BAD_REQUEST);
        return Response.json(ok().put("userInfo", userInfo(u)));
    }

    private Response follow(User me, int whom, boolean on) throws JSONException {
        if (!users.containsKey(whom) || whom == me.id) return error(ERROR_BAD_REQUEST);
        if (on && follows.add(me.id + ">" + whom)) notify(whom, "follow", me.id, 0, 0, "", -1);
        if (!on) follows.remove(me.id + ">" + whom);
        return Response.json(ok());
    }

    private Response followList(boolean followers, int of, Request r, User me) throws JSONException {
        List<User> found = new ArrayList<User>();
        for (String f : follows) {
            String[] pair = f.split(">");
            int who = Integer.parseInt(pair[0]), whom = Integer.parseInt(pair[1]);
            if (followers && whom == of) found.add(users.get(who));
            if (!followers && who == of) found.add(users.get(whom));
        }
        Collections.reverse(found);
        JSONArray list = new JSONArray();
        for (User u : page(found, r.intParam("page", 1), r.intParam("pageNum", 20))) list.put(listUser(u, me));
        return Response.json(ok().put("userList", list));
    }

    private Response searchUsers(Request r, User me) throws JSONException {
        String key = r.param("searchKey", "");
        List<User> found = new ArrayList<User>();
        for (User u : users.values()) if (!key.isEmpty() && u.nickName.contains(key)) found.add(u);
        JSONArray list = new JSONArray();
        for (User u : page(found, r.intParam("page", 1), r.intParam("pageNum", 10))) list.put(listUser(u, me));
        return Response.json(ok().put("userList", list));
    }

    // ---- notes

    private Note note(int id) {
        for (Note n : notes) if (n.id == id) return n;
        return null;
    }

    /** Notes not deleted, newest first; only those of the given authors when some are given. */
    private List<Note> visibleNotes(Set<Integer> authors) {
        List<Note> found = new ArrayList<Note>();
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note n = notes.get(i);
            if (!n.deleted && (authors == null || authors.contains(n.userId))) found.add(n);
        }
        return found;
    }

    private int commentCount(Note n, int byUser) {
        int count = 0;
        for (Comment c : comments) if (c.noteId == n.id && (byUser < 0 || c.userId == byUser)) count++;
        return count;
    }

    private JSONObject noteJson(Note n, User me) throws JSONException {
        JSONArray tags = new JSONArray();
        if (n.tag != null && !n.tag.isEmpty()) tags.put(n.tag);
        JSONObject image = new JSONObject().put("url", n.image).put("thumUrl", n.thumb).put("width", n.width).put("height", n.height);
        List<Integer> mine = me == null ? null : favorites.get(me.id);
        return new JSONObject().put("id", n.id).put("userId", n.userId).put("message", n.message).put("location", n.location)
                .put("dateTime", n.dateTime).put("lat", n.lat).put("lon", n.lon).put("tags", tags)
                .put("images", new JSONArray().put(image)).put("commentNum", commentCount(n, -1)).put("likeNum", n.likes.size())
                .put("iLike", me != null && n.likes.contains(me.id)).put("iComment", me != null && commentCount(n, me.id) > 0)
                .put("iFollow", me != null && follows(me.id, n.userId)).put("iFavorite", mine != null && mine.contains(n.id));
    }

    private JSONArray usersOf(List<Note> list, User me) throws JSONException {
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (Note n : list) ids.add(n.userId);
        JSONArray result = new JSONArray();
        for (int id : ids) result.put(listUser(users.get(id), me));
        return result;
    }

    private Response noteList(List<Note> list, User me) throws JSONException {
        JSONArray json = new JSONArray();
        for (Note n : list) json.put(noteJson(n, me));
        return Response.json(ok().put("noteList", json).put("userList", usersOf(list, me)));
    }

    private Response postNote(Request r, User me) throws Exception {
        byte[] image = r.files.get("image"), thumb = r.files.get("thumbImage");
        String location = r.param("location", "");
        if (image == null || location.isEmpty()) return error(ERROR_BAD_REQUEST);
        Note n = new Note();
        n.id = nextId++;
        n.userId = me.id;
        n.message = r.param("message", "");
        n.location = location;
        n.tag = r.param("tags", "");
        n.lat = r.doubleParam("lat", 0);
        n.lon = r.doubleParam("lon", 0);
        n.width = r.intParam("width", 0);
        n.height = r.intParam("height", 0);
        n.dateTime = now();
        n.image = "note_" + n.id + ".jpg";
        n.thumb = "note_" + n.id + "_thumb.jpg";
        write(new File(files, me.id + "/images/" + n.image), image);
        write(new File(files, me.id + "/thumb/" + n.thumb), thumb != null ? thumb : image);
        notes.add(n);
        Set<String> channels = new LinkedHashSet<String>();
        for (User u : users.values()) if (u.pushChannel != null && !u.pushChannel.equals(me.pushChannel)) channels.add(u.pushChannel);
        for (String channel : channels) PushManager.deliver(channel, "{\"type\":\"recommend\"}");
        return Response.json(ok().put("noteId", n.id));
    }

    private Response oneNote(int id, User me) throws JSONException {
        Note n = note(id);
        if (n == null || n.deleted) return error(ERROR_NOTE_DELETED);
        List<Note> one = Collections.singletonList(n);
        return Response.json(ok().put("noteList", noteJson(n, me)).put("userList", usersOf(one, me)));
    }

    private Response like(User me, int noteId, boolean on) throws JSONException {
        Note n = note(noteId);
        if (n == null || n.deleted) return error(ERROR_NOTE_DELETED);
        if (on && n.likes.add(me.id)) notify(n.userId, "like", me.id, n.id, 0, "", -1);
        if (!on) n.likes.remove(me.id);
        return Response.json(ok().put("likeNum", n.likes.size()));
    }

    /** Notes whose points lie in the box of the two corners, given in either order. */
    private List<Note> inBox(Request r, String tag) {
        double lat1 = r.doubleParam("latFrom", -90), lat2 = r.doubleParam("latTo", 90);
        double lon1 = r.doubleParam("lonFrom", -180), lon2 = r.doubleParam("lonTo", 180);
        List<Note> found = new ArrayList<Note>();
        for (Note n : visibleNotes(null)) {
            if (n.lat >= Math.min(lat1, lat2) && n.lat <= Math.max(lat1, lat2) && n.lon >= Math.min(lon1, lon2)
                    && n.lon <= Math.max(lon1, lon2) && (tag == null || tag.isEmpty() || tag.equals(n.tag))) found.add(n);
        }
        return found;
    }

    /** The box's notes grouped into a 4 × 4 grid of cells, each cell's notes newest first. */
    private Response mapNotes(Request r, User me) throws JSONException {
        double lat1 = r.doubleParam("latFrom", -90), lat2 = r.doubleParam("latTo", 90);
        double lon1 = r.doubleParam("lonFrom", -180), lon2 = r.doubleParam("lonTo", 180);
        double south = Math.min(lat1, lat2), west = Math.min(lon1, lon2);
        double cellLat = Math.max(1e-9, Math.abs(lat1 - lat2) / 4), cellLon = Math.max(1e-9, Math.abs(lon1 - lon2) / 4);
        Map<String, List<Note>> cells = new java.util.LinkedHashMap<String, List<Note>>();
        List<Note> found = inBox(r, r.param("tags"));
        for (Note n : found) {
            String cell = Math.min(3, (int) ((n.lat - south) / cellLat)) + ":" + Math.min(3, (int) ((n.lon - west) / cellLon));
            if (!cells.containsKey(cell)) cells.put(cell, new ArrayList<Note>());
            cells.get(cell).add(n);
        }
        JSONArray noteList = new JSONArray(), gridList = new JSONArray();
        for (Map.Entry<String, List<Note>> cell : cells.entrySet()) {
            JSONArray cellNotes = new JSONArray();
            for (Note n : cell.getValue()) cellNotes.put(noteJson(n, me));
            noteList.put(new JSONObject().put("notes", cellNotes));
            String[] rc = cell.getKey().split(":");
            gridList.put(new JSONObject().put("lat", south + (Integer.parseInt(rc[0]) + 0.5) * cellLat)
                    .put("lon", west + (Integer.parseInt(rc[1]) + 0.5) * cellLon).put("count", cell.getValue().size()));
        }
        return Response.json(ok().put("noteList", noteList).put("userList", usersOf(found, me)).put("gridList", gridList));
    }

    private Response latestNotes(Request r, User me) throws JSONException {
        return noteList(page(inBox(r, r.param("tags")), r.intParam("page", 1), r.intParam("pageNum", 20)), me);
    }

    private Response userNotes(int userId, Request r, User me) throws JSONException {
        User u = users.get(userId);
        if (u == null) return error(ERROR_BAD_REQUEST);
        List<Note> all = visibleNotes(Collections.singleton(userId));
        Response response = noteList(page(all, r.intParam("page", 1), r.intParam("pageNum", 10)), me);
        JSONObject json = new JSONObject(new String(response.body, StandardCharsets.UTF_8));
        int followers = 0;
        for (String f : follows) if (f.endsWith(">" + userId)) followers++;
        List<Integer> favs = favorites.get(userId);
        json.put("userList", new JSONArray().put(listUser(u, me))).put("noteCount", all.size()).put("followerCount", followers)
                .put("followingCount", followingOf(userId).size()).put("favoriteCount", favs == null ? 0 : favs.size());
        return Response.json(json);
    }

    private Response addFavorite(User me, int noteId) throws JSONException {
        Note n = note(noteId);
        if (n == null || n.deleted) return error(ERROR_NOTE_DELETED);
        if (!favorites.containsKey(me.id)) favorites.put(me.id, new ArrayList<Integer>());
        if (!favorites.get(me.id).contains(noteId)) favorites.get(me.id).add(noteId);
        return Response.json(ok());
    }

    private Response favoriteList(Request r, User me) throws JSONException {
        List<Integer> mine = new ArrayList<Integer>(favorites.containsKey(me.id) ? favorites.get(me.id) : new ArrayList<Integer>());
        Collections.reverse(mine);
        JSONArray favoriteList = new JSONArray();
        List<Note> found = new ArrayList<Note>();
        for (int noteId : page(mine, r.intParam("page", 1), r.intParam("pageNum", 6))) {
            favoriteList.put(new JSONObject().put("noteId", noteId).put("userId", me.id));
            Note n = note(noteId);
            if (n != null && !n.deleted) found.add(n);
        }
        JSONObject json = new JSONObject(new String(noteList(found, me).body, StandardCharsets.UTF_8));
        return Response.json(json.put("favoriteList", favoriteList));
    }

    // ---- comments and notices

    private Response commentList(int noteId, Request r, User me) throws JSONException {
        JSONArray list = new JSONArray();
        Set<Integer> ids = new LinkedHashSet<Integer>();
        List<Comment> ofNote = new ArrayList<Comment>();
        for (Comment c : comments) if (c.noteId == noteId) ofNote.add(c);
        for (Comment c : page(ofNote, r.intParam("page", 1), r.intParam("pageNum", 100))) {
            list.put(new JSONObject().put("id", c.id).put("noteId", c.noteId).put("userId", c.userId).put("comment", c.comment)
                    .put("toCommentId", c.toCommentId).put("toCommentUser", c.toCommentUser).put("dateTime", c.dateTime));
            ids.add(c.userId);
            if (users.containsKey(c.toCommentUser)) ids.add(c.toCommentUser);
        }
        JSONArray userList = new JSONArray();
        for (int id : ids) userList.put(listUser(users.get(id), me));
        return Response.json(ok().put("comments", list).put("users", userList));
    }

    private Response addComment(Request r, User me, int noteId) throws JSONException {
        Note n = note(noteId);
        String text = r.param("comment", "");
        if (n == null || n.deleted) return error(ERROR_NOTE_DELETED);
        if (text.trim().isEmpty()) return error(ERROR_BAD_REQUEST);
        Comment c = new Comment();
        c.id = nextId++;
        c.noteId = noteId;
        c.userId = me.id;
        c.comment = text;
        c.toCommentId = r.intParam("toCommentId", -1);
        c.toCommentUser = r.intParam("toCommentUser", -1);
        c.dateTime = now();
        comments.add(c);
        notify(n.userId, "comment", me.id, noteId, c.id, text, c.toCommentUser);
        if (users.containsKey(c.toCommentUser) && c.toCommentUser != n.userId) notify(c.toCommentUser, "comment", me.id, noteId, c.id, text, c.toCommentUser);
        return Response.json(ok().put("commentId", c.id));
    }

    private Response deleteComment(User me, int commentId) throws JSONException {
        for (Comment c : comments) {
            Note n = note(c.noteId);
            if (c.id == commentId && (c.userId == me.id || (n != null && n.userId == me.id))) {
                comments.remove(c);
                return Response.json(ok());
            }
        }
        return error(ERROR_BAD_REQUEST);
    }

    /** Records a notice for a user (never for one's own acts) and pushes its kind to the user's device. */
    private void notify(int toUser, String type, int fromUser, int noteId, int commentId, String comment, int toCommentUser) {
        User to = users.get(toUser);
        if (to == null || toUser == fromUser) return;
        Notice n = new Notice();
        n.id = nextId++;
        n.toUserId = toUser;
        n.userId = fromUser;
        n.type = type;
        n.noteId = noteId;
        n.commentId = commentId;
        n.comment = comment;
        n.toCommentUser = toCommentUser;
        n.dateTime = now();
        notices.add(n);
        if (to.pushChannel != null) PushManager.deliver(to.pushChannel, "{\"type\":\"" + type + "\"}");
    }

    private Response noticeList(User me, boolean likes, int page, int pageNum) throws JSONException {
        List<Notice> mine = new ArrayList<Notice>();
        for (int i = notices.size() - 1; i >= 0; i--) {
            Notice n = notices.get(i);
            if (n.toUserId == me.id && (likes ? n.type.equals("like") : !n.type.equals("like") && !n.read)) mine.add(n);
        }
        JSONArray notifyList = new JSONArray();
        Set<Integer> userIds = new LinkedHashSet<Integer>();
        List<Note> noteRefs = new ArrayList<Note>();
        for (Notice n : page(mine, page, pageNum)) {
            notifyList.put(new JSONObject().put("id", n.id).put("type", n.type).put("userId", n.userId).put("noteId", n.noteId)
                    .put("commentId", n.commentId).put("comment", n.comment).put("toCommentUser", n.toCommentUser).put("dateTime", n.dateTime));
            userIds.add(n.userId);
            Note note = note(n.noteId);
            if (note != null && !noteRefs.contains(note)) noteRefs.add(note);
        }
        JSONArray userList = new JSONArray(), noteList = new JSONArray();
        for (int id : userIds) userList.put(listUser(users.get(id), me));
        for (Note note : noteRefs) noteList.put(noteJson(note, me));
        return Response.json(ok().put("notifyList", notifyList).put("userList", userList).put("noteList", noteList));
    }

    // ---- map chat

    private Response addChat(Request r, User me) throws JSONException {
        if (!inChat.contains(me.id)) inChat.add(me.id);
        Chat c = new Chat();
        c.id = nextId++;
        c.userId = me.id;
        c.message = r.param("message", "");
        c.seconds = System.currentTimeMillis() / 1000;
        c.dateTime = now();
        chats.add(c);
        return Response.json(ok().put("chatId", c.id));
    }

    /** Messages since startTime (seconds) from chatting users whose last place is in the box, oldest first. */
    private Response chatList(Request r, User me) throws JSONException {
        double lat1 = r.doubleParam("latFrom", -90), lat2 = r.doubleParam("latTo", 90);
        double lon1 = r.doubleParam("lonFrom", -180), lon2 = r.doubleParam("lonTo", 180);
        long since = (long) r.doubleParam("startTime", 0);
        JSONArray messages = new JSONArray(), chatUsers = new JSONArray();
        Set<Integer> shown = new LinkedHashSet<Integer>();
        for (Chat c : chats) {
            User u = users.get(c.userId);
            if (c.seconds < since || !u.located || u.lat < Math.min(lat1, lat2) || u.lat > Math.max(lat1, lat2)
                    || u.lon < Math.min(lon1, lon2) || u.lon > Math.max(lon1, lon2)) continue;
            messages.put(new JSONObject().put("id", c.id).put("userId", c.userId).put("message", c.message).put("dateTime", c.dateTime));
            if (shown.add(u.id)) chatUsers.put(new JSONObject().put("id", u.id).put("lat", u.lat).put("lon", u.lon)
                    .put("avatar", u.avatar).put("iFollow", follows(me.id, u.id)));
        }
        return Response.json(ok().put("chatList", new JSONArray().put(messages).put(chatUsers)));
    }

    // ---- tags, pages, files

    private Response tags() throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < TAG_KEYS.length; i++) {
            list.put(new JSONObject().put("key", TAG_KEYS[i]).put("tagText", TAG_TITLES[i]).put("iconx3Path", "")
                    .put("tagCircleBigx3Path", "").put("tagSquarex3Path", "").put("tagCircleSmallx3Path", ""));
        }
        return Response.json(ok().put("tagList", list));
    }

    private static Response page(String title, String body) {
        return Response.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Response sharePage(int noteId) {
        Note n = note(noteId);
        if (n == null || n.deleted) return page("地道", "<p>该条笔记已经被删除</p>");
        User u = users.get(n.userId);
        return page("地道 · " + html(u.nickName), "<img src=\"/static/" + n.userId + "/images/" + n.image + "\" style=\"max-width:100%\">"
                + "<p>" + html(n.message) + "</p><p>" + html(n.location) + " · " + n.dateTime + "</p>");
    }

    private Response report(Request r) {
        if (r.method.equals("POST")) {
            reports.add(new HashMap<String, String>(r.params));
            return page("举报", "<p>已收到您的举报，我们会尽快处理。</p>");
        }
        StringBuilder hidden = new StringBuilder();
        for (String key : new String[] {"reportUserId", "noteId", "commentId", "reportedUserId"}) {
            hidden.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(html(r.param(key, ""))).append("\">");
        }
        return page("举报", "<form method=\"post\" action=\"/report/\">" + hidden
                + "<p><label><input type=\"radio\" name=\"reason\" value=\"spam\" checked> 垃圾广告</label></p>"
                + "<p><label><input type=\"radio\" name=\"reason\" value=\"abuse\"> 辱骂攻击</label></p>"
                + "<p><label><input type=\"radio\" name=\"reason\" value=\"other\"> 其他</label></p>"
                + "<p><textarea name=\"detail\"></textarea></p><p><button type=\"submit\">提交</button></p></form>");
    }

    private Response staticFile(String path) throws IOException {
        File file = new File(files, path.substring("/static/".length()));
        if (path.contains("..") || !file.isFile()) return Response.text(404, "text/plain; charset=utf-8", "not found");
        Response r = new Response();
        r.contentType = path.endsWith(".png") ? "image/png" : "image/jpeg";
        r.body = Files.readAllBytes(file.toPath());
        return r;
    }

    // ---- outside services: WeChat sign-in and the geocoder

    private Response weChat(String[] segments, Request r) throws Exception {
        String last = segments[segments.length - 1];
        if (last.equals("access_token")) {
            // WeChat's access_token endpoint also requires appid, secret and grant_type and
            // rejects bad ones. This stub reads only the code and ignores the rest. The token it
            // issues also never expires here, even though the reply says 7200 seconds, unlike
            // WeChat, where it lapses after that time.
            String openId = WeChat.redeem(r.param("code", ""));
            if (openId == null) return Response.json(new JSONObject().put("errcode", 40029).put("errmsg", "invalid code"));
            String token = UUID.randomUUID().toString().replace("-", "");
            weChatTokens.put(token, openId);
            // WeChat's reply also carries refresh_token and scope. This stub sends only
            // access_token, expires_in and openid.
            return Response.json(new JSONObject().put("access_token", token).put("expires_in", 7200).put("openid", openId));
        }
        if (last.equals("userinfo")) {
            String openId = weChatTokens.get(r.param("access_token", ""));
            if (openId == null || !openId.equals(r.param("openid"))) return Response.json(new JSONObject().put("errcode", 40001).put("errmsg", "invalid token"));
            File head = new File(files, "wechat/" + openId + ".png");
            if (!head.isFile()) write(head, png(new Color(26, 173, 25), 96, 96));
            // The reply has sex fixed at 1 for every user, whereas WeChat reports each user's own
            // value. It also leaves out the province, city, country and privilege fields that
            // WeChat's userinfo reply includes.
            return Response.json(new JSONObject().put("openid", openId).put("nickname", WeChat.nickname()).put("sex", 1)
                    .put("headimgurl", "https://api.weixin.qq.com/static/wechat/" + openId + ".png"));
        }
        return Response.text(404, "text/plain; charset=utf-8", "not found");
    }

    private Response geocode(Request r) throws JSONException {
        String[] at = r.param("latlng", "").split(",");
        if (at.length != 2) return Response.json(new JSONObject().put("status", "INVALID_REQUEST").put("results", new JSONArray()));
        LatLng point = new LatLng(Double.parseDouble(at[0].trim()), Double.parseDouble(at[1].trim()));
        PoiInfo near = Places.byDistance(Places.all(), point).get(0);
        if (Places.metres(point, near.location) > 50000) return Response.json(new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray()));
        JSONArray results = new JSONArray()
                .put(new JSONObject().put("types", new JSONArray().put("point_of_interest")).put("formatted_address", near.city + near.district + near.address + near.name))
                .put(new JSONObject().put("types", new JSONArray().put("administrative_area_level_3")).put("formatted_address", near.city + near.district))
                .put(new JSONObject().put("types", new JSONArray().put("administrative_area_level_2")).put("formatted_address", near.city));
        return Response.json(new JSONObject().put("status", "OK").put("results", results));
    }
}
