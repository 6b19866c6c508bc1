/*
 * Login screen: validates the phone and password fields, then logs in on a worker thread and
 * stores the result. getData prepares a Looper on that thread, sends a blocking GET with
 * URL-encoded credentials and parses the JSON reply. On success it saves the User through
 * DBManager, sets it on MyApp, and then fetches the user's favourites asynchronously, inserting
 * each CollectID into the database. The thread keeps looping until the favourites handler's
 * onFinish asks it to quit; on other paths it quits after the toast. Other controls open password
 * recovery or registration, and touching the background hides the keyboard.
 */
package com.elletra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.db.DBManager;
import com.elletra.entity.User;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 登录页
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout activity_login;

	private EditText et_username;
	private EditText et_pswd;
	private TextView tv_wjmm;
	private Button bt_zhuce;
	private Button bt_login;

	private ImageView iv_back;
	private TextView tv_title_middle;
	private ImageView iv_title_right;

	/**
	 * Opened and closed around each database call in updateLogin, checkUser and InsertCollect
	 * rather than held open.
	 */
	private DBManager mgr;

	/**
	 * Application object that receives the logged-in user.
	 */
	private MyApp myApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initview();
	}

	/**
	 * 获得资源、控件
	 */
	private void initview() {
		mgr = new DBManager(this);
		myApp = (MyApp) getApplication();

		activity_login = (RelativeLayout) findViewById(R.id.activity_login);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		
		iv_back.setBackgroundResource(R.drawable.fanhui);
		tv_title_middle.setText("登录");
		iv_title_right.setVisibility(View.INVISIBLE);

		et_username = (EditText) findViewById(R.id.et_username);
		et_pswd = (EditText) findViewById(R.id.et_pswd);
		tv_wjmm = (TextView) findViewById(R.id.tv_wjmm);
		bt_login = (Button) findViewById(R.id.bt_login);
		bt_zhuce = (Button) findViewById(R.id.bt_zhuce);

		iv_back.setOnClickListener(this);
		tv_wjmm.setOnClickListener(this);
		bt_login.setOnClickListener(this);
		bt_zhuce.setOnClickListener(this);

		// When no view has focus, getCurrentFocus is null; the resulting exception is swallowed
		// and the touch counts as unhandled.
		activity_login.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				try {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					result = imm.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), 0);
				} catch (Exception e) {
				}
				return result;
			}
		});
	}

	/**
	 * 控件的监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_wjmm:
			Intent intent_wjmm = new Intent(this,GetPSWDActivity.class);
			startActivity(intent_wjmm);
			break;
		case R.id.bt_login:
			// Both values are trimmed, so input made only of spaces counts as empty.
			if ("".equals(et_username.getText().toString().trim())
					|| "".equals(et_pswd.getText().toString().trim())) {
				Toast.makeText(LoginActivity.this, "输入为空！", 2000)
						.show();
				return;
			}
			if (!isNetWork(LoginActivity.this)) {
				Toast.makeText(LoginActivity.this, "网络异常！", 2000)
						.show();
				return;
			}
			// getData does blocking network I/O and runs its own message loop, so it needs a
			// thread other than the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					getData();
				}
			}).start();
			break;
		case R.id.bt_zhuce:
			Intent intent_zhuce = new Intent(this,RegistActivity.class);
			startActivity(intent_zhuce);
			break;
		default:
			break;
		}

	}

	
	/**
	 * 登录
	 */
	private void getData() {
		// Toast, and the favourites handler created later in getCollect, both need a Looper on the
		// calling thread.
		Looper.prepare();
		String result = WebUtitle
				.doGet(Consts.URL_LOGIN + "Tel="
						+ encodeParam(et_username.getText().toString().trim())
						+ "&Password="
						+ encodeParam(et_pswd.getText().toString().trim()));
		// doGet reports a connection failure as "-5"; any other string is parsed as JSON.
		if (result.equals("-5")) {
			Toast.makeText(LoginActivity.this, "链接失败", 2000)
					.show();
			quitLooperLater();
		} else {
			JSONObject jsonObj1;
			try {
				jsonObj1 = new JSONObject(result);
				String info = jsonObj1.getString("result");
				if ("success".equals(info)) {
					Toast.makeText(LoginActivity.this, "登录成功！",
							2000).show();
					String Id = jsonObj1.getString("Id");
					String Usertype = jsonObj1.getString("Usertype");
					String UserName = jsonObj1.getString("UserName");
					String Tel = jsonObj1.getString("Tel");
					String HeadImg = jsonObj1.getString("HeadImg");
					String Company = jsonObj1.getString("Company");
					String updatetime = jsonObj1.getString("UpdateTime");

					User user = new User();
					user.setUserId(Id);
					user.setUserType(Usertype);
					user.setUsername(UserName);
					user.setTel(Tel);
					user.setHeadImg(HeadImg);
					user.setCompany(Company);
					user.setUpdateTime(updatetime);

					// The user is saved first, then set on the app, then the favourites fetch
					// starts; finish closes the screen while this thread keeps looping for that
					// reply.
					updateLogin(user);
					myApp.setUser(user);
					checkUser();
					getCollect(Id);
				
					finish();
				} else {
					Toast.makeText(LoginActivity.this, "登录失败！",
							2000).show();
					quitLooperLater();
				}
			} catch (JSONException e) {
				Toast.makeText(LoginActivity.this, "链接失败", 2000)
						.show();
				e.printStackTrace();
				quitLooperLater();
			}
		}
		// loop() processes this thread's messages so the toasts and the favourites' reply can
		// appear. It returns when the Looper quits: once the toasts are done, or after a login
		// once that reply is in (getCollect).
		Looper.loop();
	}

	/**
	 * Encodes characters that would break the query: "a b&c" becomes "a+b%26c", whereas an
	 * unencoded & would start a new parameter. UTF-8 is always supported, so the catch returns the
	 * raw value only in theory.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * 插入登陆信息到数据库
	 */
	private void updateLogin(User user) {
		// The database is closed whether or not the write throws.
		try {
			mgr.openDatabase();
			mgr.updateUser(user);
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 打开并关闭数据库，始终返回null
	 */
	private String checkUser() {
		// getData ignores the return value.
		try {
			mgr.openDatabase();
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
		return null;
	}

	/**
	 * 插入收藏数据到数据库
	 */
	private void InsertCollect(String orderid) {
		try {
			mgr.openDatabase();
			mgr.insertCollect(orderid);
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
	}
	
	/**
	 * 获取收藏信息
	 */
	private void getCollect(String id) {
		// The handler is created on the login thread, so its callbacks run through that thread's
		// Looper, which getData keeps running.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams(); 
		client.get(Consts.URL_CollectID + id, params, new JsonHttpResponseHandler() {
									@Override
									public void onSuccess(
											JSONObject response) {
										super.onSuccess(response);
										String result = response.toString();
										try {
											JSONObject jsonObj1 = new JSONObject(
													result);
											String info = jsonObj1
													.getString("result");
											if ("success".equals(info)) {
												// 返回多个json对象
												JSONArray jsonArr = jsonObj1
														.getJSONArray("info");
												for (int i = 0; i < jsonArr
														.length(); i++) {
													// 获取每个json对象
													JSONObject jsonObjStr = jsonArr
															.optJSONObject(i);
													// Unlike getString, optString does not throw when
													// CollectID is missing; each id gets its own open,
													// insert and close cycle.
													String Id = jsonObjStr
															.optString("CollectID");
													InsertCollect(Id);
												}
											}else {
												// This toast reports a failed favourites reply; the
												// login itself has already been saved by this point.
												Toast.makeText(LoginActivity.this, "登录失败！",
														2000).show();
											}
										} catch (JSONException e) {
											Toast.makeText(LoginActivity.this, "链接失败",2000).show();
											e.printStackTrace();
										}
									}

									@Override
									public void onFinish() {
										// onFinish runs after both success and failure, so the
										// login thread's Looper is asked to quit in either case.
										quitLooperLater();
									}
								});
	}

}
