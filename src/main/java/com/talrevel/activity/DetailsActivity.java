/*
 * Shows one note in full, with its comment thread. The note view covers the author, time, place,
 * tag, picture, text, like and comment counts, and the distance from the user. A logged-in user
 * can like the note, follow its author, favorite or delete it, comment, reply and report. The
 * screen starts either from a NoteInfo in the launch extras or, when "postion" is -99, from a note
 * id that getNoteDetails fetches and parseNoteList turns into a NoteInfo. On either path the
 * layout is set, commentViews is reset, and initViews, setView, initClickListener, initActionBar
 * and getComment run; the comment response becomes rows through addAComment and addAReply. The
 * note field is shared mutable state whose string flags and counts the handlers and
 * onActivityResult edit in place, so the icons and numbers follow each action.
 */
package com.talrevel.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrevel.config.JsonList;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.db.NoteInfo;
import com.talrevel.db.UserInfo;
import com.talrevel.deedau.R;
import com.talrevel.util.BaseTools;
import com.baidu.mapapi.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsActivity extends Activity {

	/**
	 * The note being shown. It is null until parseNoteList builds it on the id-only path, so
	 * onResume and the action bar's more button check it before use.
	 */
	private NoteInfo note;
	
	private TextView nicknameView;
	private TextView distanceView;
	private TextView locationView;
	private TextView timeView;
	private ImageView userAvatarView;
	private ImageView pictureView;
	private TextView describeView;
	private TextView likeNumView;
	private TextView commentNumView;

	private LinearLayout comments;
	private LinearLayout attention;
	
	private LinearLayout like;
	private LinearLayout comment;
	private LinearLayout delete;
	
	private ImageView deleteImgView;
	private ImageView likeImgView;
	private ImageView commentImage;

	/**
	 * bottomBtn holds the action buttons and bottomEdt the comment editor. One of the two is shown
	 * at a time, swapped by the comment, reply, post and back handlers.
	 */
	private ViewGroup bottomBtn;
	private ViewGroup bottomEdt;
	
	private EditText commentEdt;
	private TextView commentPost;
	
	private ArrayList<UserInfo> commenterInfos = new ArrayList<UserInfo>();
	/**
	 * Every comment or reply row, in the order added. A row's index here is what the report screen
	 * hands back as "postion". Rows are only removed from the layout, never from this list, so
	 * indices taken earlier stay valid.
	 */
	private List<View> commentViews;

	/**
	 * Like count as it was when setView ran. The like handler compares the shown count against it
	 * to tell whether the user has toggled since.
	 */
	private int likeNum;
	
	private TextView titleText;
	
	/**
	 * Target of a reply. These are set when a comment or reply row is tapped and read by the post
	 * button while isComment is false.
	 */
	private String toCommentIdStr;
	private String toUserIdStr;
	private String toNicknameStr;

	/**
	 * Only compared with -99, which selects the id-only load path.
	 */
	private int position;
	/**
	 * Both dialogs are built only on the id-only path, so shared code checks them for null before
	 * use.
	 */
	private AlertDialog reloadDialog;
	private ProgressDialog waitDialog;
	private LinearLayout share;
	
	/**
	 * Request code for the note report screen, whose result can toggle following; RESULT_COMMENT
	 * is for a comment report screen, whose result removes a row.
	 */
	private final int RESULT_NOTE = 1;
	
	private final int RESULT_COMMENT = 2;

	// normal mode
	private boolean isEdtState = false;
	/**
	 * True when the editor posts a top-level comment, false when it posts a reply to the row last
	 * tapped.
	 */
	private boolean isComment = true;

	private ImageView tagImageView;

	private TextView tagTextView;
	/**
	 * Like state as it was when setView ran; together with likeNum it decides the first tap of the
	 * like button.
	 */
	private boolean blike;
	
	/**
	 * Page size sent to getCommentList; only page 1 is ever requested.
	 */
	private int commentMaxSize = 100;
	/**
	 * Comments by the logged-in user. It counts fetched comments and posts made here, and drops
	 * when a reported row is removed; at 0 or below the comment icon turns gray.
	 */
	private int myCommentNum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup, including setContentView, happens in getContent.
		getContent();
	}

	/*
	 * 1.set activity content view
	 * 2.get intent
	 * 3.set data 
	 * 4.set view
	 */
	private void getContent() {
		// Any failure while reading extras or building the screen is only logged and leaves the
		// activity open. A missing "postion" extra is one such failure, since the null Integer
		// fails to unbox.
		try {
			Bundle bundle = getIntent().getExtras();
			position = (Integer) bundle.get("postion");
			if (position != -99) {
				note = (NoteInfo) bundle.get("info");
				setContentView(R.layout.activity_details);
				// commentViews must exist before getComment, since addAComment and addAReply read
				// its size to index rows.
				commentViews = new ArrayList<View>();
				initViews();
				setView();
				initClickListener();
				initActionBar();
				getComment();
			}
			else{
				// only the note id is known: load the note from the server
				final String noteid = bundle.getString("noteid");
				// Retry dismisses the dialog and queues getNoteDetails on the main looper, logging
				// any exception; cancel dismisses it and closes the activity.
				reloadDialog = new AlertDialog.Builder(DetailsActivity.this)
	            .setPositiveButton("重试", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    	Handler handler = new Handler(Looper.getMainLooper());  
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								getNoteDetails(noteid);
							} catch (Exception e) {
								Log.e("DeeDau", e.toString());
							}
						}});
			    }
			   }).setNegativeButton("取消", new DialogInterface.OnClickListener(){
			    public void onClick(DialogInterface dialog, int which) {             
			    	dialog.dismiss();
			    	DetailsActivity.this.finish();
			    }
			   }).create();
				reloadDialog.setTitle("加载失败");
				reloadDialog.setMessage("请检查网络");
				// Not cancelable, so back cannot dismiss it; one of its two buttons has to be
				// chosen.
				reloadDialog.setCancelable(false);
				
				waitDialog = new ProgressDialog(DetailsActivity.this);
				waitDialog.setTitle("请等待");

				// initActionBar has to run before getNoteDetails, which writes to titleText that
				// initActionBar binds. waitDialog has to exist first too, since getNoteDetails
				// shows it without a null check.
				initActionBar();
				getNoteDetails(noteid);
			}
		} catch (Exception e) {
			Log.e("DeeDau", "details Activity getIntent:\n "+e.toString());
		}
	}

	/**
	 * Binds the view fields to activity_details. It must follow setContentView with that layout
	 * and precede setView and initClickListener, which use these fields.
	 */
	private void initViews() {
		
		commentPost = (TextView) findViewById(R.id.detailsCommentSubmit);
		
		commentEdt = (EditText) findViewById(R.id.detailsCommentMsgEdt);

		comments = (LinearLayout) findViewById(R.id.detailsComments);
		
		attention = (LinearLayout) findViewById(R.id.detailsAttentionLayout);
		
		bottomBtn = (ViewGroup) findViewById(R.id.detailsBottomBtn);
		
		bottomEdt = (ViewGroup) findViewById(R.id.detailsBottomEdt);
		
		like = (LinearLayout) findViewById(R.id.detailsLikeLayout);
		
		comment = (LinearLayout) findViewById(R.id.detailsCommentLayout);
		
		commentNumView = (TextView) findViewById(R.id.detailsCommentText);
		
		commentImage = (ImageView) findViewById(R.id.detailsCommentImg);
		
		delete = (LinearLayout) findViewById(R.id.detailsDeleteLayout);
		
		nicknameView = (TextView) findViewById(R.id.detailsUserNickName);
		
		distanceView = (TextView) findViewById(R.id.detailsDistance);
		
		locationView = (TextView) findViewById(R.id.detailsLocation);

		timeView = (TextView) findViewById(R.id.detailsTime);

		userAvatarView = (ImageView) findViewById(R.id.detailsUserAvatar);
		
		tagImageView = (ImageView)findViewById(R.id.tag_image);
		
		tagTextView = (TextView)findViewById(R.id.tag_text);

		pictureView = (ImageView) findViewById(R.id.detailsPicture);

		describeView = (TextView) findViewById(R.id.detailsDescribeText);

		likeNumView = (TextView) findViewById(R.id.detailsLikeNumText);
		
		likeImgView = (ImageView) findViewById(R.id.detailsLikeImg);
		
		deleteImgView = (ImageView) findViewById(R.id.detailsDeleteImg);
		
		share = (LinearLayout) findViewById(R.id.detailsShareLayout);
	}
	
	
	/*
	 * get comment content
	 */
	private void getComment() {
		try {
			// Requests page 1 with up to commentMaxSize entries; the numeric noteid becomes a
			// string by concatenation.
			getCommentList(note.noteid+"",1,commentMaxSize);
		} catch (Exception e) {
			Log.e("DeeDau", e.toString());
		}
	}

	
	/*
	 * set content view
	 */
	private void setView() {
		// nickname, datetime and location are treated as non-null here, while tag also accepts
		// null or empty through TextUtils.isEmpty.
		if(!note.nickname.isEmpty()){
			nicknameView.setText(note.nickname+"");
		}

		if(!note.datetime.isEmpty()){
			timeView.setText(BaseTools.getStandardDate(note.datetime));
		}

		if(!note.location.isEmpty()){
			locationView.setText(note.location + "");
		}

		if(!TextUtils.isEmpty(note.tag)){
			tagTextView.setText(BaseTools.getTagStringWithTagType(note.tag));
			tagImageView.setImageBitmap(BaseTools.getTagBitmapWithTagType(note.tag));
		}
		else{
			tagTextView.setVisibility(View.GONE);
			tagImageView.setVisibility(View.GONE);
		}
		
		// A missing or empty avatar URL shows the bundled default avatar instead of going through
		// ImageLoader.
		if(note.avatarurl != null && !note.avatarurl.isEmpty())
		{
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.me_avatar_border) //设置图片在下载期间显示的图片
			.showImageOnFail(R.drawable.me_avatar)//设置图片加载/解码过程中错误时候显示的图片
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.cacheOnDisk(true)//是否缓存到磁盘
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();//构建完成
			ImageLoader.getInstance().displayImage(note.avatarurl, userAvatarView,options);
		}
		else{
			userAvatarView.setImageBitmap(BitmapFactory.decodeResource(this
					.getResources(), R.drawable.me_avatar));
		}
		
		// Opens the author's profile, passing the author's id and follow flag.
		userAvatarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(DetailsActivity.this, OthersActivity.class);  
				intent.putExtra("userid", note.userid);
				intent.putExtra("attention", note.isAttentioned);
				startActivity(intent); 
			}
		});
		
		// Picture width is 460/480 of the screen width, and the height keeps the source aspect
		// ratio. Example: a 1080-pixel screen gives 1080*460/480 = 1035. A 2070x1380 source then
		// gets 1035 wide and 1035/2070*1380 = 690 high. When the source width already equals 1035,
		// the source size is used as it is.
		int viewWidth = BaseTools.getScreenWidth(DeeDauActivity.activity) * 460
				/ 480;
		Log.w("DeeDau", "details viewwidth"+viewWidth);
		ViewGroup.LayoutParams params = pictureView.getLayoutParams();
		Log.w("DeeDau", "image source width " + note.imageWidth
				+ " image source height " + note.imageHeight);
		// Without both source dimensions the layout params stay as the layout file set them.
		if(note.imageHeight != null && note.imageWidth != null){
			if ((int)(Double.valueOf(note.imageWidth) * 1.0) != viewWidth) {
				params.width = viewWidth;
				params.height = (int) (viewWidth
						/ Double.valueOf(note.imageWidth) * Double
						.valueOf(note.imageHeight));
				Log.w("DeeDau", "change width");
			} else {
				params.width = (int)(Double.valueOf(note.imageWidth) * 1.0);
				params.height = (int)(Double.valueOf(note.imageHeight) * 1.0);
			}
			pictureView.setLayoutParams(params);
		}
		
		Log.w("DeeDau", "picture width " + params.width + " picture height "
				+ params.height);
		
		if(note.imageurl!=null && !note.imageurl.equals("")){
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.me_imgdefault) //设置图片在下载期间显示的图片
			.showImageOnFail(R.drawable.me_imgdefault)//设置图片加载/解码过程中错误时候显示的图片
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.cacheOnDisk(true)//是否缓存到磁盘
			.bitmapConfig(Bitmap.Config.RGB_565)
			.considerExifParams(true)
			.build();//构建完成
			ImageLoader.getInstance().displayImage(note.imageurl, pictureView, options);
		}
		
		pictureView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent =  new Intent(DetailsActivity.this,PictureActivity.class);
	        	intent.putExtra("key_selected_pic",note.imageurl);
	            startActivity(intent);
			}
		});
		
		// Opens MapNoteActivity with the whole NoteInfo, which therefore has to be storable as an
		// intent extra.
		locationView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DetailsActivity.this,
						MapNoteActivity.class);
				intent.putExtra("info", note);
				startActivity(intent);
			}
		});
		
		if (note.message != null) {
			describeView.setText(note.message + "");
		} else {
			describeView.setText("");
		}
		
		// Distance is shown only when the note has coordinates and UserInfoKeeper holds a current
		// location; otherwise distanceView keeps its layout text.
		if(note.lat != null && note.lon != null){
			LatLng latLng = new LatLng(Double.valueOf(note.lat),Double.valueOf(note.lon));
			if(UserInfoKeeper.location!=null){
			int distance = BaseTools.calculateDistance(UserInfoKeeper.location, latLng);
			distanceView.setText(BaseTools.getStandardDistance(distance)+"");
			}
		}
		
		if(note.likenum != null){
			likeNumView.setText(note.likenum);
		}
		
		if(note.commentnum != null){
			commentNumView.setText(note.commentnum);
		}
		
		// Snapshots for the like handler in initClickListener; likenum must parse as an integer
		// here.
		likeNum = Integer.valueOf(note.likenum);
		blike = (Boolean.parseBoolean(note.ilike));
		
		// The right-hand button is a delete button for the user's own note and a favorite toggle
		// otherwise. On the id-only path isMyNote is "" for a visitor, so the favorite icons are
		// chosen.
		if(note.isMyNote.equals("true")){
			deleteImgView.setImageResource(R.drawable.tool_trash);
		}
		else if(note.iFavorite.equals("true")){
			deleteImgView.setImageResource(R.drawable.tool_favorite_selected);
		}	
		else {
			deleteImgView.setImageResource(R.drawable.tool_favorite_normal);
		}
		
		if(note.ilike.equals("true")){
			likeImgView.setImageResource(R.drawable.tool_like_color);
		}
		else{
			likeImgView.setImageResource(R.drawable.tool_like_gray);
		}
		if(note.icomment.equals("true")){
			commentImage.setImageResource(R.drawable.tool_comment_color);
		}
		else{
			commentImage.setImageResource(R.drawable.tool_comment_gray);
		}
		// The follow button is hidden when the author is already followed or is the logged-in
		// user.
		if(note.isAttentioned.equals("true")){
			attention.setVisibility(View.GONE);
		}
		if(UserInfoKeeper.isLogin() && UserInfoKeeper.userId.equals(note.userid)){
			attention.setVisibility(View.GONE);
		}
		// Following calls JsonList.followUser and hides the button at once, whatever the request
		// does. Visitors are sent to VistorActivity with "from" set to "details".
		attention.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(UserInfoKeeper.isLogin()){
					try{
						JsonList.followUser(note.userid);
					}catch(Exception e){
						Log.e("DeeDau", "ListAdapter attention click \n"+e.toString());
					}
					attention.setVisibility(View.GONE);
					note.isAttentioned = "true";
				}
				else{
					Intent intent = new Intent(DeeDauActivity.context,
							VistorActivity.class);
					intent.putExtra("from", "details");
					DeeDauActivity.context.startActivity(intent);
				}
			}
		});
	}
	
	
	/**
	 * Wires the share, like, comment, post, editor and delete/favorite handlers. All of them read
	 * the note field, so a non-null note and setView must come first.
	 */
	private void initClickListener() {
		
		share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(DetailsActivity.this,ShareActivity.class);
				intent.putExtra("url", "https://notes-service.example:443/share/?noteId="+note.noteid);
				intent.putExtra("message", note.message);
				
				// The share intent gets a 100x100 JPEG thumbnail only when the picture view has a
				// drawable. The cast expects that drawable to be a BitmapDrawable.
				if (pictureView.getDrawable() != null) {
					Bitmap bitmap = ThumbnailUtils
							.extractThumbnail(
									((BitmapDrawable) pictureView
											.getDrawable()).getBitmap(), 100, 100);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

					// Quality falls by 20 per pass: 100, 80, 60, 40, 20, 0.
					int option = 100;
					// Because of integer division, the loop stops once the output is under 33*1024
					// = 33792 bytes. For example, 40000 bytes gives 39 > 32 and recompresses,
					// while 33791 gives 32 and stops.
					while (baos.toByteArray().length / 1024 > 32) {
						option -= 20;
						// Each pass replaces the earlier output.
						baos.reset();
						bitmap.compress(Bitmap.CompressFormat.JPEG, option, baos);
					}
				byte[] bitmapByte = baos .toByteArray();
				intent.putExtra("img", bitmapByte);
				}
				
				intent.putExtra("location", note.location);
				
				startActivity(intent);
			}
		});
		
		like.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The like state comes from the shown count against likeNum, not from note.ilike.
				// Example with likeNum 5 and blike false: the first tap sees 5 == 5, likes and
				// shows 6; the second sees 6 > 5, unlikes and shows 5. With blike true, the first
				// tap unlikes to 4 and the next sees 4 < 5 and likes again.
				if(UserInfoKeeper.isLogin()){ 
				// The shown text must parse as an integer; setView filled it from note.likenum.
				int shownLikeNum = Integer.valueOf(likeNumView.getText().toString());
		
				if(shownLikeNum == likeNum)
				{
					if (blike) {
						likeImgView.setImageResource(R.drawable.tool_like_gray);
						// postLike gets true on each path that removes a like and false on each
						// path that adds one. Each path also updates note.ilike and note.likenum
						// to match the view.
						JsonList.postLike(note.noteid, true);
						likeNumView.setText((shownLikeNum - 1) + "");
						note.ilike = "false";
						note.likenum = (Integer
								.valueOf(note.likenum) - 1) + "";
					} else {
						likeImgView.setImageResource(R.drawable.tool_like_color);
						JsonList.postLike(note.noteid, false);
						likeNumView.setText((shownLikeNum + 1) + "");
						note.ilike = "true";
						note.likenum = (Integer
								.valueOf(note.likenum) + 1) + "";
					}
				}
				else if(shownLikeNum > likeNum){
					likeImgView.setImageResource(R.drawable.tool_like_gray);
					JsonList.postLike(note.noteid, true);
					likeNumView.setText((shownLikeNum - 1) + "");
					note.ilike = "false";
					note.likenum = (Integer.valueOf(note.likenum) - 1)
							+ "";
				}
				else if(shownLikeNum < likeNum){
					likeImgView
							.setImageResource(R.drawable.tool_like_color);
					JsonList.postLike(note.noteid, false);
					likeNumView.setText((shownLikeNum + 1) + "");
					note.ilike = "true";
					note.likenum = (Integer.valueOf(note.likenum) + 1)
							+ "";
				};
			}else{
				Intent intent = new Intent(DeeDauActivity.context,VistorActivity.class);
		    	intent.putExtra("from", "list");
		    	startActivity(intent);
			}
			}
		});
		
		comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Opens the editor in top-level comment mode, showing the hint and keyboard;
				// isEdtState lets back close the editor again.
				if(UserInfoKeeper.isLogin()){ 
				isComment = true;
					bottomBtn.setVisibility(View.GONE);
					bottomEdt.setVisibility(View.VISIBLE);
					isEdtState = true;
					commentEdt.setHint("说点什么儿.....");
					BaseTools.openSystemBoardNotAlways(DetailsActivity.this);
				}
				else{
					Intent intent = new Intent(DeeDauActivity.context,VistorActivity.class);
			    	intent.putExtra("from", "list");
			    	startActivity(intent);
				}
				
			}
		});
		
		commentPost.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty comment, or one without a login, sends nothing and changes nothing.
				if (commentEdt.getText().toString().isEmpty() || !UserInfoKeeper.isLogin()) return;
				// The count and icon change locally whether or not postComment succeeds, since
				// postComment only logs its outcome.
				note.icomment = "true";
				note.commentnum = (Integer.valueOf(note.commentnum) + 1) + "";

				if(isComment)
				{
					if(!commentEdt.getText().toString().isEmpty() && UserInfoKeeper.isLogin()){
						postComment(note.noteid+"", commentEdt.getText().toString(), "-1", "-1");
						// The new row is built from the cached profile with commentId "", so it
						// gets no reply listener and reports with an empty comment id. userType
						// must parse as an integer.
						addAComment(commentEdt.getText().toString(), UserInfoKeeper.nickName, Integer.valueOf(UserInfoKeeper.userType),UserInfoKeeper.avatarUrl, UserInfoKeeper.userId,"true","");
						isEdtState = false;
						BaseTools.closeSystemBoard(DetailsActivity.this);
						commentEdt.setText("");
						bottomBtn.setVisibility(View.VISIBLE);
						bottomEdt.setVisibility(View.GONE);
					}
				}
				else{
					if(!commentEdt.getText().toString().isEmpty() && UserInfoKeeper.isLogin()){
						// Reply mode uses the target stored when a row was tapped, and the new row
						// shows toNicknameStr as the name replied to.
						postComment(note.noteid+"", commentEdt.getText().toString(),toCommentIdStr,toUserIdStr);
						addAReply(commentEdt.getText().toString(),UserInfoKeeper.nickName,Integer.valueOf(UserInfoKeeper.userType),toNicknameStr,UserInfoKeeper.avatarUrl,UserInfoKeeper.userId,"true","");
						isEdtState = false;
						BaseTools.closeSystemBoard(DetailsActivity.this);
						commentEdt.setText("");
						bottomBtn.setVisibility(View.VISIBLE);
						bottomEdt.setVisibility(View.GONE);
					}
				}
				
				// Each post counts toward myCommentNum, which onActivityResult decrements when a
				// reported row is removed.
				myCommentNum ++;
				commentImage.setImageResource(R.drawable.tool_comment_color);
				commentNumView.setText(note.commentnum+"");
			}
		});
		
		commentEdt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The post button text is gray while the editor is empty and tinted when it has
				// text; the click handler does its own empty check.
				if(commentEdt.getText().toString().isEmpty()){
					Log.w("DeeDau", "commentEdt is empty");
					commentPost.setTextColor(Color.rgb(194, 194, 194));
				}
				else
				{
					Log.w("DeeDau", "commentEdt is not empty,set white");
					commentPost.setTextColor(Color.rgb(120, 159, 178));
				}
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 
				
				if(UserInfoKeeper.isLogin()){
					// For the owner, a confirmation dialog deletes the note through JsonList,
					// returns RESULT_OK with the noteid to the caller and closes. The favorite
					// branches instead flip note.iFavorite and the icon without waiting on the
					// request.
					if (Boolean.parseBoolean(note.isMyNote)) {
						try {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									DetailsActivity.this);
							builder.setTitle("删除提示");
							builder.setMessage("确定删除吗");
							builder.setNegativeButton("取消", null);
							builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										JsonList.deleteNote(note.noteid
												+ "");
										Intent intent = new Intent();
										intent.putExtra("noteid", note.noteid);
										setResult(RESULT_OK, intent);
										DetailsActivity.this.finish();
									} catch (Exception e) {
										Log.e("DeeDau", "details delete Exception"
												+ e.toString());
									}
								}
							});
							builder.show();
						} catch (Exception e) {
							Log.e("DeeDau", "DetailsActivity delete click \n"+e.toString());
						}
					} 
					else if(note.iFavorite.equals("true")){
					try {
						JsonList.deleteFavorite(note.noteid
								+ "");
					} catch (Exception e) {
						Log.e("DeeDau", "DetailsActivity delete favorite click \n"+e.toString());
					}
					deleteImgView.setImageResource(R.drawable.tool_favorite_normal);
					note.iFavorite = "false";
				}
					else{
						try {
							JsonList.addFavorite(note.noteid+"");
						} catch (Exception e) {
							Log.e("DeeDau", "DetailsActivity favorite click \n"+e.toString());
						}
						note.iFavorite = "true";
						deleteImgView.setImageResource(R.drawable.tool_favorite_selected);
					}
				}
				else{
					Intent intent = new Intent(DeeDauActivity.context,VistorActivity.class);
			    	intent.putExtra("from", "list");
			    	DeeDauActivity.context.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Home finishes the activity; every item is reported as handled, including unmatched ones.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}

		return true;
	}

	/**
	 * Replaces the title with the actionbar_title custom view. The title shows the nickname, or a
	 * loading text while note is null; the right text closes the activity; the more button opens
	 * the note report screen. parseNoteList calls this again once the note arrives, which rebinds
	 * titleText.
	 */
	@SuppressLint("NewApi")
	public void initActionBar() {
		ActionBar actionBar = getActionBar();

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_title);
		
		 titleText = (TextView) actionBar.getCustomView().findViewById(
				R.id.actionBarTitle);
		 if(note!=null){
			 titleText.setText(note.nickname);
		 }
		 else{
			 titleText.setText("加载中...");
		 }
		
		TextView back = (TextView) actionBar.getCustomView().findViewById(
				R.id.actionBarTitleRight);
		back.setText("返回");
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DetailsActivity.this.finish();
			}
		});
		
		ImageButton more = (ImageButton) actionBar.getCustomView().findViewById(
				R.id.actionBarSettingMenu);
		more.setImageResource(R.drawable.btn_more);
		
		more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Until the note loads this button does nothing. The "attention" extra is "me"
					// for the user's own note and the note's follow flag otherwise; the report URL
					// passes -1 as the comment id, and the result returns under RESULT_NOTE.
					if(note!=null){
						Intent intent = new Intent(DetailsActivity.this,ReportNoteActivity.class);
						intent.putExtra("report",getReportUrl(note.noteid+"",-1+"",note.userid+""));
						if(UserInfoKeeper.isLogin()){
							if(note.userid.equals(UserInfoKeeper.userId)){
								intent.putExtra("attention", "me");
							}
							else{
								intent.putExtra("attention",note.isAttentioned+"");
							}
						}
						else{
							intent.putExtra("attention",note.isAttentioned+"");
						}
						startActivityForResult(intent, RESULT_NOTE);
					}
			}
		});

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.show();
	}
	@Override
	public void onBackPressed() {
		// While the editor is open, back only swaps the editor for the buttons; otherwise it
		// leaves normally.
		if (isEdtState) {
			isEdtState = false;
			bottomBtn.setVisibility(View.VISIBLE);
			bottomEdt.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Fetches one page of comments asynchronously; the handler runs parseCommentList only for
	 * status 200, and parse and network errors are just logged. The token header is added only for
	 * a logged-in user with a non-empty token.
	 */
	public void getCommentList(String noteId,int page,int pageNum) throws Exception {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "https://notes-service.example:443/api/note/comment/"+noteId+"/";
		RequestParams params = new RequestParams();
		params.put("page", page);
		params.put("pageNum", pageNum);
		
		if(UserInfoKeeper.isLogin()) {
			String tokenName = UserInfoKeeper.getToken();
			if(!tokenName.isEmpty())
				client.addHeader("token", tokenName);
		}
		
		client.get(url, params, new AsyncHttpResponseHandler() {

			// 返回值 200
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String json = new String(responseBody);
					try {
						parseCommentList(json);
					} catch (Exception e) {
						Log.e("DeeDau", "GetCommentList parse Exception "+e.toString());
					}
				}
			}

			// 返回值错误
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.e("DeeDau", "GetCommentList Client Exception "+error.toString());
			}
		});
	}

	@SuppressLint("InflateParams")
	public void parseCommentList(String json) throws Exception {
		try {
			JSONObject jsonObject = new JSONObject(json);

			JSONArray userArray = jsonObject.getJSONArray("users");
			JSONArray noteArray = jsonObject.getJSONArray("comments");
			
			JSONObject noteArrayitem = null;

			String commentMsg;
			String userimage;
			String usernickname;
			String iattentioned;
			String toUserNickname;
			int toCommentId;
			int commentid;
			int userType;
			
			for (int i = 0; i < noteArray.length(); i++) {

				noteArrayitem = noteArray.getJSONObject(i);
				commentMsg = noteArrayitem.getString("comment");
				toCommentId = noteArrayitem.getInt("toCommentId");
				// dateTime and noteId only need to be present. A missing key throws JSONException,
				// which ends parsing while the rows already added stay.
				noteArrayitem.getString("dateTime");
				commentid = noteArrayitem.getInt("id");
				noteArrayitem.getInt("noteId");
				int userid = noteArrayitem.getInt("userId");
				int touserid = noteArrayitem.getInt("toCommentUser");
				userimage = "";
				usernickname = "";
				toUserNickname = "";
				userType = 0;
				boolean iattention = false;
				JSONObject userArrayitem = null;
				JSONObject author = null;
				// A linear scan over users for each comment. The author and the reply target may
				// match the same entry, and a later entry with the same id overwrites an earlier
				// one.
				for (int j = 0; j < userArray.length(); j++) {
					userArrayitem = userArray.getJSONObject(j);
					int usersid = userArrayitem.getInt("id");
					if(usersid == userid){
						author = userArrayitem;
						userimage = userArrayitem
								.getString("avatar");
						if (userimage != null && !userimage.isEmpty()) {
							userimage = "https://notes-service.example:443"
									+ "/static/" + userid
									+ "/avatar/" + userimage;
						}

						usernickname = userArrayitem.getString("nickName");
						iattention = userArrayitem.getBoolean("iFollow");
						userType = userArrayitem.getInt("userType");
					}
					if(usersid == touserid){
						toUserNickname = userArrayitem.getString("nickName");
					}
				}
				 iattentioned = iattention+"";
				
				 // A toCommentUser of -1 or 0, or a toCommentId of -1, gives a top-level comment;
				 // anything else gives a reply. Example: toCommentId 12 with toCommentUser 7 gives
				 // a reply labelled with user 7's nickname, or with an empty label if user 7 is
				 // not in users.
				 if(touserid==-1 || toCommentId == -1 || touserid==0){
					 addAComment(commentMsg, usernickname, userType, userimage, userid+"",iattentioned,commentid + "");
				 }
				 else{
					 addAReply(commentMsg, usernickname, userType, toUserNickname, userimage, userid + "", iattentioned, commentid + "");
				 }
				
				 
				 // The ids are compared as strings.
				 if(UserInfoKeeper.isLogin() && UserInfoKeeper.userId.equals(userid+""))
				 {
					 myCommentNum ++;
				 }
				 
				 // The comment's author is cached, when the users array holds it.
				 if (author != null) {
				 UserInfo userInfo = new UserInfo();
					userInfo.avatar = author.getString("avatar");
					userInfo.userType = author.getInt("userType");
					userInfo.nickname = author.getString("nickName");
					userInfo.userid = author.getInt("id");
					userInfo.gender = author.getString("gender");
					userInfo.signature = author.getString("signature");
					userInfo.cover = author.getString("cover");
					userInfo.email = author.getString("email");
					userInfo.isIAttentioned = author.getString("iFollow");
					userInfo.isAttentionedMe = "unknow";
					DeeDauActivity.usermgr.createOrUpdate(userInfo);
				 }
			}
		} catch (JSONException e) {
			Log.e("DeeDau", "details parse comment "+e.toString());
		}
	}

	/**
	 * Posts a comment or reply; toCommentId and toUserId are "-1" for a top-level comment. Success
	 * means errorcode "0" and is only logged, so callers update the screen without it.
	 */
	public void postComment(String noteId, String commentmsg, String toCommentId, String toUserId) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "https://notes-service.example:443/api/note/comment//"+noteId+"/";
		RequestParams params = new RequestParams();
		params.put("comment", commentmsg);
		params.put("toCommentId", toCommentId);
		params.put("toCommentUser", toUserId);
		
		if(UserInfoKeeper.isLogin()) {
		String tokenName = UserInfoKeeper.getToken();
		if(!tokenName.isEmpty())
			client.addHeader("token", tokenName);
		}
		
		client.post(url, params, new AsyncHttpResponseHandler() {

			// 返回值 200
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String json = new String(responseBody);
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(json);
						String errorcode = jsonObject.getString("errorcode");
						if (errorcode.equals("0")) {
							Log.i("DeeDau", "评论成功");
						} else {
							Log.e("DeeDau", "评论失败");
						}
					} catch (Exception e) {
						Log.e("DeeDau", "评论失败"+e.toString());
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.e("DeeDau", "评论失败"+error.toString());
			}
		});
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		BaseTools.closeSystemBoardDelay(this);
		return true;
	}
	
	/**
	 * Example: logged-in user 42 reporting note 7 by user 9 with comment id -1 gets
	 * "?reportUserId=42&noteId=7&commentId=-1&reportedUserId=9" after the report path. A visitor
	 * gets reportUserId=-1. Values are appended without URL encoding.
	 */
	public String getReportUrl(String noteId,String commentId,String reportedUserId){
		String url = "https://notes-service.example:443/report/";
		if(UserInfoKeeper.isLogin()){
			url += ("?reportUserId="+UserInfoKeeper.userId);
		}
		else{
			url += ("?reportUserId="+-1+"");
		}
		
		url += ("&noteId="+noteId+
				"&commentId="+commentId+
				"&reportedUserId="+reportedUserId);
		return url;
	}
	
	@SuppressLint("InflateParams")
	private void addAComment(String commentMsg,String usernickname,int userType,String userimage,final String userid,final String iattentioned,final String commentId){
		final int commentIndex = commentViews.size();
		View view = LayoutInflater.from(this).inflate(
				R.layout.one_comment, null);
		
		TextView messageView = (TextView) view
				.findViewById(R.id.commentDescribeText);
		
		TextView nicknameView = (TextView) view
				.findViewById(R.id.commentName);
		
		CircleImageView avatarView = (CircleImageView) view
				.findViewById(R.id.commentUserImage);
		
		ImageButton report = (ImageButton) view.findViewById(R.id.reportImgBtn);
		report.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DetailsActivity.this,ReportReplyActivity.class);
				intent.putExtra("report",getReportUrl(note.noteid+"",commentId,userid));
				intent.putExtra("commentStr", commentMsg);
				intent.putExtra("userid", userid);
				intent.putExtra("commentid", commentId);
				intent.putExtra("postion", commentIndex);
				DetailsActivity.this.startActivityForResult(intent, RESULT_COMMENT);
			}
		});

		messageView.setText(commentMsg);
		nicknameView.setText(usernickname);
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.me_avatar_border) //设置图片在下载期间显示的图片
		.showImageOnFail(R.drawable.me_avatar)//设置图片加载/解码过程中错误时候显示的图片
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheOnDisk(true)//是否缓存到磁盘
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();//构建完成
		ImageLoader.getInstance().displayImage(userimage, avatarView,options);
		
		ImageView vipView = (ImageView)view.findViewById(R.id.vipIcon);
		if(userType==1){
			vipView.setVisibility(View.VISIBLE);
		}
		
		avatarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(DetailsActivity.this, OthersActivity.class);  
				intent.putExtra("userid", userid+"");
				intent.putExtra("attention", iattentioned+"");
				startActivity(intent); 
			}
		});
		
		// Rows posted from this screen have an empty commentId and get no reply listener. Tapping
		// a fetched row switches the editor to reply mode with that row's author and id.
		if(!commentId.isEmpty()){
			LinearLayout oneComment = (LinearLayout)view.findViewById(R.id.oneCommentLayout);
			oneComment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(UserInfoKeeper.isLogin()){ 
							isComment = false;
							toNicknameStr = usernickname;
							toUserIdStr = userid;
							toCommentIdStr = commentId;
							bottomBtn.setVisibility(View.GONE);
							bottomEdt.setVisibility(View.VISIBLE);
							isEdtState = true;
							commentEdt.setHint("回复"+usernickname);
							BaseTools.openSystemBoardNotAlways(DetailsActivity.this);
					}
					else{
						Intent intent = new Intent(DeeDauActivity.context,VistorActivity.class);
				    	intent.putExtra("from", "details");
				    	DeeDauActivity.context.startActivity(intent);
					}
				}
			});
			}
		
		commentViews.add(view);
		comments.addView(view);
	}
	
	@SuppressLint("InflateParams")
	private void addAReply(String commentMsg, String usernickname, int userType,
			String toUserNickname, String userimage, final String userid, final String iattentioned,
			final String commentId) {
		// Indexed the same way as in addAComment; the row also carries its commentId as the view
		// tag.
		final int commentIndex = commentViews.size();
		View view = LayoutInflater.from(this).inflate(
				R.layout.one_reply, null);
		
		TextView messageView = (TextView) view
				.findViewById(R.id.replyDescribeText);
		
		TextView nicknameView = (TextView) view.findViewById(R.id.replyAName);
		
		TextView toNickName = (TextView) view.findViewById(R.id.replyBName);
		
		ImageView vipView = (ImageView)view.findViewById(R.id.vipIcon);
		if(userType==1){
			vipView.setVisibility(View.VISIBLE);
		}
		
		ImageView avatarView = (ImageView) view
				.findViewById(R.id.replyUserImage);
		
		ImageButton report = (ImageButton) view.findViewById(R.id.reportImgBtn);
		report.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DetailsActivity.this,
						ReportReplyActivity.class);
				intent.putExtra("report",
						getReportUrl(note.noteid + "",commentId, userid));
				intent.putExtra("userid", userid);
				intent.putExtra("commentid", commentId);
				intent.putExtra("commentStr", commentMsg);
				intent.putExtra("postion", commentIndex);
				DetailsActivity.this.startActivityForResult(intent, RESULT_COMMENT);
			}
		});

		messageView.setText(commentMsg);
		nicknameView.setText(usernickname);
		toNickName.setText(toUserNickname);
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.me_avatar_border) //设置图片在下载期间显示的图片
		.showImageOnFail(R.drawable.me_avatar)//设置图片加载/解码过程中错误时候显示的图片
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheOnDisk(true)//是否缓存到磁盘
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();//构建完成
		ImageLoader.getInstance().displayImage(userimage, avatarView,options);
		
		avatarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(DetailsActivity.this, OthersActivity.class);  
				intent.putExtra("userid", userid+"");
				intent.putExtra("attention", iattentioned+"");
				startActivity(intent); 
			}
		});
		
		if(!commentId.isEmpty()){
			LinearLayout oneReply = (LinearLayout)view.findViewById(R.id.oneReplyLayout);
			// Unlike the row listener in addAComment, this one does not check login; the post
			// handler still refuses to send without one.
			oneReply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						isComment = false;
						toNicknameStr = usernickname;
						toUserIdStr = userid;
						toCommentIdStr = commentId;
						bottomBtn.setVisibility(View.GONE);
						bottomEdt.setVisibility(View.VISIBLE);
						isEdtState = true;
						commentEdt.setHint("回复" + usernickname);
						BaseTools.openSystemBoardNotAlways(DetailsActivity.this);
				}
			});
			}
		
		view.setTag(commentId);
		commentViews.add(view);
		comments.addView(view);
	}
	
	/**
	 * Loads one note by id with a 5000 ms timeout. With no network, or on request failure, it
	 * shows the reload dialog and a failure title. errorcode "760" or a non-200 success status
	 * shows a dialog whose one button closes the activity; otherwise parseNoteList builds the
	 * screen. Requires waitDialog and titleText to be set.
	 */
	private void getNoteDetails(final String noteid) throws Exception {
		waitDialog.show();
		titleText.setText("加载中...");
		if (!BaseTools.isNetworkConnected(this)) {
			Log.e("DeeDau", "网络连接不可用，请检查网络!!!");
			if(waitDialog!=null){
				waitDialog.dismiss();
			}
			if(reloadDialog!=null)
				reloadDialog.show();
			if(titleText!=null){
				titleText.setText("加载失败");
			}
		}
		else{
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "https://notes-service.example:443" + "/api/note/" + noteid + "/";

		if(UserInfoKeeper.isLogin()) {
			String tokenName = UserInfoKeeper.getToken();
			if(!tokenName.isEmpty())
				client.addHeader("token", tokenName);
		}
		client.setTimeout(5000);
		client.get(url, null, new AsyncHttpResponseHandler() {

			// 返回值 200
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String json = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(json);
						String errorcode = jsonObject.getString("errorcode");
						// errorcode is compared as a string; any value other than "760" goes on to
						// parsing.
						if (errorcode.equals("760")) {
							if(waitDialog!=null){
								waitDialog.dismiss();
							}
							if(titleText!=null){
							titleText.setText("该条Note已经被删除");
							}
							AlertDialog deletedDialog = new AlertDialog.Builder(
									DetailsActivity.this)
									.setNegativeButton(
											"退出",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													DetailsActivity.this.finish();
												}
											}).setTitle("这件事儿已经被主人删除").create();
							deletedDialog.show();
							Log.w("DeeDau", "getNote Details fail error code "+statusCode );
						} else {
							parseNoteList(json);
						}
					} catch (Exception e) {
						Log.e("DeeDau", "getNotify note details onSuccess() Exception \n"+e.toString());
					}
				}
				else{
					if(waitDialog!=null){
						waitDialog.dismiss();
					}
					if(titleText!=null){
					titleText.setText("该条Note已经被删除");
					}
					AlertDialog deletedDialog = new AlertDialog.Builder(
							DetailsActivity.this)
							.setNegativeButton(
									"退出",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											DetailsActivity.this.finish();
										}
									}).setTitle("这件事儿已经被主人删除").create();
					deletedDialog.show();
					Log.w("DeeDau", "getNote Details fail error code "+statusCode );
				}
			}

			@Override
			public void onFinish() {

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				if(waitDialog!=null){
					waitDialog.dismiss();
				}
				if(reloadDialog!=null)
					reloadDialog.show();
				if(titleText!=null){
					titleText.setText("加载失败");
				}
				Log.e("DeeDau", "getNotify note details onFail \n"+error.toString());
			}
		});
		}
	}
	
	/**
	 * Turns the single-note response into a NoteInfo, then builds the screen as getContent's
	 * normal path does, but with initActionBar after getComment. Only JSONException is caught
	 * here; other exceptions go to the caller's handler.
	 */
	public void parseNoteList(String json) throws Exception {
		try {
			JSONObject jsonObject = new JSONObject(json);
			Log.i("返回的Jon数据 = ", jsonObject.toString());
			JSONObject noteArrayitem = jsonObject.getJSONObject("noteList");
			JSONArray userArray = jsonObject.getJSONArray("userList");
			String message = noteArrayitem.getString("message");
			String location = noteArrayitem.getString("location");
			String datetime = noteArrayitem.getString("dateTime");
			String strLat = noteArrayitem.getString("lat");
			String strLon = noteArrayitem.getString("lon");
			String tag = "";
			JSONArray tagArray = noteArrayitem.getJSONArray("tags");
			if (tagArray.length()>0)
			{
			// Only the first tag is kept; with no tags it stays "" and setView hides the tag
			// views.
			tag = noteArrayitem.getJSONArray("tags").getString(0);
			}
			int userType = 0;
			int commentnum = noteArrayitem.getInt("commentNum");
			int likenum = noteArrayitem.getInt("likeNum");
			int userid = noteArrayitem.getInt("userId");
			int noteid = noteArrayitem.getInt("id");
			
			boolean ilike = noteArrayitem.getBoolean("iLike");
			boolean icomment = noteArrayitem.getBoolean("iComment");
			boolean ifollow = noteArrayitem.getBoolean("iFollow");
			boolean ifavorite = noteArrayitem.getBoolean("iFavorite");
			
			Log.w("DeeDau", "ilike" + ilike + " ifollow" + ifollow
					+ " ifavorite" + ifavorite + " iComment" + icomment);
			JSONArray imageArray = noteArrayitem.getJSONArray("images");
			// Only the first image is used. An empty images array throws JSONException here, which
			// is logged, and the screen is not built.
			String imageUrl = imageArray.getJSONObject(0).getString("url");
			String imageWidth = imageArray.getJSONObject(0).getString("width");
			String imageHeight = imageArray.getJSONObject(0).getString("height");
			String thumbUrl = imageArray.getJSONObject(0).getString("thumUrl");
			String picUrl = "";
			String picThumbUrl = "";
			String nickName = "";
			String userImageRealUrl = "";
			String isMyNote = "";
			
			// isMyNote stays "" for a visitor. For a logged-in user, userId must parse as an
			// integer.
			if(UserInfoKeeper.isLogin()){
			if(userid == Integer.valueOf(UserInfoKeeper.userId)){
				isMyNote = Boolean.toString(true);
			}
			else{
				isMyNote = Boolean.toString(false);
			}
			}
			
			if (imageUrl != null) {
				picUrl = "https://notes-service.example:443/static/" + userid + "/images/"
						+ imageUrl;
			}

			if (thumbUrl != null && picUrl != null) {
				picThumbUrl = "https://notes-service.example:443/static/" + userid
						+ "/thumb/" + thumbUrl;
			}

			// Picks the author by id; if none matches, nickname, avatar URL and userType keep
			// their defaults.
			for (int j = 0; j < userArray.length(); j++) {
				JSONObject userArrayitem = userArray.getJSONObject(j);
				int userinfoid = userArrayitem.getInt("id");
				if (userid != userinfoid) {
					continue;
				}
				userType = userArrayitem.getInt("userType");
				nickName = userArrayitem.getString("nickName");
				String userImageUrl = userArrayitem.getString("avatar");
				if (userImageUrl != null && !userImageUrl.isEmpty()) {
					userImageRealUrl = "https://notes-service.example:443/static/"
							+ userid + "/avatar/" + userImageUrl;
				}
				break;
			}

			String ilikestr = "false";
			String icommentstr = "false";

			if (ilike) {
				ilikestr = "true";
			}
			if (icomment) {
				icommentstr = "true";
			}
			// Counts and flags are passed as strings, matching the way the rest of this activity
			// reads note fields: Integer.valueOf on counts and equals("true") on flags.
			note = new NoteInfo(noteid, "", message, picUrl, location, datetime, picThumbUrl, likenum+"",
					commentnum+"", ilikestr, icommentstr, userid+"", nickName,
					userType, userImageRealUrl, "", isMyNote, ifavorite + "",
					ifollow + "", "", imageHeight, imageWidth, strLat, strLon, tag);
			
			if (DetailsActivity.this != null) {
				setContentView(R.layout.activity_details);
				commentViews = new ArrayList<View>();
				initViews();
				setView();
				initClickListener();
				getComment();
				initActionBar();
				if(waitDialog!=null){
				waitDialog.dismiss();
				}
			}
		} catch (JSONException e) {
			Log.e("DeeDau", "ListJson parseNote Exception\n"+e.toString());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// From the note report screen, "attention" equal to "true" asks to flip following. A
		// followed author is unfollowed and the follow button shown again; otherwise the author is
		// followed and the button hidden. data must be non-null whenever RESULT_OK comes back.
		if (requestCode == RESULT_NOTE && resultCode == RESULT_OK) {
			if (data.getExtras().getString("attention").equals("true")) {
				if (note.isAttentioned.equals("true")) {
					note.isAttentioned = "false";
					attention.setVisibility(View.VISIBLE);
					try {
						JsonList.notfollowUser(note.userid);
					} catch (Exception e) {
						Log.e("DeeDau", "ListAdapter activityResult attention  \n"+e.toString());
					}
					
				} else {
					note.isAttentioned = "true";
					attention.setVisibility(View.GONE);
					try {
						JsonList.followUser(note.userid);
					} catch (Exception e) {
						Log.e("DeeDau", "ListAdapter activityResult attention  \n"+e.toString());
					}
				}
			}
		}
		else if(requestCode == RESULT_COMMENT && resultCode == RESULT_OK){
				// Removes the reported row by the index it was created with, skipping indices past
				// the list. The comment count drops by one, and the icon turns gray once
				// myCommentNum reaches 0 or below.
				int commentIndex = data.getExtras().getInt("postion");
				if(commentIndex < commentViews.size()){
				comments.removeView(commentViews.get(commentIndex));
				myCommentNum--;
				if(myCommentNum <= 0){
					commentImage.setImageResource(R.drawable.tool_comment_gray);
				}
				note.commentnum =  (Integer.valueOf(note.commentnum) - 1) + "";
				commentNumView.setText(note.commentnum+"");
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		Log.w("DeeDau", "stop");
		// Closes the keyboard when the screen stops with the editor open.
		if(isEdtState){
			BaseTools.closeSystemBoard(this);
		}
		
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// On the user's own note, the follow button becomes INVISIBLE, keeping its space, each
		// time the screen resumes.
		if(UserInfoKeeper.isLogin() && note!=null && note.userid!=null){
		if(UserInfoKeeper.userId.equals(note.userid)){
			attention.setVisibility(View.INVISIBLE);
		}
		}
	}
}
