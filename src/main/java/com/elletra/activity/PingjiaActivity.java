/*
 * Lets the user rate a carrier for an order with stars and a text comment, and sends both to the
 * server. onCreate reads the order and carrier ids from the intent, and the rating listener keeps
 * the latest star value in num. The submit button checks the text and starts a worker thread
 * running getData, which prepares a Looper for its toasts and finishes the screen on success.
 */
package com.elletra.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.entity.User;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;

import org.json.JSONException;
import org.json.JSONObject;

public class PingjiaActivity extends Activity implements View.OnClickListener{
    private String orderid;
    private String carid;
    private ImageView iv_back;
    private TextView tv_title_middle;
    private ImageView iv_title_right;
    private RatingBar rb_fenshu;
    private Button bt_pingfen;
    private EditText et_pingfen;
    /**
     * Latest star value from the rating bar; it stays 0 until the rating changes.
     */
    private float num;
    private MyApp myApp;
    private User user;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_pingjia);
    	orderid = getIntent().getStringExtra("orderid");
		carid = getIntent().getStringExtra("carid");
		initview();
    }

    private void initview(){//初始化
    	myApp = (MyApp) getApplication();
        user = myApp.getCurrentUser();
    	iv_back = (ImageView) findViewById(R.id.iv_back);
    	tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
    	iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
    	iv_back.setBackgroundResource(R.drawable.fanhui);
    	tv_title_middle.setText("评价");
    	iv_title_right.setVisibility(View.INVISIBLE);
    	rb_fenshu = (RatingBar) findViewById(R.id.rb_fenshu);
    	et_pingfen = (EditText) findViewById(R.id.et_pingfen);
    	bt_pingfen = (Button) findViewById(R.id.bt_pingfen);
    	iv_back.setOnClickListener(this);
    	bt_pingfen.setOnClickListener(this);
    	rb_fenshu.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				  num = rating;
			}
		});
    }
    @Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_pingfen:
			Pingjia(et_pingfen.getText().toString().trim());
			break;
		case R.id.iv_back:
			finish();
			break;
		}
	}
    
    //评价按钮
    private void Pingjia(final String Opinions){
    	// Empty text is refused only when a star value is set; with zero stars and empty text the
    	// request still goes out. Nothing is sent without a user or with an empty user id.
    	if("".equals(Opinions)&&0!=num){
        	Toast.makeText(this, "反馈内容不能为空！", 2000).show();
        }else if(user!=null&&!"".equals(user.getUserId())){
        	new Thread(new Runnable() {
			 	@Override
			 	public void run() {
			 		getData(user.getUserId(),carid,orderid,num,Opinions);
			 	}}).start();
        }
    }
	
    public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}
  //提交评价
    private void getData(String userid,String carid,String orderid,float num,String opinions){
		    Looper.prepare();
			// The carrier id goes as UserID and the current user as EvaluateUser. The stars are
			// truncated to an int, so 3.5 sends Star=3, and the comment is URL-encoded.
			String result=WebUtitle.doGet(Consts.URL_AddEvaluate+"&UserID="+carid+"&EvaluateUser="+userid+"&SourceID="+orderid+"&Star="+(int)num+"&Content="+Uri.encode(opinions));
			if(result.equals("-5")){
				Toast.makeText(this, "链接失败", 2000).show();
			}else{
				try{
					JSONObject jsonObj1=new JSONObject(result);
					// getString throws if a key is missing, which lands in the catch: logged and
					// shown as a connection failure.
					String recvstr = jsonObj1.getString("result");
					String info = jsonObj1.getString("info");
					// Only a result of "success" closes the screen, and any other result shows a
					// connection failure and keeps it open.
					if(recvstr.equals("success")){
						Toast.makeText(this, info, 2000).show();
						finish();
					}else{
						Toast.makeText(this, "链接失败", 2000).show();
					}
				}catch (JSONException ex){
					System.out.println("JSON异常：" + ex.getMessage());
					Toast.makeText(this, "链接失败", 2000).show();
				}
			}
			// loop keeps this thread running the toasts' messages until the Looper is quit.
			BaseActivity.quitLooperLater();
			Looper.loop();
		}
}
