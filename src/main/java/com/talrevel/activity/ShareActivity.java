/*
 * Builds one WeChat webpage share from intent extras and sends it to the target the user picks.
 * onCreate reads url, message, location and optional image bytes, then builds msg with a thumbnail
 * and req with a transaction string. onClick fills in the title and description, sets the scene
 * and sends that same req. The activity finishes after any button click and on any touch that
 * reaches it, so it acts as a one-shot chooser.
 */
package com.talrevel.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.talrevel.deedau.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

public class ShareActivity extends Activity implements View.OnClickListener {

    private String url;
    private String message;
    private String location;
    private WXMediaMessage msg;
    private SendMessageToWX.Req req;
    private ImageButton momentShare;
    private ImageButton sessionShare;
    private ImageButton favoriteShare;
    private WXWebpageObject webpage;
    private Button cancel;
    private IWXAPI api;
    private Bitmap img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If there are no extras, the getString call throws, the catch below logs it, and all
            // fields stay null. The image is optional and is only decoded when bytes are present.
            Bundle bundle = getIntent().getExtras();
            url = bundle.getString("url");
            message = bundle.getString("message");
            location = bundle.getString("location");
            byte[] imageBytes = getIntent().getByteArrayExtra("img");
            if (imageBytes != null) {
                img = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            }

        }catch (Exception e){
            Log.e("DeeDau", "share url bundle get exception" + e.toString());
        }
        api = WXAPIFactory.createWXAPI(DeeDauActivity.context, "YOUR_WECHAT_APP_ID", true);
        // Registers the id on this api object before any sendReq in onClick uses it.
        api.registerApp("YOUR_WECHAT_APP_ID");

        setContentView(R.layout.activity_share);

        initViews();

        webpage = new WXWebpageObject();
        // String concatenation turns a null url into the text "null" instead of throwing. The
        // title and description below use the same pattern.
        webpage.webpageUrl = "" + url;
        msg = new WXMediaMessage(webpage);

        // If decoding returned null or no bytes came, img is null and the bundled default drawable
        // is used instead, so thumbData is always set.
        if (img != null){
            msg.thumbData = Util.bmpToByteArray(img, true);
        }else{
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.img_default);
            msg.thumbData = Util.bmpToByteArray(thumb, true);
        }

        req = new SendMessageToWX.Req();
        // Built once per activity instance. The millisecond suffix keeps the transaction strings
        // of separate shares apart.
        req.transaction = "webpage" + String.valueOf(System.currentTimeMillis());


    }

    private void initViews (){
        momentShare = (ImageButton) this.findViewById(R.id.shareWechatMoment);
        favoriteShare = (ImageButton) this.findViewById(R.id.shareWechatFavorite);
        sessionShare = (ImageButton) this.findViewById(R.id.shareWechatSession);
        momentShare.setOnClickListener(this);
        favoriteShare.setOnClickListener(this);
        sessionShare.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch not consumed by a child view, such as one on the empty area around the
        // buttons, closes the activity without sharing.
        finish();
        return true;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shareWechatMoment:
                // Moments is the only target that also checks isWXAppSupportAPI. Its description
                // repeats message, whereas the other two targets use location.
                if(api.isWXAppInstalled()){
                    if(api.isWXAppSupportAPI()){
                        msg.title = ""+ message;
                        msg.description = ""+ message;
                        req.message = msg;
                        // 朋友圈
                        req.scene = 1;
                        api.sendReq(req);
                    }else{
                        Toast.makeText(ShareActivity.this, "所安装的微信版本不支持分享到朋友圈。",Toast.LENGTH_SHORT).show();
                    }
                }
                else
                    Toast.makeText(ShareActivity.this,"尚未安装微信，无法分享到朋友圈。", Toast.LENGTH_SHORT).show();
                break;
            case R.id.shareWechatSession:
                if(api.isWXAppInstalled()){
                    msg.title = "" + message;
                    msg.description = ""+ location;
                    req.message = msg;
                    // 微信好友
                    req.scene = 0;
                    api.sendReq(req);
                }else
                    Toast.makeText(ShareActivity.this,"尚未安装微信，无法分享给微信好友。", Toast.LENGTH_SHORT).show();
                break;
            case R.id.shareWechatFavorite:
                if(api.isWXAppInstalled()){
                    msg.title = "" + message;
                    msg.description = ""+ location;
                    req.message = msg;
                    // 微信收藏
                    req.scene = 2;
                    api.sendReq(req);
                }else
                    Toast.makeText(ShareActivity.this,"尚未安装微信，无法收藏到微信。", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;


        }
        // This runs after every branch, including the toast paths and unknown ids, so a click
        // never leaves the activity open.
        finish();
    }


}
