/*
 * Hosts four tab fragments under a hidden FragmentTabHost and switches between them from a bottom
 * RadioGroup. onCreate loads a saved user from the local database into the static user field and
 * MyApp, and starts location updates that fill the static coordinate, city and address fields. It
 * also posts itself, so that run() stops locating after 12 seconds if no fix has arrived; onPause
 * releases location as well. On each resume with a network, the stored user id and update time go
 * to a token URL, and any result other than "success" clears the local login. Back on a non-home
 * tab returns to home; on home it asks before finishing.
 */
package com.elletra.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.elletra.db.DBManager;
import com.elletra.entity.User;
import com.elletra.fragment.Goods_Fragment;
import com.elletra.fragment.Home_Fragment;
import com.elletra.fragment.Mine_Fragment;
import com.elletra.fragment.Order_Fragment;
import com.elletra.tools.Consts;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends FragmentActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener, AMapLocationListener,
		Runnable {

	private LinearLayout ll_title_back;
	private ImageView iv_title_right;

	private DBManager mgr;
	/**
	 * Shared login state that onResume, onClick and onActivityResult read; null means no user is
	 * logged in.
	 */
	public static User user = null;

	private FragmentTransaction ft;
	private FragmentTabHost mTabHost;
	private FragmentManager fm;
	private Home_Fragment home;
	private Goods_Fragment goods;

	public static RadioGroup radioGroup;
	public static int tab = 0;

	/**
	 * These statics stay null until the first AMapLocation fix reaches onLocationChanged.
	 */
	static Double geoLat;
	static Double geoLng;
	static String city;
	static String address;
	/**
	 * Measured height of the bottom bar, set in InitView; it is 0 until then.
	 */
	public static int tab_height = 0;

	private MyApp myApp;

	private RelativeLayout layout_bottom;
	private LocationManagerProxy aMapLocManager = null;
	/**
	 * Last fix received; run() treats null as a timeout.
	 */
	private AMapLocation aMapLocation;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_main);

		aMapLocManager = LocationManagerProxy.getInstance(this);
		// Uses provider "lbs" with a 2000 ms minimum interval and a 10 m minimum distance, and
		// reports to this activity.
		aMapLocManager.requestLocationUpdates("lbs",
				2000, 10, this);
		// After 12000 ms, run() checks whether any fix came in.
		handler.postDelayed(this,12000);
		InitView();
		UmengUpdateAgent.update(this);
	}

	private void InitView() {
		myApp = (MyApp) getApplication();
		mgr = new DBManager(this);
		// Runs before any view is set up; MyApp gets the same result, which may be null.
		user = checkLogin();
		myApp.setUser(user);
		ll_title_back = (LinearLayout) findViewById(R.id.ll_title_back);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);

		ll_title_back.setVisibility(View.INVISIBLE);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(),
				android.R.id.tabcontent);
		// The tab widget is hidden, so only the RadioGroup drives tab changes.
		mTabHost.getTabWidget().setVisibility(View.GONE);

		mTabHost.addTab(mTabHost.newTabSpec("home").setIndicator("Home"),
				Home_Fragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("goods").setIndicator("Goods"),
				Goods_Fragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("order").setIndicator("Order"),
				Order_Fragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("mine").setIndicator("Mine"),
				Mine_Fragment.class, null);

		// The home radio is checked before the listener is registered at the next steps, so this
		// initial check does not run onCheckedChanged.
		mTabHost.setCurrentTabByTag("home");
		((RadioButton) findViewById(R.id.radio_home)).setChecked(true);
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);

		radioGroup.setOnCheckedChangeListener(this);

		layout_bottom = (RelativeLayout) findViewById(R.id.layout_bottom);
		// UNSPECIFIED specs of size 0 let the bar measure at its wanted size before layout, so
		// tab_height is known already in onCreate.
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		layout_bottom.measure(w, h);
		tab_height = layout_bottom.getMeasuredHeight();

		ll_title_back.setOnClickListener(this);
		iv_title_right.setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// The lookup tags match those given to addTab, so fragments the tab host created are found
		// here.
		fm = getSupportFragmentManager();
		home = (Home_Fragment) fm.findFragmentByTag("home");
		goods = (Goods_Fragment) fm.findFragmentByTag("goods");
		Order_Fragment order = (Order_Fragment) fm.findFragmentByTag("order");
		Mine_Fragment mine = (Mine_Fragment) fm.findFragmentByTag("mine");

		// All existing tab fragments are detached in one transaction and only the chosen one is
		// attached. Detach keeps the instance in the manager and drops its view.
		ft = fm.beginTransaction();
		if (home != null) {
			ft.detach(home);
		}
		if (goods != null) {
			ft.detach(goods);
		}
		if (order != null) {
			ft.detach(order);
		}
		if (mine != null) {
			ft.detach(mine);
		}

		// For example, the first time goods is chosen no "goods" fragment exists, so a new one is
		// added under that tag; later choices find it and attach it again.
		switch (checkedId) {
		case R.id.radio_home:
			if (home == null) {
				ft.add(android.R.id.tabcontent, new Home_Fragment(), "home");
			} else {
				ft.attach(home);
			}
			mTabHost.setCurrentTabByTag("home");
			MobclickAgent.onEvent(HomeFragment.this, "HomeFragment", "Home");
			break;
		case R.id.radio_goods:

			if (goods == null) {
				ft.add(android.R.id.tabcontent, new Goods_Fragment(), "goods");
			} else {
				ft.attach(goods);
			}
			mTabHost.setCurrentTabByTag("goods");
			MobclickAgent.onEvent(HomeFragment.this, "HomeFragment", "Goods");
			break;
		case R.id.radio_order:

			if (order == null) {
				ft.add(android.R.id.tabcontent, new Order_Fragment(), "order");
			} else {
				ft.attach(order);
			}
			mTabHost.setCurrentTabByTag("order");
			MobclickAgent.onEvent(HomeFragment.this, "HomeFragment", "Order");
			break;
		case R.id.radio_mine:

			if (mine == null) {
				ft.add(android.R.id.tabcontent, new Mine_Fragment(), "mine");
			} else {
				ft.attach(mine);
			}
			mTabHost.setCurrentTabByTag("mine");
			MobclickAgent.onEvent(HomeFragment.this, "HomeFragment", "Mine");
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The token check runs only with a network and a stored user whose update time is neither
		// empty nor "0".
		if (isNetWork(this)) {
			if (user != null) {
				if (!"".equals(user.getUpdateTime())
						&& !"0".equals(user.getUpdateTime())) {
					UserToken();
				}
			}
		} else {
			Toast.makeText(this, "网络异常！", 2000).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopLocation();
		MobclickAgent.onPause(this);
	}

	 /**
	  * Setting the field to null at the end turns later calls from run() or onPause into no-ops.
	  */
	 private void stopLocation(){
		 if (aMapLocManager != null) {

				aMapLocManager.removeUpdates(this);
				aMapLocManager.destory();
			}
			aMapLocManager = null;
	    }
	  
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {

			// On any tab but home, Back checks the home radio, which switches tabs through
			// onCheckedChanged and consumes the key.
			if(mTabHost.getCurrentTab() != 0){
				radioGroup.check(R.id.radio_home);
				return true;
			}
			AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(HomeFragment.this);
			alertbBuilder
					.setTitle("提示")
					.setMessage("确定要离开？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									HomeFragment.this.finish();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
			alertbBuilder.create();
			alertbBuilder.show();
			// Consumed, so that Back leaves only through the dialog's 确定.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any returning activity, including the login screen started with request code
		// 33; it reloads the user from MyApp only when none is held or its id is empty.
		if (user == null || "".equals(user.getUserId())) {
			user = myApp.getCurrentUser();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_right:
			// Without a logged-in user the right icon offers login; otherwise it opens
			// CarListActivity.
			if (user == null || "".equals(user.getUserId())) {
				loginlog();
			} else {
				Intent intent_jzzc = new Intent(HomeFragment.this,
						CarListActivity.class);
				startActivity(intent_jzzc);
				MobclickAgent
						.onEvent(HomeFragment.this, "HomeFragment", "Right");
			}
			break;

		}
	}

	/**
	 * The local user shadows the static field. If the database query throws, the result stays null
	 * and closeDB runs in the catch and again after it.
	 */
	private User checkLogin() {
		User user = null;
		try {
			mgr.openDatabase();
			user = mgr.checkUser();
		} catch (Exception e) {

			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
		return user;
	}

	/**
	 * Returns true only when an active network exists and reports itself available; a missing
	 * service or no active network gives false.
	 */
	public boolean isNetWork(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			if (connectivityManager.getActiveNetworkInfo() != null) {
				return connectivityManager.getActiveNetworkInfo().isAvailable();
			}
		}
		return false;
	}

	/**
	 * These Location callbacks do nothing; fixes arrive through the AMapLocation overload.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			this.aMapLocation = location;// 判断超时机制

			// These locals shadow the static names, so the HomeFragment prefix below is what
			// writes the statics.
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			String cityName = location.getCity();
			String address = location.getAddress();

			HomeFragment.geoLng = geoLng;
			HomeFragment.geoLat = geoLat;
			city = cityName;
			HomeFragment.address = address;
		}
	}

	@Override
	public void run() {
		// If a fix came within the delay, updates keep running until onPause stops them.
		if (aMapLocation == null) {
			stopLocation();// 销毁掉定位
		}
	}


	private void UserToken() {
		AsyncHttpClient client_UserToken = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The query is built by concatenation onto Consts.URL_UserToken and params stays empty;
		// for example, id "12" and update time "t" append "Id=12&UpdateTime=t".
		client_UserToken.get(Consts.URL_UserToken + "Id=" + user.getUserId()
				+ "&UpdateTime=" + user.getUpdateTime(), params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						super.onSuccess(response);
						String result = response.toString();
						JSONObject js = null;
						// A response without a "result" key throws JSONException and shows the
						// "链接失败" toast.
						try {
							js = new JSONObject(result);
							String resultValue = js.getString("result");

							// Any value other than "success" clears the static user, the stored
							// user, all collections and the MyApp user.
							if (!"success".equals(resultValue)) {

								Toast.makeText(getApplicationContext(),
										"账号在其他设备上登录，请重新登录！", 2000).show();

								user = null;
								try {
									mgr.openDatabase();
									mgr.ClearUser();
									mgr.DeleteAllCollect();
									myApp.setUser(null);
								} catch (Exception e) {
									mgr.closeDB();
								}
								if (mgr != null) {
									mgr.closeDB();
								}
							}
						} catch (JSONException e) {
							Toast.makeText(getApplicationContext(), "链接失败",
									2000).show();
						}
					}
				});
	}

	/**
	 * 确定 opens LoginActivity with request code 33, handled in onActivityResult; both buttons log
	 * an analytics event.
	 */
	private void loginlog() {
		AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(HomeFragment.this);
		alertbBuilder
				.setTitle("提示")
				.setMessage("是否登录？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent_login = new Intent(HomeFragment.this,
								LoginActivity.class);
						startActivityForResult(intent_login, 33);
						dialog.cancel();
						MobclickAgent.onEvent(HomeFragment.this,
								"HomeFragment", "login_1");
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						MobclickAgent.onEvent(HomeFragment.this,
								"HomeFragment", "login_0");
					}
				});
		alertbBuilder.create();
		alertbBuilder.show();
	}
}
