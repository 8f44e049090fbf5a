/*
 * Turns a list of NoteInfo records into ListView rows, using two row layouts chosen by
 * getItemViewType: a placeholder row for notes whose userid is "delete", and a full note row with
 * avatar, picture, text, distance, tag and action buttons. When the ListView offers no recycled
 * view, getView inflates a row, caches its child views in a holder set as the row's tag, then
 * fills it and attaches click handlers for the note at that position. A recycled row skips
 * inflation and is refilled and rewired the same way. The handlers write back into the shared
 * noteInfos list (like, follow and favourite flags, removal), pass the action to JsonList, and
 * call notifyDataSetChanged so the visible rows are rebound from the changed data. Navigation
 * opens other activities through the static DeeDauActivity.context.
 */
package com.talrevel.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.Managers.TagsManager;
import com.talrevel.activity.DeeDauActivity;
import com.talrevel.activity.DetailsActivity;
import com.talrevel.activity.MapNoteActivity;
import com.talrevel.activity.OthersActivity;
import com.talrevel.activity.ShareActivity;
import com.talrevel.activity.VistorActivity;
import com.talrevel.config.JsonList;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.NoteInfo;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.baidu.mapapi.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * BaseAdapter supplies the observer plumbing behind notifyDataSetChanged, which the click handlers
 * below call after they change noteInfos.
 */
public class ListAdapter extends BaseAdapter {
    /**
     * The list is kept as passed in, not copied, so handlers that set flags or remove entries
     * change the caller's list too. getCount treats a null list as empty, but getItem, getView and
     * getItemViewType assume it is set.
     */
    private final List<NoteInfo> noteInfos;

    /**
     * Built from the constructor's Context and used only to inflate the two row layouts;
     * everything else that needs a Context goes through the static DeeDauActivity.context.
     */
    private final LayoutInflater layoutInflater;

    /**
     * View-type values returned by getItemViewType; Android requires them to run from 0 to
     * getViewTypeCount() - 1, which 0 and 1 do with a count of 2.
     */
    private final int NOTE_TYPE_DELETED = 0;

    private final int NOTE_TYPE_NORMAL = 1;

    public ListAdapter(Context c, List<NoteInfo> noteInfos) {
        layoutInflater = LayoutInflater.from(c);
        this.noteInfos = noteInfos;
    }

    /**
     * A null list counts as zero rows, so the ListView then never asks for a view or an item.
     */
    public int getCount() {
        return (noteInfos != null) ? noteInfos.size() : 0;
    }

    /**
     * Returns the NoteInfo itself; an out-of-range position throws from List.get rather than
     * returning null.
     */
    public Object getItem(int position) {
        return noteInfos.get(position);
    }

    /**
     * Every row reports id 0, so row identity rests on position alone; callers that need the
     * note's own id use getNoteId.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns null when there is no list and an empty string when position is at or past the end,
     * for example position 5 in a list of 5; otherwise it returns the noteid turned into a string
     * by concatenation with "".
     */
    public String getNoteId(int position) {
        if (noteInfos == null)
            return null;
        if (noteInfos.size() > position)
            return "" + noteInfos.get(position).noteid;
        else
            return "";
    }

