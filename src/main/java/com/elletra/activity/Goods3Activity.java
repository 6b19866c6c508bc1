/*
 * Shows a freight listing that arrives through Intent extras, lets the user attach a picture, and
 * submits the listing to the server. The picture dialog starts either the gallery picker (request
 * 99) or the camera (request 98). A camera result goes to a crop activity that also answers with
 * 99, and each 99 bitmap is saved as a JPEG under imgUrl and uploaded on a background thread. The
 * upload reply reaches mHandler, which stores the server's image name in serverImageName, and
 * SourceAdd later reads that value into the submit URL. Until a reply arrives, the value stays
 * empty.
 */
package com.elletra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.entity.User;
import com.elletra.tools.Consts;
import com.elletra.tools.HttpURLConnectionUtils;
import com.elletra.tools.WebUtitle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Goods3Activity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back, iv_title_right;
	private TextView tv_title_middle;
	private TextView tv_area_qidian, tv_area_zhongdian, tv_time_f, tv_order,
			tv_car, tv_tel, tv_beizhu;
	private Button bt_ok;

	private String data, start, end, goodstype, weight, cartype, carlength,
			tel, beizhu, danwei;
	private LinearLayout ll_addpic;
	private ImageView iv_addpic;
	/**
	 * The folder the picture is written to, ending in a slash so file names can be appended. It is
	 * static so the static saveBitmap2file can read it, and initview sets it.
	 */
	static String imgUrl = "";

	private String sheng = "", shi = "", serverImageName = "", endpov = "",
			endcity = "";
	private MyApp myApp;
	private User user;
	private Double Lat, Lng;

	Executor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(),
			new ThreadPoolExecutor.DiscardOldestPolicy());
	// 子线程消息接收
	private Handler mHandler = new Handler() {
		// Each message is an upload reply, with the raw response text in msg.obj. A reply that is
		// not JSON or lacks "imgname" is only printed and leaves serverImageName as it was.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String json = msg.obj.toString();
			try {
				JSONObject jsonObject = new JSONObject(json);
				serverImageName = jsonObject.getString("imgname");
			} catch (JSONException e) {

				e.printStackTrace();

			}

		};
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods3);
		Lat = HomeFragment.geoLat;
		Lng = HomeFragment.geoLng;
		this.initview();
	}

	private void initview() {
		// Uses external storage when it is mounted and the app's private files dir otherwise. Both
		// paths end in "/exz/img/", so later concatenation with a file name works either way.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()))
			imgUrl = Consts.ROOT_SDCARD + "/exz/img/";
		else
			imgUrl = getFilesDir().toString() + "/exz/img/";

		myApp = (MyApp) getApplication();
		user = myApp.getCurrentUser();
		data = getIntent().getStringExtra("data");
		start = getIntent().getStringExtra("start");
		end = getIntent().getStringExtra("end");
		sheng = getIntent().getStringExtra("sheng");
		shi = getIntent().getStringExtra("shi");
		goodstype = getIntent().getStringExtra("goodstype");
		weight = getIntent().getStringExtra("weight");
		cartype = getIntent().getStringExtra("cartype");
		carlength = getIntent().getStringExtra("carlength");
		tel = getIntent().getStringExtra("tel");
		beizhu = getIntent().getStringExtra("beizhu");
		danwei = getIntent().getStringExtra("danwei");
		endpov = getIntent().getStringExtra("endpov");
		endcity = getIntent().getStringExtra("endcity");
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		bt_ok = (Button) findViewById(R.id.bt_ok);
		tv_area_qidian = (TextView) findViewById(R.id.tv_area_qidian);
		tv_area_zhongdian = (TextView) findViewById(R.id.tv_area_zhongdian);
		tv_time_f = (TextView) findViewById(R.id.tv_time_f);
		tv_order = (TextView) findViewById(R.id.tv_order);
		tv_car = (TextView) findViewById(R.id.tv_car);
		tv_tel = (TextView) findViewById(R.id.tv_tel);
		tv_beizhu = (TextView) findViewById(R.id.tv_beizhu);

		ll_addpic = (LinearLayout) findViewById(R.id.ll_addpic);
		iv_addpic = (ImageView) findViewById(R.id.iv_addpic);

		iv_back.setBackgroundResource(R.drawable.fanhui);
		tv_title_middle.setText("示例物流");
		iv_title_right.setVisibility(View.INVISIBLE);
		bt_ok.setEnabled(true);
		tv_area_qidian.setText(start);
		tv_area_zhongdian.setText(end);
		tv_time_f.setText(data);
		// Weight and unit are joined with no space, so weight "5" with danwei "t" shows "5t".
		tv_order.setText(goodstype + " " + weight + danwei);
		tv_car.setText(cartype + " " + carlength + "米");
		tv_tel.setText(tel);
		tv_beizhu.setText(beizhu);
		iv_back.setOnClickListener(this);
		ll_addpic.setOnClickListener(this);
		bt_ok.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_addpic:
			ShowPickDialog();
			break;
		case R.id.bt_ok:
			// The button is disabled before the thread starts, so a second tap cannot send a
			// second request. Only enableSubmit turns it back on, after a failure.
			bt_ok.setEnabled(false);
			new Thread() {
				public void run() {
					super.run();
					SourceAdd();
				}
			}.start();

			break;
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	public void onResume() {
		super.onResume(); // Always call the superclass method first
	}

	public void onPause() {
		super.onPause(); // Always call the superclass method first
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 99:
			try {
				// If the pick is cancelled, data can be null. The resulting exception is caught
				// below and only printed, so nothing changes.
				Bitmap photo = data.getParcelableExtra("data");

				if (photo != null) {
					iv_addpic.setImageBitmap(photo);
					// The cropped bitmap overwrites the same file the camera wrote. It is uploaded
					// only if saving returned true.
					if (saveBitmap2file(photo, "littlebee_headimg.jpg")) {
						File f = new File(imgUrl + "littlebee_headimg.jpg");
						Upload(f);
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
			break;
		case 98:
			// A camera shot is cropped only when the camera returned RESULT_OK. The crop reads the
			// file the camera wrote through EXTRA_OUTPUT and answers with 99, joining the gallery
			// path.
			if (resultCode != RESULT_OK) break;
			Intent intent = new Intent("com.android.camera.action.CROP");
			File file = new File(imgUrl + "littlebee_headimg.jpg");
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 128);
			intent.putExtra("outputY", 128);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 99);
			break;
		}
	}

	/**
	 * Keeps the network call off the main thread. mHandler was created on the main thread, so its
	 * handleMessage runs there with the reply.
	 */
	public void Upload(final File file) {
		new Thread(new Runnable() {
			public void run() {
				String result = HttpURLConnectionUtils.upload(
						Consts.URL_HeadImg, file);
				android.os.Message message = new android.os.Message();
				message.obj = result;
				mHandler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Creates the folder and file if they are missing and ignores errors from those steps. Only a
	 * failure to open the stream returns false early; otherwise the result of compress is
	 * returned. The stream is closed in finally even if compress throws.
	 */
	static boolean saveBitmap2file(Bitmap bmp, String filename) {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		int quality = 100;
		OutputStream stream = null;
		try {
			File file = new File(imgUrl);
			if (!file.exists()) {
				try {
					file.mkdirs();
				} catch (Exception e) {

				}
			}
			File createfile = new File(imgUrl + filename);
			if (!createfile.exists()) {
				try {
					createfile.createNewFile();
				} catch (Exception e) {

				}
			}
			stream = new FileOutputStream(imgUrl + filename);
		} catch (FileNotFoundException e) {

			e.printStackTrace();
			return false;
		}
		try {
			return bmp.compress(format, quality, stream);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void SourceAdd() {
		// Looper.prepare is needed because this runs on a worker thread and the Toasts below need
		// a Looper. The loop() at the end blocks this thread until that Looper is quit, which
		// quitLooperLater() does once the Toasts are done.
		Looper.prepare();
		// Each text value is percent-encoded. start and end are split on single spaces. With sheng
		// empty, start "B C" gives county "C"; otherwise start "A B C" gives "C". When endcity is
		// "全部", end "P X" gives province P, an empty city and county X; otherwise end "P C X"
		// gives P, C and X. Fewer tokens than these cases index will throw. shi must not be null.
		String urlstr = Consts.URL_SourceAdd + "UserID=" + user.getUserId()
				+ "&lat=" + Lat + "&lng=" + Lng + "&Title=" + Uri.encode(goodstype)
				+ "&Weight=" + Uri.encode(weight + danwei) + "&TruckTypeID=" + Uri.encode(cartype)
				+ "&TruckLenght=" + Uri.encode(carlength + "米") + "&Price="
				+ serverImageName + "&StartProvince="
				+ Uri.encode(sheng == null ? "" : sheng) + "&StartCity=" + Uri.encode(shi.trim())
				+ "&StartCounty="
				+ Uri.encode(("").equals(sheng) ? start.split(" ")[1] : start.split(" ")[2])
				+ "&EndProvince=" + Uri.encode(end.split(" ")[0]) + "&EndCity="
				+ Uri.encode("全部".equals(endcity) ? "" : end.split(" ")[1])
				+ "&EndCounty="
				+ Uri.encode("全部".equals(endcity) ? end.split(" ")[1] : end.split(" ")[2])
				+ "&Remark=" + Uri.encode(beizhu) + "&Pickuptime=" + Uri.encode(data);
		String result = WebUtitle.doGet(urlstr);

		// doGet's "-5" result is handled as a failed connection: a toast is shown and the button
		// is enabled again.
		if (result.equals("-5")) {
			Toast.makeText(this, "链接失败", 2000).show();
			enableSubmit();
		} else {
			try {
				// Any JSON reply with an "info" field counts as success: the info text is shown,
				// RESULT_OK is set with extra "ok", and the activity finishes. A reply that is not
				// JSON or lacks "info" lands in the catch and re-enables the button.
				JSONObject jsonObject = new JSONObject(result);
				String recvstr = jsonObject.getString("info");
				Toast.makeText(this, recvstr, 2000).show();
				Intent intent = new Intent();
				intent.putExtra("ok", "ok");
				setResult(RESULT_OK, intent);
				finish();
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
				enableSubmit();
			}
		}
		quitLooperLater();
		Looper.loop();
	}

	/** Lets the user submit again after a failed submit. */
	private void enableSubmit() {
		// SourceAdd calls this from its worker thread, so the button change is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				bt_ok.setEnabled(true);
			}
		});
	}

	/**
	 * The negative button opens the gallery with 1:1 crop extras at 128x128 and return-data, so
	 * the bitmap comes back in the "data" extra under request 99. The positive button opens the
	 * camera under request 98.
	 */
	private void ShowPickDialog() {
		new AlertDialog.Builder(this)
				.setTitle("设置头像")
				.setNegativeButton("相册",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent intent = new Intent(Intent.ACTION_PICK,
										null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								intent.putExtra("crop", "true");
								intent.putExtra("aspectX", 1);
								intent.putExtra("aspectY", 1);
								intent.putExtra("outputX", 128);
								intent.putExtra("outputY", 128);
								intent.putExtra("return-data", true);
								startActivityForResult(intent, 99);
							}
						})
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes to a fixed file path, so case 98 in onActivityResult
						// can find the shot without reading the result Intent.
						intent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(imgUrl
										+ "littlebee_headimg.jpg")));
						startActivityForResult(intent, 98);
					}
				}).show();
	}
}
