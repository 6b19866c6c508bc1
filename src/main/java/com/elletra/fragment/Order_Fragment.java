/*
 * Shows the signed-in user's orders in three tabs, each with its own pull-to-refresh list, paging
 * counter and parsed order list. onCreateView builds the views, adapters and progress dialog
 * through initView. Each onStart then builds a refresh task and a load-more task per tab and
 * attaches them to that tab's list. If a user is signed in, it queues the three refreshes;
 * otherwise it asks the user to log in. In every task, get() fetches one page into a `_new` buffer
 * via getData0/1/2, and update() moves the buffer into the shown list and notifies the adapter.
 */
package com.elletra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ab.task.AbTaskItem;
import com.ab.task.AbTaskListener;
import com.ab.task.AbTaskQueue;
import com.ab.view.listener.AbOnListViewListener;
import com.ab.view.pullview.AbPullListView;
import com.elletra.activity.BaseActivity;
import com.elletra.activity.LoginActivity;
import com.elletra.activity.MyApp;
import com.elletra.activity.OrderDetailActivity;
import com.elletra.activity.R;
import com.elletra.adapter.OrderAdapter;
import com.elletra.adapter.OrderAdapter0;
import com.elletra.entity.Order;
import com.elletra.entity.User;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order_Fragment extends Fragment implements View.OnClickListener{

	private View root;
	
	/**
	 * Tab headers; initView registers each as a click target, and onClick switches the visible tab
	 * from them.
	 */
	private TextView tv_order_0;
	private TextView tv_order_1;
	private TextView tv_order_2;
	private FrameLayout fl_order_tab0;
	private FrameLayout fl_order_tab1;
	private FrameLayout fl_order_tab2;
	private AbPullListView lv_order_0;
	private AbPullListView lv_order_1;
	private AbPullListView lv_order_2;
	private ImageView empty_view_0;
	private ImageView empty_view_1;
	private ImageView empty_view_2;
	/**
	 * Tabs 0 and 2 use OrderAdapter0 and tab 1 uses OrderAdapter. Each adapter is built over one
	 * of the list_order lists below, so those lists are only cleared and appended to, never
	 * reassigned.
	 */
	private OrderAdapter0 adapter_order0;
	private OrderAdapter adapter_order1;
	private OrderAdapter0 adapter_order2;
	
	/**
	 * Each tab pairs a shown list with a `_new` buffer. The task's get() fills the buffer through
	 * getData, and update() copies it into the shown list and then clears it.
	 */
	private ArrayList<Order> list_order0 = null;
	private ArrayList<Order> list_order0_new =null;
	private ArrayList<Order> list_order1 = null;
	private ArrayList<Order> list_order1_new =null;
	private ArrayList<Order> list_order2 = null;
	private ArrayList<Order> list_order2_new =null;
	
	/**
	 * Page counters sent as the page parameter. Refresh resets a counter to 1; load more adds 1
	 * and takes it back if get() throws.
	 */
	private int pagenum0=1;//默认的第一页数据
	private int pagenum1=1;//默认的第一页数据
	private int pagenum2=1;//默认的第一页数据
	/**
	 * Shown in initView before any data arrives. It is dismissed by the refresh updates, by
	 * load-more updates that received rows, or by the not-logged-in path in onStart.
	 */
	private ProgressDialog dialog;
	private MyApp myApp;
	private AbTaskQueue mAbTaskQueue = null;
	/**
	 * Read from MyApp both when the view is created and on each onStart. Its user id goes into
	 * every request URL.
	 */
	private User user=null;//全局访问用户session
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.activity_order, null);
		myApp = (MyApp) getActivity()
				.getApplication();
		// This value reaches the adapters in initView; onStart reads the current user again
		// afterwards.
		user=myApp.getCurrentUser();
		initView();
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("Order_Fragment"); //统计页面
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Order_Fragment"); 
	}
	
	@Override
	public void onStart() {
		super.onStart();
		myApp = (MyApp) getActivity()
				.getApplication();
		// Reading again here lets a login finished in LoginActivity take effect when this fragment
		// starts again.
		user=myApp.getCurrentUser();
		
		// Refresh task for tab 0: it reloads page 1 and replaces the whole list.
		final AbTaskItem item1 = new AbTaskItem();
		item1.listener = new AbTaskListener() {
			
			@Override
			public void update() {
				// The list is cleared before the buffer is checked, so a refresh that returns
				// nothing leaves tab 0 empty and shows empty_view_0.
				list_order0.clear();
				if(list_order0_new!=null&&list_order0_new.size()>0){
					list_order0.addAll(list_order0_new);
					adapter_order0.notifyDataSetChanged();	
					list_order0_new.clear();
				}else{
					lv_order_0.setEmptyView(empty_view_0);
				}
				if(dialog!=null){
					dialog.dismiss();
				}
				lv_order_0.stopRefresh();
			}
			
			@Override
			public void get() {
				try {
					// Refresh always restarts paging. For example, after pages 1 to 3 were loaded,
					// the next load more asks for page 2 again.
					pagenum0=1;
					// A fresh buffer per run, so getData0 only appends the rows of this one
					// request.
					list_order0_new = new ArrayList<Order>();
					getData0();
				} catch (Exception e) {
					list_order0_new.clear();
				}
			}
		};
		
		// Load-more task for tab 0: it appends the next page to the rows already shown.
		final AbTaskItem item2 = new AbTaskItem();
		item2.listener = new AbTaskListener() {
			
			@Override
			public void update() {
				// With no new rows the shown list stays as it is and the progress dialog is left
				// alone; only the footer's loading state is stopped.
				if(list_order0_new!=null&&list_order0_new.size()>0){
					list_order0.addAll(list_order0_new);
					adapter_order0.notifyDataSetChanged();	
					list_order0_new.clear();
					if(dialog!=null){
						dialog.dismiss();
					}
				}
				lv_order_0.stopLoadMore();
			}
			
			@Override
			public void get() {
				try {
					// Example: with page 3 shown, this asks for page 4. If getData0 throws, the
					// catch below returns pagenum0 to 3. JSON errors are caught inside getData0
					// and do not roll the counter back.
					pagenum0+=1;
					list_order0_new = new ArrayList<Order>();
					getData0();
				} catch (Exception e) {
					list_order0_new.clear();
					pagenum0-=1;
				}
			}
		};
		
		// Pull-down runs item1 and pull-up runs item2 through the shared task queue.
		lv_order_0.setAbOnListViewListener(new AbOnListViewListener() {
			
			@Override
			public void onRefresh() {
				mAbTaskQueue.execute(item1);
			}
			
			@Override
			public void onLoadMore() {
				mAbTaskQueue.execute(item2);
			}
		});
		
		// Refresh task for tab 1; it follows the same steps as item1, but with getData1, pagenum1
		// and list_order1.
		final AbTaskItem item3 = new AbTaskItem();
		item3.listener = new AbTaskListener() {
			
			@Override
			public void update() {
				list_order1.clear();
				if(list_order1_new!=null&&list_order1_new.size()>0){
					list_order1.addAll(list_order1_new);
					adapter_order1.notifyDataSetChanged();	
					list_order1_new.clear();
				}else{
					lv_order_1.setEmptyView(empty_view_1);
				}
				if(dialog!=null){
					dialog.dismiss();
				}
				lv_order_1.stopRefresh();
			}
			
			@Override
			public void get() {
				try {
					pagenum1=1;
					list_order1_new = new ArrayList<Order>();
					getData1();
				} catch (Exception e) {
					list_order1_new.clear();
				}
			}
		};
		
		// Load-more task for tab 1; it follows the same steps as item2, with the same counter
		// rollback on an exception.
		final AbTaskItem item4 = new AbTaskItem();
		item4.listener = new AbTaskListener() {
			
			@Override
			public void update() {
				if(list_order1_new!=null&&list_order1_new.size()>0){
					list_order1.addAll(list_order1_new);
					adapter_order1.notifyDataSetChanged();	
					list_order1_new.clear();
					if(dialog!=null){
						dialog.dismiss();
					}
				}
				lv_order_1.stopLoadMore();// 加载更多结束
			}
			
			@Override
			public void get() {
				try {
					pagenum1+=1;
					list_order1_new = new ArrayList<Order>();
					getData1();
				} catch (Exception e) {
					list_order1_new.clear();
					pagenum1-=1;
				}
			}
		};
		
		// Connects tab 1's pull gestures to item3 and item4.
		lv_order_1.setAbOnListViewListener(new AbOnListViewListener() {
			
			@Override
			public void onRefresh() {
				mAbTaskQueue.execute(item3);
			}
			
			@Override
			public void onLoadMore() {
				mAbTaskQueue.execute(item4);
			}
		});
		
		// Refresh task for tab 2; it follows the same steps as item1, but with getData2, pagenum2
		// and list_order2.
		final AbTaskItem item5 = new AbTaskItem();
		item5.listener = new AbTaskListener() {
			
			@Override
			public void update() {
				list_order2.clear();
				if(list_order2_new!=null&&list_order2_new.size()>0){
					list_order2.addAll(list_order2_new);
					adapter_order2.notifyDataSetChanged();	
					list_order2_new.clear();
				}else{
					lv_order_2.setEmptyView(empty_view_2);
				}
				if(dialog!=null){
					dialog.dismiss();
				}
				lv_order_2.stopRefresh();
			}
			
			@Override
			public void get() {
				try {
					pagenum2=1;
					list_order2_new = new ArrayList<Order>();
					getData2();
				} catch (Exception e) {
					list_order2_new.clear();
				}
			}
		};
		
		// Load-more task for tab 2; it follows the same steps as item2.
		final AbTaskItem item6 = new AbTaskItem();
		item6.listener = new AbTaskListener() {
			
			@Override
			public void update() {
				if(list_order2_new!=null&&list_order2_new.size()>0){
					list_order2.addAll(list_order2_new);
					adapter_order2.notifyDataSetChanged();	
					list_order2_new.clear();
					if(dialog!=null){
						dialog.dismiss();
					}
				}
				lv_order_2.stopLoadMore();
			}
			
			@Override
			public void get() {
				try {
					pagenum2+=1;
					list_order2_new = new ArrayList<Order>();
					getData2();
				} catch (Exception e) {
					list_order2_new.clear();
					pagenum2-=1;
				}
			}
		};
		
		// Connects tab 2's pull gestures to item5 and item6.
		lv_order_2.setAbOnListViewListener(new AbOnListViewListener() {
			
			@Override
			public void onRefresh() {
				mAbTaskQueue.execute(item5);
			}
			
			@Override
			public void onLoadMore() {
				mAbTaskQueue.execute(item6);
			}
		});
		
		//判断用户是否登陆
		if (user==null||"".equals(user.getUserId())) {
			// Nothing will load without a user, so the spinner opened in initView is closed before
			// the login prompt appears.
			if(dialog!=null){
				dialog.dismiss();
			}
			loginlog();//弹出登录提示
		}else{
			// Queues the first refresh of all three tabs each time the fragment starts with a
			// signed-in user.
			mAbTaskQueue.execute(item1);
			mAbTaskQueue.execute(item3);
			mAbTaskQueue.execute(item5);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Highlights and shows the tapped tab and logs a per-tab analytics event; other views are
		// ignored.
		switch (v.getId()) {
		case R.id.tv_order_0:
			showTab0();
			MobclickAgent.onEvent(getActivity(), "Order_Fragment", "order_0");
			break;
		case R.id.tv_order_1:
			showTab1();
			MobclickAgent.onEvent(getActivity(), "Order_Fragment", "order_1");
			break;
		case R.id.tv_order_2:
			showTab2();
			MobclickAgent.onEvent(getActivity(), "Order_Fragment", "order_2");
			break;
		default:
			break;
		}
	}
	
	private void initView() {
		// Shown as soon as the view is built, so it stays up until an update or the login check in
		// onStart dismisses it.
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage("正在加载数据...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		// Every task in this fragment goes through this single queue instance.
		mAbTaskQueue = AbTaskQueue.getInstance();
		list_order0 = new ArrayList<Order>();
		list_order1 = new ArrayList<Order>();
		list_order2 = new ArrayList<Order>();

		tv_order_0 = (TextView) root.findViewById(R.id.tv_order_0);
		tv_order_1 = (TextView) root.findViewById(R.id.tv_order_1);
		tv_order_2 = (TextView) root.findViewById(R.id.tv_order_2);
		fl_order_tab0 = (FrameLayout) root.findViewById(R.id.fl_order_tab0);
		fl_order_tab1 = (FrameLayout) root.findViewById(R.id.fl_order_tab1);
		fl_order_tab2 = (FrameLayout) root.findViewById(R.id.fl_order_tab2);
		lv_order_0 = (AbPullListView) root.findViewById(R.id.lv_order_0);
		lv_order_1 = (AbPullListView) root.findViewById(R.id.lv_order_1);
		lv_order_2 = (AbPullListView) root.findViewById(R.id.lv_order_2);
		empty_view_0 = (ImageView) root.findViewById(R.id.empty_view_0);
		empty_view_1 = (ImageView) root.findViewById(R.id.empty_view_1);
		empty_view_2 = (ImageView) root.findViewById(R.id.empty_view_2);
		
		// Each adapter is given the user read in onCreateView and a tag naming its tab.
		adapter_order0 = new OrderAdapter0(getActivity(), list_order0, "order_0", user);
		adapter_order1 = new OrderAdapter(getActivity(), list_order1, "order_1", user);
		adapter_order2 = new OrderAdapter0(getActivity(), list_order2, "order_2", user);
		 
		lv_order_0.setAdapter(adapter_order0);
		lv_order_1.setAdapter(adapter_order1);
		lv_order_2.setAdapter(adapter_order2);
		
		lv_order_0.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent_order_detail = new Intent(getActivity(), OrderDetailActivity.class);
				// The item position is one ahead of the list index: tapping position 1 opens
				// list_order0.get(0). The order's id is passed to OrderDetailActivity as
				// "orderid".
				intent_order_detail.putExtra("orderid", list_order0.get((position-1)).getId());
				startActivity(intent_order_detail);
				MobclickAgent.onEvent(getActivity(), "Order_Fragment", "detail");
			}
		});
		
		lv_order_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent_order_detail = new Intent(getActivity(), OrderDetailActivity.class);
				// Same one-row offset as tab 0, indexing list_order1.
				intent_order_detail.putExtra("orderid", list_order1.get((position-1)).getId());
				startActivity(intent_order_detail);
				MobclickAgent.onEvent(getActivity(), "Order_Fragment", "detail");
			}
		});
		
		lv_order_2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent_order_detail = new Intent(getActivity(), OrderDetailActivity.class);
				// Same one-row offset, indexing list_order2.
				intent_order_detail.putExtra("orderid", list_order2.get((position-1)).getId());
				startActivity(intent_order_detail);
				MobclickAgent.onEvent(getActivity(), "Order_Fragment", "detail");
			}
		});
		
		tv_order_0.setOnClickListener(this);
		tv_order_1.setOnClickListener(this);
		tv_order_2.setOnClickListener(this);
	}

	/**
	 * Marks tab 0 yellow and the other two grey, and shows only tab 0's frame. showTab1 and
	 * showTab2 do the same for their own tab.
	 */
	private void showTab0() {
		tv_order_0.setBackgroundResource(R.color.bee_yellow);
		tv_order_1.setBackgroundResource(R.color.bee_grey);
		tv_order_2.setBackgroundResource(R.color.bee_grey);
		fl_order_tab0.setVisibility(View.VISIBLE);
		fl_order_tab1.setVisibility(View.GONE);
		fl_order_tab2.setVisibility(View.GONE);
	}

	private void showTab1() {
		tv_order_0.setBackgroundResource(R.color.bee_grey);
		tv_order_1.setBackgroundResource(R.color.bee_yellow);
		tv_order_2.setBackgroundResource(R.color.bee_grey);
		fl_order_tab0.setVisibility(View.GONE);
		fl_order_tab1.setVisibility(View.VISIBLE);
		fl_order_tab2.setVisibility(View.GONE);
	}

	private void showTab2() {
		tv_order_0.setBackgroundResource(R.color.bee_grey);
		tv_order_1.setBackgroundResource(R.color.bee_grey);
		tv_order_2.setBackgroundResource(R.color.bee_yellow);
		fl_order_tab0.setVisibility(View.GONE);
		fl_order_tab1.setVisibility(View.GONE);
		fl_order_tab2.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 获取json数据
	 */
	private void getData0() {	
		//链接访问
		String result = WebUtitle.doGet(Consts.URL_OrderList0
					+"&Page="+pagenum0+"&UserID="+user.getUserId());
		// Called from a task's get(), so messages go through toastOnUiThread. A result equal to
		// "-5" only shows the failure toast and adds nothing to the buffer.
		if(result.equals("-5")){
			BaseActivity.toastOnUiThread(getActivity(), "链接失败");
		}else{
			
			try {
				// Expects an object with a "result" string and, on "success", an "info" array of
				// orders. A missing "result" key throws JSONException into the catch below.
				JSONObject jsonObj1 = new JSONObject(result);
				
				String recvstr = jsonObj1.getString("result");
				
				if(recvstr.equals("success")){
					//得到json中的数据
					JSONArray jsonArr = jsonObj1.getJSONArray("info");
					
					// Each array element becomes one Order appended to list_order0_new. optString
					// yields an empty string for a missing key, so absent fields do not stop
					// parsing.
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObjStr = jsonArr.optJSONObject(i);
						String Id = jsonObjStr.optString("Id");
						String Title = jsonObjStr.optString("Title");
						String Tel = jsonObjStr.optString("Tel");
						String StartCity = jsonObjStr.optString("StartCity");
						String EndCity = jsonObjStr.optString("EndCity");
						String State = jsonObjStr.optString("State");
						String Remark = jsonObjStr.optString("Remark");
						String Addtime = jsonObjStr.optString("Addtime");
						String Price = jsonObjStr.optString("Price");
						String Pickuptime = jsonObjStr.optString("Pickuptime");
						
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
						
						// Rows go to the buffer, not the shown list; update() moves them over.
						list_order0_new.add(order);
					}
				}else{
					BaseActivity.toastOnUiThread(getActivity(), "链接失败");
				}				
			} catch (JSONException e) {
				// A parse failure is only printed. get() then sees no exception, keeps the page
				// counter and hands update() whatever rows were added before the error.
				System.out.println("JSON异常："+e.getMessage());
			}
		}
	}
	
	/**
	 * 获取json数据
	 */
	private void getData1() {	
		//链接访问
		String result = WebUtitle.doGet(Consts.URL_OrderList1
					+"&Page="+pagenum1+"&UserID="+user.getUserId());
		// Same response handling as getData0. This tab's request is built from URL_OrderList1, and
		// no Price field is read or set.
		if(result.equals("-5")){
			BaseActivity.toastOnUiThread(getActivity(), "链接失败");
		}else{
			
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				
				String recvstr = jsonObj1.getString("result");
				
				if(recvstr.equals("success")){
					//得到json中的数据
					JSONArray jsonArr = jsonObj1.getJSONArray("info");
					
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObjStr = jsonArr.optJSONObject(i);
						String Id = jsonObjStr.optString("Id");
						String Title = jsonObjStr.optString("Title");
						String Tel = jsonObjStr.optString("Tel");
						String StartCity = jsonObjStr.optString("StartCity");
						String EndCity = jsonObjStr.optString("EndCity");
						String State = jsonObjStr.optString("State");
						String Remark = jsonObjStr.optString("Remark");
						String Addtime = jsonObjStr.optString("Addtime");
						String Pickuptime = jsonObjStr.optString("Pickuptime");
						
						Order order = new Order();
						order.setId(Id);
						order.setOrderTitle(Title);
						order.setOrderTel(Tel);
						order.setOrderStartCity(StartCity);
						order.setOrderEndCity(EndCity);
						order.setOrderState(State);
						order.setOrderRemark(Remark);
						order.setPickuptime(Pickuptime);
						order.setOrderAddtime(Addtime);
						
						list_order1_new.add(order);
					}
				}else{
					BaseActivity.toastOnUiThread(getActivity(), "链接失败");
				}				
			} catch (JSONException e) {
				System.out.println("JSON异常："+e.getMessage());
			}
		}
	}
	
	/**
	 * 获取json数据
	 */
	private void getData2() {	
		//链接访问
		String result = WebUtitle.doGet(Consts.URL_OrderList2
					+"page="+pagenum2+"&UserId="+user.getUserId());
		// This request is built from URL_OrderList2 with the parameter names "page" and "UserId",
		// unlike the other two tabs.
		if(result.equals("-5")){
			BaseActivity.toastOnUiThread(getActivity(), "链接失败");
		}else{
			
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				
				String recvstr = jsonObj1.getString("result");
				
				if(recvstr.equals("success")){
					//得到json中的数据
					JSONArray jsonArr = jsonObj1.getJSONArray("info");
					
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject jsonObjStr = jsonArr.optJSONObject(i);
						String Id = jsonObjStr.optString("Id");
						String Title = jsonObjStr.optString("Title");
						String Tel = jsonObjStr.optString("Tel");
						String StartCity = jsonObjStr.optString("StartCity");
						String EndCity = jsonObjStr.optString("EndCity");
						String State = jsonObjStr.optString("State");
						String Remark = jsonObjStr.optString("Remark");
						String Addtime = jsonObjStr.optString("Addtime");
						String Price = jsonObjStr.optString("Price");
						// Tab 2 also reads UserEvaluate, and the value under the "Orders" key,
						// which is stored through setCarUserId.
						String UserEvaluate = jsonObjStr.optString("UserEvaluate");
						String CarUserId = jsonObjStr.optString("Orders");
						String Pickuptime = jsonObjStr.optString("Pickuptime");
						
						Order order = new Order();
						order.setId(Id);
						order.setOrderTitle(Title);
						order.setOrderTel(Tel);
						order.setOrderStartCity(StartCity);
						order.setOrderEndCity(EndCity);
						order.setOrderState(State);
						order.setOrderRemark(Remark);
						order.setOrderAddtime(Addtime);
						order.setPickuptime(Pickuptime);
						order.setPrice(Price);
						order.setUserEvaluate(UserEvaluate);
						order.setCarUserId(CarUserId);
						
						list_order2_new.add(order);
					}
				}else{
					BaseActivity.toastOnUiThread(getActivity(), "链接失败");
				}				
			} catch (JSONException e) {
				System.out.println("JSON异常："+e.getMessage());
			}
		}
	}
	
	/**
	 * 询问是否登录
	 */
	private void loginlog() {
		// Two-button prompt. The first button opens LoginActivity and the second only closes the
		// prompt; both log an analytics event.
		AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(getActivity());
		alertbBuilder.setTitle("提示").setMessage("是否登录？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Here `dialog` is the alert's own interface, not the progress dialog
						// field.
						dialog.dismiss();
						Intent intent_login = new Intent(getActivity(), LoginActivity.class);
						// After login, the next onStart reads the user again and queues the three
						// refreshes.
						startActivity(intent_login);
						MobclickAgent.onEvent(getActivity(), "Order_Fragment", "login_1");
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						MobclickAgent.onEvent(getActivity(), "Order_Fragment", "login_0");
					}
				}).create();
		alertbBuilder.show();
	}
	
}