    /**
     * The InflateParams lint warning is suppressed because both row layouts are inflated with a
     * null parent; with no parent, layout attributes on each layout's root, such as its sizes, are
     * not applied to the row.
     */
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The type is read first because it decides both which layout is inflated and which holder
        // class the tag is cast to; with two view types the ListView only passes back a
        // convertView of this same type.
        final int type = getItemViewType(position);
        // A null convertView means no recycled row of this type is available, so a row is inflated
        // and its views are looked up once here.
        if (convertView == null) {
            switch (type) {
                case NOTE_TYPE_DELETED:
                    System.out.println("ListAdapter : 新建DELETE类型的ViewHolder");
                    deletedListHolder deletedListHolder = new deletedListHolder();
                    convertView = layoutInflater.inflate(R.layout.one_delete_list, null);
                    deletedListHolder.deleteView = (TextView) convertView.findViewById(R.id.deleteOne);
                    // The holder must be tagged before the recursive call below, since that call
                    // takes the reuse branch and casts getTag to deletedListHolder.
                    convertView.setTag(deletedListHolder);
                    // Bound as a reused row is, which gives its delete view the click listener.
                    return getView(position, convertView, parent);
                case NOTE_TYPE_NORMAL:
                    System.out.println("ListAdapter : 新建NORMAL类型的ViewHolder");
                    // Full note row: every child view is found once and kept in the ListHolder, so
                    // rebinding a recycled row later needs no findViewById calls.
                    convertView = layoutInflater.inflate(R.layout.one_list_, null);
                    final ListHolder holder = new ListHolder();
                    holder.userAvatarView = (CircleImageView) convertView.findViewById(R.id.listUserAvatar);
                    holder.nickNameView = (TextView) convertView.findViewById(R.id.listUserNickName);
                    holder.attentionView = (LinearLayout) convertView.findViewById(R.id.listAttentionLayout);
                    holder.pictureView = (ImageView) convertView.findViewById(R.id.listPicture);
                    holder.describeView = (TextView) convertView.findViewById(R.id.listDescribeText);
                    holder.distanceView = (TextView) convertView.findViewById(R.id.listDistance);
                    holder.locationView = (TextView) convertView.findViewById(R.id.listLocation);
                    holder.timeView = (TextView) convertView.findViewById(R.id.listTime);
                    holder.commentImgView = (ImageView) convertView.findViewById(R.id.listCommentImg);
                    holder.commentLayoutView = (LinearLayout) convertView.findViewById(R.id.listCommentLayout);
                    holder.commentNumView = (TextView) convertView.findViewById(R.id.listCommentText);
                    holder.likeImgView = (ImageView) convertView.findViewById(R.id.listLikeImg);
                    holder.likeLayoutView = (LinearLayout) convertView.findViewById(R.id.listLikeLayout);
                    holder.likeNumView = (TextView) convertView.findViewById(R.id.listLikeNumText);
                    holder.deleteImageView = (ImageView) convertView.findViewById(R.id.listDeleteImg);
                    holder.deleteLayoutView = (LinearLayout) convertView.findViewById(R.id.listDeleteLayout);
                    //long picture
                    holder.longPictureLayout = (FrameLayout) convertView.findViewById(R.id.longPictureLayout);
                    holder.longPictureView = (ImageView) convertView.findViewById(R.id.longPictureView);
                    holder.shareLayout = (LinearLayout) convertView.findViewById(R.id.listShareLayout);
                    holder.vipView = (ImageView) convertView.findViewById(R.id.vipIcon);
                    holder.tagImageView = (ImageView) convertView.findViewById(R.id.tag_image);
                    holder.tagTextView = (TextView) convertView.findViewById(R.id.tag_text);
                    // A null nickname leaves the text view as inflated; an empty one is still set.
                    if (noteInfos.get(position).nickname != null)
                        holder.nickNameView.setText(noteInfos.get(position).nickname);
                    // With an avatar URL the image loader fills the view asynchronously, showing
                    // one drawable while loading and another on failure, decoding at an integer
                    // sample size, caching in memory and on disk, and using RGB_565 at two bytes
                    // per pixel instead of four. Without a URL the default avatar resource is
                    // decoded straight into the view.
                    if ((!TextUtils.isEmpty(noteInfos.get(position).avatarurl))) {
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageOnLoading(R.drawable.me_avatar_border) // resource or drawable
                                .showImageOnFail(R.drawable.me_avatar) // resource or drawable
                                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build();
                        ImageLoader.getInstance().displayImage(noteInfos.get(position).avatarurl, holder.userAvatarView, options);
                    } else
                        holder.userAvatarView.setImageBitmap(BitmapFactory.decodeResource(DeeDauActivity.context.getResources(), R.drawable.me_avatar));
                    // A new row starts with the VIP icon hidden; a reused row hides it again for
                    // a note that is not a VIP's.
                    if (noteInfos.get(position).userType == 1){
                        holder.vipView.setVisibility(View.VISIBLE);
                    }
                    // For a logged-in user's own notes the isAttentioned flag is set to "true" in
                    // the list itself, so the follow control is hidden on the user's own notes and
                    // stays hidden on later binds. Both userid and isAttentioned are compared with
                    // equals, so they must be non-null here.
                    if(UserInfoKeeper.isLogin() && noteInfos.get(position).userid.equals(UserInfoKeeper.userId)){
                    	noteInfos.get(position).isAttentioned = "true";
                    }
                    // The follow control shows only when isAttentioned is not exactly "true"; any
                    // other string, such as "false" or "", shows it.
                    if (noteInfos.get(position).isAttentioned.equals("true"))
                        holder.attentionView.setVisibility(View.GONE);
                    else
                        holder.attentionView.setVisibility(View.VISIBLE);
                   
                    //deal image height and width
                    int picWidth,picHeight;
                    Log.w("DeeDau","start height width");
                    // The picture view's existing LayoutParams object is edited in place and set
                    // back on the view at the end of the sizing block.
                    ViewGroup.LayoutParams params = holder.pictureView.getLayoutParams();
                    // Any exception while sizing, such as a NumberFormatException from
                    // Double.valueOf on a non-numeric width or height, is logged, and the params
                    // keep whatever values they had reached.
                    try{
                    	// Target width is 460/480 of the screen width and the height cap is half
                    	// the screen height; on a 1080 by 1920 screen that gives 1035 and 960.
                    	double viewWidth = BaseTools.getScreenWidth(DeeDauActivity.activity)*460/480;
                    	int maxHeight = BaseTools.getScreenHeight(DeeDauActivity.activity)/2;
                       
	                    Log.w("DeeDau", "image width "+noteInfos.get(position).imageWidth + "image height "+noteInfos.get(position).imageHeight
	                    		+" viewWidth "+viewWidth+" maxHeight "+maxHeight);
	                    // Sizing runs only when the note carries both dimensions; otherwise the
	                    // picture view's size is not touched in this bind.
	                    if(noteInfos.get(position).imageHeight != null && noteInfos.get(position).imageWidth != null){
	                    	double pictureWidth, pictureHeight;
	                    	// The stored width, truncated to an int, is compared with the target
	                    	// width. When they differ the picture is scaled to the target width
	                    	// keeping its aspect ratio: a 2070 by 1380 image becomes 1035 wide and
	                    	// 1035 / 2070 * 1380 = 690 high. Only an exact match keeps the stored
	                    	// size as it is.
	                    	if((int)(Double.valueOf(noteInfos.get(position).imageWidth)*1)!=viewWidth){
	                    		pictureWidth = viewWidth;
	                    		pictureHeight = (viewWidth/ Double.valueOf(noteInfos.get(position).imageWidth)) 
	                    											* Double.valueOf(noteInfos.get(position).imageHeight);
	                    	} else {
		                    	pictureWidth = Double.valueOf(noteInfos.get(position).imageWidth);
		                    	pictureHeight = Double.valueOf(noteInfos.get(position).imageHeight);
	                    	}
	                    	Log.w("DeeDau", "after width judge picture width " + pictureWidth+" picture height"+pictureHeight);
	                    	// A scaled height above the cap marks a long picture: the view is
	                    	// clipped to the cap and the overlay layout is shown. For example 1000
	                    	// by 3000 on the same screen scales to 1035 by 3105, above 960, so the
	                    	// view becomes 1035 by 960.
	                    	if(pictureHeight > maxHeight){
	                    		//long picture
	                    		params.height = maxHeight;
			                    params.width = (int)pictureWidth;
			                    
			                    holder.longPictureLayout.setVisibility(View.VISIBLE);
			                    // The overlay image is built by BaseTools.createRepeater from the
			                    // images_crop drawable at the full screen width, and the drawable
			                    // is decoded again on every bind of a long picture.
			                    holder.longPictureView.setImageBitmap(BaseTools.createRepeater(
	                    			BaseTools.getScreenWidth(DeeDauActivity.activity), BitmapFactory.
	                    			decodeResource(DeeDauActivity.context.getResources(), R.drawable.images_crop)));

	                    	} else {
	                    		// A picture within the cap hides the overlay, which a recycled row
	                    		// may still show from an earlier long picture, and takes the
	                    		// scaled size directly, truncated to ints.
	                    		holder.longPictureLayout.setVisibility(View.GONE);
			                    
		                        params.height = (int) pictureHeight;
			                    params.width = (int) pictureWidth ;
	                    	}
	                    	
	                    	Log.w("DeeDau","after height judge picture width " + pictureWidth+" picture height"+pictureHeight);
	                    	
		                    Log.w("DeeDau","param width "+params.width+" param height"+params.height);
		                    holder.pictureView.setLayoutParams(params);  
	                    }
                    }catch (Exception e){
                    	Log.e("DeeDau", "ListAdapter deal image height or width Exception "+e.toString());
                    }                 	
                    // These read back whatever the params hold after sizing, even when sizing was
                    // skipped or failed, and feed only the log line below.
                    picHeight = params.height;
                    picWidth = params.width;
                    Log.w("DeeDau", "final width "+picWidth +" final height "+picHeight);
                    
                    //deal image scaletype
                    if ((noteInfos.get(position).imageurl != null) && !noteInfos.get(position).imageurl.equals("")) {
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageOnLoading(R.drawable.me_imgdefault) // resource or drawable
                                .showImageOnFail(R.drawable.me_imgdefault) // resource or drawable
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .cacheOnDisk(true)
                                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
                                .considerExifParams(true).build();
                        ImageLoader.getInstance().displayImage(noteInfos.get(position).imageurl, holder.pictureView, options,
                                new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        // The fade-in runs on the view handed to the callback,
                                        // which is this row's picture view.
                                        Animation anim = AnimationUtils.loadAnimation(DeeDauActivity.context, R.anim.fadein_picture_appear);
                                        view.startAnimation(anim);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                    }
                                }
                        );
                    }
                    if (noteInfos.get(position).message != null) {
                        holder.describeView.setText(noteInfos.get(position).message);
                    }
                    // Distance shows only when the note has both coordinates and the device
                    // location is known; the coordinates are strings parsed by Double.valueOf, and
                    // the int from BaseTools.calculateDistance is formatted by
                    // getStandardDistance.
                    if (noteInfos.get(position).lat != null && noteInfos.get(position).lon != null) {
                        LatLng destinationLatLng = new LatLng(Double.valueOf(noteInfos.get(position).lat),
                                Double.valueOf(noteInfos.get(position).lon));
                        if (UserInfoKeeper.location != null) {
                            int distance = BaseTools.calculateDistance(UserInfoKeeper.location, destinationLatLng);
                            holder.distanceView.setText(BaseTools.getStandardDistance(distance));
                        }
                    }
                    // ilike, icomment, isMyNote and iFavorite are compared with "true" by equals,
                    // so each must be non-null; every other value takes the gray or unset branch.
                    if (noteInfos.get(position).ilike.equals("true")) {
                        holder.likeImgView.setImageResource(R.drawable.tool_like_color);
                    } else {
                        holder.likeImgView.setImageResource(R.drawable.tool_like_gray);
                    }
                    if (noteInfos.get(position).location != null) {
                        holder.locationView.setText(noteInfos.get(position).location);
                    } 
                    if (noteInfos.get(position).datetime != null) {
                        holder.timeView.setText(BaseTools.getStandardDate(noteInfos.get(position).datetime));
                    }
                    if (noteInfos.get(position).icomment.equals("true")) {
                        holder.commentImgView.setImageResource(R.drawable.tool_comment_color);
                    } else {
                        holder.commentImgView.setImageResource(R.drawable.tool_comment_gray);
                    }
                    //tag
                    if(TextUtils.isEmpty(noteInfos.get(position).tag)){
                    	holder.tagImageView.setVisibility(View.INVISIBLE);
                    	holder.tagTextView.setVisibility(View.INVISIBLE);
                    } else {
                    	holder.tagImageView.setVisibility(View.VISIBLE);
                    	holder.tagTextView.setVisibility(View.VISIBLE);
                    	Bitmap bitmap = BaseTools.getTagBitmapWithTagType(noteInfos.get(position).tag);
                    	if(bitmap!=null){
                    		holder.tagImageView.setImageBitmap(bitmap);
                    	} else {
                    		holder.tagImageView.setImageBitmap(TagsManager.getManager().getTagInfoWithKey(noteInfos.get(position).tag).getTagBitmap());
                    	}
                    	String tagStr = BaseTools.getTagStringWithTagType(noteInfos.get(position).tag);
                    	if(tagStr!=null){
                    		holder.tagTextView.setText(tagStr);
                    	} else {
                    		holder.tagTextView.setText(TagsManager.getManager().getTagInfoWithKey(noteInfos.get(position).tag).getTitle());
                    	}
                    }
                    // The same button serves two roles: a trash icon on the user's own notes and a
                    // favourite toggle on everyone else's, matching the branch the delete handler
                    // below takes.
                    if (noteInfos.get(position).isMyNote.equals("true")) {
                        holder.deleteImageView.setImageResource(R.drawable.tool_trash);
                    } else if (noteInfos.get(position).iFavorite.equals("true")) {
                        holder.deleteImageView.setImageResource(R.drawable.tool_favorite_selected);
                    } else {
                        holder.deleteImageView.setImageResource(R.drawable.tool_favorite_normal);
                    }
                    if (noteInfos.get(position).likenum != null)
                        holder.likeNumView.setText(noteInfos.get(position).likenum);
                    // like count and state at bind time, compared with the shown count to know whether it was toggled since
                    final int likeNum = Integer.valueOf(noteInfos.get(position).likenum);
                    // Boolean.parseBoolean counts only "true", in any letter case, as liked; null
                    // or any other text gives false.
                    final boolean blike = Boolean.parseBoolean(noteInfos.get(position).ilike);
                    // Each bind replaces the row's previous listener, so the handler works on this
                    // binding's position, holder and captured likeNum and blike.
                    holder.likeLayoutView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // A logged-out user is sent to VistorActivity with from=list instead
                            // of liking; the follow and favourite handlers do the same.
                            if (UserInfoKeeper.isLogin()) {
                                int holderLikeNum = Integer.valueOf(holder.likeNumView.getText().toString());
                                // Comparing the shown count with the bound one gives the current
                                // state without re-reading ilike. Example: bound with 5 likes and
                                // blike false, a first click finds 5 == 5 and likes, showing 6; a
                                // second finds 6 > 5 and unlikes, showing 5; a third finds 5 == 5
                                // again and likes.
                                if (holderLikeNum == likeNum) {
                                    if (blike) {
                                        holder.likeImgView.setImageResource(R.drawable.tool_like_gray);
                                        // postLike gets true on the unlike paths and false on the
                                        // like paths; the note's ilike and likenum strings are
                                        // updated as well, so a later rebind draws the new state.
                                        JsonList.postLike(noteInfos.get(position).noteid, true);
                                        holder.likeNumView.setText("" + (holderLikeNum - 1));
                                        noteInfos.get(position).ilike = "false";
                                        noteInfos.get(position).likenum = ""
                                                + (Integer.valueOf(noteInfos.get(position).likenum) - 1);
                                    } else {
                                        holder.likeImgView.setImageResource(R.drawable.tool_like_color);
                                        JsonList.postLike(noteInfos.get(position).noteid, false);
                                        holder.likeNumView.setText("" + (holderLikeNum + 1));
                                        noteInfos.get(position).ilike = "true";
                                        noteInfos.get(position).likenum = ""
                                                + (Integer.valueOf(noteInfos.get(position).likenum) + 1);
                                    }
                                } else if (holderLikeNum > likeNum) {
                                    holder.likeImgView.setImageResource(R.drawable.tool_like_gray);
                                    JsonList.postLike(noteInfos.get(position).noteid, true);
                                    holder.likeNumView.setText("" + (holderLikeNum - 1));
                                    noteInfos.get(position).ilike = "false";
                                    noteInfos.get(position).likenum = ""
                                            + (Integer.valueOf(noteInfos.get(position).likenum) - 1);
                                } else if (holderLikeNum < likeNum) {
                                    holder.likeImgView.setImageResource(R.drawable.tool_like_color);
                                    JsonList.postLike(noteInfos.get(position).noteid, false);
                                    holder.likeNumView.setText("" + (holderLikeNum + 1));
                                    noteInfos.get(position).ilike = "true";
                                    noteInfos.get(position).likenum = ""
                                            + (Integer.valueOf(noteInfos.get(position).likenum) + 1);
                                }
                            } else {
                                Intent intent = new Intent(DeeDauActivity.context, VistorActivity.class);
                                intent.putExtra("from", "list");
                                DeeDauActivity.context.startActivity(intent);
                            }
                        }
                    });
                    holder.attentionView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (UserInfoKeeper.isLogin()) {
                                try{
                                	JsonList.followUser(noteInfos.get(position).userid);
                                }catch (Exception e){
                                	Log.e("DeeDau", "ListAdapter attention click \n"+e.toString());
                                }
                                // The control is hidden whether or not followUser threw; a failure
                                // is only logged.
                                holder.attentionView.setVisibility(View.GONE);
                                // Every note by the same author is marked followed, not just this
                                // one, and notifyDataSetChanged rebinds the visible rows so other
                                // rows by that author drop their follow control too. Each note's
                                // userid must be non-null for equals here.
                                for (int i = 0; i < noteInfos.size(); i++) {
                                    if (noteInfos.get(i).userid.equals(noteInfos.get(position).userid)) {
                                        noteInfos.get(i).isAttentioned = "true";
                                    }
                                }
                                notifyDataSetChanged();
                            } else {
                                Intent intent = new Intent(DeeDauActivity.context, VistorActivity.class);
                                intent.putExtra("from", "list");
                                DeeDauActivity.context.startActivity(intent);

                            }
                        }
                    });
                    // Sharing needs no login: ShareActivity receives a URL built from the note id,
                    // the message, the location and, when the picture view has a drawable, a JPEG
                    // thumbnail.
                    holder.shareLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent shareIntent = new Intent(DeeDauActivity.context, ShareActivity.class);
                            String urlStr = "https://notes.example:443/share/?noteId=" + noteInfos.get(position).noteid;
                            shareIntent.putExtra("url", urlStr);
                            shareIntent.putExtra("message", noteInfos.get(position).message);
                            // attach a thumbnail only when the picture view has a drawable
                            if ((holder.pictureView.getDrawable()) != null) {
                                // ThumbnailUtils.extractThumbnail scales and centre-crops the
                                // bitmap shown at click time to 100 by 100 pixels before
                                // compression.
                                Bitmap oldBitmap = ((BitmapDrawable) holder.pictureView.getDrawable()).getBitmap();
                                Bitmap bitmap = ThumbnailUtils.extractThumbnail(oldBitmap, 100, 100);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                int options = 100;
                                // lower the quality while the data exceeds 32 KB
                                while ((baos.toByteArray().length / 1024) > 32) {
                                    // The quality setting starts at 100 and each pass lowers it by
                                    // 20, so successive passes use 80, 60, 40 and 20.
                                    options -= 20;
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                                }
                                byte[] mbyte = baos.toByteArray();
                                shareIntent.putExtra("img", mbyte);
                            }
                            shareIntent.putExtra("location", noteInfos.get(position).location);
                            DeeDauActivity.context.startActivity(shareIntent);
                        }
                    });
                    // The trash or favourite button does nothing but redirect for a logged-out
                    // user; for a logged-in user the note's isMyNote flag picks deletion or the
                    // favourite toggle.
                    holder.deleteLayoutView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (UserInfoKeeper.isLogin()) {
                                if (Boolean.parseBoolean(noteInfos.get(position).isMyNote)) {
                                    try {
                                        // The dialog is built on the static
                                        // DeeDauActivity.context, which must belong to a running
                                        // Activity for show() to work; any exception from building
                                        // or showing it is caught and logged.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(DeeDauActivity.context);
                                        builder.setTitle("删除提示");
                                        builder.setMessage("确定删除吗");
                                        // The negative button has no listener, so it only closes
                                        // the dialog.
                                        builder.setNegativeButton("取消", null);
                                        builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            // If deleteNote throws, the removal and rebind are
                                                            // skipped and the error is logged.
                                                            JsonList.deleteNote(noteInfos.get(position).noteid + "");
                                                            // The entry at the position captured at bind time is
                                                            // removed, and notifyDataSetChanged rebinds the
                                                            // rows, so every later note moves up one position.
                                                            noteInfos.remove(position);
                                                            notifyDataSetChanged();
                                                        } catch (Exception e) {
                                                            Log.e("DeeDau", e.toString());
                                                        }
                                                    }
                                                }
                                        );
                                        builder.show();
                                    } catch (Exception e) {
                                    	Log.e("DeeDau", "ListAdapter delete Exception \n"+e.toString());
                                    }
                                } else {
                                    // On someone else's note the favourite flag toggles; JsonList
                                    // errors are logged, but the icon and the iFavorite flag
                                    // change anyway.
                                    if (noteInfos.get(position).iFavorite.equals("true")) {
                                        try {
                                            JsonList.deleteFavorite(noteInfos.get(position).noteid + "");
                                        } catch (Exception e) {
                                        	Log.e("DeeDau", "ListAdapter delete favorite click \n"+e.toString());
                                        }
                                        holder.deleteImageView.setImageResource(R.drawable.tool_favorite_normal);
                                        noteInfos.get(position).iFavorite = "false";
                                    } else {
                                        try {
                                            JsonList.addFavorite(noteInfos.get(position).noteid + "");
                                        } catch (Exception e) {
                                        	Log.e("DeeDau", "ListAdapter favorite click \n"+e.toString());
                                        }
                                        noteInfos.get(position).iFavorite = "true";
                                        holder.deleteImageView.setImageResource(R.drawable.tool_favorite_selected);
                                    }
                                }
                            } else {
                                Intent intent = new Intent(DeeDauActivity.context, VistorActivity.class);
                                intent.putExtra("from", "list");
                                DeeDauActivity.context.startActivity(intent);
                            }
                        }
                    }
                    );
                    // Both the comment area and the picture open DetailsActivity with the
                    // serialized NoteInfo under "info" and the row position under the key
                    // "postion".
                    holder.commentLayoutView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(DeeDauActivity.context, DetailsActivity.class);
                                intent.putExtra("info", (Serializable) noteInfos.get(position));
                                intent.putExtra("postion", position);
                                DeeDauActivity.context.startActivity(intent);
                            }
                        }
                    );
                    holder.pictureView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(DeeDauActivity.context, DetailsActivity.class);
                                intent.putExtra("postion", position);
                                intent.putExtra("info", (Serializable) noteInfos.get(position));
                                DeeDauActivity.context.startActivity(intent);
                            }
                        }
                    );
                    // The avatar opens OthersActivity with the author's userid and current follow
                    // flag; the Intent is built from DeeDauActivity.activity but started through
                    // DeeDauActivity.context.
                    holder.userAvatarView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(DeeDauActivity.activity, OthersActivity.class);
                                intent.putExtra("userid", noteInfos.get(position).userid);
                                intent.putExtra("attention", noteInfos.get(position).isAttentioned);
                                DeeDauActivity.context.startActivity(intent);
                            }
                        }
                    );
                    // The comment count text is set only when non-null.
                    if (noteInfos.get(position).commentnum != null) {
                        holder.commentNumView.setText(noteInfos.get(position).commentnum);
                    }
                    // Tapping the location text opens MapNoteActivity with the whole note
                    // serialized under "info".
                    holder.locationView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(DeeDauActivity.context, MapNoteActivity.class);
                                intent.putExtra("info", (Serializable)noteInfos.get(position));
                                DeeDauActivity.context.startActivity(intent);
                            }
                        }
                    );
                    // Tagging the holder lets a recycled row be rebound through the reuse branch
                    // without any view lookups.
                    convertView.setTag(holder);
                    break;
            }
        } else {
            // Reuse branch: convertView already carries the holder for this type, so only data and
            // listeners are refreshed.
            switch (type) {
                case NOTE_TYPE_DELETED:
                    System.out.println("ListAdapter : 重用DELETE类型的ViewHolder");
                    deletedListHolder deletedHolder = (deletedListHolder)convertView.getTag();
                    // A failed deleteFavorite shows a short toast, yet the entry is still removed
                    // from the list and the rows are rebound.
                    deletedHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    JsonList.deleteFavorite(noteInfos.get(position).getNoteid() + "");
                                } catch (Exception e) {
                                    Toast.makeText(DeeDauActivity.context, "删除收藏失败", Toast.LENGTH_SHORT).show();
                                }
                                noteInfos.remove(position);
                                notifyDataSetChanged();
                            }
                        }
                    );
                    break;
                case NOTE_TYPE_NORMAL:
                    // Everything from here mirrors the new-row branch, except that the VIP icon is
                    // hidden outright when userType is not 1, and the favourite icon choice is
                    // written as a nested if.
                    final ListHolder holder = (ListHolder)convertView.getTag();
                    if (noteInfos.get(position).nickname != null)
                        holder.nickNameView.setText(noteInfos.get(position).nickname);
                    // A recycled avatar view always gets a new request or the default resource, so
                    // the previous author's avatar is replaced on rebind.
                    if ((!TextUtils.isEmpty(noteInfos.get(position).avatarurl))) {
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageOnLoading(R.drawable.me_avatar_border) // resource or drawable
                                .showImageOnFail(R.drawable.me_avatar) // resource or drawable
                                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build();
                        ImageLoader.getInstance().displayImage(noteInfos.get(position).avatarurl, holder.userAvatarView, options);
                    } else
                        holder.userAvatarView.setImageBitmap(BitmapFactory.decodeResource(DeeDauActivity.context.getResources(), R.drawable.me_avatar));
                    if (noteInfos.get(position).userType == 1){
                        holder.vipView.setVisibility(View.VISIBLE);
                    } else {
                        holder.vipView.setVisibility(View.GONE);
                    }
                    if(UserInfoKeeper.isLogin() && noteInfos.get(position).userid.equals(UserInfoKeeper.userId)){
                    	noteInfos.get(position).isAttentioned = "true";
                    }
                    if (noteInfos.get(position).isAttentioned.equals("true"))
                        holder.attentionView.setVisibility(View.GONE);
                    else
                        holder.attentionView.setVisibility(View.VISIBLE);
                    

                    //deal image height and width
                    int picWidth,picHeight;
                    Log.w("DeeDau","start height width");
                    // On a recycled row this params object starts with the size left by the note
                    // previously bound to the view, and sizing below overwrites it only when both
                    // dimensions are present.
                    ViewGroup.LayoutParams params = holder.pictureView.getLayoutParams();
                    try{
                    	double viewWidth = BaseTools.getScreenWidth(DeeDauActivity.activity)*460/480;
                    	int maxHeight = BaseTools.getScreenHeight(DeeDauActivity.activity)/2;
                       
	                    Log.w("DeeDau", "image width "+noteInfos.get(position).imageWidth + "image height "+noteInfos.get(position).imageHeight
	                    		+" viewWidth "+viewWidth+" maxHeight "+maxHeight);
	                    if(noteInfos.get(position).imageHeight != null && noteInfos.get(position).imageWidth != null){
	                    	double pictureWidth, pictureHeight;
	                    	// When the stored width equals the target, say 1035 on a 1080-wide
	                    	// screen, the stored width and height are used as they are; 1035 by
	                    	// 2000 would still be capped to 960 high below.
	                    	if((int)(Double.valueOf(noteInfos.get(position).imageWidth)*1)!=viewWidth){
	                    		pictureWidth = viewWidth;
	                    		pictureHeight = (viewWidth/ Double.valueOf(noteInfos.get(position).imageWidth)) 
	                    											* Double.valueOf(noteInfos.get(position).imageHeight);
	                    	} else {
		                    	pictureWidth = Double.valueOf(noteInfos.get(position).imageWidth);
		                    	pictureHeight = Double.valueOf(noteInfos.get(position).imageHeight);
	                    	}
	                    	Log.w("DeeDau", "after width judge picture width " + pictureWidth+" picture height"+pictureHeight);
	                    	if(pictureHeight > maxHeight){
	                    		//long picture
	                    		params.height = maxHeight;
			                    params.width = (int)pictureWidth;
			                    
			                    // Both outcomes set the overlay's visibility, so a recycled row
			                    // that showed a long picture does not keep the overlay for a short
			                    // one.
			                    holder.longPictureLayout.setVisibility(View.VISIBLE);
	                            holder.longPictureView.setImageBitmap(BaseTools.createRepeater(
	                            		BaseTools.getScreenWidth(DeeDauActivity.activity), BitmapFactory.
	                            		decodeResource(DeeDauActivity.context.getResources(), R.drawable.images_crop)));

	                    	} else {
	                    		holder.longPictureLayout.setVisibility(View.GONE);
			                    
		                        params.height = (int) pictureHeight;
			                    params.width = (int) pictureWidth ;
	                    	}
	                    	
	                    	Log.w("DeeDau","after height judge picture width " + pictureWidth+" picture height"+pictureHeight);
	                    	
		                    Log.w("DeeDau","param width "+params.width+" param height"+params.height);
		                    holder.pictureView.setLayoutParams(params);
                   
	                    }
                    }catch (Exception e){
                    	Log.e("DeeDau", "ListAdapter deal image height or width Exception "+e.toString());
                    }                 	
                    picHeight = params.height;
                    picWidth = params.width;
                    Log.w("DeeDau", "final width "+picWidth +" final height "+picHeight);
                    
                    //deal image scaletype
                    if ((noteInfos.get(position).imageurl != null) && !noteInfos.get(position).imageurl.equals("")) {
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageOnLoading(R.drawable.me_imgdefault) // resource or drawable
                                .showImageOnFail(R.drawable.me_imgdefault) // resource or drawable
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .cacheOnDisk(true)
                                .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
                                .considerExifParams(true).build();
                        ImageLoader.getInstance().displayImage(noteInfos.get(position).imageurl, holder.pictureView, options,
                                new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        Animation anim = AnimationUtils.loadAnimation(DeeDauActivity.context, R.anim.fadein_picture_appear);
                                        view.startAnimation(anim);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                    }
                                }
                        );
                    }

                    if (noteInfos.get(position).message != null) {
                        holder.describeView.setText(noteInfos.get(position).message);
                    }
                    if (noteInfos.get(position).lat != null && noteInfos.get(position).lon != null) {
                        LatLng destinationLatLng = new LatLng(Double.valueOf(noteInfos.get(position).lat),
                                Double.valueOf(noteInfos.get(position).lon));
                        if (UserInfoKeeper.location != null) {
                            int distance = BaseTools.calculateDistance(UserInfoKeeper.location, destinationLatLng);
                            holder.distanceView.setText(BaseTools.getStandardDistance(distance));
                        }
                    }
                    if (noteInfos.get(position).ilike.equals("true")) {
                        holder.likeImgView.setImageResource(R.drawable.tool_like_color);
                    } else {
                        holder.likeImgView.setImageResource(R.drawable.tool_like_gray);
                    }
                    if (noteInfos.get(position).location != null) {
                        holder.locationView.setText(noteInfos.get(position).location);
                    } 

                    if (noteInfos.get(position).datetime != null) {
                        holder.timeView.setText(BaseTools.getStandardDate(noteInfos.get(position).datetime));
                    }
                    if (noteInfos.get(position).icomment.equals("true")) {
                        holder.commentImgView.setImageResource(R.drawable.tool_comment_color);
                    } else {
                        holder.commentImgView.setImageResource(R.drawable.tool_comment_gray);
                    }
                    //tag
                    if(TextUtils.isEmpty(noteInfos.get(position).tag)){
                    	holder.tagImageView.setVisibility(View.INVISIBLE);
                    	holder.tagTextView.setVisibility(View.INVISIBLE);
                    } else {
                    	holder.tagImageView.setVisibility(View.VISIBLE);
                    	holder.tagTextView.setVisibility(View.VISIBLE);
                    	Bitmap bitmap = BaseTools.getTagBitmapWithTagType(noteInfos.get(position).tag);
                    	if(bitmap!=null){
                    		holder.tagImageView.setImageBitmap(bitmap);
                    	} else {
                    		holder.tagImageView.setImageBitmap(TagsManager.getManager().getTagInfoWithKey(noteInfos.get(position).tag).getTagBitmap());
                    	}
                    	String tagStr = BaseTools.getTagStringWithTagType(noteInfos.get(position).tag);
                    	if(tagStr!=null){
                    		holder.tagTextView.setText(tagStr);
                    	} else {
                    		holder.tagTextView.setText(TagsManager.getManager().getTagInfoWithKey(noteInfos.get(position).tag).getTitle());
                    	}
                    }
                    if (noteInfos.get(position).isMyNote.equals("true")) {
                        holder.deleteImageView.setImageResource(R.drawable.tool_trash);
                    } else {
                        if (noteInfos.get(position).iFavorite.equals("true")) {
                            holder.deleteImageView.setImageResource(R.drawable.tool_favorite_selected);
                        } else {
                            holder.deleteImageView.setImageResource(R.drawable.tool_favorite_normal);
                        }
                    }
                    if (noteInfos.get(position).likenum != null)
                        holder.likeNumView.setText(noteInfos.get(position).likenum);
                    // like count and state at bind time, compared with the shown count to know whether it was toggled since
                    final int likeNum = Integer.valueOf(noteInfos.get(position).likenum);
                    final boolean blike = Boolean.parseBoolean(noteInfos.get(position).ilike);
                    // Rebinding installs fresh handlers, so the likeNum and blike they compare
                    // against are the values just read for the note now at this position.
                    holder.likeLayoutView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (UserInfoKeeper.isLogin()) {
                                    int holderLikeNum = Integer.valueOf(holder.likeNumView.getText().toString());
                                    if (holderLikeNum == likeNum) {
                                        if (blike) {
                                            holder.likeImgView.setImageResource(R.drawable.tool_like_gray);
                                            JsonList.postLike(noteInfos.get(position).noteid, true);
                                            holder.likeNumView.setText("" + (holderLikeNum - 1));
                                            noteInfos.get(position).ilike = "false";
                                            noteInfos.get(position).likenum = ""
                                                    + (Integer.valueOf(noteInfos.get(position).likenum) - 1);
                                        } else {
                                            holder.likeImgView.setImageResource(R.drawable.tool_like_color);
                                            JsonList.postLike(noteInfos.get(position).noteid, false);
                                            holder.likeNumView.setText("" + (holderLikeNum + 1));
                                            noteInfos.get(position).ilike = "true";
                                            noteInfos.get(position).likenum = ""
                                                    + (Integer.valueOf(noteInfos.get(position).likenum) + 1);
                                        }
                                    } else if (holderLikeNum > likeNum) {
                                        holder.likeImgView.setImageResource(R.drawable.tool_like_gray);
                                        JsonList.postLike(noteInfos.get(position).noteid, true);
                                        holder.likeNumView.setText("" + (holderLikeNum - 1));
                                        noteInfos.get(position).ilike = "false";
                                        noteInfos.get(position).likenum = ""
                                                + (Integer.valueOf(noteInfos.get(position).likenum) - 1);
                                    } else if (holderLikeNum < likeNum) {
                                        holder.likeImgView.setImageResource(R.drawable.tool_like_color);
                                        JsonList.postLike(noteInfos.get(position).noteid, false);
                                        holder.likeNumView.setText("" + (holderLikeNum + 1));
                                        noteInfos.get(position).ilike = "true";
                                        noteInfos.get(position).likenum = ""
                                                + (Integer.valueOf(noteInfos.get(position).likenum) + 1);
                                    }
                                } else {
                                    Intent intent = new Intent(DeeDauActivity.context, VistorActivity.class);
                                    intent.putExtra("from", "list");
                                    DeeDauActivity.context.startActivity(intent);

                                }
                            }
                        }
                    );
                    holder.attentionView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Same follow logic as the new-row handler: the control hides even
                                // when followUser throws, and every note by that author is marked
                                // followed.
                                if (UserInfoKeeper.isLogin()) {
                                    try{
                                    	JsonList.followUser(noteInfos.get(position).userid);
                                    }catch (Exception e){
                                    	Log.e("DeeDau", "ListAdapter attention click \n"+e.toString());
                                    }
                                    holder.attentionView.setVisibility(View.GONE);
                                    for (int i = 0; i < noteInfos.size(); i++) {
                                        if (noteInfos.get(i).userid.equals(noteInfos.get(position).userid)) {
                                            noteInfos.get(i).isAttentioned = "true";
                                        }
                                    }
                                    notifyDataSetChanged();
                                } else {
                                    Intent intent = new Intent(DeeDauActivity.context, VistorActivity.class);
                                    intent.putExtra("from", "list");
                                    DeeDauActivity.context.startActivity(intent);
                                }
                            }
                        }
                    );
                    holder.shareLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent shareIntent = new Intent(DeeDauActivity.context, ShareActivity.class);
                                String urlStr = "https://notes.example:443/share/?noteId=" + noteInfos.get(position).noteid;
                                shareIntent.putExtra("url", urlStr);
                                shareIntent.putExtra("message", noteInfos.get(position).message);
                                // attach a thumbnail only when the picture view has a drawable
                                if ((holder.pictureView.getDrawable()) != null) {
                                    // The thumbnail is taken from whatever bitmap the picture view
                                    // shows at click time, so it reflects the note bound most
                                    // recently to this row.
                                    Bitmap oldBitmap = ((BitmapDrawable) holder.pictureView.getDrawable()).getBitmap();
                                    Bitmap bitmap = ThumbnailUtils.extractThumbnail(oldBitmap, 100, 100);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                    int options = 100;
                                    // lower the quality while the data exceeds 32 KB
                                    while ((baos.toByteArray().length / 1024) > 32) {
                                        options -= 20;
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
                                    }
                                    byte[] mbyte = baos.toByteArray();
                                    shareIntent.putExtra("img", mbyte);
                                }
                                shareIntent.putExtra("location", noteInfos.get(position).location);
                                DeeDauActivity.context.startActivity(shareIntent);
                            }
                        }
                    );
                    holder.deleteLayoutView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (UserInfoKeeper.isLogin()) {
                                    if (Boolean.parseBoolean(noteInfos.get(position).isMyNote)) {
                                        try {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(DeeDauActivity.context);
                                            builder.setTitle("删除提示");
                                            builder.setMessage("确定删除吗");
                                            builder.setNegativeButton("取消", null);
                                            builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try {
                                                                JsonList.deleteNote(noteInfos.get(position).noteid + "");
                                                                // The position removed is the one captured when this
                                                                // row was last bound.
                                                                noteInfos.remove(position);
                                                                notifyDataSetChanged();
                                                            } catch (Exception e) {
                                                                Log.e("DeeDau", e.toString());
                                                            }
                                                        }
                                                    }
                                            );
                                            builder.show();
                                        } catch (Exception e) {
                                        	Log.e("DeeDau", "ListAdapter delete Exception \n"+e.toString());
                                        }
                                    } else {
                                        if (noteInfos.get(position).iFavorite.equals("true")) {
                                            try {
                                                JsonList.deleteFavorite(noteInfos.get(position).noteid + "");
                                            } catch (Exception e) {
                                            	Log.e("DeeDau", "ListAdapter delete favorite click \n"+e.toString());
                                            }
                                            holder.deleteImageView.setImageResource(R.drawable.tool_favorite_normal);
                                            noteInfos.get(position).iFavorite = "false";
                                        } else {
                                            try {
                                                JsonList.addFavorite(noteInfos.get(position).noteid + "");
                                            } catch (Exception e) {
                                            	Log.e("DeeDau", "ListAdapter favorite click \n"+e.toString());
                                            }
                                            noteInfos.get(position).iFavorite = "true";
                                            holder.deleteImageView.setImageResource(R.drawable.tool_favorite_selected);
                                        }
                                    }
                                } else {
                                    Intent intent = new Intent(DeeDauActivity.context,VistorActivity.class);
                                    intent.putExtra("from", "list");
                                    DeeDauActivity.context.startActivity(intent);
                                }
                            }
                        }
                    );
                    holder.commentLayoutView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(DeeDauActivity.context, DetailsActivity.class);
                                intent.putExtra("info", (Serializable) noteInfos.get(position));
                                intent.putExtra("postion", position);
                                DeeDauActivity.context.startActivity(intent);
                            }
                        }
                    );
                    holder.pictureView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(DeeDauActivity.context, DetailsActivity.class);
                                intent.putExtra("postion", position);
                                intent.putExtra("info", (Serializable) noteInfos.get(position));
                                DeeDauActivity.context.startActivity(intent);
                            }
                        }
                    );
                    holder.userAvatarView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(DeeDauActivity.activity, OthersActivity.class);
                                intent.putExtra("userid", noteInfos.get(position).userid);
                                intent.putExtra("attention", noteInfos.get(position).isAttentioned);
                                DeeDauActivity.context.startActivity(intent);
                            }
                        }
                    );
                    if (noteInfos.get(position).commentnum != null) {
                        holder.commentNumView.setText(noteInfos.get(position).commentnum);
                    }
                    holder.locationView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent intent = new Intent(DeeDauActivity.context, MapNoteActivity.class);
                                intent.putExtra("info", (Serializable) noteInfos.get(position));
                                DeeDauActivity.context.startActivity(intent);
                            }
                        }
                    );
                    break;
            }
        }
        // Both branches end here with the same view, now holding this position's data; a newly
        // inflated deleted-note row returns earlier through its recursive call.
        return convertView;
    }

    /**
     * A note whose userid is the literal "delete" is drawn as the deleted-note row; userid must be
     * non-null for equals.
     */
    public int getItemViewType(int position) {
        return noteInfos.get(position).userid.equals("delete") ? NOTE_TYPE_DELETED: NOTE_TYPE_NORMAL;
    }

    /**
     * Two types keep two separate recycling pools in the ListView, so a deleted-note row is never
     * handed back for a normal note or the reverse; a new type needs a matching constant inside
     * the 0 to count - 1 range.
     */
    public int getViewTypeCount() {
        return 2;
    }

    // 普通的note info
    private class ListHolder {
        /**
         * Views of one full note row, found once when the row is inflated and kept as its tag; the
         * click handlers capture the holder to update the like, follow and favourite views in
         * place.
         */
        public LinearLayout itemLayout;
        public CircleImageView userAvatarView;
        public TextView nickNameView;
        public ImageView pictureView;
        public LinearLayout attentionView;
        public TextView describeView;
        public TextView distanceView;
        public TextView locationView;
        public TextView timeView;
        public ImageView commentImgView;
        public LinearLayout commentLayoutView;
        public TextView commentNumView;
        public ImageView likeImgView;
        public LinearLayout likeLayoutView;
        public TextView likeNumView;
        public ImageView deleteImageView;
        public LinearLayout deleteLayoutView;
        public FrameLayout longPictureLayout;
        public ImageView longPictureView;
        public LinearLayout shareLayout;
        public ImageView vipView;
        public ImageView tagImageView;
        public TextView tagTextView;
    }

    // 收藏，我的列表里，被删除的note
    private class deletedListHolder {
        /**
         * The only view of a deleted-note row; the reuse branch gives it the click handler that
         * removes the entry.
         */
        public TextView deleteView;
    }

}
