/*
 * Shows another user's profile: a header with avatar, nickname, signature, gender, counters and a
 * follow button, above a paged, pull-to-refresh list of that user's notes. onCreate reads the user
 * id, follow state and nickname from the launching intent, builds the views, then sends two
 * asynchronous requests, one for a page of notes with counters and one for the user record. Each
 * response handler parses JSON into fields of the activity and then calls updateView, which draws
 * the header from whichever source is ready. Load-more, refresh and the failure handler share the
 * page field, and the list and adapter share notesInfos.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevel.adapter.MeListAdapter;
import com.talrevel.config.JsonList;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.NoteInfo;
import com.talrevel.db.UserInfo;
import com.talrevel.deedau.R;
import com.talrevel.views.MyCustomPtrFrameLayout;
import com.talrevel.views.PullToRefresh.PullableListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.hdodenhof.circleimageview.CircleImageView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the header's stat areas and as the pull-to-refresh handler for
 * the notes list.
 */
public class OthersActivity extends Activity implements View.OnClickListener, PtrHandler{
    private CircleImageView userAvatar;
    private TextView nickName;
    private ImageView vipView;
    private TextView sign;
    private TextView followerText;
    private TextView friendsText;
    private TextView footText;
    private ImageView genderImage;

    private TextView titleText;
    /**
     * Set only by parseUserInfo, and read by updateView only while no notes are loaded.
     */
    private UserInfo selectedUserInfo;
    /**
     * These header strings start empty rather than null, so calls such as genderStr.equals and
     * footNumStr.equals work before any response arrives; parseUserNoteList later overwrites them
     * from the note owner's entry and the counters.
     */
    private String nickNameStr = "";
    private String genderStr = "";
    private String avatarStr = "";
    private String signStr = "";
    private String followersNumStr = "";
    private String friendsNumStr = "";
    private String footNumStr = "";

    private String userId;
    /**
     * Holds "true", "false" or null; when the intent gives none, parseUserNoteList fills it from a
     * note's iFollow flag.
     */
    private String isAttentioned;

    private List<NoteInfo> notesInfos;

    private MeListAdapter notesAdapter;
    private PullableListView notesList;

    /**
     * 1-based number of the last requested note page; pageNum is the page size sent with each
     * request, 10 notes.
     */
    private int page = 1;
    private int pageNum = 10;

