/*
 * Shows a paged list of recommended notes fetched from the server, with pull-down refresh and
 * pull-up loading. onCreateView builds the list and makes the first request; the load listener and
 * onRefreshBegin request the next page or restart at page 1, all through getRecommendList. Its
 * asynchronous handler passes the response body to parseNoteList, which appends NoteInfo items to
 * recommendData and refreshes recommendAdapter. The page counter, the data list and the adapter
 * are public statics, so other classes can reach them and they outlive one fragment view. Failed
 * or offline requests for a page above 1 roll recommendPage back by one, so the next load asks for
 * the same page again.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.talrevel.adapter.ListAdapter;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.NoteInfo;
import com.talrevel.deedau.R;
import com.talrevel.deedau.push.PushReceiver;
import com.talrevel.util.BaseTools;
import com.talrevel.views.MyCustomPtrFrameLayout;
import com.talrevel.views.PullToRefresh.PullableListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFragment extends Fragment implements PtrHandler {
    /**
     * Request timeout in milliseconds, passed to AsyncHttpClient.setTimeout before every request.
     */
    private final int timeOut = 5000;
    /**
     * Last page requested. A load increments it, a refresh resets it to 1, and a failure on a page
     * above 1 decrements it again.
     */
    public static int recommendPage = 1;
    /**
     * Notes in display order, appended page by page; a new empty list replaces it each time the
     * view is built.
     */
    public static List<NoteInfo> recommendData;
    public static ListAdapter recommendAdapter = null;
    private PullableListView recommendList;
    /**
     * Assigned only after the first request has been sent in initRecommendListView, which is why
     * the offline branch of getRecommendList checks it for null.
     */
    public MyCustomPtrFrameLayout recommendRefreshLayout;

    // 是否第一次打开
    private static boolean isFirstTime = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);
        try {
            // A SQLException is only logged, and the inflated view is still returned.
            initRecommendListView(view, inflater);
        } catch (SQLException e) {
            Log.e("DeeDau", "ListFragment onCreateView() initViewPager()\n" + e.toString());
        }

        return view;
    }

    @SuppressLint("InflateParams")
    private void initRecommendListView(View view, LayoutInflater lf) throws SQLException {

        // 初始化为空列表
        recommendData = new ArrayList<>();
        // The list is found before the first request because the offline branch calls
        // finishLoading on it at once.
        recommendList = (PullableListView) view.findViewById(R.id.listInfoLinerLayout);

        // 访问服务器端数据，同时初始化显示recommend页面的数据
        try {
            // Sends the current recommendPage, which is not reset here, with 6 notes per page. The
            // call returns before the response arrives, so the adapter below is already set when
            // parseNoteList runs and is only notified.
            getRecommendList(recommendPage, 6);
        } catch (Exception e) {
            Log.e("DeeDau", "getRecommendData() Exception \n" + e.toString());
        }

        // Each view gets an adapter over the list it fills.
        recommendAdapter = new ListAdapter(DeeDauActivity.context, recommendData);
        // The adapter wraps the same recommendData object that parseNoteList appends to, so
        // notifyDataSetChanged is enough to show new notes.
        recommendList.setAdapter(recommendAdapter);
        // 设置下拉刷新的监听
        recommendRefreshLayout = (MyCustomPtrFrameLayout) view.findViewById(R.id.swipeRefreshLayout);
        // This fragment is the refresh handler: checkCanDoRefresh decides whether a pull may start
        // and onRefreshBegin reloads page 1.
        recommendRefreshLayout.setPtrHandler(this);

        // 设置上拉加载逻辑
        recommendList.setOnLoadListener(new PullableListView.OnLoadListener() {
            @Override
            public void onLoad(PullableListView pullableListView) {
                Log.d("DeeDau", "call Load Recommend");
                try {
                    // The page is advanced before the request and rolled back if the load fails.
                    recommendPage++;
                    // For example, with pages 1 and 2 shown, this requests page 3; if it fails,
                    // recommendPage drops back to 2.
                    getRecommendList(recommendPage, 6);
                } catch (Exception e) {
                    // A synchronous exception while starting the load disables further pull-up
                    // loading until resumeLoad runs after a page-1 response.
                    recommendList.removeLoad();
                    Log.e("DeeDau", "load moment Exception \n" + e.toString());
                }
            }
        });
    }

    /* Async 方法与服务器端交互 */
    public void getRecommendList(int page, int pageNum) throws Exception {
        // With no network nothing is sent: the refresh or load in progress is ended here, and a
        // load's page rolled back.
        if (!BaseTools.isNetworkConnected(DeeDauActivity.context)) {
            Log.e("DeeDau", "网络连接不可用，请检查网络!!!");
            // Only page numbers above 1 are rolled back, so a failed refresh still leaves the
            // counter at 1.
            if (page > 1) recommendPage--;
            recommendList.finishLoading();
            // On the first call from initRecommendListView the refresh layout has not been looked
            // up yet, so it is null here.
            if (recommendRefreshLayout != null) recommendRefreshLayout.refreshComplete();
        } else {
            AsyncHttpClient client = new AsyncHttpClient();
            // page and pageNum go into the query string of this GET request.
            String url = "https://server.example:443/api/recommend/notes/";
            RequestParams params = new RequestParams();
            params.put("page", page);
            params.put("pageNum", pageNum);
            // 本次请求如果用户登陆了加上token
            if (UserInfoKeeper.isLogin()) {
                // The token header is added only for a logged-in user with a non-empty token;
                // otherwise the request is anonymous.
                String tokenName = UserInfoKeeper.getToken();
                if (!tokenName.isEmpty())
                    client.addHeader("token", tokenName);
            }
            client.setTimeout(timeOut);
            // AsyncHttpResponseHandler calls onSuccess or onFailure and then onFinish, so the
            // refresh and loading indicators are ended in both places.
            client.get(url, params, new AsyncHttpResponseHandler() {
                // 当HTTP响应返回时调用该函数
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // refreshComplete is called only when a refresh is running, because this
                    // response may come from a pull-up load.
                    if (recommendRefreshLayout.isRefreshing())
                        recommendRefreshLayout.refreshComplete();
                    recommendList.finishLoading();
                    // statusCode为HTTP的状态响应代码，Http请求成功返回代码是200
                    if (statusCode == 200) {
                        // The body is decoded with the platform default charset.
                        String json = new String(responseBody);
                        // A page-1 response clears the recommend badge, saves a zero count, and
                        // re-enables pull-up loading that an earlier empty page may have removed.
                        if(page == 1){
                            // hide message bubble
                            if(ListFragment.recommendBadgeView!= null && ListFragment.recommendBadgeView.isShown()){
                                PushReceiver.noticeRecommendNumber = 0;
                                DeeDauActivity.listBadge.hide(false);
                                ListFragment.recommendBadgeView.hide(false);
                                UserInfoKeeper.setNotifyNumber(DeeDauActivity.context,"notify_recommend_number","" + PushReceiver.noticeRecommendNumber);
                            }
                            recommendList.resumeLoad();
                        }
                        try {
                            System.out.println("parseNoteList start");
                            // JSON errors are handled inside parseNoteList; anything else thrown
                            // there is logged here and the page is dropped.
                            parseNoteList(json, page);
                        } catch (Exception e) {
                            Log.e("DeeDau", "getRecommend onSuccess Exception \n" + e.toString());
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // 不管成功或者失败都要调用
                    recommendRefreshLayout.refreshComplete();
                    recommendList.finishLoading();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (recommendRefreshLayout.isRefreshing())
                        recommendRefreshLayout.refreshComplete();
                    // Same rollback as the offline branch: a failed load of page 3 sets
                    // recommendPage back to 2.
                    if (page > 1) recommendPage--;
                    Toast.makeText(DeeDauActivity.context, "更新数据失败", Toast.LENGTH_SHORT).show();
                    Log.e("DeeDau", "getRecommendList onFail \n" + error.toString());
                }
            });
        }
    }

    /**
     * Expects an object with a noteList array and a userList array. Each note is joined to its
     * author by matching the note's userId to a user's id, turned into a NoteInfo and appended to
     * recommendData.
     */
    public void parseNoteList(String json, int page) throws Exception {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray noteArray = jsonObject.getJSONArray("noteList");
            JSONArray userArray = jsonObject.getJSONArray("userList");
            Log.i("Note Array", "" + noteArray);
            Log.i("User Array", "" + userArray);

            // An empty page marks the end of the feed: pull-up loading is removed until a refresh,
            // and recommendPage stays at the empty page's number.
            if (noteArray.length() == 0) {
                Toast.makeText(DeeDauActivity.context, "没有更多推荐内容", Toast.LENGTH_SHORT).show();
                recommendList.removeLoad();
            } else {
                for (int i = 0; i < noteArray.length(); i++) {
                    JSONObject noteArrayitem = noteArray.getJSONObject(i);

                    // get Note json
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
                    // get images list
                    JSONArray imageArray = noteArrayitem.getJSONArray("images");
                    // Only the first image is used; a note with an empty images array throws a
                    // JSONException, so the rest of the page is skipped.
                    String imageUrl = imageArray.getJSONObject(0).getString("url");
                    String imageWidth = imageArray.getJSONObject(0).getString("width");
                    String imageHeight = imageArray.getJSONObject(0).getString("height");
                    String thumbUrl = imageArray.getJSONObject(0).getString("thumUrl");

                    // get tags json
                    String tag = "";
                    // Only the first tag is kept, and tag stays empty when the array is empty.
                    if (noteArrayitem.getJSONArray("tags").length() > 0)
                        tag = noteArrayitem.getJSONArray("tags").getString(0);
                    String picUrl = "";
                    String picThumbUrl = "";
                    String nickName = "";
                    String userImageRealUrl = "";
                    // isMyNote stays empty when nobody is logged in; otherwise it holds "true" or
                    // "false" from comparing the author with the logged-in user.
                    String isMyNote = "";
                    String coverUrl = "";
                    int userType = 0;

                    // 标记是否为自己的动态
                    if (UserInfoKeeper.isLogin())
                        if (userid == Integer.valueOf(UserInfoKeeper.userId))
                            isMyNote = "true";
                        else isMyNote = "false";

                    // pic
                    if (imageUrl != null)
                        picUrl = "https://server.example:443/static/" + userid + "/images/" + imageUrl;
                    // For a note by user 7 whose thumUrl is a.jpg, this gives the static base path
                    // followed by 7/thumb/a.jpg.
                    if (thumbUrl != null && picUrl != null)
                        picThumbUrl = "https://server.example:443/static/" + userid + "/thumb/" + thumbUrl;

                    // get user info json
                    for (int j = 0; j < userArray.length(); j++) {
                        // Linear scan over the users. If none matches, nickName, avatar and cover
                        // stay empty and userType stays 0.
                        JSONObject userArrayitem = userArray.getJSONObject(j);
                        int userinfoid = userArrayitem.getInt("id");
                        if (userid == userinfoid) {
                            userType = userArrayitem.getInt("userType");
                            nickName = userArrayitem.getString("nickName");
                            String userImageUrl = userArrayitem.getString("avatar");
                            String gender = userArrayitem.getString("gender");
                            String signature = userArrayitem.getString("signature");
                            String coverUrlStr = userArrayitem.getString("cover");
                            String email = userArrayitem.getString("email");
                            boolean iFollow = userArrayitem.getBoolean("iFollow");

                            // user's image
                            if (userImageUrl != null && !userImageUrl.isEmpty())
                                userImageRealUrl = "https://server.example:443/static/" + userid + "/avatar/" + userImageUrl;
                            // The cover path uses userinfoid, which equals userid inside this
                            // branch.
                            if (coverUrlStr != null && !coverUrlStr.isEmpty())
                                coverUrl = "https://server.example:443/static/" + userinfoid + "/cover/" + coverUrlStr;
                            // Stops at the first user whose id matches, so duplicate ids in
                            // userList are ignored.
                            break;
                        }
                    }

                    // The like and comment flags are turned into "true" or "false" strings because
                    // NoteInfo takes them as text.
                    String ilikestr = "false";
                    String icommentstr = "false";
                    if (ilike)
                        ilikestr = "true";
                    if (icomment)
                        icommentstr = "true";
                    // The page number is stored as text with each note, and "recommend" tags the
                    // note's source list.
                    NoteInfo noteitem = new NoteInfo(
                            noteid,
                            "" + page,
                            message,
                            picUrl,
                            location,
                            datetime,
                            picThumbUrl,
                            "" + likenum,
                            "" + commentnum,
                            ilikestr,
                            icommentstr,
                            "" + userid,
                            nickName,
                            userType,
                            userImageRealUrl,
                            "",
                            isMyNote,
                            ifavorite + "",
                            "" + ifollow,
                            "recommend",
                            imageHeight,
                            imageWidth,
                            strLat,
                            strLon,
                            tag
                    );
                    // The list is created here if it is null, so a page can still be stored.
                    if (recommendData != null) {
                        recommendData.add(noteitem);

                    } else {
                        recommendData = new ArrayList<>();
                        recommendData.add(noteitem);
                    }
                }

                // If no adapter exists yet, one is built over recommendData with the host activity
                // as context and set on the list.
                if (recommendAdapter != null)
                    recommendAdapter.notifyDataSetChanged(); // 直接刷新数据即可
                else {
                    recommendAdapter = new ListAdapter(getActivity(), recommendData);
                    recommendList.setAdapter(recommendAdapter);
                }
            }
        } catch (JSONException e) {
            // A malformed page is logged and dropped. Notes parsed before the error stay in the
            // list and are shown.
            Log.e("DeeDau", "ListJson " + "parseNote Exception\n" + e.toString());
            // Notes added before the bad item stay in the list, so the adapter is notified to show
            // them.
            recommendAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View content, View header) {
        // A pull starts only when the list has items and its first row sits exactly at the top.
        // For example, first visible position 0 with a top of -12 pixels is refused.
        return recommendList.getAdapter().getCount() > 0 && recommendList.getFirstVisiblePosition() == 0 && recommendList.getChildAt(0).getTop() == 0;
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
        Log.d("DeeDau", "call refresh recommend");
        try {
            // A refresh always restarts paging at page 1.
            recommendPage = 1;
            // The shared list is emptied in place rather than replaced, so the adapter keeps
            // pointing at the same list object, and is told of it.
            if (recommendData != null) {
                recommendData.clear();
                recommendAdapter.notifyDataSetChanged();
            }
            // The page-1 response also restores pull-up loading and clears the recommend badge.
            getRecommendList(recommendPage, 6);
        } catch (Exception e) {
            // If starting the request throws, the refresh header is closed here, since no response
            // handler will do it.
            recommendRefreshLayout.refreshComplete();
            Log.e("DeeDau", "refresh recommend Exception\n" + e.toString());
        }
    }
}
