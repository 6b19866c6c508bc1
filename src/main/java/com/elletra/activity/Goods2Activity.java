/*
 * Collects the goods details of a shipping order as a middle step of a form. Route values arrive
 * as Intent extras. The user enters goods type, weight, unit, vehicle type and length, a consignee
 * phone and a note, and everything is forwarded to Goods3Activity. The vehicle field opens a list
 * dialog instead of a keyboard. When Goods3Activity reports RESULT_OK, this screen passes an "ok"
 * result back and finishes, so a success closes this step too.
 */
package com.elletra.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.view.PriorityDlg;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Goods2Activity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back, iv_title_right;
	private TextView tv_title_middle;
	private RadioButton radioDun, radioFang;
	private EditText et_hwlx, et_tjzl, et_cx, et_cc, et_shdh, et_beizhu;

	private Button bt_next;

	/**
	 * Route values read in initview and passed on unchanged to the next step; getStringExtra
	 * returns null for an absent key, which replaces these empty defaults.
	 */
	private String sheng = "", shi = "", data = "", start = "", end = "";
	private String endpov = "", endcity = "";

	// 选择车型
	private String[] list_type = { "全部", "箱式车", "平板车", "高低板车", "高栏车", "中栏车", "低栏车", "罐式车", "冷藏车", "保温车", "危险品车", "铁笼车", "集装箱车", "自卸货车", "其他车型" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_goods2);

		initview();
	}

	private void initview() {

		data = getIntent().getStringExtra("data");
		start = getIntent().getStringExtra("start");

		sheng = getIntent().getStringExtra("sheng");
		System.err.println(sheng + "-2----------");

		shi = getIntent().getStringExtra("shi");

		end = getIntent().getStringExtra("end");
		endpov = getIntent().getStringExtra("endpov");
		endcity = getIntent().getStringExtra("endcity");

		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);

		iv_back.setBackgroundResource(R.drawable.fanhui);
		tv_title_middle.setText("小蜜蜂物流");
		iv_title_right.setVisibility(View.INVISIBLE);

		radioDun = (RadioButton) findViewById(R.id.radioDun);
		radioFang = (RadioButton) findViewById(R.id.radioFang);

		et_hwlx = (EditText) findViewById(R.id.et_hwlx);
		et_tjzl = (EditText) findViewById(R.id.et_tjzl);
		et_cx = (EditText) findViewById(R.id.et_cx);
		et_cc = (EditText) findViewById(R.id.et_cc);
		et_shdh = (EditText) findViewById(R.id.et_shdh);
		et_beizhu = (EditText) findViewById(R.id.et_beizhu);

		bt_next = (Button) findViewById(R.id.bt_next);
		// TYPE_NULL keeps the soft keyboard from editing et_cx, so its text changes only through
		// the car-type dialog opened on click.
		et_cx.setInputType(InputType.TYPE_NULL);

		iv_back.setOnClickListener(this);
		et_cx.setOnClickListener(this);
		bt_next.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.et_cx:
			cartype();
			break;

		case R.id.bt_next:

			// Goods type, weight and consignee phone are required and checked in this order,
			// returning at the first failure; car type, length and note may be empty.
			if ("".equals(et_hwlx.getText().toString().trim())) {
				Toast.makeText(Goods2Activity.this, "货物类型不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			if ("".equals(et_tjzl.getText().toString().trim())) {
				Toast.makeText(Goods2Activity.this, "货物重量不能为空", Toast.LENGTH_SHORT).show();
				return;
			}

			if ("".equals(et_shdh.getText().toString().trim())) {
				Toast.makeText(Goods2Activity.this, "收获电话不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else {
				// The empty branch means a valid number simply falls through to building the
				// Intent.
				if (isMobileNO(et_shdh.getText().toString().trim())) {

				} else {
					Toast.makeText(Goods2Activity.this, "手机格式有误", Toast.LENGTH_SHORT).show();
					return;
				}
			}

			Intent intent = new Intent(Goods2Activity.this, Goods3Activity.class);
			intent.putExtra("data", data);
			intent.putExtra("start", start);
			intent.putExtra("sheng", sheng);
			intent.putExtra("shi", shi);
			intent.putExtra("end", end);
			intent.putExtra("endpov", endpov);
			intent.putExtra("endcity", endcity);

			intent.putExtra("goodstype", et_hwlx.getText().toString().trim());
			intent.putExtra("weight", et_tjzl.getText().toString().trim());

			String danwei = "";
			// The unit is 吨 whenever radioFang is not checked, including when neither button is
			// checked.
			if (radioFang.isChecked()) {
				danwei = "方";
			} else {
				danwei = "吨";
			}

			intent.putExtra("cartype", et_cx.getText().toString().trim());
			intent.putExtra("carlength", et_cc.getText().toString().trim());
			intent.putExtra("tel", et_shdh.getText().toString().trim());
			intent.putExtra("beizhu", et_beizhu.getText().toString().trim());

			intent.putExtra("danwei", danwei);

			// Request code 100 is the one matched in onActivityResult.
			startActivityForResult(intent, 100);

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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 100:
			// Any other result code leaves this screen open so the user can edit the fields and go
			// on again.
			if (resultCode == RESULT_OK) {

				Intent intent = new Intent();
				intent.putExtra("ok", "ok");

				setResult(RESULT_OK, intent);
				finish();

			}
			break;
		}

	}

	// 验证手机号码是否有效
	public static boolean isMobileNO(String mobiles) {
		// Same pattern as GetPSWDActivity.isMobileNO, so both screens accept the same phone
		// formats.
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0,0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	private void cartype() {

		// The dialog is built from list_type, and its getType is read only once it is dismissed.
		final PriorityDlg dlg = new PriorityDlg(Goods2Activity.this, R.style.dlg_priority, Arrays.asList(list_type));

		dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dlg.show();

		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				// A null or empty selection keeps the car type text already in the field.
				if (dlg.getType() != null && !"".equals(dlg.getType())) {
					et_cx.setText(dlg.getType());
				}
			}
		});

	}

}
