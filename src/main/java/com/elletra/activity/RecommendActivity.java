/*
 * Lets the user choose one of two invitation kinds with a pair of tabs, enter a phone number, and
 * then hand a prefilled invitation text to a messaging app. The tab clicks set the category field,
 * and the submit click reads that field to decide which of the two texts to send. Nothing is sent
 * by this code itself; the messaging app receives the number and the body.
 */
package com.elletra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecommendActivity extends Activity implements View.OnClickListener {

	private ImageView iv_back,iv_title_right;
	private TextView tv_title_middle,tv_recommend_goods,tv_recommend_car;
	private EditText et_phonenum;
	private Button bt_feedback;
	/**
	 * Holds either "goods" or "car", and only the two tab handlers change it. On submit, "goods"
	 * picks the first text and any other value picks the second.
	 */
	private String category="goods";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);
		initview();
	}

	private void initview() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		tv_title_middle.setText("推荐朋友");
		iv_title_right.setVisibility(View.INVISIBLE);
		
		iv_back.setOnClickListener(this);
		
		tv_recommend_goods = (TextView) findViewById(R.id.tv_recommend_goods);
		tv_recommend_car = (TextView) findViewById(R.id.tv_recommend_car);
		tv_recommend_goods.setOnClickListener(this);
		tv_recommend_car.setOnClickListener(this);
		
		et_phonenum = (EditText) findViewById(R.id.et_phonenum);
		bt_feedback = (Button) findViewById(R.id.bt_feedback);
		bt_feedback.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_feedback://提交
			// The number is trimmed both before validation and when it is passed on, so stray
			// spaces around a valid number do not cause a rejection.
			if (isMobileNO(et_phonenum.getText().toString().trim())) {				
				if ("goods".equals(category)) {
					sendmsg(et_phonenum.getText().toString().trim(),"欢迎使用小蜜蜂物流app货主端,下载地址：http://app.example/Download/shipperDownload.html  更多信息请点击 http://www.site.example");
				}else{
					sendmsg(et_phonenum.getText().toString().trim(),"欢迎使用小蜜蜂物流app司机端,下载地址：http://app.example/Download/driverDownload.html  更多信息请点击 http://www.site.example");
				}
			}else{
				Toast.makeText(this, "手机号码有误", Toast.LENGTH_SHORT).show();
			}
			break;
		// The two tab cases mirror each other. The selected tab gets the yellow background with
		// black text, and the other tab gets grey with white text.
		case R.id.tv_recommend_goods:
			category = "goods";
			tv_recommend_goods.setBackgroundResource(R.color.bee_yellow);
			tv_recommend_car.setBackgroundResource(R.color.bee_grey);
			tv_recommend_goods.setTextColor(Color.BLACK);
			tv_recommend_car.setTextColor(Color.WHITE);
			break;
		case R.id.tv_recommend_car:
			category = "car";
			tv_recommend_goods.setBackgroundResource(R.color.bee_grey);
			tv_recommend_car.setBackgroundResource(R.color.bee_yellow);
			tv_recommend_goods.setTextColor(Color.WHITE);
			tv_recommend_car.setTextColor(Color.BLACK);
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
	// 发送短信
		private void sendmsg(String number, String contact) {
			// The smsto URI carries the recipient and the sms_body extra carries the text.
			// ACTION_VIEW opens an app that shows the draft, and the user still has to send it.
			Uri smsToUri = Uri.parse("smsto:" + number);
			Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
			sendIntent.putExtra("sms_body", contact);
			startActivity(sendIntent);
		}
		// 验证手机格式
	public static boolean isMobileNO(String mobiles) {
		// After prefix 13 or 17 any digit follows, and after 15 any digit except 4 follows. Then
		// exactly 8 digits must end the string. For example, 13812345678 matches, but 15412345678
		// and the 10-digit 1381234567 do not.
		String telRegex = "^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0,0-9]))\\d{8}$";
		Pattern p = Pattern.compile(telRegex);
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
}
