/*
 * Shows the current user's saved cars as a paged pull-to-refresh list. onStart builds two queue
 * tasks: refresh reloads page 1 and replaces the list, and load more fetches the next page and
 * appends it. In each task get() calls getData(), which does a blocking GET and fills
 * list_mycollection_new. update() then moves those rows into the adapter's list and stops the
 * list's indicator. pagenum1 is the shared page cursor, and tapping a row opens CarDetailActivity
 * for that car.
 */
package com.elletra.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ab.task.AbTaskItem;
import com.ab.task.AbTaskListener;
import com.ab.task.AbTaskQueue;
import com.ab.view.listener.AbOnListViewListener;
import com.ab.view.pullview.AbPullListView;
import com.elletra.adapter.CarAdapter;
import com.elletra.entity.Car;
import com.elletra.entity.User;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectionActivity extends BaseActivity implements View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_title_middle;
	private ImageView iv_title_right;

	private AbPullListView lv_mycollection;
	private ImageView empty_view;
	private CarAdapter adapter_mycollection;
	/**
	 * The list given to the adapter; updates only clear it, addAll to it and notify, and never
	 * replace it.
	 */
	private ArrayList<Car> list_mycollection = null;

	//参数设置
	private ArrayList<Car> list_mycollection_new=null;
	/**
	 * Shared task queue that runs both the refresh and the load-more items.
	 */
	private AbTaskQueue mAbTaskQueue = null;
	/**
	 * 1-based page sent to the server: set to 1 by refresh, raised by load more, and lowered again
	 * if that fetch throws.
	 */
	private int pagenum1=1;
	
	private ProgressDialog dialog;
	private MyApp myApp;
	/**
	 * getData reads user.getUserId(), so a null current user throws inside get() and is caught
	 * there.
	 */
	private User user=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycollection);
		MobclickAgent.onEvent(MyCollectionActivity.this, "CollectionActivity");
		myApp=(MyApp) getApplication();
		user=myApp.getCurrentUser();	
		initview();
	}

	private void initview() {// 初始化控件
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("我的收藏");
		iv_title_right.setVisibility(View.INVISIBLE);

		// 事件
		iv_back.setOnClickListener(this);
		//加载
		dialog=new ProgressDialog(this);
		dialog.setMessage("正在加载数据...");
		dialog.setCanceledOnTouchOutside(false);
		// Stays up until the first refresh reaches update(), which dismisses it.
		dialog.show();
		
		//listview
		lv_mycollection = (AbPullListView) findViewById(R.id.lv_mycollection);
		empty_view=(ImageView) findViewById(R.id.empty_view);
		list_mycollection = new ArrayList<Car>();
		adapter_mycollection=new CarAdapter(this, list_mycollection);
		lv_mycollection.setAdapter(adapter_mycollection);
		lv_mycollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (isNetWork(MyCollectionActivity.this)) {
						Intent intent_order_detail = new Intent(
								MyCollectionActivity.this, CarDetailActivity.class);
						// The tap position is shifted down by one before indexing, so position 1
						// opens the first car; the car's id is passed as "carid".
						intent_order_detail.putExtra("carid",list_mycollection.get(position-1).getUserId());
						startActivity(intent_order_detail);
						MobclickAgent.onEvent(MyCollectionActivity.this,"CollectionActivity","detail_car");
				} else {
					Toast.makeText(MyCollectionActivity.this, "网络异常",
							Toast.LENGTH_SHORT).show();
				}
			}

		});
		
		mAbTaskQueue = AbTaskQueue.getInstance();
	}

	@Override
	public void onStart() {
		super.onStart();

		//刷新
		AbTaskItem item1 = new AbTaskItem();
		item1.listener = new AbTaskListener(){
			@Override
			public void update() {
				// Refresh clears the list before refilling it, so a refresh that brings back
				// nothing leaves the list empty and shows empty_view.
				list_mycollection.clear();
				if(list_mycollection_new!=null&&list_mycollection_new.size()>0){
					list_mycollection.addAll(list_mycollection_new);
					adapter_mycollection.notifyDataSetChanged();
					// The buffer is emptied after copying so a later update cannot add the same
					// rows twice.
					list_mycollection_new.clear();
				}else{
					adapter_mycollection.notifyDataSetChanged();
					//数据为空时显示图片
					lv_mycollection.setEmptyView(empty_view);
				}
				if(dialog!=null){
					dialog.dismiss();
				}
				lv_mycollection.stopRefresh();
			}
			@Override
			public void get() {
				try{
					// Every refresh starts again from the first page, whatever load more reached.
					pagenum1=1;
					list_mycollection_new=new ArrayList<Car>();
					getData();
				}catch(Exception e){
					// Any exception drops rows fetched so far, so update() treats the run as
					// empty.
					list_mycollection_new.clear();
				}
			}
			
		};

		//加载更多
		AbTaskItem item2 = new AbTaskItem();
		item2.listener = new AbTaskListener(){
			@Override
			public void update() {
				if(list_mycollection_new!=null&&list_mycollection_new.size()>0){
					list_mycollection.addAll(list_mycollection_new);
					adapter_mycollection.notifyDataSetChanged();
					list_mycollection_new.clear();
					dialog.dismiss();
				}else{
					// An empty page shows "没有了" and adds nothing.
					Toast.makeText(MyCollectionActivity.this, "没有了", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
				lv_mycollection.stopLoadMore();
			}
			@Override
			public void get() {
				try{
					Thread.sleep(1000);
					// Example: at page 2 this asks for page 3. Only an exception rolls the cursor
					// back to 2. An empty page or a failure handled inside getData throws nothing,
					// so the cursor stays at 3.
					pagenum1++;
					list_mycollection_new=new ArrayList<Car>();
					getData();
				}catch(Exception e){
					list_mycollection_new.clear();
					pagenum1--;
				}
			}
		};
			
		lv_mycollection.setAbOnListViewListener(new AbOnListViewListener() {
			@Override
			public void onRefresh() {
				mAbTaskQueue.execute(item1);
			}
			@Override
			public void onLoadMore() {
				mAbTaskQueue.execute(item2);
			}
		});
		// Runs on every onStart, so coming back from a detail screen reloads page 1.
		mAbTaskQueue.execute(item1);
	}

	//网络请求
	private void getData() {
	
		//取得数据
		String url = Consts.URL_Collect+"Page="+pagenum1+"&UserID="+user.getUserId();
		// Blocking call; a reply of "-5" is treated as a failed connection.
		String result =  WebUtitle.doGet(url);
		if (result.equals("-5")) {
			toastOnUiThread(MyCollectionActivity.this, "链接失败");
		} else {
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("result");
				// Only "success" is parsed; its "info" array holds one object per car.
				if (recvstr.equals("success")) {
					JSONArray jsonArr = jsonObj1.getJSONArray("info");
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObjStr = jsonArr.optJSONObject(i);
						// optString yields an empty string for a missing key, so every Car gets
						// all twelve fields, some possibly empty.
						String Id=jsonObjStr.optString("Id");
						String UserName=jsonObjStr.optString("UserName");
						String Tel=jsonObjStr.optString("Tel");
						String HeadImg=jsonObjStr.optString("HeadImg");
						String TruckNumber=jsonObjStr.optString("TruckNumber");
						String TruckTypeID=jsonObjStr.optString("TruckTypeID");
						String TruckLengthID=jsonObjStr.optString("TruckLengthID");
						String address=jsonObjStr.optString("address");
						String lat=jsonObjStr.optString("lat");
						String lng=jsonObjStr.optString("lng");
						String Evaluate=jsonObjStr.optString("Evaluate");
						String Distance=jsonObjStr.optString("Distance");
						Car car=new Car();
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
						// Rows are added in the server's order to the buffer that update() later
						// copies.
						list_mycollection_new.add(car);
					}
				}else{
					toastOnUiThread(MyCollectionActivity.this, "链接失败");
				}
			} catch (JSONException e) {
				System.out.println("JSON异常：" + e.getMessage());
				toastOnUiThread(MyCollectionActivity.this, "链接失败");
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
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
		// Page tracking starts here and ends in onPause.
		MobclickAgent.onPageStart("CollectionActivity");
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("CollectionActivity");
		MobclickAgent.onPause(this);
	}
}
