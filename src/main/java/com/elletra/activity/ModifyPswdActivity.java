/*
 * Lets a user change a password: the phone number comes from the launching Intent's "tel" extra,
 * three inputs are checked locally, and the old and new passwords go to the server in one
 * asynchronous GET. The back icon closes the screen without a result, and the right title icon
 * validates and submits. On a "success" reply the new password is handed back to the caller as
 * extra "newpswd" with RESULT_OK and the screen closes. The server's info text is toasted whatever
 * the result is.
 */
package com.elletra.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.tools.Consts;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPswdActivity extends Activity implements View.OnClickListener{

	//定义文本框
	private TextView tv_title_middle;
	//定义图片框
	private ImageView iv_back;//返回
	private ImageView iv_title_right;
	//输入框
	private EditText et_oldpswd;
	private EditText et_newpswd;
	private EditText et_newpswd2;
	//tel
	private String tel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypswd);
		// Read once here; every later submit sends this value as the Tel parameter.
		tel=getIntent().getStringExtra("tel");
		initview();
	}

	private void initview() {//初始化控件
		iv_back=(ImageView) findViewById(R.id.iv_back);
		tv_title_middle=(TextView) findViewById(R.id.tv_title_middle);
		iv_title_right=(ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		tv_title_middle.setText("修改密码");
		iv_title_right.setBackgroundResource(R.drawable.wancheng3);
		et_oldpswd=(EditText) findViewById(R.id.et_oldpswd);
		et_newpswd=(EditText) findViewById(R.id.et_newpswd);
		et_newpswd2=(EditText) findViewById(R.id.et_newpswd2);
		//事件
		iv_back.setOnClickListener(this);
		iv_title_right.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		//取消
		case R.id.iv_back:
			this.finish();
			break;
		//确定
		case R.id.iv_title_right:
			// Only a truly empty field fails here; a field holding just spaces counts as filled
			// and is sent as typed.
			if(("").equals(et_oldpswd.getText().toString())||("").equals(et_newpswd.getText().toString())
					||("").equals(et_newpswd2.getText().toString())){
				Toast.makeText(ModifyPswdActivity.this, "输入为空!", 2000).show();
			}else{
				// The two new-password fields must match exactly, so "abc" and "abc " are rejected
				// as different.
				if(et_newpswd.getText().toString().equals(et_newpswd2.getText().toString())){
					//提交修改
					modify(tel,et_oldpswd.getText().toString(),et_newpswd.getText().toString());
				}else{
					Toast.makeText(ModifyPswdActivity.this, "新密码输入不一致", 2000).show();
				}
			}
			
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
	//修改密码
	private void modify(String id,String oldpswd,String newpswd){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// 参数需编码，避免密码中的 & = # 等字符破坏查询串
		String url=Consts.URL_ModifyPSWD+"Tel="+Uri.encode(tel)+"&Password="+Uri.encode(oldpswd)+"&NewPassword="+Uri.encode(newpswd);
		// The request data is all in the query string, so params stays empty.
		client.get(url, params,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				// The response is turned back into text and parsed again; a missing "result" or
				// "info" key makes getString throw, which lands in the catch below.
				String result = response.toString();
				try {
					JSONObject jsonObj1 = new JSONObject(result);
					String success =jsonObj1.getString("result");
					String info = jsonObj1.getString("info");
					// Only the exact value "success" returns the new password and closes the
					// screen; any other value keeps the screen open so the user can try again.
					if("success".equals(success)){
						Intent i = new Intent();
						i.putExtra("newpswd", newpswd);
						setResult(RESULT_OK, i);
						finish();
					}
					// Runs on both paths, so on success the toast still appears after finish() has
					// been called.
					Toast.makeText(ModifyPswdActivity.this, info, 2000).show();
				} catch (JSONException e) {
					Toast.makeText(ModifyPswdActivity.this, "链接失败", 2000).show();
				}
			}
		});
	}
}
