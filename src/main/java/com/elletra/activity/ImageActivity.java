/*
 * Shows a grid of pictures whose URLs arrive as one '&'-separated string extra. Each cell loads
 * its picture through an image fetcher backed by the cache from Utils.getImageCache, using a
 * two-thread executor. Tapping a cell opens that URL in BigImageActivity.
 */
package com.elletra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletra.image.ImageFetcher;
import com.elletra.image.ImageWorker;
import com.elletra.image.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Grid of the vehicle pictures in the "pic" extra ('&'-separated URLs). A tap opens the picture
 * in BigImageActivity.
 */
public class ImageActivity extends Activity implements View.OnClickListener {

	private ImageView iv_back, iv_title_right;
	private TextView tv_title_middle;
	private GridView gv_image;
	/**
	 * Filled in onCreate before initview sets the adapter, so the grid sees every URL at once;
	 * grid positions are indexes into this list, as the grid has no header.
	 */
	private List<String> list_pic = new ArrayList<String>();
	private ImageWorker mImageFetcher;
	/**
	 * Two fixed threads feed from an unbounded queue, so tasks are rejected only after shutdown.
	 */
	Executor executor = new ThreadPoolExecutor(2, 2, 0L,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
			new ThreadPoolExecutor.DiscardOldestPolicy());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		mImageFetcher = new ImageFetcher(this, Integer.MAX_VALUE);
		mImageFetcher.addImageCache(Utils.getImageCache(this));
		// Empty parts ("a.jpg&&b.jpg" or a trailing '&') are skipped.
		String pic = getIntent().getStringExtra("pic");
		if (pic != null) {
			// String.split drops trailing empty parts, so "a.jpg&&b.jpg&" gives "a.jpg", "" and
			// "b.jpg", and the check below skips the empty middle one; a missing extra leaves the
			// grid empty.
			for (String url : pic.split("&")) {
				if (!"".equals(url.trim())) {
					list_pic.add(url.trim());
				}
			}
		}
		initview();
	}

	private void initview() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		tv_title_middle.setText("车辆图片");
		iv_title_right.setVisibility(View.INVISIBLE);
		iv_back.setOnClickListener(this);

		gv_image = (GridView) findViewById(R.id.gv_image);
		gv_image.setAdapter(new ImageAdapter());
		gv_image.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent_big_image = new Intent(ImageActivity.this,
						BigImageActivity.class);
				// The tapped position indexes list_pic directly, since the adapter maps position i
				// to list_pic.get(i).
				intent_big_image.putExtra("picurl", list_pic.get(position));
				startActivity(intent_big_image);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_pic.size();
		}

		@Override
		public Object getItem(int position) {
			return list_pic.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell keeps its inflated view and only gets a new load.
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(ImageActivity.this).inflate(
						R.layout.gv_item_image, parent, false);
			}
			ImageView iv_pic = (ImageView) view.findViewById(R.id.iv_pic);
			// loadImage runs on every bind, including when a recycled cell is reused for another
			// URL, and is handed the two-thread executor above.
			mImageFetcher.loadImage(executor, list_pic.get(position), iv_pic);
			return view;
		}
	}
}
