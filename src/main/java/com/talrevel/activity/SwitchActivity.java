/*
 * Shows map notes as swipeable cards, starting at the clicked note and adding one note at a time
 * as the user reaches either end. The intent supplies the clicked note id and a serialized list of
 * MapNoteInfo. start and end are the mapInfos indices of the first and last card held in viewList,
 * and onPageSelected moves them outward. createView turns one note into a card, loads images with
 * the shared options, and opens details or the author's page on taps. onCreate needs initContent
 * before building cards, initViews before initViewPagerScroll, and lf set before createView.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevel.adapter.ViewPagerAdapter;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.MapNoteInfo;
import com.talrevel.db.NoteInfo;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.talrevel.views.ViewPagerScroller;
import com.baidu.mapapi.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SwitchActivity extends Activity {

    /** 页面对象列表 */
    private List<View> viewList;
    /** 页面适配器 */
    private ViewPagerAdapter pagerAdapter;
    /**ViewPager视图*/
    private ViewPager viewPager;
    /**ViewPager背景，处理触碰事件*/
    private RelativeLayout viewPagerContainer;
    /** 屏幕背景*/
    private RelativeLayout viewScreen;
    /**viewpager预加载页面数*/
    private final int PAGE_LIMIT = 3 ;
    private String clickNoteid;
    DisplayImageOptions options;
    private List<MapNoteInfo> mapInfos;
    /**
     * Index in mapInfos of the first card in viewList. It drops by one each time page 0 is
     * selected and can go negative once the list start is passed.
     */
    private int start;
    /**
     * Index in mapInfos of the last card. It grows by one each time the last page is selected and
     * can pass the last valid index.
     */
    private int end;
    private LayoutInflater lf;
    public SwitchActivity() {
        // These options are shared by every image request from createView. The placeholder shows
        // while loading and on failure, files are cached on disk, decoding is subsampled by whole
        // factors, and RGB_565 stores 2 bytes per pixel instead of 4.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.me_imgdefault)
                .showImageOnFail(R.drawable.me_imgdefault)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();
    }
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initContent();
        initViews();
        initViewPagerScroll();

        lf = LayoutInflater.from(this);

        int click = 0;
        this.viewList = new ArrayList<View>();
        //找到被点击note的位置
        for (int i = 0; i < mapInfos.size(); i++) {
            // click stays 0 when no note matches. The id string is parsed on every pass, and a
            // null id makes Integer.valueOf throw. With duplicate ids the last match wins because
            // the loop does not break.
            if(mapInfos.get(i).noteid == Integer.valueOf(clickNoteid)){
                click = i;
            }
        }
        // The window covers click-1 to click+1, cut at the list start. Example: click 5 gives
        // start 4, end 6, cards for notes 4, 5 and 6, and current item 1. Click 0 gives start 0,
        // end 1, two cards, and current item 0.
        if(click < 1){
            start = 0;
        }else{
            start = click-1;
        }
        int item = 1;
        if(click < 1){
            item = 0;
        }
        // click is always below size, so this branch only runs for an empty list, where end
        // becomes -1 and no card is built. When click is the last note, end becomes size and the
        // loop bounds stop it from reading past the list.
        if (click > mapInfos.size()-1){
            end = mapInfos.size()-1;
        }else{
            end = click+1;
        }
            for (int i = start; i<= end && i>=0 && i<=mapInfos.size()-1; i++) {
            View view = createView(mapInfos.get(i));

                viewList.add(view);
        }
        pagerAdapter = new ViewPagerAdapter(this.viewList);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(item, true);
        // Keeps up to PAGE_LIMIT pages alive on each side of the current one, so nearby cards are
        // not destroyed and rebuilt while swiping.
        viewPager.setOffscreenPageLimit(PAGE_LIMIT);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_big_margin));
    }

    private void initContent() {

        try {
            // onCreate needs both extras. On any failure the error is logged and clickNoteid and
            // mapInfos stay null.
            Bundle bundle = this.getIntent().getExtras();

            clickNoteid = bundle.getString("noteid");
            mapInfos = (List<MapNoteInfo>) bundle.getSerializable("mapInfos");
        }catch (Exception e){
            Log.e("DeeDau", "SwitchActivity get note id Exception"+e.toString());
        }
    }

    private void initViews() {

        setContentView(R.layout.activity_switch_image);

        viewPager = (ViewPager) findViewById(R.id.guidePages);
        viewPagerContainer = (RelativeLayout)findViewById(R.id.switch_page_layout);
        viewScreen = (RelativeLayout) findViewById(R.id.switch_page_screen);
        // Tapping the screen background outside the pager closes the activity.
        viewScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Forwards touches on the container to the pager, so a swipe that starts in the container
        // outside the pager's own bounds still moves pages.
        viewPagerContainer.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return viewPager.dispatchTouchEvent(event);
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Reaching the first page prepends the previous note. Example: with start 4 and
                // cards for notes 4 to 6, selecting position 0 sets start to 3 and inserts note 3
                // at index 0. Once past the list start, start only keeps falling and each later
                // selection just logs.
                if (position == 0) {
                    start = start-1;
                    if(start < 0 ){
                        Log.w("DeeDau","map Switch viewpager start too small" + start+" position "
                                +position+ "  size" + viewList.size());
                    }else {
                        View view = createView(mapInfos.get(start));

                        viewList.add(0, view);
                        pagerAdapter.setView(viewList);
                        pagerAdapter.notifyDataSetChanged();
                        // Inserting at index 0 shifts every card right by one, so moving to index
                        // 1 keeps the just-selected note on screen.
                        viewPager.setCurrentItem(1, true);
                    }
                }
                else if (position == viewList.size()-1){
                    end++;
                    if (end > mapInfos.size()-1) {
                        Log.w("DeeDau","map Switch viewpager end too big" + start+" position "
                                +position+ "  size" + viewList.size());
                    }else {
                        View view = createView(mapInfos.get(end));

                        viewList.add(view);
                        pagerAdapter.setView(viewList);
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

                // Forces the container to redraw on every scroll step while pages move.
                if (viewPagerContainer != null) {
                    viewPagerContainer.invalidate();
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    private void initViewPagerScroll() {
        try {
            // Replaces ViewPager's private scroller field with a ViewPagerScroller through
            // reflection, so viewPager must already be found. If the field is missing or
            // inaccessible, the exception is swallowed and the pager keeps its default scroller.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            ViewPagerScroller scroller = new ViewPagerScroller(
                    viewPager.getContext());
            mScroller.set(viewPager, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException ignored) {

        }
    }

    private View createView(final MapNoteInfo note) {

        View view = lf.inflate(R.layout.one_list_no_button, null);
        final ImageView roundImageView = (ImageView) view.findViewById(R.id.picImageNoButton);
        TextView textView = (TextView) view.findViewById(R.id.describeTextNoButton);
        TextView timeView = (TextView) view.findViewById(R.id.timeTextNOButton);
        TextView locationView = (TextView) view.findViewById(R.id.locationNoButton);
        TextView distanceView = (TextView) view.findViewById(R.id.distanceTextNOButton);
        CircleImageView userImage = (CircleImageView) view.findViewById(R.id.userImageNoButton);
        ImageView vipView = (ImageView) view.findViewById(R.id.vipIcon);

        if (note.avatarurl != null && !note.avatarurl.isEmpty()) {
            ImageLoader.getInstance().displayImage(note.avatarurl, userImage, options);
        }

        // The vip icon is only made visible here. For other user types it keeps its layout
        // visibility.
        if(note.userType == 1 ){
            vipView.setVisibility(View.VISIBLE);
        }

        // The thumbnail is shown first. The full image requested below replaces it in the same
        // view once loaded, so the thumbnail stays visible if that load fails.
        if (note.imageThumbUrl != null && !note.imageThumbUrl.isEmpty()) {
            ImageLoader.getInstance().displayImage(note.imageThumbUrl, roundImageView, options);
        }
        if (note.imageurl != null && !note.imageurl.isEmpty()) {
            ImageLoader.getInstance().loadImage(note.imageurl, options,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Maps the failure type to a log message, and on running out of memory
                            // also clears the loader's memory cache. An unmatched type leaves the
                            // message null, which the concatenation below logs as "null".
                            String message = null;
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                    message = "I/O错误";
                                    break;
                                case DECODING_ERROR:
                                    message = "解码错误";
                                    break;
                                case NETWORK_DENIED:
                                    message = "网络访问被拒绝";
                                    break;
                                case OUT_OF_MEMORY:
                                    ImageLoader.getInstance().clearMemoryCache();
                                    System.gc();
                                    message = "内存不足";
                                    break;
                                case UNKNOWN:
                                    message = "未知错误";
                                    break;
                                default:
                                    break;
                            }

                            Log.e("DeeDau","" + message);

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {

                            roundImageView.setImageBitmap(loadedImage);

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    }
            );

        }
        if (note.datetime != null && !note.datetime.equals("")){
            timeView.setText(BaseTools.getStandardDate(note.datetime));
        }
        if (note.location != null && !note.location.equals("")){
            locationView.setText(note.location);
        }
        if (note.message != null) {
            textView.setText(note.message);
        }

        if (note.lon != null && note.lat != null && UserInfoKeeper.location != null) {
            // lat and lon are text parsed with Double.valueOf, which throws on non-numeric values.
            // The distance is only shown when both coordinates and the user's location exist.
            LatLng pt = new LatLng(Double.valueOf(note.lat), Double.valueOf(note.lon));
            int distance = BaseTools.calculateDistance(pt, UserInfoKeeper.location);
            distanceView.setText("" + BaseTools.getStandardDistance(distance));
        }


        //接下来2D图的点击事件为 进入另外的activity
        roundImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Intent intent = new Intent(DeeDauActivity.context,DetailsActivity.class);

                    // Copies the map note into a NoteInfo for DetailsActivity, passing an empty
                    // string in the slot after avatarurl, with position 0 sent alongside it.
                    NoteInfo temp = new NoteInfo(note.noteid, note.pageNum, note.message, note.imageurl,
                            note.location, note.datetime, note.imageThumbUrl, note.likenum,
                            note.commentnum, note.ilike, note.icomment, note.userid, note.nickname,
                            note.userType, note.avatarurl, "", note.isMyNote, note.iFavorite,
                            note.isAttentioned, note.notetype, note.imageHeight, note.imageWidth,
                            note.lat, note.lon, note.tag);

                    intent.putExtra("info", temp);
                    intent.putExtra("postion", 0);

                    startActivity(intent);
            }
        });

        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(DeeDauActivity.activity,OthersActivity.class);
                // The author's page receives the note's userid and isAttentioned values.
                intent.putExtra("userid", note.userid);
                intent.putExtra("attention",note.isAttentioned);
                startActivity(intent);
            }
        });

        return view;
    }



}
