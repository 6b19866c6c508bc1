/*
 * Shows the landing screen with five image shortcuts. onCreateView inflates the layout, and
 * InitView makes this fragment the click listener for each image. onResume re-reads the current
 * user from the application object every time the page becomes visible and starts the analytics
 * page, which onPause ends. onClick requires a logged-in user (non-null with a non-empty id) for
 * four shortcuts, and a network check for three of those. When a check fails, it shows loginlog's
 * dialog or a network toast. Two shortcuts switch tabs in HomeFragment's shared radio group
 * instead of opening a new screen.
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
import android.widget.ImageView;
import android.widget.Toast;

import com.elletra.activity.CarListActivity;
import com.elletra.activity.FeedbackActivity;
import com.elletra.activity.HomeFragment;
import com.elletra.activity.LoginActivity;
import com.elletra.activity.MyApp;
import com.elletra.activity.R;
import com.elletra.entity.User;
import com.umeng.analytics.MobclickAgent;

public class Home_Fragment extends BaseFragment implements View.OnClickListener {

	// 首页fragment
	private View root;
	private MyApp myApp;
	private ImageView iv_ksfh, iv_fankui, iv_jzzc, iv_hd, iv_tel;
	/**
	 * Refreshed on every onResume. In onClick, a null user or an empty id counts as logged out.
	 */
	private User user = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.activity_home, null);
		InitView();
		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("Home_Fragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The user is read here rather than once in onCreateView, so a login or logout done in
		// another screen is picked up when this page comes back.
		myApp = (MyApp) getActivity().getApplication();
		user = myApp.getCurrentUser();
		MobclickAgent.onPageStart("Home_Fragment");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_ksfh:
			// Network is checked before login, so an offline user sees the toast rather than the
			// login prompt.
			if (isNetWork(getActivity())) {
				if (user != null && !"".equals(user.getUserId())) {
					// Switches to the goods tab through the static radio group held by
					// HomeFragment instead of starting an activity. That group must already exist
					// when this runs.
					HomeFragment.radioGroup.check(R.id.radio_goods);
					MobclickAgent.onEvent(getActivity(), "Home_Fragment",
							"fahuo");
				} else {
					loginlog();
				}
			} else {
				Toast.makeText(getActivity(), "网络异常！", 2000).show();
			}
			break;
		case R.id.iv_fankui:
			// Feedback requires a login but has no network check, unlike the other gated
			// shortcuts.
			if (user != null && !"".equals(user.getUserId())) {
				Intent intent_fankui = new Intent(getActivity(),
						FeedbackActivity.class);
				startActivity(intent_fankui);
				MobclickAgent.onEvent(getActivity(), "Home_Fragment",
						"feedback");
			} else {
				loginlog();
			}

			break;
		case R.id.iv_jzzc:
			if (isNetWork(getActivity())) {
				if (user != null && !"".equals(user.getUserId())) {
					Intent intent_jzzc = new Intent(getActivity(),
							CarListActivity.class);
					startActivity(intent_jzzc);
					MobclickAgent.onEvent(getActivity(), "Home_Fragment",
							"zhaoche");
				} else {
					loginlog();
				}
			} else {
				Toast.makeText(getActivity(), "网络异常！", 2000).show();
			}
			break;
		case R.id.iv_hd:
			if (isNetWork(getActivity())) {
				if (user != null && !"".equals(user.getUserId())) {
					HomeFragment.radioGroup.check(R.id.radio_order);
					MobclickAgent.onEvent(getActivity(), "Home_Fragment",
							"huodan");
				} else {
					loginlog();
				}
			} else {
				Toast.makeText(getActivity(), "网络异常！", 2000).show();
			}
			break;
		case R.id.iv_tel:
			// The call shortcut needs neither a login nor a network check. ACTION_CALL dials
			// directly, which on Android requires the CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:4000000000"));
			startActivity(intent);
			MobclickAgent.onEvent(getActivity(), "Home_Fragment", "tel");
			break;
		default:
			break;
		}
	}

	private void InitView() {
		iv_ksfh = (ImageView) root.findViewById(R.id.iv_ksfh);
		iv_fankui = (ImageView) root.findViewById(R.id.iv_fankui);
		iv_jzzc = (ImageView) root.findViewById(R.id.iv_jzzc);
		iv_hd = (ImageView) root.findViewById(R.id.iv_hd);
		iv_tel = (ImageView) root.findViewById(R.id.iv_tel);

		iv_ksfh.setOnClickListener(this);
		iv_fankui.setOnClickListener(this);
		iv_jzzc.setOnClickListener(this);
		iv_hd.setOnClickListener(this);
		iv_tel.setOnClickListener(this);
	}

	/**
	 * Asks whether to log in. Confirming starts LoginActivity with request code 33, so its result
	 * comes back to this fragment. Each button records its own analytics event, login_1 or
	 * login_0. Calling show on the builder both creates and displays the dialog.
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
								startActivityForResult(intent_login, 33);
								dialog.cancel();
								MobclickAgent.onEvent(getActivity(),
										"Home_Fragment", "login_1");
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								MobclickAgent.onEvent(getActivity(),
										"Home_Fragment", "login_0");
							}
						}).create();
		alertbBuilder.show();
	}

}
