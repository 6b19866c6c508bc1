/*
 * Shows the saved addresses from the local database in a list, and works in two modes chosen by
 * the "update" intent extra. Without it, tapping a row hands that row's province, city and detail
 * strings back to the caller as the activity result and closes the screen. With it, a long press
 * asks whether to delete the row; on confirm the row is removed from the database, the list is
 * re-read and a new adapter is bound. The list is loaded in onCreate before the views are built,
 * because the adapter is constructed from it. Each database access opens the connection and closes
 * it again before returning.
 */
package com.elletra.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elletra.adapter.AddressAdapter;
import com.elletra.db.DBManager;
import com.elletra.entity.Address;
import com.elletra.entity.User;

import java.util.List;

/**
 * 常用地址
 */
public class AddressActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back, iv_title_right;
	private TextView tv_title_middle;
	/**
	 * Static, so every instance shares it; onCreate reloads it from the application's current
	 * user, and onActivityResult changes its password.
	 */
	static User user = null;
	private MyApp myApp;
	private List<Address> list;
	private ListView lv_address;
	private AddressAdapter adapter_address;
	private DBManager db;
	private DBManager mgr;
	/**
	 * Only the exact string "update" turns on delete mode; null or any other value means select
	 * mode.
	 */
	private String update;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);
		update = getIntent().getStringExtra("update");
		// Two separate managers are kept: db reads the list in getAddress, and mgr handles deletes
		// in deleteaddress.
		mgr = new DBManager(this);
		myApp = (MyApp) getApplication();
		user = myApp.getCurrentUser();
		db = new DBManager(this);
		// Must run before initview, which hands the loaded list to the adapter.
		getAddress();
		initview();
	}

	private void initview() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title_middle = (TextView) findViewById(R.id.tv_title_middle);
		iv_title_right = (ImageView) findViewById(R.id.iv_title_right);
		iv_back.setBackgroundResource(R.drawable.fanhui);
		iv_back.setVisibility(View.VISIBLE);
		tv_title_middle.setText("常用地址");
		iv_title_right.setVisibility(View.INVISIBLE);
		lv_address = (ListView) findViewById(R.id.lv_address);
		adapter_address = new AddressAdapter(this, list, user);
		lv_address.setAdapter(adapter_address);
		lv_address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Select mode only: the tapped row's three fields go back under the keys sheng,
				// shi and detail.
				if (!"update".equals(update)) {
					Intent intent = new Intent();
					intent.putExtra("sheng", list.get(position).getSheng());
					intent.putExtra("shi", list.get(position).getShi());
					intent.putExtra("detail", list.get(position).getDetail());
					AddressActivity.this.setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		lv_address.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Delete mode only; returning false leaves the long press unconsumed.
				if ("update".equals(update)) {
					deletelog(list.get(position).getSheng(), list.get(position)
							.getShi(), list.get(position).getDetail(), position);
				}
				return false;
			}
		});
		iv_back.setOnClickListener(this);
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

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Reads every saved address into list through db and shows the count as a short toast, for
	 * example "3" for three rows, then closes the connection.
	 */
	private void getAddress() {
		try {
			db.openDatabase();
			list = db.checkAllAddress();
			Toast.makeText(this, String.valueOf(list.size()), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			db.closeDB();
		}
		if (db != null) {
			db.closeDB();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 100 carries a new password under "newpswd"; it is written into the shared
		// user and passed back to the application object.
		case 100:
			if (resultCode == RESULT_OK) {
				String newpswd = data.getStringExtra("newpswd");
				user.setPassword(newpswd);
				myApp.setUser(user);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 选择是否删除常用地址对话框 （删除）
	 */
	private void deletelog(final String sheng, final String shi,
			final String detail, final int position) {
		AlertDialog.Builder alertbBuilder = new AlertDialog.Builder(this);
		alertbBuilder
				.setTitle("提示")
				.setMessage("是否删除？")
				.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// After the delete the list is read again from the database into a
								// new list, shown through a new adapter.
								deleteaddress(sheng, shi, detail);
								getAddress();
								lv_address.setAdapter(adapter_address = new AddressAdapter(AddressActivity.this, list, user));
							}
						})
				.setNegativeButton("取消",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create();
		alertbBuilder.show();
	}

	/**
	 * 删除常用地址
	 */
	private void deleteaddress(String sheng, String shi, String detail) {
		try {
			mgr.openDatabase();
			mgr.deleteAddress(sheng, shi, detail);
		} catch (Exception e) {
			mgr.closeDB();
		}
		if (mgr != null) {
			mgr.closeDB();
		}
	}
}
