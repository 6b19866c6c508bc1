/*
 * Full-screen viewer that loads the image URL passed as the "picurl" extra into a single
 * ImageView. onCreate sets up an image fetcher with a cache, then a short background thread sends
 * message 7. The handler, created on the main thread, starts the load there using a two-thread
 * executor that onDestroy shuts down.
 */
package com.elletra.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.elletra.image.ImageFetcher;
import com.elletra.image.ImageWorker;
import com.elletra.image.Utils;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BigImageActivity extends Activity {

	private ImageView iv_bigimage;
	private ImageWorker mImageFetcher;
	/**
	 * Two fixed threads over an unbounded queue, so the discard policy only comes into play after
	 * shutdown, when it drops new tasks without running them.
	 */
	Executor executor = new ThreadPoolExecutor(2, 2, 0L,
			TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
			new ThreadPoolExecutor.DiscardOldestPolicy());
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7:
				// 大图
				mImageFetcher.loadImage(executor, getIntent().getStringExtra(
						"picurl"), iv_bigimage);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_big_image);
		iv_bigimage= (ImageView) findViewById(R.id.iv_bigimage);
		 mImageFetcher = new ImageFetcher(this, Integer.MAX_VALUE);
	        mImageFetcher.addImageCache(Utils.getImageCache(this));
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 7;
				handler.sendMessage(msg);
			};
		}.start();
	}
/**
 * Closes the viewer; its public single-View signature is the form an XML onClick handler takes.
 */
public void bigimagequxiao(View view){
	finish();
}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		((ThreadPoolExecutor) executor).shutdown();
	}
}
