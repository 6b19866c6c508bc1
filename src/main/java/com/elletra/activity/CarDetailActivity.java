/*
 * Shows one vehicle's details, fetched from the server by the "carid" extra together with the
 * location held in HomeFragment. From there the user can call the driver, open the truck photos,
 * see its push list or toggle it as a favourite. onCreate reads the locally stored favourite ids
 * to pick the star icon, shows a progress dialog and sends message 0, whose handler starts a
 * worker thread running getdata. getdata fills the shared car object and sends message 1, so
 * initview rebinds the views on the main thread. Toggling a favourite runs Collect on its own
 * thread, which calls the server, mirrors the result into the local database and posts the icon
 * change back through handler2.
 */
package com.elletra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.db.DBManager;
import com.elletra.entity.Car;
import com.elletra.entity.User;
import com.elletra.image.ImageFetcher;
import com.elletra.image.ImageWorker;
import com.elletra.image.Utils;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;
import com.elletra.view.CircularImage;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CarDetailActivity extends Activity implements View.OnClickListener {

	private ImageView iv_back, iv_title_right, iv_car_pic;
	private TextView tv_title_middle;
	private ProgressDialog dialog;
	private TextView tv_car_address, tv_car_distance, tv_car_type,
			tv_car_length, tv_car_load, tv_car_phone, tv_car_num,
			tv_car_score, tv_car_username, tv_car_tuisong;
	private ImageWorker mImageFetcher;
	private CircularImage cover_user_car;
	private Car car = new Car();
	private String carid;
	/**
	 * Sent to the server as IsCollect: "1" while the car is not a local favourite, "0" once it is;
	 * Collect flips it after each successful reply.
	 */
	private String IsCollect = "1";
	private DBManager mgr;
	private List<String> collect_list;
	/**
	 * Written by short worker threads in Collect and read by runnableUi on the main thread: "1"
	 * shows the filled star, and any other value shows the empty one.
	 */
	private String content = null;
	private Handler handler2 = null;
	private User user = null;
	private MyApp myApp;

	/**
	 * Created with the activity on the main thread, so both branches run there: 0 moves the
	 * network fetch to a new thread, and 1 redraws the views once car has been filled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				new Thread() {
					public void run() {
						super.run();
						getdata(carid);
					}
				}.start();
				break;
			case 1:
				initview();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_detail);
		mgr = new DBManager(this);
		// Runs before the favourite check below, which needs collect_list; if the read fails the
		// list stays null and the icon stays empty.
		selectsearch();
		myApp = (MyApp) getApplication();
		user = myApp.getCurrentUser();
		handler2 = new Handler();
		carid = getIntent().getStringExtra("carid");
		mImageFetcher = new ImageFetcher(this, Integer.MAX_VALUE);
		mImageFetcher.addImageCache(Utils.getImageCache(this));
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("车辆详情");
		iv_title_right.setVisibility(View.VISIBLE);
		iv_title_right.setBackgroundResource(R.drawable.top_shoucang0);
		iv_back.setOnClickListener(this);
		iv_title_right.setOnClickListener(this);
		// The fetch is routed through message 0, so the handler itself launches the worker thread
		// that runs getdata.
		new Thread() {
			public void run() {
				super.run();
				handler.sendEmptyMessage(0);
			}
		}.start();
		// Switches to the filled star and sets IsCollect to "0" when carid is among the stored
		// favourites, for example stored ids [12, 40] with carid 40.
		if (collect_list != null && collect_list.size() > 0) {
			for (int i = 0; i < collect_list.size(); i++) {
				if (carid.equals(collect_list.get(i))) {
					iv_title_right.setBackgroundResource(R.drawable.top_shoucang1);
					IsCollect = "0";
					break;
				}
			}
		}
		// This first pass runs before the fetch ends, so the views show the empty fields of a new
		// Car; message 1 calls initview again with the server data.
		initview();
	}

	private void initview() {
		cover_user_car = (CircularImage) findViewById(R.id.cover_user_car);
		tv_car_username = (TextView) findViewById(R.id.tv_car_username);
		tv_car_num = (TextView) findViewById(R.id.tv_car_num);
		tv_car_score = (TextView) findViewById(R.id.tv_car_score);
		tv_car_address = (TextView) findViewById(R.id.tv_car_address);
		tv_car_distance = (TextView) findViewById(R.id.tv_car_distance);
		tv_car_type = (TextView) findViewById(R.id.tv_car_type);
		tv_car_length = (TextView) findViewById(R.id.tv_car_length);
		tv_car_load = (TextView) findViewById(R.id.tv_car_load);
		iv_car_pic = (ImageView) findViewById(R.id.iv_car_pic);
		tv_car_phone = (TextView) findViewById(R.id.tv_car_phone);
		tv_car_tuisong = (TextView) findViewById(R.id.tv_car_tuisong);
		if (car != null) {
			tv_car_username.setText(car.getUsername());
			tv_car_num.setText(car.getTruckNumber());
			tv_car_score.setText(car.getEvaluate() + "′");
			tv_car_address.setText(car.getAddress());
			// A distance of "0" is shown as "<100m"; any other value, for example "3.2", gets a km
			// suffix.
			if ("0".equals(car.getDistance())) {
				tv_car_distance.setText("<100m");
			} else {
				tv_car_distance.setText(car.getDistance() + "km");
			}
			tv_car_type.setText(car.getTruckTypeId());
			tv_car_length.setText(car.getTruckLengthId());
			tv_car_load.setText(car.getTruckloadid());
			if (car.getHeadImg() != null && !"".equals(car.getHeadImg())) {
				mImageFetcher.loadImage(executor, car.getHeadImg(),
						cover_user_car);
			}
			// TruckImg may hold several URLs joined by "&". Only the first is loaded here, and the
			// picture becomes clickable only when that first URL is not empty.
			if (car.getTruckImg() != null
					&& car.getTruckImg().split("&")[0] != null
					&& !"".equals(car.getTruckImg().split("&")[0])) {
				mImageFetcher.loadImage(executor, car.getTruckImg().split("&")[0],
						iv_car_pic);
				iv_car_pic.setOnClickListener(this);
			}

			tv_car_phone.setOnClickListener(this);
			tv_car_tuisong.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_car_pic:
			// With more than one URL, for example "a.jpg&b.jpg" splitting into two parts, the
			// whole string goes to ImageActivity; a single URL goes to BigImageActivity as picurl.
			if (car.getTruckImg().split("&").length > 1) {
				Intent intent_pic_detail = new Intent(
						CarDetailActivity.this, ImageActivity.class);
				intent_pic_detail.putExtra("pic", car.getTruckImg());
				startActivity(intent_pic_detail);
			} else {
				Intent intent_pic_detail = new Intent(
						CarDetailActivity.this, BigImageActivity.class);
				intent_pic_detail
						.putExtra("picurl", car.getTruckImg().split("&")[0]);
				startActivity(intent_pic_detail);
			}
			break;
		case R.id.tv_car_phone:
			// Dials directly only for numbers that pass isMobileNO; any other number gets a toast
			// saying it is wrong.
			if (isMobileNO(car.getTel())) {
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ car.getTel()));
				startActivity(intent);
			} else {
				Toast.makeText(CarDetailActivity.this, "号码有误", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_car_tuisong:// 推送列表
			Intent intent_tuisong_list = new Intent(
					CarDetailActivity.this, TuisongListActivity.class);
			intent_tuisong_list.putExtra("carid", carid);
			startActivity(intent_tuisong_list);
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_title_right:
			// Needs a logged-in user with a non-empty id; otherwise a dialog offers the login
			// screen.
			if (user != null && !"".equals(user.getUserId())) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Collect();
					}
				}).start();
			} else {
				loginlog();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Field initialisers run before onCreate, so this is ready when initview first uses it. The
	 * queue is unbounded, so the discard policy only applies after onDestroy's shutdown, when it
	 * drops new loads.
	 */
	Executor executor = new ThreadPoolExecutor(2, 2, 0L,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
			new ThreadPoolExecutor.DiscardOldestPolicy());

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((ThreadPoolExecutor) executor).shutdown();
	}

	/**
	 * 车辆详情查询接口
	 */
	private void getdata(String carid) {
		// Runs on a worker thread. A "-5" reply is treated as a connection failure. Otherwise each
		// field is read with optString, which gives an empty string for a missing key, and copied
		// into car before message 1 asks the main thread to redraw.
		String result = WebUtitle.doGet(Consts.URL_CarDetail + carid + "&lat="
				+ HomeFragment.geoLat + "&lng=" + HomeFragment.geoLng);
		if ("-5".equals(result)) {
			BaseActivity.toastOnUiThread(CarDetailActivity.this, "链接失败");
		} else {
			try {
				JSONObject jsonObj = new JSONObject(result);
				String Id = jsonObj.optString("Id");
				String UserName = jsonObj.optString("UserName");
				String Tel = jsonObj.optString("Tel");
				String HeadImg = jsonObj.optString("HeadImg");
				String TruckNumber = jsonObj.optString("TruckNumber");
				String TruckTypeID = jsonObj.optString("TruckTypeID");
				String TruckLengthID = jsonObj.optString("TruckLengthID");
				String TruckLoadID = jsonObj.optString("TruckLoadID");
				String address = jsonObj.optString("address");
				String lat = jsonObj.optString("lat");
				String lng = jsonObj.optString("lng");
				String Evaluate = jsonObj.optString("Evaluate");
				String Distance = jsonObj.optString("Distance");
				String TruckImg = jsonObj.optString("TruckImg");
				car.setUserId(Id);
				car.setUsername(UserName);
				car.setTel(Tel);
				car.setHeadImg(HeadImg);
				car.setTruckNumber(TruckNumber);
				car.setTruckTypeId(TruckTypeID);
				car.setTruckLengthId(TruckLengthID);
				car.setTruckloadid(TruckLoadID);
				car.setAddress(address);
				car.setLat(lat);
				car.setLng(lng);
				car.setEvaluate(Evaluate);
				car.setDistance(Distance);
				car.setTruckImg(TruckImg);
				handler.sendEmptyMessage(1);
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
		// Reached after a success, a connection failure or bad JSON alike, so the loading dialog
		// closes in each of these cases.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * 收藏
	 */
	private void Collect() {
		// The Looper lets Toast run on this worker thread. Looper.loop() at the end does not
		// return until the looper quits, which quitLooperLater() does once the Toasts are done.
		Looper.prepare();
		// Sends the current IsCollect with the car id and user id; the info text in the server's
		// reply decides the new state.
		String result = WebUtitle.doGet(Consts.URL_AddCollect + "&CollectID="
				+ carid + "&UserID=" + user.getUserId() + "&IsCollect="
				+ IsCollect);
		if ("-5".equals(result)) {
			Toast.makeText(CarDetailActivity.this, "链接失败", 2000).show();
		} else {
			try {
				JSONObject jsonObj = new JSONObject(result);
				String success = jsonObj.optString("result");
				String info = jsonObj.optString("info");
				if ("success".equals(success)) {
					// An info of "收藏成功" means the car is now a favourite: filled icon, IsCollect
					// "0", and the local id deleted and then inserted again. Any other info on
					// success means it is no longer a favourite: empty icon, IsCollect "1", and
					// the local id deleted. In both cases the info text is shown as a toast.
					if ("收藏成功".equals(info)) {
						new Thread() {
							public void run() {
								content = "1";
								handler2.post(runnableUi);
							}
						}.start();
						IsCollect = "0";
						DeleteCollect();
						InsertCollect();
					} else {
						new Thread() {
							public void run() {
								content = "0";
								handler2.post(runnableUi);
							}
						}.start();
						IsCollect = "1";
						DeleteCollect();
					}
				}
				Toast.makeText(CarDetailActivity.this, info, Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
			}
		}
		BaseActivity.quitLooperLater();
		Looper.loop();
	}

	/**
	 * Posted through handler2, which onCreate creates on the main thread, so the icon changes on
	 * the main thread rather than on the worker thread.
	 */
	Runnable runnableUi = new Runnable() {

		@Override
		public void run() {
			if ("1".equals(content)) {
				iv_title_right.setBackgroundResource(R.drawable.top_shoucang1);
			} else {
				iv_title_right.setBackgroundResource(R.drawable.top_shoucang0);
			}
		}

	};

	/**
	 * Accepts 11-digit numbers made of a prefix and eight more digits, where the prefix is 13, 17
	 * or 18 followed by a digit, or 15 followed by any digit except 4. For example, 13812345678
	 * matches, while 15412345678 and the ten-digit 1381234567 do not.
	 */
	public static boolean isMobileNO(String mobiles) {
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0,0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * 查找收藏
	 */
	private void selectsearch() {
		try {
			mgr.openDatabase();
			collect_list = mgr.checkAllCollect();
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
	}

	/**
	 * 添加收藏
	 */
	private void InsertCollect() {
		try {
			mgr.openDatabase();
			mgr.insertCollect(carid);
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
	}

	/**
	 * 删除收藏
	 */
	private void DeleteCollect() {
		try {
			mgr.openDatabase();
			mgr.DeleteCollect(carid);
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
	}

	/**
	 * 提示未登录对话框
	 */
	private void loginlog() {
		AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(this);
		alertbBuilder
				.setTitle("提示")
				.setMessage("是否登录？")
				.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								Intent intent_login = new Intent(
										CarDetailActivity.this, LoginActivity.class);
								startActivity(intent_login);
								dialog.cancel();
								MobclickAgent.onEvent(CarDetailActivity.this,
										"Home_Fragment", "login_1");
							}
						})
				.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.cancel();
								MobclickAgent.onEvent(CarDetailActivity.this,
										"Home_Fragment", "login_0");
							}
						}).create();
		alertbBuilder.show();
	}
}
