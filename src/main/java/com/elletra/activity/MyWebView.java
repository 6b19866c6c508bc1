/*
 * In-app browser: it opens the Intent's trimmed "url" extra, or a default address, and sends every
 * navigation through loadurl so tel: links open the dialer. The toolbar buttons and the back key
 * move through history. The back and forward buttons are shown only when history allows, and are
 * rechecked each time a page finishes. onDestroy tears the WebView down.
 */
package com.elletra.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("SetJavaScriptEnabled")
public class MyWebView extends BaseActivity implements View.OnClickListener{
    /**
     * Used only when the Intent carries no non-empty "url" extra.
     */
    private String url = "http://www.baidu.com";
    private WebView myweb;
    private ProgressBar progressBar1;
    private TextView tv_back;
    private ImageButton back;
    private ImageButton forward;
    private ImageButton refresh;
    private String umeng;
	private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywebview);
        //判断非空
        if(getIntent().getStringExtra("url")!=null&&!"".equals(getIntent().getStringExtra("url"))){
        	url = getIntent().getStringExtra("url").trim();
        }
        // Order matters: setListener and initWeb use the views that initView looks up.
        initView();
        setListener();
        initWeb();
        loadurl(myweb, url);
   }
    
    private void initWeb() {
        // 滚动条设置   
    	myweb.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    	WebSettings ws = myweb.getSettings(); 
       
        ws.setJavaScriptEnabled(true); 
        // File access stays on, but pages loaded from file URLs cannot read other files or reach
        // other origins.
        ws.setAllowFileAccess(true); 
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setBuiltInZoomControls(true); 
        ws.setSupportZoom(true); 
        ws.setUseWideViewPort(true); 
        myweb.setWebViewClient(new WebViewClient() {  
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
       			loadurl(view,url);	//载入网页  
                return true;
            }
            
            @Override
            public void onPageStarted(WebView view, String url,Bitmap favicon) { 
            	progressBar1.setVisibility(android.view.View.VISIBLE);
            	super.onPageStarted(view, url, favicon);
            }  
            
            @Override  
            public void onPageFinished(WebView view, String url) {
            	progressBar1.setVisibility(android.view.View.GONE);
                super.onPageFinished(view, url);
                // History changes with each load, so button visibility is worked out again after
                // every finished page.
                if (myweb!=null&&myweb.canGoBack()) {
					back.setVisibility(View.VISIBLE);
				}else{
					 back.setVisibility(View.INVISIBLE);
				}
				if (myweb!=null&&myweb.canGoForward()) {
					forward.setVisibility(View.VISIBLE);
				}else{
					forward.setVisibility(View.INVISIBLE);
				}	
            }  
            
            @Override  
            public void onReceivedError(WebView view, int errorCode,   
                    String description, String failingUrl) {   
                Toast.makeText(MyWebView.this, description + " 错误代码：" + errorCode,   
                        Toast.LENGTH_SHORT).show();   
                super.onReceivedError(view, errorCode, description, failingUrl);   
            }  
        });
        myweb.setWebChromeClient(new WebChromeClient(){
        	
        	@Override
        	public void onProgressChanged(WebView view, int newProgress) {
        		// Moves the bar with the load progress, which runs from 0 to 100.
        		progressBar1.setProgress(newProgress);
        		super.onProgressChanged(view, newProgress);
        	}
        });
    }
    
    /**
     * Parses the scheme on a new thread. A tel link, matched in any case such as "TEL:123", opens
     * the dialer with that number. Any other URL is posted to mHandler, which was created on the
     * main thread, so loadUrl runs there.
     */
    public void loadurl(final WebView view,final String url){     
        	new Thread(){
    	        public void run(){
    	        	Uri uri = Uri.parse(url);
    	        	if("tel".equalsIgnoreCase(uri.getScheme())){
    	        		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
    	        		startActivity(intent);
    	        	}else{
    	        		mHandler.post(new Runnable() {                 
    	            		  @Override
    	            		  public void run() {                 
    	            		      view.loadUrl(url);                 
    	            		    } 
    	            	});
    	        	}                     
    	    	}
            }.start();
    }
    private void initView() {
    	myweb = (WebView) findViewById(R.id.myweb);
    	progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
    	//返回按钮
    	tv_back = (TextView) findViewById(R.id.tv_back);
    	tv_back.setText("返回");
    	//上一页
        back = (ImageButton) findViewById(R.id.btn_back);
        // A new WebView has no history yet, so both buttons start out hidden.
        if (myweb!=null&&myweb.canGoBack()) {
        	back.setVisibility(View.VISIBLE);
        }else{
        	back.setVisibility(View.INVISIBLE);
        }
        //下一页
        forward = (ImageButton) findViewById(R.id.btn_go);
        if (myweb!=null&&myweb.canGoForward()) {
        	forward.setVisibility(View.VISIBLE);
        }else{
        	forward.setVisibility(View.INVISIBLE);
        }
        //刷新
        refresh = (ImageButton) findViewById(R.id.btn_refresh);  
    }
    
    //为各控件添加映射事件
    private void setListener() {
    	tv_back.setOnClickListener(this);
    	back.setOnClickListener(this);
    	forward.setOnClickListener(this);
    	refresh.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first walks back through page history and only closes the screen when there
		// is nothing left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && myweb != null && myweb.canGoBack()){
        	goBack();
        	return true;
        }else if(keyCode==KeyEvent.KEYCODE_BACK){
        	finish();
        }
        return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		//销毁WebView并移除视图
		myweb.setVisibility(View.GONE);  
        // Children are removed and the WebView destroyed before the window's views are cleared and
        // super.onDestroy runs.
        myweb.removeAllViews();
        myweb.destroy();
        ViewGroup view=(ViewGroup)getWindow().getDecorView();
        view.removeAllViews();
        super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		  switch (v.getId()) {
          case R.id.btn_back:  
              goBack();  
              break;  
          case R.id.btn_go:  
              goForward();  
              break;  
          case R.id.btn_refresh:  
        	  refresh();  
              break;  
          case R.id.tv_back:			//返回按钮
        	  finish();
        	  break;
          default:  
              break;
		  }
	}
	
	//后退 
	private void goBack(){
		// Guarded so a button press with no history does nothing.
		if (myweb!=null&&myweb.canGoBack()) {
			myweb.goBack();
		}				
	}
	//前进
	private void goForward(){
		if (myweb!=null&&myweb.canGoForward()) {
			myweb.goForward();
		}
	}
	//刷新
	private void refresh(){
		if(myweb!=null){
			myweb.reload();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
