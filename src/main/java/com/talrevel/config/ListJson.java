/*
 * Fetches note lists from the map notes server with AsyncHttpClient and turns the JSON replies
 * into MapNoteInfo and MomentNoteInfo objects. getMomentList sends a paged follow-feed request and
 * hands a 200 reply to parseNoteList, which writes notes and their authors through the ORMLite
 * managers held by DeeDauActivity and updates CircleFragment. getMapNoteList picks an endpoint by
 * NoteMode and routes a 200 reply either to parseMapNoteList, which fills commonMapNotes on a
 * background thread and places map markers, or to parseMapNoteListInDiscoverMode, which fills
 * pagedDiscoverMapNotes and shows the gallery. The parsed lists are static fields that callers
 * read through the getters once a reply has been parsed.
 */
package com.talrevel.config;

import android.util.Log;
import android.widget.Toast;

import com.talrevel.activity.CircleFragment;
import com.talrevel.activity.DeeDauActivity;
import com.talrevel.activity.MapEventListener;
import com.talrevel.activity.MapFragment;
import com.talrevel.db.MapNoteInfo;
import com.talrevel.db.MomentNoteInfo;
import com.talrevel.db.UserInfo;
import com.talrevel.util.BaseTools;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListJson
{
    /**
     * Only written by setTagFilter and read by getTagFilter; getMapNoteList takes its tag as a
     * parameter and does not read this field.
     */
    private static String tagFilter;
    /**
     * The mode decides both the endpoint and the parser in getMapNoteList: common mode uses the v3
     * path and parseMapNoteList, discover mode the v2 path and parseMapNoteListInDiscoverMode.
     */
    public enum NoteMode
    {
        NoteModeCommonMode,
        NoteModeDiscoverMode
    }
    
    /**
     * Passed to setTimeout on every client built here; AsyncHttpClient reads it as milliseconds,
     * so each request gets 5 seconds.
     */
    private static int timeOut = 5000;
    /**
     * Null until the first discover-mode parse, then replaced by a new list on each one, so it
     * only ever holds the last page parsed.
     */
    private static ArrayList<MapNoteInfo> pagedDiscoverMapNotes;    
    
    /**
     * Replaced by parseMapNoteList before its worker thread starts; null until the first
     * common-mode reply.
     */
    private static ArrayList<MapNoteInfo> commonMapNotes;

    /**
     * Sends nothing and runs no callback when the network is down or no user is logged in; page is
     * captured final so the handler can pass it on to parseNoteList.
     */
    public static void getMomentList(final  int page, int pageNum) throws Exception {
        if (BaseTools.isNetworkConnected(DeeDauActivity.context)) {

            AsyncHttpClient client = new AsyncHttpClient();
            String url = "https://mapnotes.example:443/api/follow/notes/";

            RequestParams params = new RequestParams();
            params.put("page", page);
            params.put("pageNum", pageNum);

            // The whole request is built inside this branch, so a logged-out user never reaches
            // the server; the token header is added only when the token is non-empty.
            if (UserInfoKeeper.isLogin()) {
                String tokenName = UserInfoKeeper.getToken();
                if (!tokenName.isEmpty()) {
                    client.addHeader("token", tokenName);
                }

                client.setTimeout(timeOut);
                client.get(url, params, new AsyncHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // A success callback with any other code leaves the body unread; onFinish
                        // still stops the refresh and loading indicators.
                        if (statusCode == 200) {
                            String json = new String(responseBody);
                            try {
                                // The "moment" notetype is what makes parseNoteList store the
                                // notes and call CircleFragment.updateMoment; page is recorded on
                                // every note built.
                                ListJson.parseNoteList(json, "moment", page);
                            } catch (Exception e) {
                                Log.e("DeeDau", "getMomentList onSuccess() Exception \n" + e.toString());
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Runs after either outcome, so the pull-to-refresh header and the list's
                        // loading footer are released whether the request succeeded or failed.
                        if (CircleFragment.momentRefreshLayout != null && CircleFragment.momentRefreshLayout.isRefreshing()) {
                            CircleFragment.momentRefreshLayout.refreshComplete();
                        }
                        if (CircleFragment.momentList != null) {
                            CircleFragment.momentList.finishLoading();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // The toast only appears for a failure during pull-to-refresh; a failed
                        // load of a further page is only logged.
                        if (CircleFragment.momentRefreshLayout != null && CircleFragment.momentRefreshLayout.isRefreshing()) {
                            CircleFragment.momentRefreshLayout.refreshComplete();
                            Toast.makeText(DeeDauActivity.context,"更新失败，请检查网络",Toast.LENGTH_SHORT).show();
                        }
                        Log.e("DeeDau", "getMomentList onFail \n" + error.toString());
                    }
                });
            }
        }
    }

    /**
     * notetype must not be null because isEmpty is called on it; zoomLevel is only copied onto the
     * parsed notes, while the zoom sent to the server comes from UserInfoKeeper.currentZoomLevel.
     */
    public static void getMapNoteList(final int page,int pageNum, final String notetype,final float zoomLevel,final NoteMode noteMode,String tag) throws Exception {
        if (!BaseTools.isNetworkConnected(DeeDauActivity.context)) {
            Log.e("DeeDau", "网络连接不可用，请检查网络!!!");
            return;
        }

         AsyncHttpClient client = new AsyncHttpClient();
         String url = "";
        // Any mode other than common, including discover, goes to the v2 path.
        if (noteMode == NoteMode.NoteModeCommonMode)
        {
            url ="https://mapnotes.example:443/api/notes/v3";
        }
        else
        {
            url = "https://mapnotes.example:443/api/notes/v2";
        }

         RequestParams params = new RequestParams();
        params.put("page", page);
        params.put("pageNum",pageNum);
        // The tags parameter is sent only for a non-empty tag, so null and "" both mean no tag
        // filter.
        if(tag!=null&&!tag.isEmpty()){
        	params.put("tags",tag);
        }
         // The test is on UserInfoKeeper.location, but the box comes from the screen corners: the
         // "from" values are the right-down corner and the "to" values the left-up corner; the
         // zoom is cast to int, so 15.7 is sent as 15.
         if (UserInfoKeeper.location != null) {
             params.put("lonFrom", UserInfoKeeper.screenRightDown.longitude);
             params.put("latFrom", UserInfoKeeper.screenRightDown.latitude);
             params.put("lonTo", UserInfoKeeper.screenLeftUp.longitude);
             params.put("latTo", UserInfoKeeper.screenLeftUp.latitude);
             params.put("zoomLevel", (int)UserInfoKeeper.currentZoomLevel);
         } else {
             Log.e("DeeDau", "getCommonMapNotes no UserInfoKeeper ");
             params.put("lonFrom", "113.6074568351347");
             params.put("lonTo", "113.1963707353062");
             params.put("latFrom", "21.95083785765932");
             params.put("latTo", "22.44563906101865");
             params.put("zoomLevel","10.09626869563684");
         }
         // An empty notetype leaves out sortBy; the same notetype is still passed to the parser
         // and stored on each note.
         if (!notetype.isEmpty()) {
             params.put("sortBy", notetype);
         }

         // Unlike getMomentList, a logged-out user still gets a request here, just without the
         // token header.
         if (UserInfoKeeper.isLogin()) {
             String tokenName = UserInfoKeeper.getToken();
             if (!tokenName.isEmpty()) {
                 client.addHeader("token", tokenName);
             }
         }

         client.setTimeout(timeOut);
         client.get(url,params,new AsyncHttpResponseHandler(){
             @Override
             public void onStart() {
                 // This flag marks a map note request as in flight until it succeeds or fails.
                 MapEventListener.isLoadingMapNote = true;
             }

             @Override
             public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                 // The flag is cleared before parsing starts, so it drops even when parsing throws
                 // or the code is not 200.
                 MapEventListener.isLoadingMapNote = false;
                 if (statusCode == 200) {
                     String json = new String(responseBody);
                     try
                     {
                        // The same mode chosen for the endpoint picks the parser, so a v3 reply is
                        // always read by parseMapNoteList and a v2 reply by the discover parser.
                        if (noteMode == NoteMode.NoteModeCommonMode)
                        {
                           ListJson.parseMapNoteList(json, notetype, page, zoomLevel);
                        }
                        else if (noteMode == NoteMode.NoteModeDiscoverMode)
                       {
                          ListJson.parseMapNoteListInDiscoverMode(json, notetype, page, zoomLevel);
                       }
                     } catch (Exception e) {
                         // Exceptions thrown by either parser end here and are logged along with
                         // the raw body; nothing is retried.
                         Log.e("DeeDau", "getCommonMapNotes (hot,new) onSuccess() Exception \n" + e.toString() + "\njson" + new String(responseBody));
                     }
                 }
             }

             @Override
             public void onFinish() {

             }

             @Override
             public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                 // Clearing the flag on failure as well keeps a failed request from leaving map
                 // note loading marked as busy.
                 MapEventListener.isLoadingMapNote = false;
                 Log.e("DeeDau", "getCommonMapNotes (hot,new) onFailure() \n" + error.toString());
             }
         });
     }

    /**
     * Parses a common-mode reply on a new background thread. commonMapNotes is replaced before the
     * thread starts, so getCommonMapNotes returns an empty list until parsing fills it; parses of
     * overlapping replies run one at a time, each into its own list.
     */
    public static void parseMapNoteList(final String json, final String notetype, final int page, final float zoomLevel) throws Exception{
        // The thread adds to the local list, so if another reply replaces commonMapNotes first,
        // this thread's notes stay in its own list and are not seen through getCommonMapNotes.
        final ArrayList<MapNoteInfo> notes = commonMapNotes = new ArrayList<MapNoteInfo>();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                // Locking on ListJson.class makes parses from overlapping replies run one after
                // another, so clearing the map and the shared marker lists is not interleaved.
                synchronized (ListJson.class) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // noteList is an array of grid entries, each holding its own "notes"
                        // array; noteList, userList and gridList must all be present or
                        // JSONException ends the parse before the map is cleared.
                        JSONArray noteInfoArray= jsonObject.getJSONArray("noteList");
                        JSONArray userArray = jsonObject.getJSONArray("userList");
                        Log.i( " Grid Array = " , jsonObject.getJSONArray("gridList").toString());
                        // The map is cleared before the new markers are added, so markers from an
                        // earlier reply do not stay on screen.
                        if (MapFragment.baiduMap!=null) {
                            MapFragment.baiduMap.clear();
                        }

                        // gridsInfo and markersInfo are shared with MapEventListener; they are
                        // created on first use and emptied on every later parse, so they hold only
                        // this reply's notes.
                        if (MapEventListener.gridsInfo == null) {
                            MapEventListener.gridsInfo = new ArrayList<MapNoteInfo>();
                        } else {
                            MapEventListener.gridsInfo.clear();
                        }
                        if (MapEventListener.markersInfo == null) {
                            MapEventListener.markersInfo = new ArrayList<MapNoteInfo>();
                        } else {
                            MapEventListener.markersInfo.clear();
                        }
                        // A grid whose notes array is empty adds nothing and is skipped.
                        for (int i = 0; i < noteInfoArray.length(); i++) {
                            JSONObject noteInfo= noteInfoArray.getJSONObject(i);
                            JSONArray noteArray=noteInfo.getJSONArray("notes");
                            if (noteArray.length() > 0) {
                                for (int j = 0; j < noteArray.length(); j++) {
                                    JSONObject noteArrayitem = noteArray.getJSONObject(j);
                                    //笔记内容
                                    String message = noteArrayitem.getString("message");
                                    //位置信息
                                    String location = noteArrayitem.getString("location");
                                    //时间
                                    String datetime = noteArrayitem.getString("dateTime");
                                    //评论数
                                    int commentnum = noteArrayitem.getInt("commentNum");
                                    //点赞数
                                    int likenum = noteArrayitem.getInt("likeNum");
                                    //用户id
                                    int userIdInNote = noteArrayitem.getInt("userId");
                                    //笔记id
                                    int noteid = noteArrayitem.getInt("id");
                                    //是否点赞
                                    boolean ilike = noteArrayitem.getBoolean("iLike");
                                    //是否评论
                                    boolean icomment = noteArrayitem.getBoolean("iComment");
                                    //是否关注
                                    boolean ifollow = noteArrayitem.getBoolean("iFollow");
                                    //是否收藏
                                    boolean ifavorite = noteArrayitem.getBoolean("iFavorite");
                                    // Only the first tag is kept; a note with no tags gets "".
                                    String tag = "";
                                    if (noteArrayitem.getJSONArray("tags").length()>0) {
                                        tag = noteArrayitem.getJSONArray("tags").getString(0);
                                    }
                                    // Stays "" when no user is logged in; otherwise "true" or
                                    // "false" by comparing the note's userId with the logged-in
                                    // user's id.
                                    String isMyNote = "";
                                    if (UserInfoKeeper.isLogin()) {
                                        if (userIdInNote == Integer.valueOf(UserInfoKeeper.userId)) {
                                            isMyNote = "true";
                                        } else {
                                            isMyNote = "false";
                                        }
                                    }
                                    //纬度
                                    String strLat = noteArrayitem.getString("lat");
                                    //经度
                                    String strLon = noteArrayitem.getString("lon");
                                    //图片信息
                                    JSONArray imageArray = noteArrayitem.getJSONArray("images");
                                    // Only the first image is used, so each note needs at least
                                    // one image; an empty images array makes getJSONObject(0)
                                    // throw and stops the whole parse.
                                    String thumbUrl = imageArray.getJSONObject(0).getString("thumUrl");
                                    String picUrl = imageArray.getJSONObject(0).getString("url");
                                    String imageWidth = imageArray.getJSONObject(0).getString("width");
                                    String imageHeight = imageArray.getJSONObject(0).getString("height");

                                    String picAbUrl = "";
                                    String picThumbUrl = "";
                                    String avatarUrl = "";
                                    String nickName = "";
                                    int userType = 0;
                                    // Linear search of userList for the note's author: a note with
                                    // userId 42 takes nickName, userType and avatar from the entry
                                    // whose id is 42 and stops at the first match; with no match
                                    // nickName and avatarUrl stay "" and userType 0.
                                    for (int k = 0; k < userArray.length(); k++) {
                                        JSONObject userArrayitem = userArray.getJSONObject(k);
                                        int userInfoId = userArrayitem.getInt("id");
                                        if(userIdInNote == userInfoId){
                                            userType = userArrayitem.getInt("userType");
                                            nickName = userArrayitem.getString("nickName");
                                            String userImage = userArrayitem.getString("avatar");
                                            String genderStr = userArrayitem.getString("gender");
                                            String signatureStr = userArrayitem.getString("signature");
                                            String email = userArrayitem.getString("email");
                                            String coverStr = userArrayitem.getString("cover");
                                            Boolean iAttention = Boolean.valueOf(userArrayitem.getBoolean("iFollow"));
                                            if (coverStr == null || coverStr.isEmpty()) {
                                                coverStr = "";
                                            } else {
                                                coverStr = "https://mapnotes.example:443/static/" + userInfoId + "/cover/" + coverStr;
                                            }
                                            // The avatar path is built only for a non-empty name,
                                            // e.g. user 42 with avatar "a.jpg" gives
                                            // ".../static/42/avatar/a.jpg"; otherwise avatarUrl
                                            // stays "".
                                            if (userImage!=null && !userImage.isEmpty()) {
                                                avatarUrl = "https://mapnotes.example:443/static/" + userIdInNote + "/avatar/" + userImage;
                                            }
                                            break;
                                        }
                                    }

                                    // The thumbnail and full image paths both sit under the note
                                    // author's id, in the thumb and images folders.
                                    if (thumbUrl!=null && picUrl!=null) {
                                        picThumbUrl = "https://mapnotes.example:443/static/" + userIdInNote + "/thumb/" + thumbUrl;
                                        picAbUrl = "https://mapnotes.example:443/static/" + userIdInNote + "/images/" + picUrl;
                                    }

                                    // Counts, page and flags are passed as strings, such as
                                    // likenum 3 as "3" and ilike as "true"; lat and lon stay the
                                    // raw strings from the JSON.
                                    MapNoteInfo noteitem = new MapNoteInfo(noteid, page + "", message, picAbUrl, location, datetime,
                                            picThumbUrl, likenum + "", commentnum + "", ilike + "", icomment + "", userIdInNote + "", nickName, userType, avatarUrl, "", isMyNote, ifavorite + "",
                                            ifollow + "", notetype, imageHeight, imageWidth, strLat, strLon, zoomLevel, tag);
                                    // Every note goes into notes; the branch below then sends only
                                    // the first note of a grid to markersInfo and addMarker, and
                                    // only when notetype equals "defaut" ignoring case, while
                                    // every other note goes to gridsInfo and addGridMarker, so a
                                    // three-note grid under "defaut" yields one marker and two
                                    // grid markers.
                                    notes.add(noteitem);
                                    // 每个栅格加一个主图片
                               if (notetype.equalsIgnoreCase("defaut") && j == 0)
                               {
                                  MapEventListener.markersInfo.add(noteitem);

                                        MapEventListener.addMarker(noteitem);
                               }
                               else
                               {
                                   MapEventListener.gridsInfo.add(noteitem);

                                        MapEventListener.addGridMarker(noteitem);
                               }
                                }
                            }
                        }
                    }  catch (JSONException e) {
                        // Notes added before the failing entry stay in the list and on the map;
                        // the rest of the reply is dropped.
                        Log.e("DeeDau", "parse map note list fail\n" + e.toString());
                    }
                }
            }
        }).start();
    }

    //地图、列表模式分页笔记列表解析
    public static void parseMapNoteListInDiscoverMode(String json, String notetype, int page, float zoomLevel) throws Exception{
        // Runs directly on the caller's thread, unlike the common-mode parse, and a JSONException
        // here propagates to the response handler's catch.
        JSONObject jsonObject = new JSONObject(json);
        JSONArray notesArray = jsonObject.getJSONArray("noteList");
        JSONArray userArray = jsonObject.getJSONArray("userList");
        // A new list is made before the loop, so a parse that throws partway leaves
        // getPagedDiscoverMapNotes returning only the notes read so far.
        pagedDiscoverMapNotes= new ArrayList<MapNoteInfo>();
        for (int i = 0; i < notesArray.length(); i++) {
            JSONObject notesArrayItem =  notesArray.getJSONObject(i);
            int noteUserId = notesArrayItem.getInt("userId");
            String tag = "";
            if (notesArrayItem.getJSONArray("tags").length()>0) {
                tag = notesArrayItem.getJSONArray("tags").getString(0);
            }
            // The note is built inside the author lookup, so a note whose userId has no entry in
            // userList is skipped entirely, unlike common mode, which keeps it with empty author
            // fields.
            for (int j = 0; j < userArray.length(); j++) {
                JSONObject usersArrayItem = userArray.getJSONObject(j);
                int userId = usersArrayItem.getInt("id");
                if (noteUserId != userId) {
                    continue;
                }

                System.out.println("noteUserId == userId" + usersArrayItem.toString());

                int noteid = notesArrayItem.getInt("id");
                String message = notesArrayItem.getString("message");
                JSONArray imageArray = notesArrayItem.getJSONArray("images");
                // Only the first image is read; an empty images array throws JSONException and
                // ends the parse.
                String imageUrl = imageArray.getJSONObject(0).getString("url");
                String imageWidth = imageArray.getJSONObject(0).getString("width");
                String imageHeight = imageArray.getJSONObject(0).getString("height");
                String thumbUrl = imageArray.getJSONObject(0).getString("thumUrl");
                // Both paths use the matched user's id, which equals the note's userId here, e.g.
                // ".../static/42/thumb/" followed by the thumbnail name.
                thumbUrl = "https://mapnotes.example:443/static/" + userId + "/thumb/" + thumbUrl;
                imageUrl = "https://mapnotes.example:443/static/" + userId + "/images/" + imageUrl;
                String location = notesArrayItem.getString("location");
                String dateTime = notesArrayItem.getString("dateTime");
                int commentNum = notesArrayItem.getInt("commentNum");
                int likeNum = notesArrayItem.getInt("likeNum");
                boolean iLike =notesArrayItem.getBoolean("iLike");
                boolean iComment = notesArrayItem.getBoolean("iComment");
                String nickName = usersArrayItem.getString("nickName");
                String avatarUrl = usersArrayItem.getString("avatar");
                // The prefix is added whenever the value is non-null, so an empty avatar still
                // yields a path ending in "/avatar/".
                if (avatarUrl != null)
                {
                    avatarUrl = "https://mapnotes.example:443/static/" + userId + "/avatar/" + avatarUrl;
                }
                // getString gives the numeric id as decimal text, e.g. 42 becomes "42", which is
                // then compared with UserInfoKeeper.getUserId().
                boolean isMyNote = usersArrayItem.getString("id").equals(UserInfoKeeper.getUserId());
                boolean iFavorite = notesArrayItem.getBoolean("iFavorite");
                boolean isAttentioned = usersArrayItem.getBoolean("iFollow");
                // Coordinates are read as doubles and turned back into strings below, so 22.5 is
                // stored as "22.5", whereas the common-mode parser keeps the JSON's own text.
                double lat = notesArrayItem.getDouble("lat");
                double lon = notesArrayItem.getDouble("lon");
                int userType = usersArrayItem.getInt("userType");
                MapNoteInfo noteInfo = new MapNoteInfo(noteid,page+"",message,imageUrl,location,dateTime,thumbUrl,likeNum+"",
                    commentNum+"",iLike+"",iComment+"",userId+"",nickName,userType, avatarUrl,"",isMyNote+"",iFavorite+"",isAttentioned+"",notetype,
                    imageHeight,imageWidth,lat+"",lon+"",zoomLevel,tag);
                pagedDiscoverMapNotes.add(noteInfo);
                // Ends the author search once the note has been added, so a note is added at most
                // once even if userList repeats an id.
                break;
            }
        }
        // Called after the loop whether or not any note was added, so the gallery is shown even
        // for an empty page.
        MapEventListener.showGallery();
    }

    

    /**
     * Stores only notes whose notetype is "moment" (ignoring case); for any other notetype it
     * still upserts authors but keeps no notes and does not call updateMoment.
     */
    public static void parseNoteList(String json, String notetype, int page) throws Exception {
        // During pull-to-refresh every cached moment row is deleted and loading is re-enabled
        // before the reply is read, so the first page replaces the cache; the deletion stands even
        // if the JSON then fails to parse.
        if (CircleFragment.momentRefreshLayout!=null) {
            if (CircleFragment.momentRefreshLayout.isRefreshing()) {
                DeleteBuilder<MomentNoteInfo, Integer> deleteBuilder = DeeDauActivity.momentmgr.deleteBuilder();
                deleteBuilder.delete();
                CircleFragment.momentList.resumeLoad();
            }
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray noteArray = jsonObject.getJSONArray("noteList");
            JSONArray userArray = jsonObject.getJSONArray("userList");
            // An empty page calls removeLoad and skips updateMoment; a non-empty page always goes
            // through the loop below.
            if (noteArray.length()==0) {
                CircleFragment.momentList.removeLoad();
            } else {
                for (int i = 0; i < noteArray.length(); i++) {
                    JSONObject noteArrayitem = noteArray.getJSONObject(i);
                    //笔记内容
                    String message = noteArrayitem.getString("message");
                    //位置信息
                    String location = noteArrayitem.getString("location");
                    //时间
                    String datetime = noteArrayitem.getString("dateTime");
                    //纬度
                    String strLat = noteArrayitem.getString("lat");
                    //经度
                    String strLon = noteArrayitem.getString("lon");
                    //评论数
                    int commentnum = noteArrayitem.getInt("commentNum");
                    //点赞数
                    int likenum = noteArrayitem.getInt("likeNum");
                    //用户id
                    int userid = noteArrayitem.getInt("userId");
                    //笔记id
                    int noteid = noteArrayitem.getInt("id");
                    //是否点赞
                    boolean ilike = noteArrayitem.getBoolean("iLike");
                    //是否评论
                    boolean icomment = noteArrayitem.getBoolean("iComment");
                    //是否关注
                    boolean ifollow = noteArrayitem.getBoolean("iFollow");
                    //是否收藏
                    boolean ifavorite = noteArrayitem.getBoolean("iFavorite");
                    //图片信息
                    JSONArray imageArray = noteArrayitem.getJSONArray("images");
                    String imageUrl = imageArray.getJSONObject(0).getString("url");
                    String imageWidth = imageArray.getJSONObject(0).getString("width");
                    String imageHeight = imageArray.getJSONObject(0).getString("height");
                    String thumbUrl = imageArray.getJSONObject(0).getString("thumUrl");
                    String tag = "";
                    if (noteArrayitem.getJSONArray("tags").length() > 0) {
                        tag = noteArrayitem.getJSONArray("tags").getString(0);
                    }


                    String picUrl = "";
                    String picThumbUrl = "";
                    String nickName = "";
                    String userImageRealUrl = "";
                    String isMyNote = "";
                    // Stays "" when logged out; otherwise "true" or "false" depending on whether
                    // the author is the logged-in user.
                    if (UserInfoKeeper.isLogin()) {
                        if (userid == Integer.valueOf(UserInfoKeeper.userId)) {
                            isMyNote = "true";
                        } else {
                            isMyNote = "false";
                        }
                    }
                    // Image paths are built from the author's id, e.g. user 42 with image "p.jpg"
                    // gives ".../static/42/images/p.jpg".
                    if (imageUrl != null) {
                        picUrl = "https://mapnotes.example:443/static/" + userid + "/images/" + imageUrl;
                    }

                    if (thumbUrl != null && picUrl != null) {
                        picThumbUrl = "https://mapnotes.example:443/static/" + userid + "/thumb/" + thumbUrl;
                    }


                    // Notes carry only a userId, so the author's details come from the matching
                    // userList entry; when no entry matches, nickName and the avatar URL stay "".
                    for (int j = 0; j < userArray.length(); j++) {
                        JSONObject userArrayitem = userArray.getJSONObject(j);
                        int userinfoid = userArrayitem.getInt("id");

                        //User JSON与Note JSON是分开的，Note里的详细信息只有UserId，想要获取头像、昵称需要在usersList中根据UserId进行查询
                        if (userid != userinfoid) {
                            continue;
                        }

                        int userType = userArrayitem.getInt("userType");
                        nickName = userArrayitem.getString("nickName");
                        String userImageUrl = userArrayitem.getString("avatar");
                        String genderStr = userArrayitem.getString("gender");
                        String signatureStr = userArrayitem.getString("signature");
                        String coverUrlStr = userArrayitem.getString("cover");
                        String email = userArrayitem.getString("email");
                        boolean iattention = userArrayitem.getBoolean("iFollow");
                        String coverUrl = "";
                        if (userImageUrl != null && !userImageUrl.isEmpty()) {
                            userImageRealUrl = "https://mapnotes.example:443/static/" + userid + "/avatar/" + userImageUrl;
                        }
                        if (coverUrlStr == null || coverUrlStr.isEmpty()) {
                            coverUrl = "";
                        } else {
                            coverUrl = "https://mapnotes.example:443/static/" + userinfoid + "/cover/" + coverUrlStr;
                        }
                        // Every note causes its author to be written through
                        // usermgr.createOrUpdate, so an author with three notes on the page is
                        // written three times, each time with the same values.
                        UserInfo userInfo = new UserInfo();
                        userInfo.avatar = userImageRealUrl;
                        userInfo.nickname = nickName;
                        userInfo.userType = userType;
                        userInfo.userid = userid;
                        userInfo.gender = genderStr;
                        userInfo.signature = signatureStr;
                        userInfo.cover = coverUrl;
                        userInfo.email = email;
                        userInfo.isIAttentioned = iattention + "";
                        userInfo.isAttentionedMe = "unknow";
                        DeeDauActivity.usermgr.createOrUpdate(userInfo);
                        break;
                    }

                    // The booleans are turned into the "true"/"false" strings that MomentNoteInfo
                    // takes.
                    String ilikestr = "false";
                    String icommentstr = "false";

                    if (ilike) {
                        ilikestr = "true";
                    }
                    if (icomment) {
                        icommentstr = "true";
                    }

                    // Notes are deduplicated by noteid: one already stored is neither stored again
                    // nor appended to momentData, so reloading a page that was already cached adds
                    // nothing.
                    if (notetype.equalsIgnoreCase("moment")) {
                        QueryBuilder<MomentNoteInfo, Integer> queryBuilder = DeeDauActivity.momentmgr.queryBuilder();
                        Where<MomentNoteInfo, Integer> where = queryBuilder.where();
                        where.eq("noteid", noteid);
                        List<MomentNoteInfo> list = queryBuilder.query();
                        if (list.size() == 0) {
                            MomentNoteInfo noteitem = new MomentNoteInfo(noteid, page + "", message, picUrl, location, datetime,
                                picThumbUrl, likenum + "", commentnum + "", ilikestr, icommentstr, userid + "", nickName, userImageRealUrl, "", isMyNote, ifavorite + "",
                                ifollow + "", notetype, imageHeight, imageWidth, strLat, strLon, tag);
                            DeeDauActivity.momentmgr.createOrUpdate(noteitem);
                            if (CircleFragment.momentData != null) {
                                CircleFragment.momentData.add(noteitem);
                            }
                        }
                    }
                }
                // The list view is updated once after the whole page has been processed rather
                // than once per note.
                if (notetype.equalsIgnoreCase("moment")) {
                    CircleFragment.updateMoment();
                }

            }
        } catch (JSONException e) {
            // Only JSONException is caught here; database exceptions from the managers propagate
            // to the caller.
            Log.e("DeeDau", "ListJson parseNote Exception\n" + e.toString());
        }
    }

    
    /**
     * May return a list that a background parse is still filling, and returns null before the
     * first common-mode parse.
     */
    public static ArrayList<MapNoteInfo>getCommonMapNotes(){
        return commonMapNotes;
    }
    /**
     * Null until the first discover-mode parse.
     */
    public static ArrayList<MapNoteInfo> getPagedDiscoverMapNotes() {
        return pagedDiscoverMapNotes;
    }
    public static String getTagFilter() {
        return tagFilter;
    }

    /**
     * Stores the tag for later reads only; getMapNoteList and the parsers do not read this field.
     */
    public static void setTagFilter(String tag){
        tagFilter=tag;
    }
}