    private MyCustomPtrFrameLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_me);

        // Extras are read as plain strings; if getExtras returns null, the NullPointerException is
        // caught here and userId stays null.
        try {
            Bundle extras = getIntent().getExtras();
            userId = (String) extras.get("userid");
            isAttentioned = (String) extras.get("attention");
            nickNameStr = (String) extras.get("nickname");
            if (userId != null) {
                Log.i("DeeDau","OthersActivity get userid success "+userId);
            } else {
                Log.w("DeeDau","OthersActivity get userid fail ");
            }
        } catch (Exception e) {
            Log.e("DeeDau", "Others Activity userid Exception: "+e.toString());
        }

        initViews();

        // Both requests are sent back to back and can answer in either order, so updateView has to
        // cope with either arriving first. If userId is not numeric, Integer.valueOf throws after
        // the notes request was already queued, so only the user-info request is skipped.
        try {
            getUserNoteList(1, userId, pageNum);
            getUserInfoByID(Integer.valueOf(userId));
        } catch (Exception e) {
            Log. e("DeeDau", "Others Activity getUserNoteList Exception: "+e.toString());
        }

        // parseUserNoteList may call this again once the follow state is learned from a note.
        initActionBar();
    }

    @SuppressLint("ResourceAsColor")
    private void initViews() {
        userAvatar = (CircleImageView)findViewById(R.id.meHeadImage);
        nickName = (TextView)findViewById(R.id.meNickName);
        vipView = (ImageView)findViewById(R.id.vipIcon);
        sign = (TextView)findViewById(R.id.meSign);
        followerText = (TextView)findViewById(R.id.meFollowersNum);
        friendsText = (TextView)findViewById(R.id.meFriendsNum);
        footText = (TextView)findViewById(R.id.meFootNum);
        genderImage  = (ImageView)findViewById(R.id.meGender);

        LinearLayout headLayout = (LinearLayout)findViewById(R.id.meHeadLayout);
        headLayout.setOnClickListener(this);
        // onClick tells the areas apart by view id, so the local names here have no effect:
        // meFollowersLayout opens FollowersActivity and meFriendsLayout opens AttentionedActivity.
        LinearLayout friendLayout = (LinearLayout)findViewById(R.id.meFollowersLayout);
        friendLayout.setOnClickListener(this);
        LinearLayout followerLayout = (LinearLayout)findViewById(R.id.meFriendsLayout);
        followerLayout.setOnClickListener(this);
        LinearLayout footLayout = (LinearLayout)findViewById(R.id.meFootLayout);
        footLayout.setOnClickListener(this);

        LinearLayout favoriteLayout = (LinearLayout)findViewById(R.id.meFavoriteLayout);
        favoriteLayout.setVisibility(View.GONE);
        ImageView tempView = (ImageView)findViewById(R.id.meFavoriteTemp);
        tempView.setVisibility(View.GONE);

        notesList = (PullableListView)findViewById(R.id.meMyNotes);
        // The adapter keeps this list instance; later parsing fills it in place and calls
        // notifyDataSetChanged instead of swapping it.
        notesInfos = new ArrayList<NoteInfo>();
        notesAdapter = new MeListAdapter(DeeDauActivity.context, notesInfos, notesList);
        notesList.setAdapter(notesAdapter);
        notesList.setOnLoadListener(new PullableListView.OnLoadListener() {
            @Override
            public void onLoad(PullableListView pullableListView) {
                Log.d("DeeDau","load my notes");
                // The page counter moves forward before the request is sent and is rolled back if
                // the request fails.
                page ++;
                try {
                    getUserNoteList(page, userId, pageNum);
                } catch (Exception e) {
                    Log.e("DeeDau", "FavoriteActivity onCreate()\n" + e.toString());
                }
            }
        });

        refreshLayout = (MyCustomPtrFrameLayout)findViewById(R.id.meSwipeRefreshLayout);
        // Pull-down gestures are routed through checkCanDoRefresh and onRefreshBegin below.
        refreshLayout.setPtrHandler(this);
    }

    @SuppressLint("NewApi")
    private void initActionBar() {
        RelativeLayout layout_bar = (RelativeLayout)findViewById(R.id.layout_title);
        ImageView menuImageView = (ImageView)layout_bar.findViewById(R.id.img_back);
        menuImageView.setVisibility(View.VISIBLE);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleText = (TextView)findViewById(R.id.txt_title);
        titleText.setText(nickNameStr);

        final TextView attentionTextView = (TextView)layout_bar.findViewById(R.id.txt_right);
        if (UserInfoKeeper.isLogin()) {
            attentionTextView.setTextColor(Color.rgb(255, 170, 0));
            attentionTextView.setVisibility(View.VISIBLE);
            // Only the exact string "true" shows the unfollow label; null, empty or "false" show
            // the follow label.
            if ("true".equals(isAttentioned)) {
                attentionTextView.setText("取消关注");
            } else {
                attentionTextView.setText("关注");
            }
            attentionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    TextView textView = (TextView)v;
                    // The label currently shown, not isAttentioned, decides which call is made, so
                    // the label has to stay in step with the last action that succeeded.
                    if (textView.getText().toString().equals("关注")) {
                        try {
                            // The field and label change only if followUser returns without
                            // throwing.
                            JsonList.followUser(userId);
                            isAttentioned = "true";
                            attentionTextView.setText("取消关注");
                        } catch (Exception e) {
                            Log.e("DeeDau",e.toString());
                        }
                    } else {
                        try {
                            JsonList.notfollowUser(userId);
                            isAttentioned = "false";
                            attentionTextView.setText("关注");
                        } catch (Exception e) {
                            Log.e("DeeDau", e.toString());
                        }
                    }

                    // The follow state is copied into every loaded note so that the adapter's rows
                    // match the header button. The label flips only when the follow call did not
                    // throw.
                    for (int i = 0; i < notesInfos.size(); i++) {
                        NoteInfo noteInfo = notesInfos.get(i);
                        noteInfo.isAttentioned = isAttentioned;
                    }
                    notesAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void updateView() {
        // With notes loaded, the header uses the strings parseUserNoteList copied from the note
        // owner's user entry; otherwise it falls back to selectedUserInfo from getUserInfoByID,
        // and if neither is ready nothing changes. Example: a user with no notes gets an empty
        // noteList, so only the second branch ever draws their header.
        if (!notesInfos.isEmpty()) {
            // An empty avatarStr means no avatar URL was built, and the view keeps its current
            // image.
            if (avatarStr != null && !avatarStr.isEmpty()) {
                // RGB_565 stores two bytes per pixel instead of four, and IN_SAMPLE_INT decodes
                // with an integer subsampling factor, which keeps avatar bitmaps small in memory.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.me_avatar).showImageOnFail(R.drawable.me_avatar_border)
                        .cacheInMemory(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
                ImageLoader.getInstance().displayImage(avatarStr, userAvatar, options);
            }
            if (signStr != null) {
                sign.setText(signStr);
            } else {
                sign.setText("");
            }
            if (nickNameStr != null) {
                nickName.setText(nickNameStr);
                titleText.setText(nickNameStr);
            }
            if (friendsNumStr != null) {
                friendsText.setText(friendsNumStr);
            }
            if (followersNumStr != null) {
                followerText.setText(followersNumStr);
            }
            if (footNumStr != null) {
                footText.setText(footNumStr);
            }
            // Any gender value other than "male", the empty default included, shows the female
            // icon.
            if (genderStr.equals("male")) {
                genderImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_male));
            } else {
                genderImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_female));
            }
        } else if (selectedUserInfo != null) {
            // Copies the record into the header strings so that onClick can pass them to
            // OthersInfoActivity even when no notes exist.
            avatarStr = selectedUserInfo.avatar;
            signStr = selectedUserInfo.signature;
            genderStr = selectedUserInfo.gender;

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.me_avatar)
                    .showImageOnFail(R.drawable.me_avatar_border)
                    .cacheInMemory(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            ImageLoader.getInstance().displayImage(selectedUserInfo.avatar, userAvatar, options);
            if (selectedUserInfo.gender.equals("male")) {
                genderImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_male));
            } else {
                genderImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.icon_female));
            }

            // The counters come only from the notes response, so they keep their empty defaults
            // until it arrives.
            if (friendsNumStr != null) {
                friendsText.setText(friendsNumStr);
            }
            if (followersNumStr != null) {
                followerText.setText(followersNumStr);
            }
            if (footNumStr != null) {
                footText.setText(footNumStr);
            }
            nickName.setText(selectedUserInfo.nickname);
            // The title uses nickNameStr, taken from the intent or from a parsed note, while the
            // nickname view uses the record's own nickname.
            titleText.setText(nickNameStr);
            // This activity only ever shows vipView and never hides it.
            if (selectedUserInfo.userType == 1) {
                vipView.setVisibility(View.VISIBLE);
            }
            sign.setText(selectedUserInfo.signature);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBarSettingMenu:{
                Intent setting = new Intent(OthersActivity.this,SettingActivity.class);
                startActivity(setting);
                break;
            }
            // Passes the cached header strings, which stay empty until a response has filled them.
            case R.id.meHeadLayout:{
                Intent intent = new Intent(OthersActivity.this,OthersInfoActivity.class);
                intent.putExtra("signature", signStr);
                intent.putExtra("avatar", avatarStr);
                intent.putExtra("nickname", nickNameStr);
                intent.putExtra("gender",genderStr);
                startActivity(intent);
                break;
            }
            case R.id.meFootLayout:{
                // footNumStr stays "" until a notes response sets the note count, so the map
                // screen can't open before then.
                if (footNumStr.equals("")) {
                    Log.w("DeeDau","footNumStr "+ footNumStr);
                    break;
                }
                Intent intent = new Intent(OthersActivity.this,MapFootActivity.class);
                intent.putExtra("nickname", nickNameStr);
                intent.putExtra("userid", userId);
                intent.putExtra("footnum", footNumStr);
                startActivity(intent);
                break;
            }
            case R.id.meFriendsLayout:{
                Intent intent = new Intent(OthersActivity.this,AttentionedActivity.class);
                intent.putExtra("userid",userId);
                intent.putExtra("nickname",nickNameStr);
                startActivity(intent);
                break;
            }
            case R.id.meFollowersLayout:{
                Intent intent = new Intent(OthersActivity.this,FollowersActivity.class);
                intent.putExtra("userid",userId);
                intent.putExtra("nickname",nickNameStr);
                startActivity(intent);
                break;
            }
        }

    }

    /**
     * Requests one page of the user's notes. A token header is added only for a logged-in user
     * with a non-empty token. The handler captures the page argument, so each response is parsed
     * for the page it asked for and not for the current field value.
     */
    public void getUserNoteList(final int page, String userid, int pageNum) throws Exception {
        AsyncHttpClient client = new AsyncHttpClient();
        String API_URL = "https://app-server.example:443/api/user/notes/" + userid + "/";
        RequestParams params = new RequestParams();

        params.put("page", page);
        params.put("pageNum", pageNum);
        params.put("id", userid);

        if (UserInfoKeeper.isLogin()) {
            String tokenName = UserInfoKeeper.getToken();
            if(!tokenName.isEmpty()){
                client.addHeader("token", tokenName);
            }
        }

        client.get(API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                // Both indicators stop before the status is checked, so a success with a status
                // other than 200 also ends the spinners; only 200 bodies are parsed.
                refreshLayout.refreshComplete();
                notesList.finishLoading();
                if (statusCode == 200) {
                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    String json = new String(responseBody);
                    try {
                        parseUserNoteList(json, "mynote", page);
                    } catch (Exception e) {
                        Log.e("DeeDau","OthersActivity json failed" + e.toString());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                Log.e("DeeDau", "服务器连接失败: " + error.getMessage());
                // Rolls back only if no other request has moved the counter since. Example:
                // load-more raises page from 2 to 3 and that request fails, so page returns to 2;
                // if a refresh had already reset page to 1, the failed page-3 request leaves it at
                // 1.
                if (page == OthersActivity.this.page) {
                    OthersActivity.this.page--;
                }
                refreshLayout.refreshComplete();
                notesList.finishLoading();
            }
        });
    }

    /**
     * Turns one notes response into NoteInfo rows and updates the counters and header strings.
     * Page 1 replaces the list and re-enables load-more; later pages append to it. notetype is
     * stored unchanged in each note.
     */
    public void parseUserNoteList(String json, String notetype, int page) throws Exception {
        if (page == 1) {
            notesInfos.clear();
            notesList.resumeLoad();
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray noteArray = jsonObject.getJSONArray("noteList");
            JSONArray userArray = jsonObject.getJSONArray("userList");
            // The counters are overwritten by every page, so the latest response wins.
            int followerNum = jsonObject.getInt("followerCount");
            int friendsNum = jsonObject.getInt("followingCount");
            int footNum = jsonObject.getInt("noteCount");
            footNumStr = ""+footNum;
            followersNumStr = "" + followerNum;
            friendsNumStr = "" +  friendsNum;
            // An empty page turns off further load-more; a refresh turns it back on through
            // resumeLoad when page 1 is parsed.
            if (noteArray.length() == 0) {
                notesList.removeLoad();
            }
            for (int i = 0; i < noteArray.length(); i ++) {
            /* item自带 */
                JSONObject noteArrayitem = noteArray.getJSONObject(i);
                String message = noteArrayitem.getString("message");
                String location = noteArrayitem.getString("location");
                String datetime = noteArrayitem.getString("dateTime");
                String strLat = noteArrayitem.getString("lat");
                String strLon = noteArrayitem.getString("lon");
                int commentnum = noteArrayitem.getInt("commentNum");
                int likenum = noteArrayitem.getInt("likeNum");
                int userid = noteArrayitem.getInt("userId");
                int noteid = noteArrayitem.getInt("id");
                boolean ilike = noteArrayitem.getBoolean("iLike");
                boolean icomment = noteArrayitem.getBoolean("iComment");
                boolean ifollow = noteArrayitem.getBoolean("iFollow");
                boolean ifavorite = noteArrayitem.getBoolean("iFavorite");

                JSONArray imageArray = noteArrayitem.getJSONArray("images");
                // Only the first image of a note is used. A note with an empty images array throws
                // a JSONException, and that ends parsing of the page; the notes already added
                // from it are shown.
                String imageUrl = imageArray.getJSONObject(0).getString("url");
                String imageWidth = imageArray.getJSONObject(0).getString("width");
                String imageHeight = imageArray.getJSONObject(0).getString("height");
                String thumbUrl = imageArray.getJSONObject(0).getString("thumUrl");

                String picThumbUrl = "";
                String picUrl = "";
            /* user info */
                String nickName = "";
                String userImageUrl = "";
                String gender = "";
                String signature = "";
                String userImageRealUrl = "";
                int userinfoid = -1;
                int userType = 0;

                // The follow state is filled from a note only while it is still null or empty, and
                // initActionBar runs again so the button label matches. Once it is set, later
                // notes and pages don't change it.
                if (isAttentioned == null || isAttentioned.isEmpty()) {
                    isAttentioned = ""+ifollow;
                    initActionBar();
                }

                String isMyNote = "";
                // Compares the logged-in id with this profile's userId, not with the note's author
                // id, so every note in a response gets the same value.
                if (UserInfoKeeper.isLogin()) {
                    if (UserInfoKeeper.userId.equals(userId)) {
                        isMyNote = "true";
                    } else {
                        isMyNote = "false";
                    }
                } else {
                    isMyNote = "false";
                }

                // picUrl is still "" at this point, so only thumbUrl decides. Both paths put the
                // note author's numeric id before the folder and file name; for example, author 42
                // and file a.jpg give a path ending in 42/images/a.jpg.
                if (thumbUrl !=null && picUrl != null ) {
                    picThumbUrl = "https://app-server.example:443/static/" + userid + "/thumb/"+thumbUrl;
                }
                if (imageUrl != null ) {
                    picUrl ="https://app-server.example:443/static/" + userid + "/images/" +imageUrl;
                }

            /* get from user info */
                for (int j = 0; j < userArray.length(); j++) {
                    JSONObject userArrayitem = userArray.getJSONObject(j);
                    userinfoid = userArrayitem.getInt("id");
                    if (userid != userinfoid) {
                        continue;
                    }
                    userType = userArrayitem.getInt("userType");

                    nickName = userArrayitem.getString("nickName");
                    userImageUrl = userArrayitem.getString("avatar");
                    gender = userArrayitem.getString("gender");
                    signature = userArrayitem.getString("signature");

                    // An empty avatar name leaves userImageRealUrl, and so avatarStr, empty, which
                    // updateView treats as having no avatar.
                    if ( userImageUrl != null && !userImageUrl.isEmpty()) {
                        userImageRealUrl =
                                "https://app-server.example:443/static/" + userid + "/avatar/" + userImageUrl;
                    }
                    avatarStr = userImageRealUrl;
                    nickNameStr = nickName;
                    genderStr = gender;
                    signStr = signature;
                    break;
                }

                String ilikestr = "false";
                String icommentstr = "false";
                if (ilike)
                    ilikestr = "true";
                if (icomment)
                    icommentstr = "true";

                // Any note whose author has userType 1 shows the VIP icon.
                if (userType == 1)
                    vipView.setVisibility(View.VISIBLE);

                // Each note stores its page number as a string, and the numeric counts and flags
                // are turned into the strings the adapter takes.
                NoteInfo noteitem = new NoteInfo(noteid,"" + page , message, picUrl,location, datetime, picThumbUrl,
                        ""+likenum, ""+commentnum, ilikestr, icommentstr, ""+ userid, nickName, userType,
                        userImageRealUrl,"", isMyNote, ifavorite+"",
                        ifollow+"", notetype, imageHeight, imageWidth, strLat, strLon, "");
                if (notesInfos!=null) {
                    notesInfos.add(noteitem);
                } else {
                    notesInfos = new ArrayList<NoteInfo>();
                    notesInfos.add(noteitem);
                }

            }
            // Normally a change notification is enough because the adapter shares notesInfos; a
            // new adapter is built only if none exists.
            if (notesAdapter != null) {
                notesAdapter.notifyDataSetChanged();
            } else {
                notesAdapter = new MeListAdapter(DeeDauActivity.context, notesInfos, notesList);
                notesList.setAdapter(notesAdapter);
            }

            // Runs only after a page has parsed in full; the JSONException path below refreshes
            // the list without redrawing the header.
            updateView();
        } catch (JSONException e) {
            Log.e("DeeDau","json favorite parse failed" + e.getMessage());
            // Shows the notes added before the failing item, and any counters set before the
            // failure are kept as well.
            notesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests the user record. Only a 200 body is parsed; a failure is only logged and leaves
     * selectedUserInfo as it was.
     */
    public void getUserInfoByID(int userid) throws Exception
    {
        String API_URL = "https://app-server.example:443/api/getuserbyId/" + userid + "/";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        if (UserInfoKeeper.isLogin()) {
            String tokenName = UserInfoKeeper.getToken();
            if (!tokenName.isEmpty()) {
                client.addHeader("token", tokenName);
            }
        }
        client.get(API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (statusCode == 200) {
                    String json = new String(responseBody);
                    try {
                        parseUserInfo(json);
                    } catch (Exception e) {
                        Log.e("DeeDau", "UserInfoFragment json failed" + e.toString());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("DeeDau", "服务器连接失败: " + error.getMessage());
            }
        });
    }

    private void parseUserInfo(String jsonString) throws Exception
    {
        JSONObject object = new JSONObject(jsonString);

        JSONObject jsonObject = object.getJSONObject("userInfo");
        if (jsonObject != null) {
            int userID = jsonObject.getInt("id");
            // These values are read and thrown away, but each call still throws a JSONException if
            // its key is missing, which ends parsing and is logged by the caller.
            jsonObject.getInt("thirdPartType");
            jsonObject.getString("authId");
            jsonObject.getString("mobile");
            String gender = jsonObject.getString("gender");
            String cover = jsonObject.getString("cover");
            String email = jsonObject.getString("email");
            String userType = jsonObject.getString("userType");
            String avatar = jsonObject.getString("avatar");

            String signature = jsonObject.getString("signature");
            String nickName = jsonObject.getString("nickName");

            // The path uses the userId from the intent, not the parsed id, and unlike
            // parseUserNoteList the URL is built even when the avatar name is empty.
            avatar = "https://app-server.example:443/static/" + userId + "/avatar/" + avatar;

            // userType arrives as a string; Integer.valueOf throws on a non-numeric value, which
            // ends parsing before selectedUserInfo is set.
            selectedUserInfo = new UserInfo(userID, email, gender, nickName, signature, avatar, cover,
                    "", "", "", "", "", Integer.valueOf(userType));
        }
        System.out.println(jsonString);
        // updateView reads the record only while no notes are loaded, so a record that arrives
        // after the first notes page leaves the header as the notes drew it.
        updateView();
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View content, View header) {
        return (notesList.getAdapter().getCount() > 0) && (notesList.getFirstVisiblePosition() == 0) && (notesList.getChildAt(0).getTop() == 0);
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
        Log.d("DeeDau", "refresh my notes");
        // Resetting to 1 makes parseUserNoteList clear the old rows and re-enable load-more when
        // the response arrives.
        page = 1;
        try {
            getUserNoteList(page, userId, pageNum);
        } catch (Exception e) {
            Log.e("DeeDau", "FavoriteActivity onCreate()\n" + e.toString());
        }
    }
}
