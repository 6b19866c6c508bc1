/*
 * Shows a paged list of trucks near HomeFragment's stored city and coordinates, fetched as JSON.
 * Two task items share one queue: a refresh that reloads page 1 and a load-more that appends the
 * next page. Each runs get() with getData on a worker thread, then update() on the main thread.
 * The two halves hand results over through list_car_new and fail, and pagenum1 tracks the last
 * page asked for. A tap on a row opens that truck's detail when a network is available.
 */
package com.elletra.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.task.AbTaskItem;
import com.ab.task.AbTaskListener;
import com.ab.task.AbTaskQueue;
import com.ab.view.listener.AbOnListViewListener;
import com.ab.view.pullview.AbPullListView;
import com.elletra.adapter.CarAdapter;
import com.elletra.entity.Car;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trucks in HomeFragment.city, nearest first, with pull to refresh and load more. The title's
 * right icon opens the map of nearby trucks.
 */
public class CarListActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout ll_title_back;
	private ImageView iv_back;
	private TextView tv_title_middle;
	private ImageView iv_title_right;

	private AbPullListView lv_car;
	private View empty_view;
	private CarAdapter adapter_car;
	/**
	 * Backing list of the adapter; it is changed only in update(), on the main thread, and the
	 * adapter is notified after each change.
	 */
	private ArrayList<Car> list_car = null;

	//参数设置
	private ArrayList<Car> list_car_new = null;
	private AbTaskQueue mAbTaskQueue = null;
	/**
	 * Refresh sets this back to 1 and load more raises it by one, undoing the raise when that page
	 * brings nothing.
	 */
	private int pagenum1 = 1;
	/**
	 * Set by getData on the worker thread when the server cannot be reached or answers other
	 * than "success"; update() shows the toast on the main thread.
	 */
	private boolean fail = false;

	/**
	 * Shown once while the first load runs; every update() dismisses it, which does nothing after
	 * the first time.
	 */
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carlist);
		MobclickAgent.onEvent(CarListActivity.this, "CarListActivity");
		initview();
	}

	private void initview() {// 初始化控件
		ll_title_back = (LinearLayout) findViewById(R.id.ll_title_back);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("找车");
		iv_title_right.setVisibility(View.VISIBLE);
		iv_title_right.setBackgroundResource(R.drawable.ditu);

		// 事件
		ll_title_back.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		iv_title_right.setOnClickListener(this);
		//加载
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		//listview
		lv_car = (AbPullListView) findViewById(R.id.lv_car);
		empty_view = findViewById(R.id.empty_view);
		list_car = new ArrayList<Car>();
		adapter_car = new CarAdapter(this, list_car);
		lv_car.setAdapter(adapter_car);
		lv_car.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Row 0 is the pull header, so data rows start at position 1.
				if (position < 1 || position > list_car.size()) {
					return;
				}
				if (isNetWork(CarListActivity.this)) {
					Intent intent_car_detail = new Intent(
							CarListActivity.this, CarDetailActivity.class);
					// position - 1 turns the list position into an index of list_car: with three
					// trucks, positions 1 to 3 give indexes 0 to 2, and anything past 3 was
					// already turned away above.
					intent_car_detail.putExtra("carid", list_car.get(position - 1).getUserId());
					startActivity(intent_car_detail);
					MobclickAgent.onEvent(CarListActivity.this, "CarListActivity", "detail_car");
				} else {
					Toast.makeText(CarListActivity.this, "网络异常",
							Toast.LENGTH_SHORT).show();
				}
			}

		});

		mAbTaskQueue = AbTaskQueue.getInstance();
	}

	/**
	 * Both task items are built afresh and a refresh is started on every start, so coming back
	 * from a detail or the map reloads page 1 and drops any later pages that were loaded.
	 */
	@Override
	public void onStart() {
		super.onStart();

		//刷新
		final AbTaskItem item1 = new AbTaskItem();
		item1.listener = new AbTaskListener() {
			@Override
			public void update() {
				// The refresh replaces the list rather than appending, so rows from earlier pages
				// go away even when the new result is empty.
				list_car.clear();
				if (list_car_new != null && list_car_new.size() > 0) {
					list_car.addAll(list_car_new);
					list_car_new.clear();
				} else {
					//数据为空时显示图片
					lv_car.setEmptyView(empty_view);
				}
				adapter_car.notifyDataSetChanged();
				// fail is read only after get() has finished, so it reflects the request just
				// made.
				if (fail) {
					Toast.makeText(CarListActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
				}
				if (dialog != null) {
					dialog.dismiss();
				}
				// The pull header is closed whether the load worked or not.
				lv_car.stopRefresh();
			}

			@Override
			public void get() {
				try {
					// Page 1 is set before getData builds its URL, since getData reads pagenum1.
					pagenum1 = 1;
					list_car_new = new ArrayList<Car>();
					getData();
				} catch (Exception e) {
					// An exception escaping getData counts as a failure, and any cars already
					// parsed are dropped.
					fail = true;
					list_car_new.clear();
				}
			}

		};

		//加载更多
		final AbTaskItem item2 = new AbTaskItem();
		item2.listener = new AbTaskListener() {
			@Override
			public void update() {
				// Only a non-empty page is appended; an empty one tells the user either that the
				// request failed or that there are no more trucks.
				if (list_car_new != null && list_car_new.size() > 0) {
					list_car.addAll(list_car_new);
					adapter_car.notifyDataSetChanged();
					list_car_new.clear();
				} else if (fail) {
					Toast.makeText(CarListActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(CarListActivity.this, "没有了", Toast.LENGTH_SHORT).show();
				}
				if (dialog != null) {
					dialog.dismiss();
				}
				lv_car.stopLoadMore();
			}

			@Override
			public void get() {
				try {
					Thread.sleep(1000);
					// After pages 1 and 2 are shown pagenum1 is 2, so this request asks for page
					// 3.
					pagenum1++;
					list_car_new = new ArrayList<Car>();
					getData();
					// An empty or failed page is not counted, so the next load asks for it again.
					if (list_car_new.size() == 0) {
						pagenum1--;
					}
				} catch (Exception e) {
					fail = true;
					list_car_new.clear();
					pagenum1--;
				}
			}
		};

		lv_car.setAbOnListViewListener(new AbOnListViewListener() {
			@Override
			public void onRefresh() {
				mAbTaskQueue.execute(item1);
			}

			@Override
			public void onLoadMore() {
				mAbTaskQueue.execute(item2);
			}
		});
		mAbTaskQueue.execute(item1);
	}

	//网络请求，在工作线程中运行
	private void getData() {
		// fail is reset on each call, so only this request's outcome reaches update(); a null or
		// "-5" answer, a "result" other than "success", or unreadable JSON sets it.
		fail = false;
		//取得数据
		String url = Consts.URL_CarList + HomeFragment.city + "&Page=" + pagenum1
				+ "&lat=" + HomeFragment.geoLat + "&lng=" + HomeFragment.geoLng;
		String result = WebUtitle.doGet(url);
		if (result == null || "-5".equals(result)) {
			fail = true;
		} else {
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("result");
				if (recvstr.equals("success")) {
					JSONArray jsonArr = jsonObj1.getJSONArray("info");
					// Each entry of "info" becomes one Car appended to list_car_new; optString
					// gives an empty string for any key the entry lacks.
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObjStr = jsonArr.optJSONObject(i);
						String Id = jsonObjStr.optString("Id");
						String UserName = jsonObjStr.optString("UserName");
						String Tel = jsonObjStr.optString("Tel");
						String HeadImg = jsonObjStr.optString("HeadImg");
						String TruckNumber = jsonObjStr.optString("TruckNumber");
						String TruckTypeID = jsonObjStr.optString("TruckTypeID");
						String TruckLengthID = jsonObjStr.optString("TruckLengthID");
						String address = jsonObjStr.optString("address");
						String lat = jsonObjStr.optString("lat");
						String lng = jsonObjStr.optString("lng");
						String Evaluate = jsonObjStr.optString("Evaluate");
						String Distance = jsonObjStr.optString("Distance");
						String isdriver = jsonObjStr.optString("isdriver");
						String isdriving = jsonObjStr.optString("isdriving");
						String istruck = jsonObjStr.optString("istruck");
						Car car = new Car();
						car.setUserId(Id);
						car.setUsername(UserName);
						car.setTel(Tel);
						car.setHeadImg(HeadImg);
						car.setTruckNumber(TruckNumber);
						car.setTruckTypeId(TruckTypeID);
						car.setTruckLengthId(TruckLengthID);
						car.setAddress(address);
						car.setLat(lat);
						car.setLng(lng);
						car.setEvaluate(Evaluate);
						car.setDistance(Distance);
						car.setIsdriver(isdriver);
						car.setIsdriving(isdriving);
						car.setIstruck(istruck);
						list_car_new.add(car);
					}
				} else {
					fail = true;
				}
			} catch (JSONException e) {
				fail = true;
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The back area and the back icon both close the screen; the right icon opens the map of
		// nearby trucks.
		switch (v.getId()) {
		case R.id.ll_title_back:
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_title_right:
			Intent intent_map = new Intent(CarListActivity.this,
					LocationSourceActivity.class);
			startActivity(intent_map);
			MobclickAgent.onEvent(CarListActivity.this, "CarListActivity", "map");
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page timing for analytics is paired: it starts here and ends in onPause.
		MobclickAgent.onPageStart("CarListActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CarListActivity");
		MobclickAgent.onPause(this);
	}
}
