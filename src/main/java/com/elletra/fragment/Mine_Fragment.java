/*
 * Shows the user's name, phone and avatar, with rows linking to account screens. onCreateView
 * creates a DBManager, takes the user from MyApp and binds views through initview. onResume
 * re-reads the user, then either rebinds the views or offers a login. onClick opens each row's
 * activity for a logged-in user (non-null, non-empty id), and logout clears the stored user and
 * the references in the fragment, MyApp and HomeFragment. A login started from loginlog returns to
 * onActivityResult, which refreshes the header.
 */
package com.elletra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.activity.AddressActivity;
import com.elletra.activity.FeedbackActivity;
import com.elletra.activity.HomeFragment;
import com.elletra.activity.LoginActivity;
import com.elletra.activity.MyApp;
import com.elletra.activity.MyCollectionActivity;
import com.elletra.activity.R;
import com.elletra.activity.RecommendActivity;
import com.elletra.activity.UserInfoActivity;
import com.elletra.db.DBManager;
import com.elletra.entity.User;
import com.elletra.image.ImageFetcher;
import com.elletra.image.ImageWorker;
import com.elletra.image.Utils;
import com.elletra.view.CircularImage;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Mine_Fragment extends BaseFragment implements View.OnClickListener {

	/**
	 * 我的信息
	 */
	private View root;
	private LinearLayout ll_header, ll_info, ll_address, ll_collection,
			ll_tuijian, ll_yijian, ll_tuichu;
	private Button bt_call;
	private CircularImage cover_user_photo;
	private TextView tv_name, tv_tel;
	private User user;
	/**
	 * Created in onCreateView. It is opened and closed only around the clearing done by the logout
	 * row in onClick.
	 */
	private DBManager mgr;// 用户信息数据库操作

	private MyApp myApp;// 全局变量

    //异步加载图片
	private ImageWorker mImageFetcher;
	/**
	 * The pool has two fixed threads and an unbounded queue, so image tasks are rejected only
	 * after onDestroy shuts it down. The discard-oldest policy then drops those late tasks
	 * silently instead of throwing.
	 */
	Executor executor = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(),
			new ThreadPoolExecutor.DiscardOldestPolicy());

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.activity_mine, null);
		mgr = new DBManager(getActivity());
		myApp = (MyApp) getActivity().getApplication();
		user = myApp.getCurrentUser();
        //读取本地用户（如果有）
 		initview();
		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Mine_Fragment");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((ThreadPoolExecutor) executor).shutdown();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The user is re-read on every resume so that logins and logouts done elsewhere show up
		// here. When logged in, initview runs again and rebinds all views with a fresh image
		// fetcher. When logged out, the login dialog is offered, so it appears again each time the
		// page resumes.
		user = myApp.getCurrentUser();
		if (user != null && !"".equals(user.getUserId())) {
			initview();
		} else {//登录
			loginlog();
		}
		MobclickAgent.onPageStart("Mine_Fragment");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The header and the info row share one case and open the same screen. The myinfo event is
		// recorded whether or not the user is logged in.
		case R.id.ll_header:
		case R.id.ll_info:
			//个人信息
			if (user != null && !"".equals(user.getUserId())) {
				Intent intent_user = new Intent(getActivity(),
						UserInfoActivity.class);
				startActivity(intent_user);
			} else {
				loginlog();
			}
			MobclickAgent.onEvent(getActivity(), "Mine_Fragment", "myinfo");
			break;
		case R.id.ll_address:
			//地址
			if (user != null && !"".equals(user.getUserId())) {
				Intent intent_address = new Intent(getActivity(),
						AddressActivity.class);
				intent_address.putExtra("update", "update");
				startActivity(intent_address);
			} else {
				loginlog();
			}
			MobclickAgent.onEvent(getActivity(), "Mine_Fragment", "address");
			break;
		case R.id.ll_collection:
			//收藏
			if (isNetWork(getActivity())) {
				if (user != null && !"".equals(user.getUserId())) {
					 Intent intent_mycollection=new
					 Intent(getActivity(),MyCollectionActivity.class);
					  startActivity(intent_mycollection); 
				} else {
					loginlog();
				}
			} else {
				Toast.makeText(getActivity(), "网络异常！", 2000).show();
			}
			MobclickAgent.onEvent(getActivity(), "Mine_Fragment", "collection");
			break;
		case R.id.ll_tuijian:
			//推荐有奖
			if (user != null && !"".equals(user.getUserId())) {
				 Intent intent_tuijian=new
				 Intent(getActivity(),RecommendActivity.class);
				  startActivity(intent_tuijian); 
				  // Unlike the rows above it, this row records its event only when the user is
				  // logged in.
				  MobclickAgent.onEvent(getActivity(), "Mine_Fragment", "tuijian");
			} else {
				loginlog();
			}
			break;
		case R.id.ll_yijian:
			//意见反馈
			if (user != null && !"".equals(user.getUserId())) {
				Intent intent_yijian = new Intent(getActivity(),
						FeedbackActivity.class);
				startActivity(intent_yijian);
				MobclickAgent.onEvent(getActivity(), "Mine_Fragment",
						"feedback");
			} else {
				loginlog();
			}

			break;
		case R.id.ll_tuichu:
			//退出
			if (user != null && !"".equals(user.getUserId())) {
				// Clears the stored user and favourite ids first, then the in-memory user. If clearing
				// throws, MyApp keeps its user, but the screen below is still reset and reports success.
				try {
					mgr.openDatabase();
					mgr.ClearUser();
					mgr.DeleteAllCollect();
					myApp.setUser(null);// 清空myApp中的用户
				} catch (Exception e) {
					mgr.closeDB();
				}
				// mgr is assigned in onCreateView, so this close runs on every logout. After an
				// exception it follows the close in the catch block.
				if (mgr != null) {
					mgr.closeDB();
				}
				Toast.makeText(getActivity(), "退出成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "未登录", Toast.LENGTH_SHORT).show();
			}
			MobclickAgent.onEvent(getActivity(), "Mine_Fragment", "logoff");
			// These resets run whether or not a user was logged in. The header goes back to the
			// placeholder photo and prompt, and both the fragment's user and HomeFragment's static
			// user are cleared.
			cover_user_photo.setImageResource(R.drawable.jibenxinxi);
			tv_name.setText("请登录");
			tv_tel.setText("");
			user = null;
			HomeFragment.user = null;
			break;
		case R.id.bt_call:
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:4000000000"));
			startActivity(intent);
			MobclickAgent.onEvent(getActivity(), "Mine_Fragment", "tel");
			break;
		default:
			break;
		}
	}

	// 初始化事件
	private void initview() {
		// Each call creates a new fetcher and attaches the shared image cache. initview runs from
		// both onCreateView and onResume, so every resume while logged in replaces the previous
		// fetcher.
		mImageFetcher = new ImageFetcher(getActivity(), Integer.MAX_VALUE);
		mImageFetcher.addImageCache(Utils.getImageCache(getActivity()));
		cover_user_photo = (CircularImage) root.findViewById(R.id.cover_user_photo);
		tv_name = (TextView) root.findViewById(R.id.tv_name);
		tv_tel = (TextView) root.findViewById(R.id.tv_tel);
		ll_header = (LinearLayout) root.findViewById(R.id.ll_header);
		ll_info = (LinearLayout) root.findViewById(R.id.ll_info);
		ll_address = (LinearLayout) root.findViewById(R.id.ll_address);
		ll_collection = (LinearLayout) root.findViewById(R.id.ll_collection);
		ll_tuijian = (LinearLayout) root.findViewById(R.id.ll_tuijian);
		ll_yijian = (LinearLayout) root.findViewById(R.id.ll_yijian);
		ll_tuichu = (LinearLayout) root.findViewById(R.id.ll_tuichu);
		bt_call = (Button) root.findViewById(R.id.bt_call);

		ll_header.setOnClickListener(this);
		ll_info.setOnClickListener(this);
		ll_address.setOnClickListener(this);
		ll_collection.setOnClickListener(this);
		ll_tuijian.setOnClickListener(this);
		ll_yijian.setOnClickListener(this);
		ll_tuichu.setOnClickListener(this);
		bt_call.setOnClickListener(this);

		// Fields are only ever filled, never cleared. An empty name or phone leaves the text the
		// view already had, and a null headImg leaves the current image. Only empty strings are
		// filtered out, so a null name still passes the check.
		if (user != null) {
			if (!"".equals(user.getUsername())) {
				tv_name.setText(user.getUsername());
			}
			if (!"".equals(user.getTel())) {
				tv_tel.setText("电话:" + user.getTel());
			}
			if (user.getHeadImg() != null) {
				//异步加载图片
				mImageFetcher.loadImage(executor, user.getHeadImg(),
						cover_user_photo);
			}
		}
	}

	/**
	 * Same prompt as the home page but with request code 88. onActivityResult matches that code to
	 * refresh the header after LoginActivity returns.
	 */
	private void loginlog() {
		AlertDialog.Builder alertbBuilder;
		alertbBuilder = new AlertDialog.Builder(getActivity());
		alertbBuilder
				.setTitle("提示")
				.setMessage("是否登录？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent_login = new Intent(
										getActivity(), LoginActivity.class);
								startActivityForResult(intent_login, 88);
								dialog.cancel();
								MobclickAgent.onEvent(getActivity(),
										"Mine_Fragment", "login_1");
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								MobclickAgent.onEvent(getActivity(),
										"Mine_Fragment", "login_0");
							}
						}).create();
		alertbBuilder.show();
	}

	/*
	 * 传回数据
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 88 is handled whatever the resultCode, and the user is read from MyApp rather
		// than from data. When the name is empty it falls back to the tel, then to a fixed label.
		// For example, an empty username with a non-empty tel shows the tel as the name. The
		// avatar loads only when headImg is non-null and non-empty. tv_tel is not updated here.
		switch (requestCode) {
		case 88:
			user = myApp.getCurrentUser();
			if (user != null) {// 已有用户
				if (!"".equals(user.getUsername())) {
					tv_name.setText(user.getUsername());
				} else {
					if (!"".equals(user.getTel())) {
						tv_name.setText(user.getTel());
					} else {
						tv_name.setText("用户名");
					}
				}
				if (user.getHeadImg() != null && !"".equals(user.getHeadImg())) {
					mImageFetcher.loadImage(executor, user.getHeadImg(),
							cover_user_photo);
				}
			}else{
				tv_name.setText("未登录");
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
