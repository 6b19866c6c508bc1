/*
 * Registers and logs in a user directly through the server URLs and gives it one favourite, then
 * logs in through LoginActivity, opened from the mine tab's dialog. An empty form, a wrong
 * password and the right password are tried in turn. Success must finish the screen, set MyApp's
 * current user, store the user locally and copy the server favourite into the local table. workers
 * and workersEnd bracket the two network attempts.
 */
package com.elletra;

import static com.elletra.AppRunner.waitFor;
import static com.elletra.AppRunner.workers;
import static com.elletra.AppRunner.workersEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.elletra.activity.HomeFragment;
import com.elletra.activity.LoginActivity;
import com.elletra.activity.MyApp;
import com.elletra.activity.R;
import com.elletra.db.DBManager;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in from the mine tab's prompt. */
@RunWith(AppRunner.class)
public class LoginTest {

	@Test
	public void logsInStoresTheUserAndFetchesFavourites() throws Exception {
		WebUtitle.doGet(Consts.URL_REGIST + "Tel=13300000001&Password=secret");
		// The Id in the login response is what MyApp's current user must later report.
		String id = new JSONObject(WebUtitle.doGet(Consts.URL_LOGIN + "Tel=13300000001&Password=secret")).getString("Id");
		WebUtitle.doGet(Consts.URL_AddCollect + "&CollectID=2&UserID=" + id + "&IsCollect=1");

		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		HomeFragment.radioGroup.check(R.id.radio_mine);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The mine tab's positive button starts LoginActivity for a result.
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

		// With both fields empty the tap toasts 输入为空！.
		login.findViewById(R.id.bt_login).performClick();
		assertEquals("输入为空！", ShadowToast.getTextOfLatestToast());

		// Worker count before the first network attempt, passed to workersEnd at the end.
		int before = workers(LoginActivity.class);
		((EditText) login.findViewById(R.id.et_username)).setText("13300000001");
		((EditText) login.findViewById(R.id.et_pswd)).setText("wrong");
		login.findViewById(R.id.bt_login).performClick();
		waitFor(() -> "登录失败！".equals(ShadowToast.getTextOfLatestToast()));

		((EditText) login.findViewById(R.id.et_pswd)).setText("secret");
		login.findViewById(R.id.bt_login).performClick();
		waitFor(login::isFinishing);
		MyApp app = (MyApp) login.getApplication();
		assertEquals(id, app.getCurrentUser().getUserId());
		DBManager mgr = new DBManager(login);
		assertEquals("13300000001", mgr.checkUser().getTel());
		// Favourites may arrive after the screen finishes, so the local table is polled until car
		// 2 appears; checkAllCollect may return null before then.
		waitFor(() -> mgr.checkAllCollect() != null && mgr.checkAllCollect().contains("2"));
		mgr.closeDB();
		// showedToast looks through every toast shown, so later toasts do not hide this one.
		assertTrue(ShadowToast.showedToast("登录成功！"));
		workersEnd(LoginActivity.class, before); // both attempts' threads end
	}
}
