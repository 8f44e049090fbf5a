/*
 * Lets the user edit one profile field or send feedback, chosen by the "from" extra of the
 * starting intent. onCreate reads the extras before it builds the views, because initViews picks
 * the header text from fromWhere and prefills the editor from alreadyStr. When the input passes
 * its checks, the save action stores a nickname or signature locally through UserInfoKeeper and
 * sends it with JsonList.updateProfile, or posts feedback to the server, and then closes the
 * screen. The home arrow hides the keyboard and closes without saving.
 */
package com.talrevel.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.config.JsonList;
import com.talrevel.config.UserInfoKeeper;
import com.talrevel.deedau.R;
import com.talrevel.util.NetUtils;
import com.loopj.android.http.RequestParams;

/*
 *~~~~~~~~~~修改个人信息的页面，使用了ActionBar~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
 */
public class MyInfoSettingActivity extends Activity{

	/**
	 * Holds "nickname", "mail", "whatup" or "feedback". Any other value leaves the header text as
	 * the layout sets it, and save then only closes the screen.
	 */
	private String fromWhere;                        //修改个人信息是来自？（这里是判断相对切换到那个标题）
	private TextView infoText;                       //标题Text
	private EditText editor;                         //输入框（EditText）
	private String alreadyStr=null;                  //输入框里已有的字符串

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initFrom must run before initViews, which reads both fromWhere and alreadyStr.
		initFrom();
		initViews();
	
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_myinfo_save:                                     //~~~~~~~处理标题栏点击~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
			  
			 // Empty input is refused in every mode except the signature, so a signature can be
			 // cleared to an empty string. The break keeps the screen open for another try.
			 if(editor.length() == 0 && !(fromWhere.equals("whatup")) ){
				 Toast.makeText(this, "请输入最少一个字符!", Toast.LENGTH_SHORT).show();    //判断输入框字符长度 
				 break;
			 }
			
			if ( fromWhere.equals("nickname") ) {                   //修改昵称
				
				// Example: a 31-character nickname is refused and the screen stays open, while 30
				// characters pass.
				if ( editor.length() > 30 ) {
				 Toast.makeText(this, "昵称最多30个字符，请重新输入!!", Toast.LENGTH_SHORT).show();
				 break;
				}

				final String nickName = editor.getText().toString();
				
				UserInfoKeeper.setNickName(nickName);
				
				// Only the first argument carries a value here; the signature branch below fills
				// the second instead.
				JsonList.updateProfile(nickName, null, null, null, null); //update nickname
				
			} else if ( fromWhere.equals("whatup") ) {         //签名
				
				String signature = editor.getText().toString();
				
				UserInfoKeeper.setSignature(signature);
				
				JsonList.updateProfile(null, signature, null, null, null);//update signature
				
			} else if ( fromWhere.equals("feedback") ) {         //反馈
				
				//更新反馈事务（发送到服务器）
				sentFeedBackToServer();
				// The thanks toast is shown at once, without waiting for the POST result.
				Toast.makeText(this, "感谢您的反馈,祝您使用愉快！！",Toast.LENGTH_LONG).show();
			}
			
	        // 关闭这个Activity,同时结束自身
	        finish();
			break;

		}

		// Reached for every item, including after a failed check, so the base class still sees the
		// selection.
		return super.onMenuItemSelected(featureId, item);
	}
	
	//反馈事务
	private void sentFeedBackToServer() {
		
		RequestParams params = new RequestParams();
		
		params.put("feedbackText",editor.getText().toString());
		
		// Posts the editor text as the feedbackText field. The callbacks are empty, so the outcome
		// of the request is not shown to the user.
		NetUtils.postRequestWithUrl("/api/feedback/", params, new NetUtils.NetWorkCallBack() {
			
			@Override
			public void onNetWorkSuccess(int statusCode, String response) {
			}
			
			@Override
			public void onNetWorkLoading(int bytesWritten, int totalSize) {
			}
			
			@Override
			public void onNetWorkFail(int statusCode) {
			}
		});
		
	}
	
	private void initViews() {

		setContentView(R.layout.activity_myinfo_setting);
		
		infoText = (TextView)findViewById(R.id.myInfoSettingText);   //对应类名初始化控件
		editor   = (EditText)findViewById(R.id.myInfoSettingEditor);

		if (fromWhere.equals("nickname")) {
			infoText.setText("修改您的昵称,最多30个字符");
        } else if (fromWhere.equals("mail")){
        	infoText.setText("修改您的邮箱");
        } else if (fromWhere.equals("whatup")) {
        	infoText.setText("修改您的签名");
        } else if ( fromWhere.equals("feedback") ){
        	infoText.setText("您对地道有什么意见，您的意见是我们前进的动力");
        }

		// Prefills only when the caller passed an "already" value; otherwise the editor starts
		// empty.
		if ( alreadyStr != null ) {
			
			editor.setText(alreadyStr);
		    // 将"|"移到Editor最后
		    editor.setSelection(editor.length());
		    // 选中editor里的内容
		    editor.setSelectAllOnFocus(true);
		}
		
	}
	
	private void initFrom() {

		// Any error while reading the extras, such as missing extras, is logged, and both fields
		// keep their initial values.
		try {
			Bundle bundle = this.getIntent().getExtras();
			
			fromWhere   = (String)bundle.get("from");
			alreadyStr  = (String)bundle.get("already");
			
		} catch (Exception e) {
			Log.e("DeeDau", "MyInfoSettingActivity initForm: \n" + e.toString());
		}
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.myinfo_setting, menu);
		
		//获取actionBar组件  
        ActionBar actionBar = this.getActionBar();  
        //不显示Home图标  
        actionBar.setDisplayShowHomeEnabled(false);  
        //设置ActionBar标题  
        actionBar.setTitle("取消");  
        //设置是否显示返回键，true为显示  
        actionBar.setDisplayHomeAsUpEnabled(true);
        
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	//隐藏软键盘
	            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				
				// getCurrentFocus supplies the window token that hideSoftInputFromWindow needs
				// before the screen finishes.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				
				finish();
	            return true;
	 
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
}
