/*
 * Shows one order's details fetched from the server and lets the user call the carrier or cancel
 * the order. onCreate shows a loading dialog and, through the handler, starts a worker thread
 * running getdata. getdata fills the shared order field from the JSON reply and posts message 1,
 * so initview binds and fills the views on the main thread and closes the dialog. A "-5" reply or
 * unparsable JSON goes to loadFailed instead. Cancelling runs deleteorder on its own thread, which
 * prepares a Looper so it can show toasts there.
 */
package com.elletra.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.entity.Order;
import com.elletra.entity.User;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends Activity implements View.OnClickListener{
   /**
    * Order id from the launching intent's "orderid" extra, used by both the detail request and the
    * cancel request.
    */
   private String orderid;
   private ImageView iv_back;
   private TextView tv_title_middle;
   private TextView tv_title_right;
   
   private TextView tv_order_state;//订单状态
   private ImageView iv_phone;//电话
   private TextView tv_time_fahuo;//取货时间
   private TextView tv_area_qidian;//承运其地
   private TextView tv_area_zhongdian;//承运目的地
   private TextView tv_type;//订单标题
   private TextView tv_volume;//重量
   private TextView tv_remarks;//备注
   private TextView tv_car_type;
   private TextView tv_car_long;
   private TextView tv_price;
   private TextView tv_name_goods;
   private TextView tv_id_order;
   private TextView tv_time_xiadan;
   private TextView tv_time_qianshou;
   private ProgressDialog dialog;
   private MyApp myApp;
   private User user;
   private RatingBar ratingBar;
   /**
    * Filled field by field by getdata on a worker thread, then read by initview and onClick on the
    * main thread.
    */
   private Order order = new Order();
   @Override
   public void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_order_detail);
      orderid = getIntent().getStringExtra("orderid");
      myApp = (MyApp) getApplication();
      user = myApp.getCurrentUser();
      dialog=new ProgressDialog(this);
		dialog.setMessage("正在加载数据...");
		dialog.setCanceledOnTouchOutside(false);
		// The dialog stays up until initview or loadFailed dismisses it, and touches outside it do
		// not cancel it.
		dialog.show();
      // Posts message 0 from a short-lived thread, and the handler then starts the download
      // thread, so onCreate returns without waiting for the network.
      new Thread(){
			@Override
			public void run(){
				super.run();
				handler.sendEmptyMessage(0);
			}
		}.start();
   }
   
   /**
    * Runs only on the main thread through handler message 1, after getdata has filled order. The
    * click listeners are attached here, so the back, cancel and phone controls do nothing until
    * the detail has loaded.
    */
   private void initview(){
      iv_back = (ImageView) findViewById(R.id.iv_back);
      tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
      tv_title_right = (TextView) findViewById(R.id.tv_title_right);
      iv_back.setBackgroundResource(R.drawable.fanhui);
      tv_title_middle.setText("订单详情");
      tv_order_state = (TextView) findViewById(R.id.tv_order_state);
      iv_phone = (ImageView) findViewById(R.id.iv_phone);
      tv_time_fahuo=(TextView) findViewById(R.id.tv_time_fahuo);
      tv_area_qidian = (TextView) findViewById(R.id.tv_area_qidian);
      tv_area_zhongdian = (TextView) findViewById(R.id.tv_area_zhongdian);
      tv_type = (TextView) findViewById(R.id.tv_type);
      tv_volume = (TextView) findViewById(R.id.tv_volume);
      tv_remarks = (TextView) findViewById(R.id.tv_remarks);
      tv_car_type = (TextView) findViewById(R.id.tv_car_type);
      tv_car_long = (TextView) findViewById(R.id.tv_car_long);
      tv_price = (TextView) findViewById(R.id.tv_price);
      tv_name_goods = (TextView) findViewById(R.id.tv_name_goods);
      tv_id_order = (TextView) findViewById(R.id.tv_id_order);
      tv_time_xiadan=(TextView) findViewById(R.id.tv_time_xiadan);
      tv_time_qianshou=(TextView) findViewById(R.id.tv_time_qianshou);
      ratingBar=(RatingBar) findViewById(R.id.ratingBar);
      iv_back.setOnClickListener(this);
      tv_title_right.setOnClickListener(this);
      iv_phone.setOnClickListener(this);
      if(order!=null){
    	tv_time_fahuo.setText(order.getPickuptime());
        tv_area_qidian.setText(order.getOrderStartCity());
        tv_area_zhongdian.setText(order.getOrderEndCity());
        tv_type.setText(order.getOrderTitle());
        tv_volume.setText(order.getOrderWeight());
        tv_remarks.setText(order.getOrderRemark());
        tv_car_type.setText(order.getTruckType());
        tv_car_long.setText(order.getTruckLenght());
        tv_price.setText("面议");
        tv_name_goods.setText(order.getUserName());
        tv_id_order.setText(order.getOrdersID());
        tv_time_xiadan.setText(order.getOrderAddtime());
        // A sign time containing 1900 is shown blank, and an empty Signtime also ends up blank
        // through the else branch.
        if(order.getSigntime().contains("1900")){
          tv_time_qianshou.setText("");
      	}else{
          tv_time_qianshou.setText(order.getSigntime());
      	}
        tv_car_long.setText(order.getTruckLenght());
        tv_volume.setText(order.getOrderWeight());
        tv_car_type.setText(order.getTruckType());
        tv_name_goods.setText(order.getUserName());
        // The call icon is hidden unless the carrier phone passes isMobileNO, so an empty number
        // or any other format leaves no way to dial.
        if(!isMobileNO(order.getCarTel())){
        	iv_phone.setVisibility(View.INVISIBLE);
        }
        // Maps the server state code to a label: 0 not started, 1 awaiting pickup, 2 in transit, 3
        // awaiting sign-off, 4 done, 5 cancelled. Only state 4 also shows the rating, and any
        // other value leaves the label as the layout set it.
        if("0".equals(order.getOrderState())){
        	tv_order_state.setText("未进行");
        }else if("1".equals(order.getOrderState())){
        	tv_order_state.setText("待取货");
        }else if("2".equals(order.getOrderState())){
        	tv_order_state.setText("运输中");
        }else if("3".equals(order.getOrderState())){
        	tv_order_state.setText("待签收");
        }else if("4".equals(order.getOrderState())){
        	tv_order_state.setText("已完成");
        	try{
        		// A non-numeric or empty Evaluate throws, and the exception is swallowed.
        		ratingBar.setRating(Integer.valueOf(order.getEvaluate()));
        	}catch(Exception e){}
        }else if("5".equals(order.getOrderState())){
        	tv_order_state.setText("已取消");
        }
        

      }
      if(dialog!=null){
		  dialog.dismiss();
	  }
   }
   
   /**
	 * 验证手机格式
	 */
	public static boolean isMobileNO(String mobiles) {
	        // Matches exactly 11 digits: 13x, 15x except 154, 17x or 18x, followed by eight more
	        // digits. For example, "13812345678" matches, while "15412345678" and the 10-digit
	        // "1381234567" do not.
	        String telRegex = "^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0,0-9]))\\d{8}$";
	        Pattern p = Pattern.compile(telRegex);
	        Matcher m = p.matcher(mobiles);
	        return m.matches();
	    }
   
    @Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_phone:
		    // Only a non-empty number is dialled. ACTION_CALL places the call directly and needs
		    // the CALL_PHONE permission.
		    if(!"".equals(order.getCarTel())){
		    	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ order.getCarTel()));
				startActivity(intent);
			}
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_title_right:
			
			// This toast appears before the request finishes, and the outcome arrives as a second
			// toast from deleteorder.
			Toast.makeText(OrderDetailActivity.this, "取消订单", Toast.LENGTH_SHORT).show();
			new Thread(){
				@Override
				public void run() {
					super.run();
					deleteorder(orderid);
				}
			}.start();
			break;
		}
	}
    
    /**
     * Created as a field initialiser on the main thread, so it is bound to the main Looper.
     * Message 0 starts the download thread, and message 1 updates the views.
     */
    private Handler handler= new Handler(){
	  @Override
	  public void handleMessage(Message msg) {
		   switch (msg.what) {
		   // 加载订单数据
		   case 0:
			   new Thread(){
					@Override
					public void run() {
						super.run();
						getdata(orderid);
					}
				}.start();
			break;
		   // 更新界面数据
		   case 1:
			   initview();
			   break;
		   }
	  }
   };
   
   //查看订单详情
   private void getdata(String orderid){
		// Blocking HTTP GET with the order id appended; the code treats the reply "-5" as a failed
		// connection.
		String result = WebUtitle.doGet(Consts.URL_ORDERDETAIL+orderid);
		if("-5".equals(result)){
			loadFailed();
		}else{
			try{
				// optString yields "" for any missing key, so each order field is set to an empty
				// string rather than null.
				JSONObject jsonObj = new JSONObject(result);
				String Id = jsonObj.optString("Id");
				String OrdersID=jsonObj.optString("OrdersID");
				String Title = jsonObj.optString("Title");
				String Tel = jsonObj.optString("Tel");
				String StartCity = jsonObj.optString("StartCity");
				String EndCity = jsonObj.optString("EndCity");
				String State = jsonObj.optString("State");
				String Remark = jsonObj.optString("Remark");
				String Addtime = jsonObj.optString("Addtime");
				String Evaluate = jsonObj.optString("Evaluate");
				String Weight = jsonObj.optString("Weight");
				String TruckLenght = jsonObj.optString("TruckLenght");
				String TruckType = jsonObj.optString("TruckType");
				String UserName = jsonObj.optString("UserName");
				String Signtime = jsonObj.optString("Signtime");
				// The carrier's phone and name come from the OrdersTel and OrdersUser keys, not
				// from Tel.
				String CarTel = jsonObj.optString("OrdersTel");
				String CarUser = jsonObj.optString("OrdersUser");
				String Pickuptime = jsonObj.optString("Pickuptime");
				order.setId(Id);
				order.setOrdersID(OrdersID);
				order.setOrderTitle(Title);
				order.setOrderTel(Tel);
				order.setOrderStartCity(StartCity);
				order.setOrderEndCity(EndCity);
				order.setOrderState(State);
				order.setOrderRemark(Remark);
				order.setOrderAddtime(Addtime);
				order.setEvaluate(Evaluate);
				order.setCarUser(CarUser);
				order.setCarTel(CarTel);
				order.setCarTel(CarTel);
				order.setOrderWeight(Weight);
				order.setTruckLenght(TruckLenght);
				order.setTruckType(TruckType);
				order.setUserName(UserName);
				order.setSigntime(Signtime);
				order.setPickuptime(Pickuptime);
				// Posted only after every field is set, so initview sees the complete result of
				// this request.
				handler.sendEmptyMessage(1);
			}catch (JSONException ex){
				System.out.println("JSON异常：" + ex.getMessage());
				loadFailed();
			}
		}
   }

   /**
    * The detail could not be loaded: says so and closes the screen with its loading dialog, as
    * initview never runs.
    */
   private void loadFailed(){
		// 在后台线程中调用，需回到主线程显示提示
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(OrderDetailActivity.this, "链接失败", 2000).show();
				dialog.dismiss();
				finish();
			}
		});
   }
    
   //取消订单
   private void  deleteorder(String orderid){
			// Toast needs a Looper on the calling thread, and this is a new thread, so it has none
			// until prepare runs.
			Looper.prepare();
			// Sends the order id together with the current user's id.
			String result=WebUtitle.doGet(Consts.URL_ORDERDELETE+orderid+"&UserID="+user.getUserId());
			if("-5".equals(result)){
				Toast.makeText(OrderDetailActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
			}else{
				try{
					JSONObject jsonObj = new JSONObject(result);
					String info=jsonObj.optString("info");
					// Shows the server's info text and closes the screen whatever the reply says.
					// Only a "-5" reply or unparsable JSON keeps the screen open.
					Toast.makeText(OrderDetailActivity.this, info, Toast.LENGTH_SHORT).show();
					OrderDetailActivity.this.finish();
				}catch (JSONException ex){
					System.out.println("JSON异常：" + ex.getMessage());
					Toast.makeText(OrderDetailActivity.this, "链接失败", Toast.LENGTH_SHORT).show();
				}
			}
			// Blocks here so this thread processes the toast's messages, until the Looper quits.
			BaseActivity.quitLooperLater();
			Looper.loop();
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

}
