/*
 * Lists the current user's orders page by page in a pull-to-refresh list and, when one is tapped,
 * pushes that order to the vehicle whose id arrived in the "carid" intent extra. Loading runs
 * through two task items on the shared task queue: each task's get() fetches one page into
 * list_new through getData, and its update() then merges list_new into list, the adapter's backing
 * list. Refresh resets to page 1 and replaces the rows, while load-more requests the next page and
 * appends. The push request runs on its own thread and finishes the screen when the server reports
 * success.
 */
package com.elletra.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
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
import com.elletra.adapter.OrderAdapter0;
import com.elletra.entity.Order;
import com.elletra.entity.User;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuisongListActivity extends BaseActivity implements View.OnClickListener{

	private ImageView iv_back,iv_title_right;  
	private TextView tv_title_middle;  
	private AbPullListView lv_tuisong;
	private ImageView empty_view;
	/**
	 * Backing list handed to the adapter; only the tasks' update() callbacks change it, each
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<Order> list = null;  
	/**
	 * Scratch list that getData fills with one page of orders; it is recreated before each fetch
	 * and cleared once merged.
	 */
	private ArrayList<Order> list_new = null;  
	private OrderAdapter0 adapter;
	private ProgressDialog dialog;
	private AbTaskQueue mAbTaskQueue = null;
	private MyApp myApp;
	private User user;
	/**
	 * 1-based number of the last page requested; refresh sets it to 1 and load-more raises it by
	 * one.
	 */
	private int page=1;
	/**
	 * Id of the receiving vehicle, sent as UserID in the push request rather than the logged-in
	 * user's id.
	 */
	private String carid;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuisonglist);
		myApp= (MyApp) getApplication();
		user=myApp.getCurrentUser();
		carid=getIntent().getStringExtra("carid");
		initview();
	}
	
	private void initview() {
		// Shown before the first load and dismissed in the refresh task's update(), so it stays up
		// until page 1 has been handled.
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载数据...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		mAbTaskQueue=AbTaskQueue.getInstance();
		list = new ArrayList<Order>();  
		iv_back=(ImageView) findViewById(R.id.iv_back);
		tv_title_middle=(TextView) findViewById(R.id.tv_title_middle);
		iv_title_right=(ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		tv_title_middle.setText("选择推送货单");
		iv_title_right.setVisibility(View.INVISIBLE);
		lv_tuisong=(AbPullListView) findViewById(R.id.lv_tuisong);
		empty_view = (ImageView) findViewById(R.id.empty_view); 
		// The adapter holds this same list instance, so adding to or clearing list and then
		// notifying is enough to redraw the rows.
		adapter = new OrderAdapter0(this, list,"",user);  
		lv_tuisong.setAdapter(adapter);
		
		iv_back.setOnClickListener(this);
		iv_title_right.setOnClickListener(this);
		
		//点击Item后推送货单
		lv_tuisong.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,  
					long id) {
				// The push makes a blocking network call, so it runs on a new thread instead of
				// the click handler's thread.
				new Thread(new Runnable() {
		            @Override
		            public void run() {
		                // Shifts the clicked position down by one to index list, so row position 1
		                // maps to list.get(0).
		                tuisong(list.get(position-1).getId());
		            }
		        }).start();
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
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
	public void onStart() { 
		super.onStart(); 
		// Refresh task: starts over at page 1 and replaces the whole list.
		AbTaskItem item1=new AbTaskItem();  
		item1.listener=new AbTaskListener() { 
			@Override
			public void update() {
				// The list is cleared before the result is checked, so a refresh that returns
				// nothing leaves an empty list and shows the empty view.
				list.clear();
				if (list_new!=null && list_new.size() > 0) { 
					list.addAll(list_new);  
					adapter.notifyDataSetChanged(); //通知listView刷新  
					list_new.clear(); 
				} 
				else
				{
					adapter.notifyDataSetChanged();
					lv_tuisong.setEmptyView(empty_view); 
				}
				if (dialog != null) {  
					dialog.dismiss();  
				}  
				// Ends the pull-down indicator whether or not any rows came back.
				lv_tuisong.stopRefresh();
			}
			@Override
			public void get() { 
				try {
					page=1; 
					list_new = new ArrayList<Order>();  
					getData();
				} catch (Exception e) {
					list_new.clear(); 
				}  
			} 
		};
		
		// Load-more task: fetches the page after the current one and appends it.
		AbTaskItem item2=new AbTaskItem();  
		item2.listener=new AbTaskListener() { 
			@Override
			public void update() {
				if (list_new!=null && list_new.size() > 0) {  
					list.addAll(list_new);  
					adapter.notifyDataSetChanged(); //通知listView刷新 
					list_new.clear(); 
					if (dialog != null) {  
						dialog.dismiss();  
					}
				}  
				else {
					// An empty next page is reported to the user, and page stays at the number
					// just requested.
					Toast.makeText(TuisongListActivity.this, "没有了", Toast.LENGTH_SHORT).show();
				}   
				lv_tuisong.stopLoadMore();
			}
			@Override
			public void get() { 
				try {
					// From page 1 a load-more asks for page 2; if getData throws, the catch below
					// sets page back to 1.
					page= page+1;
					list_new = new ArrayList<Order>();  
					getData();
				} catch (Exception e) {
					list_new.clear(); 
					page= page-1;
				}  
			} 
		};
		
		lv_tuisong.setAbOnListViewListener(new AbOnListViewListener() {  
			@Override  
			public void onRefresh() {  
				mAbTaskQueue.execute(item1);  
			}  

			@Override  
			public void onLoadMore() {  
				mAbTaskQueue.execute(item2);  
			}  
		});    
		// Runs in onStart, so page 1 is reloaded each time the screen becomes visible again.
		mAbTaskQueue.execute(item1);
	} 
	
	/**
	 * Fetches the page numbered by page for the current user and appends each order to list_new,
	 * which the caller must have created first. Failures show a toast and add nothing, so the
	 * tasks then see an empty list_new.
	 */
	private void getData()
	{		
			String result="";
			result=WebUtitle.doGet(Consts.URL_OrderList0+"&Page="+page+"&UserID="+user.getUserId());
			// A "-5" reply from doGet is treated as a connection failure.
			if(result.equals("-5"))
			{
				toastOnUiThread(this, "链接失败");
			}
			else
			{	
				try {
					JSONObject jsonObj1 = new JSONObject(result);
					String recvstr = jsonObj1.getString("result");
					if(recvstr.equals("success"))
					{
						JSONArray jsonArr = jsonObj1.getJSONArray("info");
						for(int i=0;i<jsonArr.length();i++)
						{
							// opt getters turn missing fields into empty strings instead of
							// throwing, so an order with absent keys is still added.
							JSONObject jsonObjStr = jsonArr.optJSONObject(i);
							String Id= jsonObjStr.optString("Id");
							String Title= jsonObjStr.optString("Title");
							String Tel= jsonObjStr.optString("Tel");
							String StartCity= jsonObjStr.optString("StartCity");
							String EndCity= jsonObjStr.optString("EndCity");
							String State= jsonObjStr.optString("State");
							String Remark= jsonObjStr.optString("Remark");
							String Addtime= jsonObjStr.optString("Addtime");
							String Price= jsonObjStr.optString("Price");
							String Pickuptime= jsonObjStr.optString("Pickuptime");
							
							Order order = new Order();
							order.setId(Id);
							order.setOrderTitle(Title);
							order.setOrderTel(Tel);
							order.setOrderStartCity(StartCity);
							order.setOrderEndCity(EndCity);
							order.setOrderState(State);
							order.setOrderRemark(Remark);
							order.setOrderAddtime(Addtime);
							order.setPrice(Price);
							order.setPickuptime(Pickuptime);
							list_new.add(order);
						}
					} 
					else 
					{
						toastOnUiThread(this, "链接失败");
					}
				} catch (JSONException e) {
					System.out.println("JSON异常："+e.getMessage());
					toastOnUiThread(this, "链接失败");
				}
			}		
	}
	
	/**
	 * Runs on a worker thread: sends the push for one order to the target vehicle and reports the
	 * outcome with a toast.
	 */
	private void tuisong(String orderid)
	{
		// Gives this worker thread a Looper so that Toast can be used from it.
		Looper.prepare();
		String result="";
		result=WebUtitle.doGet(Consts.URL_Tuisong+orderid+"&UserID="+carid);
		if(result.equals("-5"))
		{
			Toast.makeText(this, "链接失败",Toast.LENGTH_SHORT).show();
		}
		else
		{	
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("result");
				String info = jsonObj1.getString("info");
				if(recvstr.equals("success"))
				{
					// On success the server's own info text is shown and the screen closes.
					Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
					this.finish();
				} 
				else 
				{
					Toast.makeText(this, "链接失败",2000).show();
				}
			} catch (JSONException e) {
				System.out.println("JSON异常："+e.getMessage());
				Toast.makeText(this, "链接失败",2000).show();
			}
		}
		quitLooperLater();
		// Blocks this thread processing its message queue until the looper is told to quit.
		Looper.loop();
	}
}
