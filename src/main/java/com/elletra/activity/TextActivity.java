/*
 * Edits one piece of text for a caller that starts it for a result. The title and starting text
 * come from the "title" and "text" extras. Confirming returns the trimmed text under the "text"
 * extra with RESULT_OK and closes the screen.
 */
package com.elletra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class TextActivity extends Activity implements View.OnClickListener {

	private ImageView iv_back,iv_title_right;
	private TextView tv_title_middle;
	private EditText et_text;
	private Button bt_ok;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		initview();
	}

	private void initview() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		// Both extras are read directly from the starting intent, so the caller must supply them
		// for the title and the box to be filled.
		tv_title_middle.setText(getIntent().getStringExtra("title"));
		iv_title_right.setVisibility(View.INVISIBLE);

		et_text = (EditText) findViewById(R.id.et_text);
		et_text.setText(getIntent().getStringExtra("text"));
		bt_ok = (Button) findViewById(R.id.bt_ok);

		iv_back.setOnClickListener(this);
		bt_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.bt_ok:
			// An empty box is refused with a toast, and the activity stays open so the user can
			// type something.
			if(!"".equals(et_text.getText().toString())){
				Intent intent = new Intent();
				intent.putExtra("text", et_text.getText().toString().trim());
				setResult(RESULT_OK, intent);
				finish();
			}else{
				Toast.makeText(this, "输入为空!", 2000).show();
			}			
			break;
		case R.id.iv_back:
			// Finishes without calling setResult, so the caller gets the default cancelled result
			// and no text.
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
}
