package com.talrevel.Managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Asks the server for the newest version and offers its download when it is newer than this one.
 */
public class UpdateManager {

	private static final String VERSION_URL = "https://app.example:443/api/version/";
	private final Context context;

	public UpdateManager(Context context) {
		this.context = context;
	}

	public void checkUpdateInfo() {
		new AsyncHttpClient().get(VERSION_URL, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject version = new JSONObject(new String(responseBody));
					int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					if (version.getInt("versionCode") > installed) {
						showNewVersion(version.getString("versionName"), version.getString("description"), version.getString("url"));
					} else {
						Toast.makeText(context, "已经是最新版本", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Log.e("DeeDau", "check update " + e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showNewVersion(String versionName, String description, final String url) {
		new AlertDialog.Builder(context)
				.setTitle("发现新版本 " + versionName)
				.setMessage(description)
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}
}
