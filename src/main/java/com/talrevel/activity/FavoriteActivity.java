/*
 * Shows the signed-in user's favorite notes in a paged list that supports pull-down refresh and
 * pull-up loading. Both gestures set the shared page counter and call getFavoriteList, which sends
 * a GET with page and pageNum and, when logged in, a token header. A successful response goes to
 * parseFavoriteNoteList. That method either replaces or extends favoriteNoteInfos, notifies the
 * adapter, and then either ends the load or removes pull-up loading once the last page is reached.
 * Network and HTTP failures close whichever gesture is active; a failed pull-up also steps the
 * page counter back.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.adapter.ListAdapter;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.NoteInfo;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.talrevel.views.MyCustomPtrFrameLayout;
import com.talrevel.views.PullToRefresh.PullableListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteActivity extends Activity{

    private RelativeLayout titleLayout;
    private PullableListView favoriteList;
    private MyCustomPtrFrameLayout favoriteRefresh;
    private List<NoteInfo> favoriteNoteInfos;
    private ListAdapter favoriteAdapter;
    /**
     * Current page, shared by both gestures. Pull-down resets it to 1, pull-up increments it, and
     * failures decrement it so the same page is asked for again.
     */
    private int page = 0;
    /**
     * Page size sent to the server and also the end-of-data threshold: a response with fewer
     * favorites than this ends pull-up loading.
     */
    private final int pageNum = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run first: it calls requestWindowFeature before setContentView, and
        // initActionBar can only find the title view once the content view is set.
        initViews();
        initActionBar();
    }

    private void initActionBar() {
        titleLayout = (RelativeLayout) findViewById(R.id.layout_title);
        TextView title = (TextView) titleLayout.findViewById(R.id.txt_title);
        title.setText("我的收藏");
    }

    @SuppressLint("ResourceAsColor")
    private void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.simple_note_list);
        favoriteList = (PullableListView) findViewById(R.id.simpleList);
        favoriteNoteInfos = new ArrayList<NoteInfo>();
        // The adapter is built over favoriteNoteInfos; the parser changes that list and then calls
        // notifyDataSetChanged.
        favoriteAdapter = new ListAdapter(this, favoriteNoteInfos);
        favoriteList.setAdapter(favoriteAdapter);
        favoriteRefresh = (MyCustomPtrFrameLayout) findViewById(R.id.simpleListRefresh);
        favoriteList.setOnLoadListener(new PullableListView.OnLoadListener() {
            @Override
            public void onLoad(PullableListView pullToRefreshLayout) {
                try {
                    // 加载操作
                    page ++;
                    getFavoriteList(page, pageNum);
                }catch (Exception e){
                    Log.e("DeeDau", "FavoriteActivity onCreate()\n" + e.toString());
                }
            }
        });
        favoriteRefresh.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The adapter count is checked first, so getChildAt(0) is only reached when the
                // list has rows; refresh is allowed only when the first row sits exactly at the
                // top.
                return (favoriteList.getAdapter().getCount() > 0 && favoriteList.getFirstVisiblePosition() == 0
                        && favoriteList.getChildAt(0).getTop() == 0);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Restarts paging from page 1, so the next pull-up asks for page 2.
                page = 1;
                // Re-enables pull-up loading, which the parser may have removed when it saw the
                // last page.
                favoriteList.resumeLoad();
                try {
                    getFavoriteList(page, pageNum);
                } catch (Exception e) {
                    Log.e("DeeDau", "FavoriteActivity onCreate()\n" + e.toString());
                }
            }
        });
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, so each menu selection counts as handled, not only home.
        return true;
    }

    /**
     * With no network, an active pull-to-refresh is ended and reported with a toast; a pull-up
     * load in progress is ended and its page rolled back.
     */
    public void getFavoriteList(int page,int pageNum) throws Exception {
        // The page parameter shadows the field, so the rollback below uses this.page. For example,
        // if a pull-up raised the field to 3 and there is no network, it goes back to 2 and the
        // next pull-up asks for 3 again.
        if (!BaseTools.isNetworkConnected(DeeDauActivity.context)) {
            // 网络错误
            Log.e("DeeDau", "网络连接不可用，请检查网络!!!");
            // Whichever gesture started the request is the one closed here: an active refresh is
            // completed, otherwise the pull-up load is finished.
            if (favoriteRefresh.isRefreshing()) {
                favoriteRefresh.refreshComplete();
                Toast.makeText(FavoriteActivity.this, "网络故障，更新收藏失败！", Toast.LENGTH_SHORT).show();
            } else {
                this.page--;
                favoriteList.finishLoading();
            }
        }else {

            AsyncHttpClient client = new AsyncHttpClient();
            String url = "https://notes.example:443/api/note/favorite/";
            RequestParams params = new RequestParams();
            // The token header is added only for a logged-in user with a non-empty token;
            // otherwise the request goes out without it.
            if (UserInfoKeeper.isLogin()) {
                String tokenName = UserInfoKeeper.getToken();
                if (!tokenName.isEmpty()) {
                    client.addHeader("token", tokenName);
                }
            }
            params.put("page", page);
            params.put("pageNum", pageNum);

            client.get(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Only status 200 is parsed. Parser exceptions other than JSONException arrive
                    // here and are only logged.
                    if (statusCode == 200) {
                        String result = new String(responseBody);
                        try {
                            parseFavoriteNoteList(result, "favorite");
                        } catch (Exception e) {
                            Log.e("DeeDau", "favorite list json failed.   " + e.toString());
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                    // Mirrors the no-network branch, using the outer field to roll back a failed
                    // pull-up page.
                    if (favoriteRefresh.isRefreshing()) {
                        favoriteRefresh.refreshComplete();
                        Toast.makeText(FavoriteActivity.this, "更新收藏失败！", Toast.LENGTH_SHORT).show();
                    } else {
                        FavoriteActivity.this.page--;
                        favoriteList.finishLoading();
                    }
                }
            });
        }
    }

    /**
     * Callers must keep the refresh state unchanged until this runs, because it decides whether to
     * replace or append. Every note must have at least one image, or getJSONObject(0) throws and
     * the rest of the page is dropped; the list then shows what was parsed.
     */
    public void parseFavoriteNoteList(String result, String noteType) throws Exception {

        try {
            // The refresh state decides between modes: during a refresh the old entries are
            // cleared and replaced, and during a pull-up the new entries are appended.
            if (favoriteRefresh.isRefreshing()) {
                favoriteRefresh.refreshComplete();
                favoriteNoteInfos.clear();
            }

            JSONObject jsonObject = new JSONObject(result);
            JSONArray noteJsonArray = jsonObject.getJSONArray("noteList");
            JSONArray mFavoriteJsonArray = jsonObject.getJSONArray("favoriteList");
            JSONArray userJsonArray = jsonObject.getJSONArray("userList");
            // Collects the ids of the notes in this response so the favorites loop below can find
            // favorites that have no matching note.
            int mNoteIds[] = new int[noteJsonArray.length()];

            for (int i = 0; i < noteJsonArray.length(); i++) {
                JSONObject mNoteJson = noteJsonArray.getJSONObject(i);

                String message = mNoteJson.getString("message");
                String location = mNoteJson.getString("location");
                String datetime = mNoteJson.getString("dateTime");
                String strLat = mNoteJson.getString("lat");
                String strLon = mNoteJson.getString("lon");

                int commentnum = mNoteJson.getInt("commentNum");
                int likenum = mNoteJson.getInt("likeNum");
                int userid = mNoteJson.getInt("userId");
                int noteid = mNoteJson.getInt("id");
                boolean ilike = mNoteJson.getBoolean("iLike");
                boolean icomment = mNoteJson.getBoolean("iComment");
                boolean ifollow = mNoteJson.getBoolean("iFollow");
                boolean ifavorite = mNoteJson.getBoolean("iFavorite");
                JSONArray mImageJsonArray = mNoteJson.getJSONArray("images");
                // Only the first image is used for the picture URL, size and thumbnail.
                String imageUrl = mImageJsonArray.getJSONObject(0).getString("url");
                String imageWidth = mImageJsonArray.getJSONObject(0).getString("width");
                String imageHeight = mImageJsonArray.getJSONObject(0).getString("height");
                String thumUrl = mImageJsonArray.getJSONObject(0).getString("thumUrl");

                // Takes the first tag, or leaves the tag empty when the tags array is empty.
                String tag = "";
                if (mNoteJson.getJSONArray("tags").length() > 0) {
                    tag = mNoteJson.getJSONArray("tags").getString(0);
                }
                String picThumbUrl = "";
                String picUrl = "";
                String nickName = "";
                String userImageRealUrl = "";
                String isMyNote = "false";
                int userType = 0;

                // Full picture and thumbnail URLs are built from the author's user id plus the
                // file name, under the images or thumb folder.
                if (imageUrl != null) {
                    picUrl = "https://notes.example:443/static/" + userid + "/images/" + imageUrl;
                }
                if (thumUrl != null && picUrl != null) {
                    picThumbUrl = "https://notes.example:443/static/" + userid + "/thumb/" +  thumUrl;
                }

                // Linear search of userList for the author. The first match supplies the type,
                // nickname and avatar; with no match the nickname stays empty and the type stays
                // 0.
                for(int j=0;j<userJsonArray.length();j++){
                    JSONObject userinfo = userJsonArray.getJSONObject(j);
                    int userinfoid = userinfo.getInt("id");
                    if(userid == userinfoid){
                        userType = userinfo.getInt("userType");
                        nickName = userinfo.getString("nickName");
                        String userImageUrl = userinfo.getString("avatar");//.头像地址.
                        if (userImageUrl != null && !userImageUrl.isEmpty()) {
                            userImageRealUrl = "https://notes.example:443/static/" + userid + "/avatar/" + userImageUrl;
                        }
                        break;
                    }

                }
                // NoteInfo takes these flags as the strings "true"/"false".
                String ilikestr = "false";
                String icommentstr = "false";
                if(ilike){
                    ilikestr="true";
                }
                if(icomment){
                    icommentstr="true";
                }
                NoteInfo note = new NoteInfo(noteid, "", message, picUrl,
                        location, datetime, picThumbUrl, likenum + "",
                        commentnum + "", ilikestr,icommentstr,
                        userid+"", nickName, userType,
                        userImageRealUrl, "", isMyNote,
                        ifavorite + "",ifollow+"",noteType, imageHeight,
                        imageWidth, strLat, strLon, tag);

                mNoteIds[i] = noteid;
                if (favoriteNoteInfos != null) {
                    favoriteNoteInfos.add(note);
                }
            }

            Log.w("DeeDau", "favorite length: " +mFavoriteJsonArray.length() + " note length " + noteJsonArray.length() + "noteids " + mNoteIds.length);

            // 收藏中已找不到对应笔记的，以 "delete" 占位加入列表.
            for(int i=0;i<mFavoriteJsonArray.length();i++){
                boolean isDeleted = true;
                JSONObject mNoteJson = mFavoriteJsonArray.getJSONObject(i);
                int noteid = mNoteJson.getInt("noteId");
                // The scan does not stop at the first match; any match clears isDeleted.
                for(int k=0;k<mNoteIds.length;k++){
                    if(noteid == mNoteIds[k]){
                        isDeleted = false;
                    }
                }
                if(isDeleted){
                    NoteInfo note = new NoteInfo(noteid, "", "delete", "delete",
                            "delete", "delete", "delete", "delete",
                            "delete", "delete","delete",
                            "delete", "delete", 0,
                            "delete","", "delete",
                            "delete","delete",noteType, "delete",
                            "delete", "delete", "delete", "");
                    if (favoriteNoteInfos != null) {
                        favoriteNoteInfos.add(note);
                    }
                }
            }



            if (favoriteAdapter != null) {
                favoriteAdapter.notifyDataSetChanged();
                // End of data is judged by the favorite count, not the note count. With pageNum 6,
                // a response of 4 favorites removes pull-up loading, while 6 only finishes this
                // load.
                if (mFavoriteJsonArray.length() < pageNum) {
                    // 如果下解析的数小于设定的数值则认为已经到达最后一页.
                    favoriteList.removeLoad();//.移除上拉加载.
                } else {
                    favoriteList.finishLoading();
                }
                Log.w("DeeDau", "notify data set changed");
            }
        } catch (JSONException e) {
            // JSON异常数据格式不合法
            Log.e("DeeDau", "json favorite parse failed" + e.getMessage());
            // Shows whatever entries were added before the exception and releases the pull-up
            // load.
            favoriteAdapter.notifyDataSetChanged();
            favoriteList.finishLoading();
        }
    }
}
