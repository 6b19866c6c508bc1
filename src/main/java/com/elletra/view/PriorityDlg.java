/*
 * Shows a list of strings as a grid inside a dialog. Tapping a cell stores its index and text and
 * dismisses the dialog, and callers then read them through getPosition and getType. Until a tap,
 * position is 0 and type is null.
 */
package com.elletra.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.elletra.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PriorityDlg extends Dialog {

	private GridView dlg_grid = null;
	private Context context;
	private List<String> str = new ArrayList<String>();
	private int position;
	private String type;

	/**
	 * This constructor leaves the list empty, so the grid shows no cells.
	 */
	public PriorityDlg(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * The list is stored as given, without copying.
	 */
	public PriorityDlg(Context context, int theme, List<String> str) {
		super(context, theme);
		this.context = context;
		this.str = str;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridlayout);
		dlg_grid = (GridView) findViewById(R.id.gridview);
		SimpleAdapter priorityAdapter = new SimpleAdapter(context,
				getPriorityList(str), R.layout.grid_item,
				new String[] { "list_value" }, new int[] { R.id.itemText });
		dlg_grid.setAdapter(priorityAdapter);
		dlg_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter position indexes str directly because getPriorityList builds exactly
				// one map per string, in order.
				PriorityDlg.this.position = position;
				PriorityDlg.this.type = str.get(position);
				dismiss();
			}

		});
	}
	public int getPosition(){
		return position;
		
	}
	public String getType(){
		return type;
		
	}
	
	/**
	 * Each string goes under "list_value", the key the adapter binds to itemText; an empty list
	 * gives an empty grid.
	 */
	private List<HashMap<String, Object>> getPriorityList(List<String> str) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < str.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("list_value", str.get(i));
			list.add(map);
		}
		return list;
	}

}
