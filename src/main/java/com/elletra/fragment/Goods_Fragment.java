/*
 * Collects the first step of a goods post: a shipping date, plus a start and an end, each made of
 * a province and city picked on two wheels and a typed detail. The choices live in fields shared
 * by the wheel dialog, the common-address result and next(). next() checks login and each input in
 * turn, can save either address to the database, and passes everything on as extras. Province and
 * city names come from assets/area.txt, read once when the view is first built. After the next
 * step answers RESULT_OK, the whole form is cleared.
 */
package com.elletra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.activity.AddressActivity;
import com.elletra.activity.Goods2Activity;
import com.elletra.activity.LoginActivity;
import com.elletra.activity.MyApp;
import com.elletra.activity.R;
import com.elletra.adapter.WheelAdapter;
import com.elletra.db.DBManager;
import com.elletra.entity.User;
import com.elletra.timepicker.DateTimePickerDialog;
import com.elletra.view.OnWheelChangedListener;
import com.elletra.view.WheelView;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Post goods, step 1: date, start and end (province/city wheels plus county or street). The start
 * can come from the common addresses, and either address can be saved as one. Next asks a
 * logged-out user to log in, else opens Goods2Activity, whose RESULT_OK (the goods were posted) clears the form.
 */
public class Goods_Fragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Request codes that tell onActivityResult which screen answered.
	 */
	private static final int REQUEST_GOODS2 = 100;
	private static final int REQUEST_ADDRESS = 101;
	/**
	 * Extra first entry of the end's city wheel, standing for the whole province; it never appears
	 * in the joined "end" text.
	 */
	private static final String ALL = "全部";

	private View root;
	private EditText et_data, et_address1, et_address_detail1, et_address2, et_address_detail2;
	private TextView tv_address_start;
	private CheckBox cb_address1, cb_address2;

	/**
	 * Current choices: data is the date as yyyy-MM-dd, sheng and shi are the start, endpov and
	 * endcity the end; all are empty until picked and again after a post.
	 */
	private String data = "", sheng = "", shi = "", endpov = "", endcity = "";

	// 省份及其城市，来自 assets/area.txt
	private List<String> provinces = new ArrayList<String>();
	/**
	 * Parallel to provinces: entry i holds the cities of provinces.get(i), and loadArea adds to
	 * both lists together.
	 */
	private List<List<String>> cities = new ArrayList<List<String>>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The tab is detached and attached again when switching tabs; the same view keeps the form.
		if (root == null) {
			root = inflater.inflate(R.layout.activity_goods, null);
			// area.txt is read only here, when root is first built, so the lists are never filled
			// twice.
			loadArea();
			initview();
		} else if (root.getParent() != null) {
			((ViewGroup) root.getParent()).removeView(root);
		}
		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Goods_Fragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Goods_Fragment");
	}

	private void initview() {
		et_data = (EditText) root.findViewById(R.id.et_data);
		tv_address_start = (TextView) root.findViewById(R.id.tv_address_start);
		et_address1 = (EditText) root.findViewById(R.id.et_address1);
		et_address_detail1 = (EditText) root.findViewById(R.id.et_address_detail1);
		cb_address1 = (CheckBox) root.findViewById(R.id.cb_address1);
		et_address2 = (EditText) root.findViewById(R.id.et_address2);
		et_address_detail2 = (EditText) root.findViewById(R.id.et_address_detail2);
		cb_address2 = (CheckBox) root.findViewById(R.id.cb_address2);

		et_data.setOnClickListener(this);
		tv_address_start.setOnClickListener(this);
		et_address1.setOnClickListener(this);
		et_address2.setOnClickListener(this);
		root.findViewById(R.id.bt_next).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_data:
			dateDialog();
			break;
		case R.id.et_address1:
			areaDialog(false);
			break;
		case R.id.et_address2:
			areaDialog(true);
			break;
		case R.id.tv_address_start:
			// 常用地址：点选后带回 sheng、shi、detail
			Intent intent_address = new Intent(getActivity(), AddressActivity.class);
			startActivityForResult(intent_address, REQUEST_ADDRESS);
			break;
		case R.id.bt_next:
			next();
			break;
		default:
			break;
		}
	}

	private void next() {
		// Login is checked before any input, so a logged-out user is asked to log in even with an
		// empty form.
		User user = ((MyApp) getActivity().getApplication()).getCurrentUser();
		if (user == null || "".equals(user.getUserId())) {
			loginlog();
			return;
		}
		String detail1 = et_address_detail1.getText().toString().trim();
		String detail2 = et_address_detail2.getText().toString().trim();
		// The checks run in form order and stop at the first gap, each with its own toast.
		if ("".equals(et_data.getText().toString().trim())) {
			Toast.makeText(getActivity(), "请选择发货日期", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(et_address1.getText().toString().trim())) {
			Toast.makeText(getActivity(), "请选择出发地", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(detail1)) {
			Toast.makeText(getActivity(), "出发地详细地址不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(et_address2.getText().toString().trim())) {
			Toast.makeText(getActivity(), "请选择目的地", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(detail2)) {
			Toast.makeText(getActivity(), "目的地详细地址不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// An end of 全部 drops its city: with province P, city 全部 and detail D, end becomes "P D"
		// and is saved with an empty city, while the endcity extra still holds 全部.
		String city2 = ALL.equals(endcity) ? "" : endcity;

		// Saved once: the box is cleared so that coming back and pressing next again adds no copy.
		if (cb_address1.isChecked()) {
			saveAddress(sheng, shi, detail1);
			cb_address1.setChecked(false);
		}
		if (cb_address2.isChecked()) {
			saveAddress(endpov, city2, detail2);
			cb_address2.setChecked(false);
		}

		Intent intent = new Intent(getActivity(), Goods2Activity.class);
		intent.putExtra("data", data);
		// The start goes both joined and split, so the next step gets "sheng shi detail" and the
		// separate parts.
		intent.putExtra("start", join(sheng, shi, detail1));
		intent.putExtra("sheng", sheng);
		intent.putExtra("shi", shi);
		intent.putExtra("end", join(endpov, city2, detail2));
		intent.putExtra("endpov", endpov);
		intent.putExtra("endcity", endcity);
		startActivityForResult(intent, REQUEST_GOODS2);
		MobclickAgent.onEvent(getActivity(), "Goods_Fragment", "next");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled address picker or next step leaves the form as it was.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_ADDRESS:
			if (intent != null) {
				sheng = notNull(intent.getStringExtra("sheng"));
				shi = notNull(intent.getStringExtra("shi"));
				if ("".equals(shi)) {
					// an address without a city (an end saved with "全部") goes as "province detail",
					// the form Goods3Activity splits as a start without a province
					shi = sheng;
					sheng = "";
				}
				// Example: a returned sheng P with an empty shi gives sheng "" and shi P, so the
				// field shows "P" and next() sends start "P D"; reopening the wheel then finds no
				// province "" and starts at the first one.
				et_address1.setText(join(sheng, shi));
				et_address_detail1.setText(notNull(intent.getStringExtra("detail")));
			}
			break;
		case REQUEST_GOODS2:
			// 发布成功，清空表单
			data = sheng = shi = endpov = endcity = "";
			et_data.setText("");
			et_address1.setText("");
			et_address_detail1.setText("");
			et_address2.setText("");
			et_address_detail2.setText("");
			cb_address1.setChecked(false);
			cb_address2.setChecked(false);
			break;
		default:
			break;
		}
	}

	/**
	 * 询问是否登录，确定打开登录页
	 */
	private void loginlog() {
		new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("是否登录？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(getActivity(), LoginActivity.class));
					}
				}).setNegativeButton("取消", null).show();
	}

	private void dateDialog() {
		// The picker starts at the current time; only the year, month and day of the picked moment
		// are kept, in the form the data extra carries.
		DateTimePickerDialog dialog = new DateTimePickerDialog(getActivity(), System.currentTimeMillis());
		dialog.setOnDateTimeSetListener(new DateTimePickerDialog.OnDateTimeSetListener() {
			@Override
			public void OnDateTimeSet(AlertDialog dialog, long date) {
				data = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(date));
				et_data.setText(data);
			}
		});
		dialog.show();
	}

	/**
	 * Province and city wheels. The end's cities begin with "全部" (the whole province). The city
	 * wheel is refilled when the province changes.
	 */
	private void areaDialog(final boolean isEnd) {
		// If area.txt could not be read, no wheel is shown.
		if (provinces.isEmpty()) {
			return;
		}
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_content_two_wheels_user_settings, null);
		final WheelView wv_sheng = (WheelView) view.findViewById(R.id.wheelview);
		final WheelView wv_shi = (WheelView) view.findViewById(R.id.wheelview2);
		wv_sheng.setVisibleItems(5);
		wv_shi.setVisibleItems(5);

		// The wheels open on the current choice; indexOf gives -1 when there is none yet, which
		// max turns into the first entry.
		int p = Math.max(provinces.indexOf(isEnd ? endpov : sheng), 0);
		wv_sheng.setAdapter(new ArrayWheelAdapter(provinces));
		wv_sheng.setCurrentItem(p);
		List<String> list = cityList(p, isEnd);
		wv_shi.setAdapter(new ArrayWheelAdapter(list));
		// For the end the list starts with 全部, so an endcity of 全部 or no city yet both select
		// index 0.
		wv_shi.setCurrentItem(Math.max(list.indexOf(isEnd ? endcity : shi), 0));

		wv_sheng.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// A new province swaps in its cities and resets to index 0, which for the end is
				// 全部.
				wv_shi.setAdapter(new ArrayWheelAdapter(cityList(newValue, isEnd)));
				wv_shi.setCurrentItem(0);
			}
		});

		new AlertDialog.Builder(getActivity())
				.setTitle(isEnd ? "选择目的地" : "选择出发地")
				.setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String pov = wv_sheng.getAdapter().getItem(wv_sheng.getCurrentItem());
						String city = wv_shi.getAdapter().getItem(wv_shi.getCurrentItem());
						if (isEnd) {
							endpov = pov;
							endcity = city;
							// An end of 全部 shows just the province; any other city shows "province
							// city".
							et_address2.setText(ALL.equals(city) ? pov : join(pov, city));
						} else {
							sheng = pov;
							shi = city;
							et_address1.setText(join(pov, city));
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	private List<String> cityList(int province, boolean isEnd) {
		List<String> list = new ArrayList<String>();
		if (isEnd) {
			list.add(ALL);
		}
		// The cities are copied into a new list because the lists made by Arrays.asList in
		// loadArea are fixed-size and could not take the added 全部.
		list.addAll(cities.get(province));
		return list;
	}

	/** Reads assets/area.txt: one line per province, "省名:市1,市2,...". */
	private void loadArea() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("area.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(':');
				// Lines without a colon, or starting with one, are skipped; "P:A,B" gives province
				// P with cities A and B.
				if (colon <= 0) {
					continue;
				}
				provinces.add(line.substring(0, colon).trim());
				cities.add(Arrays.asList(line.substring(colon + 1).trim().split(",")));
			}
		} catch (Exception e) {
			// A read error stops loading and keeps the provinces read so far.
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					// Errors on close are ignored, since the lists are already filled.
					reader.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/** Saves a common address; the database is closed whether or not the insert throws. */
	private void saveAddress(String sheng, String shi, String detail) {
		DBManager mgr = new DBManager(getActivity());
		try {
			mgr.insertAddress(sheng, shi, detail);
		} finally {
			mgr.closeDB();
		}
	}

	/** Joins the non-empty parts with spaces: "sheng shi detail", or "shi detail" without sheng. */
	private static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			// Blank or null parts are left out and each part is trimmed: join("P", "", " D ")
			// gives "P D", and a call with no non-blank part gives "".
			if (part != null && !"".equals(part.trim())) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(part.trim());
			}
		}
		return sb.toString();
	}

	private static String notNull(String s) {
		return s == null ? "" : s;
	}

	private static class ArrayWheelAdapter implements WheelAdapter {
		private List<String> items;

		ArrayWheelAdapter(List<String> items) {
			this.items = items;
		}

		@Override
		public int getItemsCount() {
			return items.size();
		}

		@Override
		public String getItem(int index) {
			// An index out of range gives null instead of throwing.
			return index >= 0 && index < items.size() ? items.get(index) : null;
		}

		@Override
		public int getMaximumLength() {
			// The longest item in characters, or 0 for an empty list.
			int max = 0;
			for (String s : items) {
				max = Math.max(max, s.length());
			}
			return max;
		}
	}
}
