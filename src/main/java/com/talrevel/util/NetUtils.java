/*
 * Sends GET and POST requests to one fixed HTTPS server through a single shared AsyncHttpClient
 * and reports the results through the NetWorkCallBack interface. Each call prefixes the given path
 * with the server address, sets a 5000 ms timeout and replaces the token header with the current
 * login token before sending. The response handler passes every JSON object or array reply to
 * onNetWorkSuccess as a string. Every failure, JSON or not, goes to onNetWorkFail with the status
 * code, and progress updates go to onNetWorkLoading.
 */
package com.talrevel.util;

import com.talrevel.config.UserInfoKeeper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetUtils {
	/**
	 * Static and shared by all requests, so headers and the timeout set by one call stay in force
	 * for the next.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static int timeOut = 5000;

	/**
	 * Callers get the reply body as text, since JSON objects and arrays both arrive through
	 * toString; a failure carries only the status code.
	 */
	public interface NetWorkCallBack{
		public void onNetWorkSuccess(int statusCode, String response);
		public void onNetWorkFail(int statusCode);
		public void onNetWorkLoading(int current,int total);
	}
	
	public static void postRequestWithUrl(String URL,RequestParams params,final NetWorkCallBack callBack){
		String serverUrl = "https://server.example:443" + URL;
		client.setTimeout(timeOut);
		// The shared client keeps its headers, so the last login's token is dropped first.
		client.removeHeader("token");
		if(UserInfoKeeper.isLogin()){
			String tokenName = UserInfoKeeper.getToken();
			// An empty token is not sent, so a logged-in user without a token sends no token
			// header at all.
			if(!tokenName.isEmpty()){
				client.addHeader("token",tokenName);
			}
		}

		client.post(serverUrl,params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // 在这里处理解析后的json数据,json已经被当成JSONObject类型
				callBack.onNetWorkSuccess(statusCode, response.toString());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				callBack.onNetWorkFail(statusCode);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				callBack.onNetWorkSuccess(statusCode, response.toString());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				callBack.onNetWorkFail(statusCode);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A body that is not JSON (an error page, plain text) fails too.
				callBack.onNetWorkFail(statusCode);
            }
            
            @Override
            public void onProgress(int bytesWritten, int totalSize){
            	// The byte counts from the library are passed straight through as current and
            	// total.
            	callBack.onNetWorkLoading(bytesWritten, totalSize);
            }
        });
	};
	
	public static void getRequestWithUrl(String URL,RequestParams params,final NetWorkCallBack callBack){
		String serverUrl = "https://server.example:443" + URL;
		client.setTimeout(timeOut);
		// Same header reset as in postRequestWithUrl, so a GET after logout carries no token left
		// over from an earlier login.
		client.removeHeader("token");
		if(UserInfoKeeper.isLogin()){
			String tokenName = UserInfoKeeper.getToken();
			if(!tokenName.isEmpty()){
				client.addHeader("token",tokenName);
			}
		}
		// GET sends params in the query string; replies are dispatched exactly as for POST.
		client.get(serverUrl,params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // 在这里处理解析后的json数据,json已经被当成JSONObject类型
				callBack.onNetWorkSuccess(statusCode, response.toString());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				callBack.onNetWorkFail(statusCode);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				callBack.onNetWorkSuccess(statusCode, response.toString());
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				callBack.onNetWorkFail(statusCode);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				callBack.onNetWorkFail(statusCode);
            }
            @Override
            public void onProgress(int bytesWritten, int totalSize){
            	callBack.onNetWorkLoading(bytesWritten, totalSize);
            }
        });
	};

}
