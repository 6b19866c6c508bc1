/*
 * Lists Order records with pickup time, start and end city, title, and a status line that depends
 * on the orderState passed in. For "order_2", every row reads as finished, and an order whose
 * UserEvaluate is "0" shows an evaluation entry that opens PingjiaActivity with the order id and
 * car user id. Any other state reads as in progress with that entry hidden. Each order's price
 * string is passed to an ImageFetcher, run on a two-thread executor, to fill the right-hand image.
 */
package com.elletra.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elletra.activity.PingjiaActivity;
import com.elletra.activity.R;
import com.elletra.entity.Order;
import com.elletra.entity.User;
import com.elletra.image.ImageFetcher;
import com.elletra.image.ImageWorker;
import com.elletra.image.Utils;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OrderAdapter0 extends BaseAdapter {
	private Context context;
	/**
	 * The caller's list, read by index on every bind.
	 */
	public List<Order> list;
	int count;
	private String orderState;
	private User user;
	 /**
	  * Loads the right-hand image of each row.
	  */
	 private ImageWorker mImageFetcher;
	 static class Holder {
		 TextView tv_order_state;
		 TextView tv_order_goods;
		 TextView tv_order_addtime;
		 TextView tv_order_qidian;
		 TextView tv_order_zhongdian;
		 ImageView iv_order_right;
		 TextView tv_order_pingjia;
		 LinearLayout ll_order_pingjia;
		
	}
	 /**
	  * Two fixed threads over an unbounded queue run the image loads, so queued loads wait for a
	  * free thread.
	  */
	 Executor executor=new  ThreadPoolExecutor(2, 2, 0l, TimeUnit.MILLISECONDS, 
				new LinkedBlockingQueue<Runnable>(),
			    new ThreadPoolExecutor.DiscardOldestPolicy());
	public OrderAdapter0(Context context,List<Order> list,String orderState,User user) {
		super();
		this.context = context;
		this.orderState=orderState;
		this.list = list;
		this.user=user;
		
		 // One fetcher per adapter, with no loading placeholder, backed by the cache from
		 // Utils.getImageCache.
		 mImageFetcher = new ImageFetcher(context, Integer.MAX_VALUE);
			mImageFetcher.setLoadingImage(null);
			mImageFetcher.addImageCache(Utils.getImageCache(context));
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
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
		// Every row reports id 0, so item ids can't tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 View view = convertView;
		 Holder holder;
	        // A new row inflates adapter_order0 and caches its children; a recycled row takes its
	        // Holder back from the tag.
	        if (view == null) {
	        	view = LayoutInflater.from(context).inflate(R.layout.adapter_order0, null);
	        	holder = new Holder();
	        	holder.tv_order_goods= (TextView) view.findViewById(R.id.tv_order_goods);
	        	holder.tv_order_addtime= (TextView) view.findViewById(R.id.tv_order_addtime);
	        	holder.tv_order_qidian= (TextView) view.findViewById(R.id.tv_order_qidian);
	        	holder.tv_order_zhongdian= (TextView) view.findViewById(R.id.tv_order_zhongdian);
	        	holder.tv_order_state= (TextView) view.findViewById(R.id.tv_order_state);
	        	holder.iv_order_right= (ImageView) view.findViewById(R.id.iv_order_right);
	        	holder.ll_order_pingjia= (LinearLayout) view.findViewById(R.id.ll_order_pingjia);
	        	holder.tv_order_pingjia= (TextView) view.findViewById(R.id.tv_order_pingjia);
	        	
	            view.setTag(holder);
	        } else {
	            holder = (Holder) view.getTag();
	        }
	        // Captured as final so the evaluation listener sends this row's order id and car user
	        // id.
	        final String id=list.get(position).getId();
	        String addtime=list.get(position).getPickuptime();
	        String qidian=list.get(position).getOrderStartCity();
	        String zhongdian=list.get(position).getOrderEndCity();
	        String goods=list.get(position).getOrderTitle();
	        String price = list.get(position).getPrice();
	        String UserEvaluate = list.get(position).getUserEvaluate();
	        final String CarUserId=list.get(position).getCarUserId();
			holder.tv_order_addtime.setText(addtime);
			holder.tv_order_qidian.setText(qidian);
			holder.tv_order_zhongdian.setText(zhongdian);
			holder.tv_order_goods.setText(goods);
			
			// The status is decided by the adapter-wide orderState, so every row in one adapter
			// shows the same status text.
			if("order_2".equals(orderState)){
				holder.tv_order_state.setText("已完成");
			// The listener is set only in this branch. The other branches use GONE, so a listener
			// left over on a recycled row can't be tapped.
			if("0".equals(UserEvaluate)){
				holder.ll_order_pingjia.setVisibility(View.VISIBLE);
				holder.tv_order_pingjia.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent_order_pingjia=new Intent(context,PingjiaActivity.class);
						intent_order_pingjia.putExtra("orderid", id);
						intent_order_pingjia.putExtra("carid", CarUserId);
						context.startActivity(intent_order_pingjia);
					}
				});
			}else{
				holder.ll_order_pingjia.setVisibility(View.GONE);
			}
			}else{
				holder.tv_order_state.setText("进行中");
				holder.ll_order_pingjia.setVisibility(View.GONE);
			}
			
			// A null or empty price sets the loading drawable directly, so a recycled row doesn't
			// keep the previous image.
			if (price != null && !"".equals(price)) {
			    mImageFetcher.loadImage(executor,price, holder.iv_order_right);
			} else {
				holder.iv_order_right.setImageResource(R.drawable.loading);
			}
		
		return view;
	}



}
