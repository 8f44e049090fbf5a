/*
 * Lets the user choose a note filter, either from six fixed buttons or from a grid of tags that
 * TagsManager supplies. A choice goes through setCurrentTagStatus. That method saves the key in
 * ListJson, passes it to the registered OnTagChangeListener, returns it to the caller as the
 * "filter" extra with RESULT_OK, and closes the screen. onCreate creates the adapter before
 * filling its list, binds the views before attaching click handlers, and registers a
 * MapEventListener last.
 */
package com.talrevel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevel.Managers.TagsManager;
import com.talrevel.config.ListJson;
import com.talrevel.db.TagInfo;
import com.talrevel.deedau.R;
import com.talrevel.views.GridItem;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterMenuActivity extends Activity implements View.OnClickListener {

    private GridItem filter_all, filter_food, filter_goods, filter_service;
    private GridItem filter_landscape, filter_user;
    private GridView gridView;
    /**
     * Replaced by the list TagsManager returns; the adapter reads this field on every count and
     * row request.
     */
    private List<TagInfo> gridItems;
    private GridViewAdapter gridViewAdapter;
    /**
     * Called on every selection, so it must be set before any click reaches setCurrentTagStatus;
     * onCreate sets it.
     */
    OnTagChangeListener onTagChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_menu);
        // The adapter is created before getTagsFromTagsManager because that method notifies it.
        gridViewAdapter = new GridViewAdapter();
        gridItems = new ArrayList<TagInfo>();
        getTagsFromTagsManager();
        initViews();
        initClickListener();
        setOnTagChangeListener(new MapEventListener());
    }

    private void getTagsFromTagsManager() {
        TagsManager manager = TagsManager.getManager();
        // The grid shows whatever list the manager returns; the empty list created in onCreate is
        // discarded.
        gridItems = manager.getTagsInfo();
        gridViewAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the tag list and passes a successful JSON response to parseFilterItem; failures are
     * ignored.
     */
    private void getGridItemFromServer() {
        AsyncHttpClient client = new AsyncHttpClient();
        String tagUrl = "https://notes.example:443/api/tags";

        client.get(tagUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                parseFilterItem(response);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    private void parseFilterItem(JSONObject response) {
        try {
            JSONArray tagList = response.getJSONArray("tagList");
            for (int i=0; i<tagList.length(); i++) {
                // Only entries from index 5 on are read. For example, a list of 8 tags reads
                // indices 5, 6 and 7.
                if (i > 4) {
                    JSONObject tag = tagList.getJSONObject(i);
                    String tagText = tag.getString("tagText");
                    String iconStr = tag.getString("iconx3Path");
                    String key = tag.getString("key");

                    String iconUrl = "https://notes.example:443/static/tag/iconx3/" + iconStr;
                }
            }
            gridViewAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        filter_all = (GridItem) findViewById(R.id.Filter_all);
        filter_food = (GridItem) findViewById(R.id.Filter_food);
        filter_goods = (GridItem) findViewById(R.id.Filter_goods);
        filter_service = (GridItem) findViewById(R.id.Filter_service);
        filter_landscape = (GridItem) findViewById(R.id.Filter_landscape);
        filter_user = (GridItem) findViewById(R.id.Filter_user);

        gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setAdapter(gridViewAdapter);
    }

    private void initClickListener() {
        filter_all.setOnClickListener(this);
        filter_food.setOnClickListener(this);
        filter_goods.setOnClickListener(this);
        filter_service.setOnClickListener(this);
        filter_landscape.setOnClickListener(this);
        filter_user.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Maps each fixed button to a filter key. The all button passes an empty key, and the
        // landscape and user buttons send scenery and mood.
        switch (v.getId()) {
            case R.id.Filter_all:
                setCurrentTagStatus("");
                break;
            case R.id.Filter_food:
                setCurrentTagStatus("food");
                break;
            case R.id.Filter_goods:
                setCurrentTagStatus("goods");
                break;
            case R.id.Filter_service:
                setCurrentTagStatus("service");
                break;
            case R.id.Filter_landscape:
                setCurrentTagStatus("scenery");
                break;
            case R.id.Filter_user:
                setCurrentTagStatus("mood");
                break;
        }
    }

    /**
     * The key is saved in ListJson and given to the listener before the result is set and the
     * activity finishes, so both see the choice first.
     */
    private void setCurrentTagStatus(String tag) {
        ListJson.setTagFilter(tag);
        onTagChangeListener.onTagChange(tag);

        Intent intent = new Intent();
        intent.putExtra("filter", tag);
        setResult(RESULT_OK, intent);
        finish();
    }

    // 设置以下监听事件，所有功能填充到activity中.
    public interface OnTagChangeListener {
        /**
         * Receives the key of the chosen filter, the same value returned in the "filter" extra.
         */
        public void onTagChange(String filter);
    }
    public void setOnTagChangeListener(OnTagChangeListener onTagChangeListener) {
        this.onTagChangeListener = onTagChangeListener;
    }
    private class GridViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count tracks the current gridItems list; getItem and getItemId below are not
            // used by this class's own code.
            return gridItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TagInfo item = gridItems.get(position);

            // Inflates a new row for every call without reusing convertView.
            View itemRootView = getLayoutInflater().inflate(R.layout.filter_gird_item, null);
            TextView textView = (TextView) itemRootView.findViewById(R.id.filter_item_text_view);
            ImageView imageView = (ImageView) itemRootView.findViewById(R.id.filter_item_image_view);

            textView.setText(item.getTitle());
            // Tags without an icon bitmap still take a grid cell but are invisible and get no
            // click handler; visible tags select their key on click.
            if (item.getIconBitmap() != null) {
                itemRootView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(TagsManager.getManager().getTagBitmapWithTagInfo(item));
                itemRootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCurrentTagStatus(item.getKey());
                    }
                });
            } else {
                itemRootView.setVisibility(View.INVISIBLE);
            }
            return itemRootView;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Selecting a filter or leaving this screen clears DeeDauActivity's first-run flag for the
        // rest of the app.
        if (DeeDauActivity.isFirstRun) {
            DeeDauActivity.isFirstRun = false;
        }
    }
}
