/*
 * Binds a list of Car records to list rows and gives each row two actions. getView inflates the
 * adapter_car layout once per row and reuses it through a Holder tag. For each Car it fills in the
 * name, type, address, distance and rating texts and shows or hides three badge icons from "1"
 * flags. It hands the head-image address to an ImageFetcher that runs on the adapter's two-thread
 * executor. One row action dials the car's tel once isMobileNO accepts it; the other opens
 * TuisongListActivity for the car's user id.
 */
package com.elletra.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.activity.R;
import com.elletra.activity.TuisongListActivity;
import com.elletra.entity.Car;
import com.elletra.image.ImageFetcher;
import com.elletra.image.ImageWorker;
import com.elletra.image.Utils;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CarAdapter extends BaseAdapter {
	private Context context;
	/**
	 * getCount and getView read this list on every call, so a caller that changes it must then
	 * call notifyDataSetChanged.
	 */
	public List<Car> list;
	/**
	 * Holds the size that getCount last returned.
	 */
	int count;
	 private ImageWorker mImageFetcher;
	 /**
	  * Caches a row's child views so findViewById runs only when the row is first inflated; it is
	  * stored as the row's tag.
	  */
	 static class Holder {
		 ImageView iv_jia,iv_xing,iv_che;
		 ImageView iv_car_pic;
		 TextView tv_car_name;
		 TextView tv_car_type;
		 TextView tv_car_address;
		 TextView tv_car_distance;
		 TextView tv_car_fenshu;
		 LinearLayout ll_car_call,ll_car_tuisong;
		
	}
	 
	 /**
	  * Two fixed threads over an unbounded queue run the image loads, so queued loads wait for a
	  * free thread.
	  */
	 Executor executor=new  ThreadPoolExecutor(2, 2, 0l, TimeUnit.MILLISECONDS, 
				new LinkedBlockingQueue<Runnable>(),
			    new ThreadPoolExecutor.DiscardOldestPolicy());

	public CarAdapter(Context context,List<Car> list) {
		super();
		this.context = context;
		this.list = list;
		// One fetcher per adapter, with no loading placeholder, backed by the cache that
		// Utils.getImageCache returns.
		mImageFetcher = new ImageFetcher(context, Integer.MAX_VALUE);
		mImageFetcher.setLoadingImage(null);
		mImageFetcher.addImageCache(Utils.getImageCache(context));
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows.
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
	        // A new row inflates the layout and caches its children; a recycled row takes its
	        // Holder back from the tag.
	        if (view == null) {
	        	view = LayoutInflater.from(context).inflate(R.layout.adapter_car, null);
	        	holder = new Holder();
	        	holder.iv_car_pic= (ImageView) view.findViewById(R.id.iv_car_pic);
	        	holder.iv_jia= (ImageView) view.findViewById(R.id.iv_jia);
	        	holder.iv_xing= (ImageView) view.findViewById(R.id.iv_xing);
	        	holder.iv_che= (ImageView) view.findViewById(R.id.iv_che);
	        	holder.tv_car_name= (TextView) view.findViewById(R.id.tv_car_name);
	        	holder.tv_car_type= (TextView) view.findViewById(R.id.tv_car_type);
	        	holder.tv_car_address= (TextView) view.findViewById(R.id.tv_car_address);
	        	holder.tv_car_distance= (TextView) view.findViewById(R.id.tv_car_distance);
	        	holder.tv_car_fenshu= (TextView) view.findViewById(R.id.tv_car_fenshu);
	        	holder.ll_car_call= (LinearLayout) view.findViewById(R.id.ll_car_call);
	        	holder.ll_car_tuisong= (LinearLayout) view.findViewById(R.id.ll_car_tuisong);
	            view.setTag(holder);
	        } else {
	            holder = (Holder) view.getTag();
	        }
	        
	        // These are read again on every bind, so the final values captured by the click
	        // listeners belong to the Car now shown, not to a recycled row's old Car.
	        final String userid=list.get(position).getUserId();
	        final String username=list.get(position).getUsername();
	        final String trucknumber=list.get(position).getTruckNumber();
	        String pic=list.get(position).getHeadImg();
	        final String type=list.get(position).getTruckTypeId();
	        final String length=list.get(position).getTruckLengthId();
	        String address=list.get(position).getAddress();
	        final String distance=list.get(position).getDistance();
	        String evaluate=list.get(position).getEvaluate();
	        String isdriver=list.get(position).getIsdriver();
	        String isdriving=list.get(position).getIsdriving();
	        String istruck=list.get(position).getIstruck();
	        final String tel=list.get(position).getTel();
	        
	        // Joins the non-empty parts with a space. Username "A" and number "B1" give "A B1",
	        // number alone gives "B1", and username alone gives "A " with a trailing space.
	        String nameText="";
			if(username!=null && !"".equals(username)){
				nameText=username+" ";
			}
			if(trucknumber!=null && !"".equals(trucknumber)){
				nameText=nameText+trucknumber;
			}
			holder.tv_car_name.setText(nameText);
			String typeText="";
			if(type!=null && !"".equals(type)){
				typeText=type+" ";
			}
			if(length!=null && !"".equals(length)){
				typeText=typeText+length;
			}
			holder.tv_car_type.setText(typeText);
			holder.tv_car_address.setText(address);
			// Each badge is set in both branches because a recycled row keeps the previous row's
			// visibility. INVISIBLE keeps the icon's space, so the layout doesn't shift.
			if("1".equals(isdriver)){
				holder.iv_jia.setVisibility(View.VISIBLE);
			}else{
				holder.iv_jia.setVisibility(View.INVISIBLE);
			}
			if("1".equals(isdriving)){
				holder.iv_xing.setVisibility(View.VISIBLE);
			}else{
				holder.iv_xing.setVisibility(View.INVISIBLE);
			}
			if("1".equals(istruck)){
				holder.iv_che.setVisibility(View.VISIBLE);
			}else{
				holder.iv_che.setVisibility(View.INVISIBLE);
			}
			// A distance of "0" shows "<100米", "3.2" shows "3.2km", and null or empty shows the
			// fixed unknown text.
			if(distance!=null && !"".equals(distance)){
				if("0".equals(distance)){
					holder.tv_car_distance.setText("<100米");
				}else{
					holder.tv_car_distance.setText(distance+"km");
				}
			}else{
				holder.tv_car_distance.setText("距离未知");
			}
			// The rating gets a ′ suffix, so "4.5" becomes "4.5′"; null or empty shows a
			// placeholder.
			if(evaluate!=null && !"".equals(evaluate)){
				holder.tv_car_fenshu.setText(evaluate+"′");
			}else{
				holder.tv_car_fenshu.setText("暂无评价");
			}
			// An empty address sets the loading drawable directly, so a recycled row doesn't keep
			// the previous car's picture.
			if (pic != null && !"".equals(pic)) {
			    mImageFetcher.loadImage(executor,pic, holder.iv_car_pic);
			} else {
				holder.iv_car_pic.setImageResource(R.drawable.loading);
			}
			
			// Both listeners are replaced on every bind, so a tap acts on the Car now shown.
			holder.ll_car_call.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 // ACTION_CALL dials at once and needs the CALL_PHONE permission; a number the
					 // regex rejects shows a toast instead.
					 if (isMobileNO(tel)) {  
						  Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel));  
				           context.startActivity(intent);  
			       }else{
			    	   Toast.makeText(context, "号码有误", Toast.LENGTH_SHORT).show();
			       }  
				}
			});
			holder.ll_car_tuisong.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent_order_list=new Intent(context,TuisongListActivity.class);
					// The "carid" extra carries the Car's user id.
					intent_order_list.putExtra("carid", userid);
					context.startActivity(intent_order_list);
				}
			});
			
		return view;
	}
	/**
	    * 验证手机格式
	    */
	   public static boolean isMobileNO(String mobiles) {  
	       // Accepts 11 digits: a prefix of 13x, 15x (x not 4), 17x or 18x followed by 8 more
	       // digits. For example, 13812345678 matches and 15412345678 does not.
	       String telRegex = "^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0,0-9]))\\d{8}$";
	       return mobiles.matches(telRegex);  
	   }
	   
}
