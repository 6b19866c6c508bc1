/*
 * Shows a map with an animated marker that follows the device's location, and draws markers for
 * nearby cars fetched from the server. The map calls activate, which starts location updates; each
 * fix arrives in onLocationChanged, which moves the blue dot and the animated marker. Each time
 * the camera stops moving, getdata requests the cars around the camera target, and addmarker
 * replaces the previous car markers. Tapping a car marker opens a popup built by getInfoWindow and
 * render from the marker's snippet, and tapping the popup opens CarDetailActivity. onPause stops
 * location updates and onDestroy shuts down the photo-loading pool.
 */
package com.elletra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.elletra.entity.Car;
import com.elletra.image.ImageFetcher;
import com.elletra.image.ImageWorker;
import com.elletra.image.Utils;
import com.elletra.tools.Consts;
import com.elletra.view.CircularImage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地图页：自定义定位小蓝点，并显示附近车辆
 */
public class LocationSourceActivity extends Activity implements
		LocationSource, AMapLocationListener, AMap.OnMarkerClickListener,
		AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, View.OnClickListener,
		AMap.OnCameraChangeListener, AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter {
	/**
	 * Fetched once from mapView in init; the null check there keeps setUpMap to a single run.
	 */
	private AMap aMap;
	private MapView mapView;
	/**
	 * Given by the map in activate and cleared in deactivate; fixes are passed on only while it is
	 * set.
	 */
	private LocationSource.OnLocationChangedListener mListener;
	/**
	 * Created in activate and destroyed and nulled in deactivate, so whether it is null tells
	 * whether updates are being requested.
	 */
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Animated marker that onLocationChanged moves to each new fix.
	 */
	private Marker marker;
	/**
	 * Car markers from the latest fetch; addmarker removes them before it replaces the list.
	 */
	private ArrayList<Marker> carMarkers = new ArrayList<Marker>();

	private ImageView iv_title_right;
	private ImageView iv_back;

	/**
	 * Loads car photos into the popup on executor; see render.
	 */
	private ImageWorker mImageFetcher;

	/**
	 * Two fixed threads with an unbounded queue, so extra tasks wait instead of being rejected.
	 * The discard policy only applies after onDestroy shuts the pool down, and then it drops new
	 * tasks silently.
	 */
	Executor executor = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
	                new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardOldestPolicy());
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locationsource_activity);
		MobclickAgent.onEvent(this, "LocationSourceActivity");
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		iv_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		iv_title_right.setVisibility(View.INVISIBLE);

		mImageFetcher = new ImageFetcher(this, Integer.MAX_VALUE);
		mImageFetcher.addImageCache(Utils.getImageCache(this));
		init();
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		// The six frames animate the location marker; an anchor of 0.5, 0.5 centres the icon on
		// its position.
		ArrayList<BitmapDescriptor> giflist = new ArrayList<BitmapDescriptor>();
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point1));  
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point2));  
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point3));  
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point4));  
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point5));
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.point6));
		marker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).icons(giflist)
				.period(50));
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));// 设置小蓝点的图标
		
		myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
		myLocationStyle.radiusFillColor(Color.argb(100, 0, 0, 180));// 设置圆形的填充颜色
		myLocationStyle.strokeWidth(0.1f);// 设置圆形的边框粗细
		
		aMap.setMyLocationStyle(myLocationStyle);
		// Initial angle only; each fix in onLocationChanged replaces it with the camera bearing.
		aMap.setMyLocationRotateAngle(180);
        // With a location source set and my-location enabled, the map calls activate to start
        // updates and deactivate to stop them, and this class provides both.
        aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		aMap.setOnMarkerDragListener(this);
		aMap.setOnMapLoadedListener(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnCameraChangeListener(this);
		aMap.setOnInfoWindowClickListener(this);
		aMap.setInfoWindowAdapter(this);
	}
	
	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		
		MobclickAgent.onPageStart("LocationSourceActivity"); //统计页面
		MobclickAgent.onResume(this);          //统计时长
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
		// Stops location updates and releases the manager while the screen is paused.
		deactivate();
		
		MobclickAgent.onPageEnd("LocationSourceActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		((ThreadPoolExecutor) executor).shutdown();
	}

	/**
	 * These four callbacks come with AMapLocationListener and are left empty; fixes are handled by
	 * the AMapLocation overload below.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		// After deactivate, mListener is null, so a fix that arrives late is dropped here.
		if (mListener != null && aLocation != null) {
			mListener.onLocationChanged(aLocation);// 显示系统小蓝点
			marker.setPosition(new LatLng(aLocation.getLatitude(),aLocation.getLongitude()));
			// Reads the camera's current bearing so that the dot is drawn at the same rotation as
			// the map.
			float bearing = aMap.getCameraPosition().bearing;
			aMap.setMyLocationRotateAngle(bearing);// 设置小蓝点旋转角度
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		mListener = listener;
		// A second activate while updates are running only swaps the listener; it does not request
		// updates again.
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			/*
			 * 第一个参数是定位provider，第二个参数时间最短是2000毫秒，第三个参数距离间隔单位是米，第四个参数是定位监听者
			 */
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 2000, 10, this);
		}
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Clearing the listener first makes onLocationChanged ignore any fix still in flight.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}
		// Nulling lets the next activate build a new manager and request updates again.
		mAMapLocationManager = null;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onMapLoaded() {
	}

	/**
	 * 对marker标注点点击响应事件
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false lets the map apply its default click handling.
		return false;
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		Intent intent = new Intent(this,CarDetailActivity.class);
		// The first snippet field is the car's Id from the server; the snippet "7&a.jpg&Main
		// St&0&3" gives carid "7".
		intent.putExtra("carid", marker.getSnippet().split("&")[0]);
		startActivity(intent);
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// Every finished pan or zoom triggers a fetch around the new camera target.
		getdata();
	}

	@Override
	public View getInfoContents(Marker marker) {
		// Returns null, so this callback adds no content; the popup view comes from getInfoWindow.
		Log.e("marker", marker.getObject()+"getInfoContents: " + marker.getId());

		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		Log.e("marker", marker.getObject()+"getInfoWindow: " + marker.getId());
		//自定义弹出框
		View infoWindow = getLayoutInflater().inflate(
				R.layout.adapter_marker, null);
		//调用自定义弹出框绑定值的方法
		render(marker, infoWindow);
		return infoWindow;
	}
	
	/**
	 * 自定义弹出框绑定值
	 */
	public void render(Marker marker, View view) {
		CircularImage cover_car_photo = (CircularImage) view.findViewById(R.id.cover_car_photo);
		TextView tv_car_address = (TextView) view.findViewById(R.id.tv_car_address);
		TextView tv_order_content = (TextView) view.findViewById(R.id.tv_car_content);
		TextView tv_car_distance = (TextView) view.findViewById(R.id.tv_car_distance);
		// The limit of -1 keeps trailing empty fields, so index 4 always exists for snippets built
		// by addmarker: "7&&Main St&0&" splits into five parts, the last one empty.
		String[] spStr = marker.getSnippet().split("&", -1);
		if (marker.getTitle() != null && !"".equals(marker.getTitle())) {
			// The title is the user name, followed by the truck type from field 4, e.g. "Driver
			// 3".
			tv_order_content.setText(marker.getTitle()+" "+spStr[4]);
		}
		if (spStr[2] != null
				&& !"".equals(spStr[2])) {
			tv_car_address.setText(spStr[2]);
		}
		if (spStr[3] != null
				&& !"".equals(spStr[3])) {
			// A distance of "0" shows "<100m" and "3.5" shows "距离:3.5km"; an empty field leaves
			// only the label.
			if ("0".equals(spStr[3])) {
				tv_car_distance.setText("距离:<100m");
			}else {
				tv_car_distance.setText("距离:" + spStr[3]+"km");
			}
		}else {
			tv_car_distance.setText("距离:");
		}
		if (spStr[1] != null && !"".equals(spStr[1])) {
			// The photo URL in field 1 loads on executor; when it is empty, no load is started.
			mImageFetcher.loadImage(executor,spStr[1],cover_car_photo);
		}
	}
	
	/**
	 * 获取列表数据
	 */
	private void getdata() {
		// The query sends the camera target as lat1/lng1 and HomeFragment's stored position as
		// lat2/lng2.
		Double latitude = aMap.getCameraPosition().target.latitude;
		Double longitude = aMap.getCameraPosition().target.longitude; 
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams(); 
		client.get(Consts.URL_CarMapList + "&lat1="+latitude+"&lng1="+longitude+"&lat2="+ HomeFragment.geoLat+"&lng2="+ HomeFragment.geoLng, params, new JsonHttpResponseHandler() {
									@Override
									public void onSuccess(
											JSONObject response) {
										super.onSuccess(response);
										String result = response.toString();
										try {
											JSONObject jsonObj1 = new JSONObject(
													result);
											String success = jsonObj1
													.getString("result");
											// Any other result value is ignored without a toast,
											// and the existing markers stay.
											if ("success".equals(success)) {
												// 返回多个json对象
												JSONArray jsonArr = jsonObj1
														.getJSONArray("info");
												ArrayList<Car> maplist = new ArrayList<Car>();
												for (int i = 0; i < jsonArr
														.length(); i++) {
													// 获取每个json对象
													JSONObject jsonObjStr = jsonArr
															.optJSONObject(i);
													String Id = jsonObjStr
															.getString("Id");
													String UserName = jsonObjStr
															.getString("UserName");
													String HeadImg = jsonObjStr
															.getString("HeadImg");
													String TruckTypeID = jsonObjStr
															.getString("TruckTypeID");
													String lat = jsonObjStr
															.getString("lat");
													String lng = jsonObjStr
															.getString("lng");
													String address = jsonObjStr
															.getString("address");
													// getString throws if any field is missing. That
													// throw drops the whole batch in the catch below, so
													// no markers are added and the load is shown failed.
													String Distance = jsonObjStr
															.getString("Distance");
													
													Car o = new Car();
													o.setUserId(Id);
													o.setUsername(UserName);
													o.setHeadImg(HeadImg);
													o.setTruckTypeId(TruckTypeID);
													o.setLat(lat);
													o.setLng(lng);
													o.setAddress(address);
													o.setDistance(Distance);
													maplist.add(o);
												}
												addmarker(maplist);
											}
										} catch (JSONException e) {
											// A JSON error anywhere in the reply shows this toast
											// and keeps the current markers.
											Toast.makeText(LocationSourceActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
										}
									}
								});
	}

	/**
	 * 绑定数据到标注点上
	 */
	private  void addmarker(ArrayList<Car> maplist){
		// All cars share this single-frame icon.
		ArrayList<BitmapDescriptor> giflist = new ArrayList<BitmapDescriptor>();
		giflist.add(BitmapDescriptorFactory.fromResource(R.drawable.huochezuobiao));
		
		ArrayList<MarkerOptions> markerOptionlst = new ArrayList<MarkerOptions>();
		for (int i = 0; i < maplist.size(); i++) {
			// lat and lng must parse as doubles. The snippet packs five fields in this order: id,
			// photo, address, distance and truck type, e.g. "7&a.jpg&Main St&0&3". render and
			// onInfoWindowClick read these fields by index.
			MarkerOptions markerOption = new MarkerOptions().anchor(0.5f, 0.5f).position(
					new LatLng(Double.parseDouble(maplist.get(i).getLat()), Double.parseDouble(maplist.get(i).getLng()))).title(maplist.get(i).getUsername())
					.snippet(maplist.get(i).getUserId()+"&"+maplist.get(i).getHeadImg()+"&"+maplist.get(i).getAddress()+"&"+maplist.get(i).getDistance()+"&"+maplist.get(i).getTruckTypeId())
					.icons(giflist).perspective(true).draggable(true).period(50);
			markerOptionlst.add(markerOption);
		}
		// The previous fetch's cars are taken off first, so that pins do not pile up. false leaves
		// the camera where it is: moving it would fire onCameraChangeFinish and start another fetch.
		for (Marker m : carMarkers) {
			m.remove();
		}
		carMarkers = aMap.addMarkers(markerOptionlst,false);
	}
}
