/*
 * Lists Order records, each row showing pickup time, start and end city, title and remark, and
 * lets the user confirm an order by tapping the row's right-hand image. confirmOrder sends the
 * current user's id and the order id to Consts.URL_SourceOK in a GET request. When the JSON reply
 * carries an "info" field, that text is toasted, the order is dropped from the shared list and the
 * view refreshes. Rows are recycled through a Holder kept in each view's tag.
 */
package com.elletra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.activity.MyApp;
import com.elletra.activity.R;
import com.elletra.entity.Order;
import com.elletra.entity.User;
import com.elletra.tools.Consts;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The caller's list; confirmOrder removes confirmed orders from it.
	 */
	public List<Order> list;
	int count;
	private String orderState;
	/**
	 * Set by the constructor, then replaced with MyApp's current user at each confirm.
	 */
	private User user;
	 static class Holder {
		 TextView tv_order_goods;
		 TextView tv_order_addtime;
		 TextView tv_order_qidian;
		 TextView tv_order_zhongdian;
		 TextView tv_order_remark;
		 ImageView iv_order_right;
		
	}

	public OrderAdapter(Context context,List<Order> list,String orderState,User user) {
		super();
		this.context = context;
		this.orderState=orderState;
		this.list = list;
		this.user=user;
	}

	@Override
	public int getCount() {
		if(list==null){
			count=0;
		}else{
			count=list.size();
		}
		return count;
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 View view = convertView;
		 Holder holder;
	        // A new row inflates the layout and caches its children; a recycled row takes its
	        // Holder back from the tag.
	        if (view == null) {
	        	view = LayoutInflater.from(context).inflate(R.layout.adapter_order, null);
	        	holder = new Holder();
	        	holder.tv_order_goods= (TextView) view.findViewById(R.id.tv_order_goods);
	        	holder.tv_order_addtime= (TextView) view.findViewById(R.id.tv_order_addtime);
	        	holder.tv_order_qidian= (TextView) view.findViewById(R.id.tv_order_qidian);
	        	holder.tv_order_zhongdian= (TextView) view.findViewById(R.id.tv_order_zhongdian);
	        	holder.tv_order_remark= (TextView) view.findViewById(R.id.tv_order_remark);
	        	holder.iv_order_right= (ImageView) view.findViewById(R.id.iv_order_right);
	            view.setTag(holder);
	        } else {
	            holder = (Holder) view.getTag();
	        }
	        // Captured as final so the tap listener confirms this row's order id.
	        final String id=list.get(position).getId();
	        String qidian=list.get(position).getOrderStartCity();
	        String zhongdian=list.get(position).getOrderEndCity();
	        String goods=list.get(position).getOrderTitle();
	        String remark=list.get(position).getOrderRemark();
	        String Pickuptime = list.get(position).getPickuptime();
			holder.tv_order_addtime.setText(Pickuptime);
			holder.tv_order_qidian.setText(qidian);
			holder.tv_order_zhongdian.setText(zhongdian);
			holder.tv_order_goods.setText(goods);
			// The remark is appended after a label, so a null remark shows as the text "null".
			holder.tv_order_remark.setText("备注："+remark);
			
			
			// Rebound on every bind with this row's id and index; the index is the one at bind
			// time.
			holder.iv_order_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					confirmOrder(id,position);
					
				}
			});
			
		return view;
	}
	/**
	 * 确认订单，成功后从列表中移除
	 * @param id 订单id
	 * @param position 列表中的位置
	 */
	private void confirmOrder(String id, final int position) {
		// The current user: one who logged in from Order_Fragment's prompt came after this adapter.
		user = ((MyApp) context.getApplicationContext()).getCurrentUser();
		// The order is looked up by that index when the tap happens, and the object itself is kept
		// for the reply handler.
		final Order order = list.get(position);
		// A new client is made for each confirm and the params stay empty; all values travel in
		// the query string. For user "7" and id "42" the URL is URL_SourceOK + "7&Id=42".
		AsyncHttpClient client=new AsyncHttpClient();
		RequestParams params=new RequestParams();
		// Writes the user id, the order id and the full URL to stderr.
		System.err.println(user.getUserId()+"uid============");
		System.err.println(id+"---id----------");
		System.err.println(Consts.URL_SourceOK+user.getUserId()+"&Id="+id+"-------------");
		client.get(Consts.URL_SourceOK+user.getUserId()+"&Id="+id, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				// The reply is reparsed from its string form. getString throws JSONException when
				// "info" is missing, which leads to the failure toast with the row kept.
				String result = response.toString();
				try {
					JSONObject rootJson=new JSONObject(result);
					String info=rootJson.getString("info");
					// Any reply that has an "info" field removes the row, whatever that text says.
					Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
					// Removes the order tapped, wherever it stands now: another confirm may have
					// removed a row while this request was pending.
					list.remove(order);
					notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, "确认失败", Toast.LENGTH_SHORT).show();
				}
				
				
			}
		});
	}

}
