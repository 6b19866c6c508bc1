/*
 * Runs a password-recovery screen: the user asks for an SMS code for a phone number, then submits
 * that code with a new password typed twice. Asking for a code starts a 60-second TimeCount that
 * locks the request button. It also calls the code endpoint on a worker thread and saves the
 * returned phone and code in the "yanzhengma" preferences. Submitting checks the inputs against
 * those saved values, and then a second worker thread sends the update request. A success reply
 * closes the screen.
 */
package com.elletra.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPSWDActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back, iv_title_right;
	private TextView tv_title_middle, tv_yzm, tv_ok;
	private EditText et_usertel, et_yzm, et_newpswd, et_newpswd2;
	private RelativeLayout activity_getpswd;

	/**
	 * Created once in onCreate and started again on each accepted code request, so every request
	 * shares this one countdown.
	 */
	private TimeCount time;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getpswd);

		// 60000 ms in total with a tick every 1000 ms, so the button label updates once per second
		// for a minute.
		time = new TimeCount(60000, 1000);

		initview();

	}

	private void initview() {

		activity_getpswd = (RelativeLayout) findViewById(R.id.activity_getpswd);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);

		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("找回密码");
		iv_title_right.setVisibility(View.INVISIBLE);

		et_usertel = (EditText) findViewById(R.id.et_usertel);
		et_yzm = (EditText) findViewById(R.id.et_yzm);
		et_newpswd = (EditText) findViewById(R.id.et_newpswd);
		et_newpswd2 = (EditText) findViewById(R.id.et_newpswd2);

		tv_yzm = (TextView) findViewById(R.id.tv_yzm);
		tv_ok = (TextView) findViewById(R.id.tv_ok);

		iv_back.setOnClickListener(this);
		tv_yzm.setOnClickListener(this);
		tv_ok.setOnClickListener(this);
		// Touching the background layout hides the soft keyboard of the focused view, and the
		// result of hideSoftInputFromWindow becomes the touch result.
		activity_getpswd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				return imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tv_yzm:
			// Only a number accepted by isMobileNO starts the countdown and the request; otherwise
			// a toast is shown and the button stays clickable.
			if (isMobileNO(et_usertel.getText().toString().trim())) {
				time.start();

				// getYzm runs on this new thread, which is why it prepares its own Looper for the
				// toasts it shows.
				new Thread() {
					public void run() {
						super.run();
						getYzm();
					};
				}.start();

			} else {
				Toast.makeText(GetPSWDActivity.this, "手机号码输入有误", Toast.LENGTH_SHORT).show();
			}

			break;

		case R.id.tv_ok:// 找回密码

			// All four fields must be non-empty after trimming, so the empty default returned for
			// tel or code when no code was ever fetched can never match below.
			if ("".equals(et_usertel.getText().toString().trim()) || "".equals(et_yzm.getText().toString().trim()) || "".equals(et_newpswd.getText().toString().trim())
					|| "".equals(et_newpswd2.getText().toString().trim())) {

				Toast.makeText(GetPSWDActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();

			} else if (et_newpswd.getText().toString().trim().equals(et_newpswd2.getText().toString().trim())) {

				// 判断获取的验证码与输入的验证码是否相同
				SharedPreferences sharedPreferences = GetPSWDActivity.this.getSharedPreferences("yanzhengma", Context.MODE_PRIVATE);
				// These are the values written by getYzm; checking both phone and code ties the
				// code to the number it was sent to, so changing the number after requesting a
				// code fails the check.
				final String tel = sharedPreferences.getString("tel", "");
				String code = sharedPreferences.getString("code", "");

				if (tel.equals(et_usertel.getText().toString().trim()) && code.equals(et_yzm.getText().toString().trim())) {

					if (isNetWork(GetPSWDActivity.this)) {

						new Thread() {
							@Override
							public void run() {
								super.run();
								getData();
							}
						}.start();

					} else {

						Toast.makeText(GetPSWDActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();

					}

				} else {
					Toast.makeText(GetPSWDActivity.this, "验证码有误！", Toast.LENGTH_SHORT).show();

				}

			} else {
				Toast.makeText(GetPSWDActivity.this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();

			}

			// Logged on every tv_ok click, whichever branch above was taken.
			MobclickAgent.onEvent(GetPSWDActivity.this, "GetPSWDActivity", "forgetpswd");
			break;

		case R.id.iv_back:
			finish();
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

	// 验证手机号码是否有效
	public static boolean isMobileNO(String mobiles) {
		// Requires a 13, 15, 17 or 18 prefix, one character from the listed class, then exactly 8
		// digits; for example 13912345678 matches, while 15412345678 fails because 15 excludes 4
		// as the third digit.
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0,0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	private void getYzm() {
		String re_String = null;
		// Prepares a Looper on this worker thread so the Toast calls below can be made here;
		// Looper.loop at the end blocks the thread until that looper is quit.
		Looper.prepare();

		String postURL = Consts.URL_GetMSN + et_usertel.getText().toString().trim();

		re_String = WebUtitle.doGet(postURL);

		// A reply of "-5" from doGet is treated as a connection failure, and nothing is saved.
		if (re_String.equals("-5")) {
			Toast.makeText(GetPSWDActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {

			try {
				// The reply must be a JSON object with Tel and TelCode; a missing key throws
				// JSONException, shows the same failure toast and leaves any values saved earlier.
				JSONObject jsonObj1 = new JSONObject(re_String);
				String tel = jsonObj1.getString("Tel");
				String TelCode = jsonObj1.getString("TelCode");

				// Same file and keys that onClick reads for tv_ok; commit writes synchronously,
				// which blocks only this worker thread.
				SharedPreferences mySharedPreferences = getSharedPreferences("yanzhengma", MODE_PRIVATE);
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				editor.putString("tel", tel);
				editor.putString("code", TelCode);
				editor.commit();

			}

			catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
				Toast.makeText(GetPSWDActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
			}

		}

		quitLooperLater();
		Looper.loop();
	}

	private void getData() {
		String re_String = null;
		Looper.prepare();

		// Tel and NewPassword are URL-encoded so characters such as & or spaces in the input
		// cannot break the query string.
		String postURL = Consts.URL_UpdatePwd + "Tel=" + Uri.encode(et_usertel.getText().toString().trim()) + "&NewPassword=" + Uri.encode(et_newpswd.getText().toString().trim());

		re_String = WebUtitle.doGet(postURL);

		if (re_String.equals("-5")) {
			Toast.makeText(GetPSWDActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
		} else {

			try {
				JSONObject jsonObj1 = new JSONObject(re_String);
				String recvstr = jsonObj1.getString("info");
				// The server's info text is shown as it is; only the exact reply 密码设置成功 closes the
				// screen, and any other text leaves the form open.
				Toast.makeText(GetPSWDActivity.this, recvstr, Toast.LENGTH_SHORT).show();

				if ("密码设置成功".equals(recvstr)) {
					finish();
				}

			}

			catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
				Toast.makeText(GetPSWDActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
			}

		}

		quitLooperLater();
		Looper.loop();
	}

	/**
	 * Drives tv_yzm: while ticking it is unclickable and shows the whole seconds left, and
	 * onFinish restores the original label and makes it clickable again.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			tv_yzm.setText("获取验证码");
			tv_yzm.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			tv_yzm.setClickable(false);

			// Integer division truncates, so 42999 ms left shows 42秒重新获取.
			tv_yzm.setText(millisUntilFinished / 1000 + "秒重新获取");
		}

	}

}
