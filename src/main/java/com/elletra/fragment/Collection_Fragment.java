/*
 * Shows a two-tab list screen. onCreateView inflates the layout, and initView binds the two tab
 * labels, their two content panels and a pull list for each. initView also makes the fragment the
 * click listener for both labels. onClick sends a label click to showTab0 or showTab1, which
 * highlight the chosen label, grey the other and show only its panel. No tab is selected in code
 * before the first click, so the starting state is whatever the layout declares.
 */
package com.elletra.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ab.view.pullview.AbPullListView;
import com.elletra.activity.R;

public class Collection_Fragment extends BaseFragment implements View.OnClickListener{
	/**
	 * 我的收藏
	 */
	private View root;
	private TextView tv_collection_0,tv_collection_1;
	private LinearLayout ll_collection_tab0,ll_collection_tab1;
	private AbPullListView lv_collection_0,lv_collection_1;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so root is a standalone view that is returned
		// to the framework. initView must run after this because it looks up every child inside
		// root.
		root=inflater.inflate(R.layout.activity_collection,null);
		initView();
		return root;
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onClick(View v) {
		// Only the two labels are registered with this listener, so any other id falls through to
		// default and does nothing.
		switch (v.getId()) {
		case R.id.tv_collection_0:
			showTab0();
			break;
		case R.id.tv_collection_1:
			showTab1();
			break;
		default:
			break;
		}
	}
	private void initView(){
		tv_collection_0=(TextView) root.findViewById(R.id.tv_collection_0);
		tv_collection_1=(TextView) root.findViewById(R.id.tv_collection_1);
		ll_collection_tab0=(LinearLayout) root.findViewById(R.id.ll_collection_tab0);
		ll_collection_tab1=(LinearLayout) root.findViewById(R.id.ll_collection_tab1);
		lv_collection_0=(AbPullListView) root.findViewById(R.id.lv_collection_0);
		lv_collection_1=(AbPullListView) root.findViewById(R.id.lv_collection_1);
		
		tv_collection_0.setOnClickListener(this);
		tv_collection_1.setOnClickListener(this);
	}
	/**
	 * The two show methods mirror each other: each sets both labels and both panels so that
	 * exactly one panel is visible. Keep their colour and visibility pairs in step when either one
	 * changes.
	 */
	private void showTab0(){
		tv_collection_0.setBackgroundResource(R.color.bee_yellow);
		tv_collection_1.setBackgroundResource(R.color.bee_grey);
		ll_collection_tab0.setVisibility(View.VISIBLE);
		ll_collection_tab1.setVisibility(View.GONE);
	}
	private void showTab1(){
		tv_collection_0.setBackgroundResource(R.color.bee_grey);
		tv_collection_1.setBackgroundResource(R.color.bee_yellow);
		ll_collection_tab0.setVisibility(View.GONE);
		ll_collection_tab1.setVisibility(View.VISIBLE);
	}
}
