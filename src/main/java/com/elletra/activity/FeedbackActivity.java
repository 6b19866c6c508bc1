/*
 * Sends the trimmed text of the feedback box, with the logged-in user's id, as a GET request on a
 * new thread, and handles the answer through a main-thread Handler. Whenever the answer parses as
 * JSON, the server's "info" text is toasted, and a "success" result closes the screen.
 */
package com.elletra.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.entity.User;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the logged-in user's opinion text to the server.
 */
public class FeedbackActivity extends Activity implements View.OnClickListener {

	private ImageView iv_back, iv_title_right;
	private TextView tv_title_middle;
	private EditText et_feedback;
	private Button bt_feedback;
	private MyApp myApp;
	/**
	 * Read once in onCreate from MyApp, so a login that happens while this screen is open is not
	 * seen here.
	 */
	private User user = null;

	/**
	 * Message 0 carries the server's answer (msg.obj) from the worker thread to the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String result = (String) msg.obj;
				if (result == null || "-5".equals(result)) {
					Toast.makeText(FeedbackActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jsonObj1 = new JSONObject(result);
						String recvstr = jsonObj1.optString("result");
						String info = jsonObj1.optString("info");
						Toast.makeText(FeedbackActivity.this, info, Toast.LENGTH_SHORT).show();
						if ("success".equals(recvstr)) {
							finish();
						}
					} catch (JSONException e) {
						System.out.println("JSON异常：" + e.getMessage());
					}
				}
				// The button comes back after every answer, failed or not, including unreadable
				// JSON, so the user can send again.
				bt_feedback.setEnabled(true);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		myApp = (MyApp) getApplication();
		user = myApp.getCurrentUser();
		initview();
	}

	private void initview() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		tv_title_middle.setText("意见反馈");
		iv_title_right.setVisibility(View.INVISIBLE);
		iv_back.setOnClickListener(this);

		et_feedback = (EditText) findViewById(R.id.et_feedback);
		bt_feedback = (Button) findViewById(R.id.bt_feedback);
		bt_feedback.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_feedback://提交
			Feedback(et_feedback.getText().toString().trim());
			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	//提交反馈
	private void Feedback(final String content) {
		if ("".equals(content)) {
			Toast.makeText(this, "反馈内容不能为空！", Toast.LENGTH_SHORT).show();
		} else if (user != null && !"".equals(user.getUserId())) {
			// Disabled until the answer arrives, so one tap sends one opinion.
			bt_feedback.setEnabled(false);
			final String userid = user.getUserId();
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Only the content is percent-encoded, so "good app" becomes "good%20app"; the
					// user id goes into the URL as it is.
					String result = WebUtitle.doGet(Consts.URL_Opinion + "UserID="
							+ userid + "&Content=" + Uri.encode(content));
					// The answer, which may be null, travels in msg.obj as message 0 to the main
					// thread.
					Message msg = handler.obtainMessage(0, result);
					handler.sendMessage(msg);
				}
			}).start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FeedbackActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FeedbackActivity");
		MobclickAgent.onPause(this);
	}
}
