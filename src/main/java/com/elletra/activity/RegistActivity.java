/*
 * Registers an account by phone number. A click requests an SMS code, the server's returned number
 * and code are saved in shared preferences, and the register click compares the typed number and
 * code with that saved pair before sending number and password to the server. Each request runs on
 * a new background thread that prepares its own Looper so it can show toasts, and each failure
 * branch calls quitLooperLater so the loop can end. A successful registration logs in, saves the
 * user locally and on the application object, copies the favourite order ids into the database,
 * and starts the HomeFragment intent.
 */
package com.elletra.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back, iv_title_right;
	private TextView tv_title_middle, tv_get, tv_xieyi; // title,获取验证码
	private EditText et_phonenum, et_get, et_setpswd; // 电话号码,验证码
	private RelativeLayout activity_regist;
	private CheckBox cb_ok;
	private Button bt_regist; // 注册

	private ProgressDialog dialog;
	private MyApp myApp;
	private DBManager mgr;
	private String json;

	/**
	 * Started when a code is requested. While it runs, the code link cannot be clicked and shows
	 * the seconds left.
	 */
	private TimeCount time;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		
		// The countdown lasts 60000 ms and ticks every 1000 ms, so the link counts down 59, 58,
		// and so on to the end.
		time = new TimeCount(60000, 1000);
		mgr = new DBManager(this);
		myApp = (MyApp) getApplication();
		initview();

	}

	private void initview() {
		activity_regist = (RelativeLayout) findViewById(R.id.activity_regist);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		tv_title_middle.setText("注册");
		iv_title_right.setVisibility(View.INVISIBLE);

		et_phonenum = (EditText) findViewById(R.id.et_phonenum);
		et_get = (EditText) findViewById(R.id.et_get);
		et_setpswd = (EditText) findViewById(R.id.et_setpswd);
		tv_get = (TextView) findViewById(R.id.tv_get);
		tv_xieyi = (TextView) findViewById(R.id.tv_xieyi);
		bt_regist = (Button) findViewById(R.id.bt_regist);
		cb_ok = (CheckBox) findViewById(R.id.cb_ok);

		// The register button starts disabled and greyed out. Only the agreement checkbox listener
		// below enables it.
		bt_regist.setBackgroundResource(R.drawable.wancheng_0);
		bt_regist.setEnabled(false);

		iv_back.setOnClickListener(this);
		tv_get.setOnClickListener(this);
		tv_xieyi.setOnClickListener(this);
		bt_regist.setOnClickListener(this);
		// 点击空白收起软键盘
		activity_regist.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The method returns whether the keyboard was actually hidden, so only a touch
				// that hid it is reported as consumed.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				return imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);
			}
		});
		cb_ok.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Keeps the button in step with the checkbox: checked means the active drawable
				// and enabled, unchecked means the greyed drawable and disabled.
				if (isChecked) {
					bt_regist.setBackgroundResource(R.drawable.wancheng);
					bt_regist.setEnabled(true);
				} else {
					bt_regist.setBackgroundResource(R.drawable.wancheng_0);
					bt_regist.setEnabled(false);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_get: // 点击获取验证码
			if (isMobileNO(et_phonenum.getText().toString().trim())) {
				// The number is validated first, so no request leaves for a malformed number. The
				// countdown starts at the same moment the fetch begins.
				new Thread() {
					@Override
					public void run() {
						super.run();
						time.start();
						getYzm();
					}
				}.start();
			} else {
				Toast.makeText(this, "手机号码有误！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bt_regist: // 完成
			String phonenum = et_phonenum.getText().toString().trim();
			String get = et_get.getText().toString().trim();
			String pswd = et_setpswd.getText().toString().trim();	
			
			/* 得到SharedPreferences */
			SharedPreferences sharedPreferences = getSharedPreferences(
					"yanzhengma", Context.MODE_PRIVATE);
			/* 读取数据 */
			String tel = sharedPreferences.getString("tel", "");
			// These values were written by getYzm. Registration only proceeds when the typed
			// number and code both equal this stored pair, so changing the number after requesting
			// a code ends in the code-error toast.
			String code = sharedPreferences.getString("code", "");
			
			// The checks run in order: agreement, non-empty fields, code match, network. The first
			// one that fails chooses the toast.
			if (cb_ok.isChecked()) {
				if (!"".equals(phonenum) && !"".equals(get)
						&& !"".equals(pswd)) {					
					if (tel.equals(phonenum) && code.equals(get)) {						
						if (isNetWork(this)) {
							new Thread() {
								@Override
								public void run() {
									super.run();
									getData();
								}
							}.start();
						} else {
							Toast.makeText(this, "网络异常！", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, "验证码有误！", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "输入不能为空！", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "请同意服务协议", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_xieyi:
			Intent intent = new Intent(RegistActivity.this, MyWebView.class);
			intent.putExtra("url", "http://app.example/AppUser/Index.aspx");
			startActivity(intent);
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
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

	// 验证手机格式
	public static boolean isMobileNO(String mobiles) {
		String telRegex = "^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0,0-9]))\\d{8}$";
		Pattern p = Pattern.compile(telRegex);
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	private void getData() {
		// Gives this background thread a Looper so the Toast calls below work. Looper.loop at the
		// end then blocks the thread until the loop is quit.
		Looper.prepare();
		// Number and password are URI-encoded so characters such as & or = cannot break the query
		// string.
		String result = WebUtitle.doGet(Consts.URL_REGIST + "Tel="
				+ Uri.encode(et_phonenum.getText().toString().trim()) + "&Password="
				+ Uri.encode(et_setpswd.getText().toString().trim()));
		// A "-5" reply from doGet takes the failure branch. The other branch parses the reply as
		// JSON.
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", 2000).show();
			quitLooperLater();
		} else {			
			try {
				JSONObject json = new JSONObject(result);
				String recvstr = json.getString("info");
				
				Toast.makeText(this, recvstr, 2000).show();
				// Only this exact text in the info field leads to login. Any other info is shown
				// as a toast and the loop is ended.
				if ("注册成功".equals(recvstr)) {
					Login(et_phonenum.getText().toString().trim(), 
							et_setpswd.getText().toString().trim());
				} else {
					quitLooperLater();
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
				Toast.makeText(this, "链接失败", 2000).show();
				quitLooperLater();
			}
		}
		// After a login the favourites' reply (getCollect) quits the Looper.
		Looper.loop();
	}

	/**
	 * Follows the same Looper pattern as getData. Here quitLooperLater is called after both
	 * branches, because no further request follows.
	 */
	private void getYzm() {
		Looper.prepare();
		String result = WebUtitle.doGet(Consts.URL_GetMSN + et_phonenum.getText().toString().trim());
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {
			
			try {
				JSONObject json = new JSONObject(result);
				String tel = json.getString("Tel");
				String TelCode = json.getString("TelCode");
				
				/* 创建SharedPreferences对象 */
				SharedPreferences mySharedPreferences = getSharedPreferences(
						"yanzhengma", Context.MODE_PRIVATE);
				/* 写入数据 */
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				// The server's Tel and TelCode are exactly what the register click compares
				// against. Because commit writes synchronously, the values are stored before this
				// thread ends its loop.
				editor.putString("tel", tel);
				editor.putString("code", TelCode);
				editor.commit();
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
				Toast.makeText(this, "链接失败", Toast.LENGTH_SHORT).show();
			}
		}
		quitLooperLater();
		Looper.loop();
	}
	
	/**
	 * Runs on the getData thread inside its prepared Looper. On success it builds a User from the
	 * reply, saves it to the database and to the application object, starts loading favourites,
	 * and opens the next screen.
	 */
	private void Login(final String tel, final String pswd) {
		// 请求数据
		String result = WebUtitle.doGet(Consts.URL_LOGIN + "Tel=" + Uri.encode(tel)
				+ "&Password=" + Uri.encode(pswd));

		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", 2000).show();
			quitLooperLater();
		} else {
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String info = jsonObj1.getString("result");

				if ("success".equals(info)) {
					Toast.makeText(this, "登录成功！", 2000).show();
					
					// getString throws JSONException for any missing field, which leads to the
					// failure branch. The user is therefore saved only when all seven fields are
					// present.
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
					
					//存数据
					updateLogin(user);
					myApp.setUser(user);				
					checkUser();					
					
					// getCollect is asynchronous, and its onFinish ends this thread's loop. As a
					// result, the intent below starts before the favourites are stored.
					getCollect(Id); 
					
					Intent i = new Intent(RegistActivity.this, HomeFragment.class);
					startActivity(i);
					
				} else {
					Toast.makeText(this, "登录失败！", 2000).show();
					quitLooperLater();
				}
			} catch (JSONException e) {
				Toast.makeText(this, "链接失败", 2000).show();
				e.printStackTrace();
				quitLooperLater();
			}

		}
	}
	
	//修改登陆状态
	private void updateLogin(User user) {
		// The database is closed after the update whether or not the update threw.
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
	
	private String checkUser() {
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
	 * Uses the same open, write, close pattern and is called once for each favourite id.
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
	
	//获取收藏订单
	private void getCollect(String id){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The params are empty because the user id is appended directly to the URL.
		client.get(Consts.URL_CollectID+id, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);				
				String result = response.toString();		
				
				try {
					JSONObject jsonObj1 = new JSONObject(result);
					String info = jsonObj1.getString("result");					

					if ("success".equals(info)) {										
						
						JSONArray jsonArr = jsonObj1.getJSONArray("info");
						// Each CollectID in the info array is passed to InsertCollect separately,
						// so the database is opened and closed once per entry.
						for(int i = 0; i <jsonArr.length(); i++){
							String Id = jsonArr.optJSONObject(i).optString("CollectID");							
							InsertCollect(Id);
						}						
					} else {
						Toast.makeText(RegistActivity.this, "登录失败！", 2000).show();
					}
					
				} catch (JSONException e) {
					Toast.makeText(RegistActivity.this, "链接失败", 2000).show();
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFinish() {
				quitLooperLater();
			}
		});
	}
	
	/**
     * 定时器类
     */
    class TimeCount extends CountDownTimer{
    	
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override   //计时完毕时触发
        public void onFinish() {
            // When the countdown finishes, the link text is restored and the link becomes
            // clickable again.
            tv_get.setText("获取验证码");
            tv_get.setClickable(true);
        }

        @Override    //计时过程显示
        public void onTick(long millisUntilFinished) {
            // For example, with 59999 ms left, 59999 / 1000 = 59 in integer division, so the link
            // reads "59秒重新获取".
            tv_get.setClickable(false);
            tv_get.setText(millisUntilFinished / 1000 + "秒重新获取");
        }
    }
}
