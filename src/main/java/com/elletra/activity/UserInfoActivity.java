/*
 * Shows the logged-in user's profile, read from the local database, and lets the user change the
 * name, the company, the password and the head image. Name and company come back from TextActivity
 * through onActivityResult and are sent to the server on new threads; on a success reply the
 * change is written to the local database, to the User object and to MyApp. A head image is picked
 * from the gallery or taken with the camera, cropped to 128×128, saved as a JPEG under imgUrl and
 * uploaded. The upload reply reaches mHandler, which then registers the returned image name with
 * the server and stores the returned URL the same way. The password result is kept only in the
 * User object and MyApp.
 */
package com.elletra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.db.DBManager;
import com.elletra.entity.User;
import com.elletra.image.ImageFetcher;
import com.elletra.image.ImageWorker;
import com.elletra.image.Utils;
import com.elletra.tools.Consts;
import com.elletra.tools.HttpURLConnectionUtils;
import com.elletra.tools.WebUtitle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener{

	private ImageView iv_back,iv_title_right,iv_tianjia_userpic;
	private TextView tv_title_middle,
	tv_username,tv_user_phonenum,tv_user_gongsiname;
	private LinearLayout ll_user_name,ll_user_gongsi,ll_user_pswd,ll_user_userpic;
	private ImageWorker mImageFetcher;
	private MyApp myApp;
	private User user;
	
    /**
     * Directory for the head image file, set in onCreate; it is static because saveBitmap2file
     * reads it, so onCreate must have run before any save.
     */
    static String imgUrl = "";
    private DBManager mgr;
    private String serverImageName,serverImageUrl;
    
	/**
	 * Two fixed threads for head image loading; with an unbounded queue, extra loads wait in line
	 * instead of being rejected while the pool runs.
	 */
	Executor executor = new ThreadPoolExecutor(2,2,0L, TimeUnit.MILLISECONDS,  
			new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardOldestPolicy()); 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		// Uses the external storage root when the card is mounted, otherwise the app's private
		// files directory, with "/exz/img/" appended in either case.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            imgUrl = Consts.ROOT_SDCARD + "/exz/img/";
        }else{
        	imgUrl = this.getFilesDir().toString() + "/exz/img/";
        }
        myApp= (MyApp) getApplication();
		initview();
	}
	
	private void initview() {
		// Sets up the image loader with a cache before the stored head image is requested below.
		mImageFetcher = new ImageFetcher(this,Integer.MAX_VALUE);
		mImageFetcher.setLoadingImage(null);
		mImageFetcher.addImageCache(Utils.getImageCache(this));
		
		mgr=new DBManager(this);
		// Reads the user from the local database; the text fields below are filled from this
		// object.
		user=checkUser();
		iv_back=(ImageView) findViewById(R.id.iv_back);
		tv_title_middle=(TextView) findViewById(R.id.tv_title_middle);
		iv_title_right=(ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		tv_title_middle.setText("个人信息");
		iv_title_right.setVisibility(View.INVISIBLE);
		
		ll_user_name=(LinearLayout) findViewById(R.id.ll_user_name);
		ll_user_gongsi=(LinearLayout) findViewById(R.id.ll_user_gongsi);
		ll_user_pswd=(LinearLayout) findViewById(R.id.ll_user_pswd);
		ll_user_userpic=(LinearLayout) findViewById(R.id.ll_user_userpic);
		
		tv_username=(TextView) findViewById(R.id.tv_username);
		tv_user_phonenum=(TextView) findViewById(R.id.tv_user_phonenum);
		tv_user_gongsiname=(TextView) findViewById(R.id.tv_user_gongsiname);
		iv_tianjia_userpic=(ImageView) findViewById(R.id.iv_tianjia_userpic);
		iv_back.setOnClickListener(this);
		ll_user_name.setOnClickListener(this);
		iv_tianjia_userpic.setOnClickListener(this);
		ll_user_gongsi.setOnClickListener(this);
		ll_user_pswd.setOnClickListener(this);
		ll_user_userpic.setOnClickListener(this);
		
		//初始值
		tv_user_phonenum.setText(user.getTel());
		
		tv_username.setText(user.getUsername());
		// Skips the network image load when no head image path is stored, leaving the layout's
		// image in place.
		if(!"".equals(user.getHeadImg()))
		{
			mImageFetcher.loadImage(executor,user.getHeadImg(), iv_tianjia_userpic);
		}
		tv_user_gongsiname.setText(user.getCompany());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_user_name:
			Intent intent_user_name = new Intent(UserInfoActivity.this,TextActivity.class);
			intent_user_name.putExtra("title", "姓名");
			// Request codes tie each started screen to its case in onActivityResult: 102 name, 100
			// company, 97 password, 98 camera, 99 cropped image.
			startActivityForResult(intent_user_name, 102);
			break;
		case R.id.iv_tianjia_userpic:
			ShowPickDialog();
			break;			
		case R.id.ll_user_gongsi:
			Intent intent_user_gongsi = new Intent(UserInfoActivity.this,TextActivity.class);
			intent_user_gongsi.putExtra("title", "公司名称");
			startActivityForResult(intent_user_gongsi, 100);
			break;			
		case R.id.ll_user_pswd:
			Intent intent_user_pswd = new Intent(UserInfoActivity.this,ModifyPswdActivity.class);
			intent_user_pswd.putExtra("tel",user.getTel());
			startActivityForResult(intent_user_pswd, 97);
			break;
		case R.id.iv_back:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Opens the database, reads the stored user into the user field and closes the database again.
	 * If the read throws, the field keeps its previous value, which is null on the first call.
	 */
	private User checkUser()
	{
		try
		{
			mgr.openDatabase();
			user = mgr.checkUser();
		}
		catch (Exception e)
		{
			mgr.closeDB();
		}
		
		// The database is closed on both paths, so after an exception closeDB runs twice.
		if(mgr != null)
		{
			mgr.closeDB();
		}
		return user;
	}
	
	/**
	 * Writes one column of the stored user row, for example key "company", and closes the database
	 * afterwards as checkUser does.
	 */
	private void updateLogin(String key,String value)
	{
		try
		{
			mgr.openDatabase();
			mgr.updateUserKey(key, value);
		}
		catch (Exception e)
		{
			mgr.closeDB();
		}
		if(mgr != null)
		{
			mgr.closeDB();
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
	public void onDestroy() {
		super.onDestroy();
		((ThreadPoolExecutor) executor).shutdown();
	}
	
	/**
	 * Runs on a worker thread: sends the new company name, URL-encoded, and shows the server's
	 * info text. Only on a "success" result is the name saved to the database, the User object and
	 * MyApp.
	 */
	private void getDataCompany(String id,String company)
	{
		Looper.prepare();
		String result="";
		result=WebUtitle.doGet(Consts.URL_UpdateCompanyName+"UserID="+id+"&Company="+Uri.encode(company));
		if(result.equals("-5"))
		{
			Toast.makeText(this, "链接失败", 2000).show();
		}
		else
		{	
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");				
				// The info text is shown before the result is checked, so failure messages from
				// the server reach the user too.
				Toast.makeText(this, recvstr,2000).show();
				if("success".equals(success))
				{
					//更新数据库
					updateLogin("company",company);
					user.setCompany(company);
					myApp.setUser(user);
				}
			} catch (JSONException e) {
				System.out.println("JSON异常："+e.getMessage());
				Toast.makeText(this, "链接失败", 2000).show();
			}
		}			
		quitLooperLater();
		// Keeps this thread alive processing toast messages until its looper quits.
		Looper.loop();
	}
	
	/**
	 * Same flow as getDataCompany, for the user name: encodes it into the request and updates the
	 * stored "username" column on success.
	 */
	private void getData(String id,String username)
	{
		Looper.prepare();
		String result="";
		result=WebUtitle.doGet(Consts.URL_UpdateName+"UserID="+id+"&UserName="+Uri.encode(username));
		if(result.equals("-5"))
		{
			Toast.makeText(this, "链接失败", 2000).show();
		}
		else
		{	
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");				
				Toast.makeText(this, recvstr,2000).show();
				if("success".equals(success))
				{
					//更新数据库
					updateLogin("username",username);
					user.setUsername(username);
					myApp.setUser(user);
				}
			} catch (JSONException e) {
				System.out.println("JSON异常："+e.getMessage());
				Toast.makeText(this, "链接失败", 2000).show();
			}
		}		
		quitLooperLater();
		Looper.loop();
	}
	
	/**
	 * Registers an uploaded head image: imgname is what the server receives, while imgurl is what
	 * gets stored locally and later used to load the picture.
	 */
	private void getData(String id,String imgname,String imgurl)
	{
		Looper.prepare();
		String result="";
		result=WebUtitle.doGet(Consts.URL_UpdateHeadImg+"Id="+id+"&HeadImg="+imgname);
		if(result.equals("-5"))
		{
			Toast.makeText(this, "链接失败", 2000).show();
		}
		else
		{	
			try {
				JSONObject jsonObj1 = new JSONObject(result);
				String recvstr = jsonObj1.getString("info");
				String success = jsonObj1.getString("result");	
				Toast.makeText(this, recvstr,2000).show();
				if("success".equals(success))
				{
					//更新数据库
					updateLogin("headimg",imgurl);
					user.setHeadImg(imgurl);
					myApp.setUser(user);
				}
			} catch (JSONException e) {
				System.out.println("JSON异常："+e.getMessage());
				Toast.makeText(this, "链接失败", 2000).show();
			}
		}		
		quitLooperLater();
		Looper.loop();
	}
	
    /**
     * Both choices end in request 99. The gallery intent asks for the crop directly, and the
     * camera writes to a fixed file that case 98 then sends to the crop screen.
     */
    private void ShowPickDialog() {
        new AlertDialog.Builder(this)
                .setTitle("设置头像")
                .setNegativeButton("相册", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(
                                Intent.ACTION_PICK, null);
                        intent.setDataAndType(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                "image/*");
                        //下面这个crop = true是设置在开启的Intent中设置显示的View可以剪切
                        intent.putExtra("crop", "true");
                        // aspectX aspectY 是宽高的比例
                        intent.putExtra("aspectX", 1);
                        intent.putExtra("aspectY", 1);
                        // outputX outputY 是裁剪图片宽高
                        intent.putExtra("outputX", 128);
                        intent.putExtra("outputY", 128);
                        intent.putExtra("return-data", true);
                        startActivityForResult(intent, 99);
                    }
                })
                .setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        Intent intent=new Intent("android.media.action.IMAGE_CAPTURE"); 
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, 
                        		Uri.fromFile(new File(imgUrl+"littlebee_headimg.jpg")));  
                        startActivityForResult(intent, 98);  
                    }
                }).show();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// The new password is kept in the User object and MyApp only; no database write happens
		// here.
		case 97:
			// 处理结果
			if(resultCode == RESULT_OK){
				String newpswd = data.getStringExtra("newpswd");
				user.setPassword(newpswd);
				myApp.setUser(user);
			}
			break;
		case 102:
			// 处理结果
			if(resultCode == RESULT_OK){
				final String username = data.getStringExtra("text");
				// The label shows the new name at once, before the server has confirmed it, while
				// the stored user changes only on a success reply.
				tv_username.setText(username);
				new Thread() {
		 	    	@Override
		 			public void run() {
						super.run();					
						getData(user.getUserId(),username);
		 	    	}
		 	    }.start();
			}
			break;
		case 100:
			// 处理结果
			if(resultCode == RESULT_OK){
				final String company = data.getStringExtra("text");
				tv_user_gongsiname.setText(company);
				new Thread() {
		 	    	@Override
		 			public void run() {
						super.run();					
						getDataCompany(user.getUserId(),company);
		 	    	}
		 	    }.start();
			}
			break;
		case 98:
			// The camera result carries no image; the photo is already in the file, so a cancelled
			// capture simply stops here.
			if (resultCode != RESULT_OK) break;
			Intent intent = new Intent("com.android.camera.action.CROP");
			File file = new File(imgUrl+"littlebee_headimg.jpg");
			intent.setDataAndType(Uri.fromFile(file), "image/*");
			//下面这个crop = true是设置在开启的Intent中设置显示的View可以剪切
			intent.putExtra("crop", "true");
			//aspectX aspectY是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			//outputX,outputY 是剪切的图片的宽高
			intent.putExtra("outputX", 128);
			intent.putExtra("outputY", 128);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 99);
			break;
		case 99:
			try {
				// Reads the inline cropped bitmap; a null bitmap is skipped and any exception is
				// only printed.
				Bitmap photo = data.getParcelableExtra("data");
				if (photo != null) 
	            {
	            	iv_tianjia_userpic.setImageBitmap(photo);
	            	// Saving to disk comes first because the upload sends the saved file, not the
	            	// bitmap.
	            	if(saveBitmap2file(photo, "littlebee_headimg.jpg"))
	            	{
	            		File f = new File(imgUrl+"littlebee_headimg.jpg");
	            		Upload(f);
	            	}
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Uploads the file on a new thread and hands the raw server reply to mHandler.
	 */
	public void Upload(final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
            	String result = HttpURLConnectionUtils.upload(Consts.URL_HeadImg, file);
                Message message = new Message();
                message.obj = result;
                mHandler.sendMessage(message);
            }
        }).start();
    }
	
	// 在filename中保存图片的函数
    static boolean saveBitmap2file(Bitmap bmp, String filename) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;  
        int quality = 100;  
        OutputStream stream = null;  
        try {  
        	File file = new File(imgUrl);
        	if(!file.exists()){  
        		try  
        		{  
        			file.mkdirs();  
        		}  
        		catch (Exception e){
        		}  
        	}  
            File dir = new File(imgUrl+filename);  
            if(!dir.exists()){  
            	try  
            	{  
            		dir.createNewFile();  
            	}  
            	catch (Exception e){  
            		}  
            }  
            stream = new FileOutputStream(imgUrl + filename);  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
            return false;
        }   
        try {
            return bmp.compress(format, quality, stream); 
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Created while the activity is constructed, so it runs on the main thread; it expects the
     * upload reply to be JSON with "imgname" and "imgurl" keys.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String json = msg.obj.toString();
            try {
                JSONObject jsonObject = new JSONObject(json);
                serverImageName = jsonObject.getString("imgname");
                serverImageUrl = jsonObject.getString("imgurl");
                // The registration request is networked, so it leaves the main thread; on a JSON
                // error nothing is registered and the stored image stays unchanged.
                new Thread() {
        	    	@Override
        			public void run() {
        				super.run();	
        				getData(user.getUserId(),serverImageName,serverImageUrl);
        	    	}
        	    }.start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
