package com.elletra;

import static com.elletra.AppRunner.waitFor;
import static com.elletra.AppRunner.workers;
import static com.elletra.AppRunner.workersEnd;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elletra.activity.*;
import com.elletra.db.DBManager;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Register, forgot password (both from the login screen) and the web page screen. */
@RunWith(AppRunner.class)
public class AccountTest {

	private LoginActivity login;
	private Activity screen;

	/** Opens the screen from the login screen's button, types the phone, asks for the code and reads the SMS. */
	private String askCode(int button, Class<? extends Activity> type, int phone, int get, String tel) {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(button).performClick();
		screen = Robolectric.buildActivity(type, shadowOf(login).getNextStartedActivity()).setup().get();
		type(phone, "1390000");
		screen.findViewById(get).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("手机号码"));
		type(phone, tel);
		screen.findViewById(get).performClick();
		SharedPreferences sp = screen.getSharedPreferences("yanzhengma", 0);
		waitFor(() -> tel.equals(sp.getString("tel", "")));
		return sp.getString("code", "");
	}

	/** Types the texts into the fields, taps the button and returns the toast. */
	private String submit(int button, int[] ids, String... texts) {
		for (int i = 0; i < ids.length; i++) {
			type(ids[i], texts[i]);
		}
		screen.findViewById(button).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private void type(int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	private int look() {
		return shadowOf(screen.findViewById(R.id.bt_regist).getBackground()).getCreatedFromResId();
	}

	@Test
	public void registersAndLogsIn() {
		String code = askCode(R.id.bt_zhuce, RegistActivity.class, R.id.et_phonenum, R.id.tv_get, "13900000010");
		assertEquals("完成", ((TextView) screen.findViewById(R.id.bt_regist)).getText().toString());
		assertFalse(screen.findViewById(R.id.bt_regist).isEnabled());
		assertEquals(R.drawable.wancheng_0, look());
		((CheckBox) screen.findViewById(R.id.cb_ok)).setChecked(true);
		assertTrue(screen.findViewById(R.id.bt_regist).isEnabled());
		assertEquals(R.drawable.wancheng, look());
		submit(R.id.bt_regist, new int[] { R.id.et_get, R.id.et_setpswd }, code, "newpw");
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(HomeFragment.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ShadowToast.showedToast("注册成功") && ShadowToast.showedToast("登录成功！"));
		assertEquals("13900000010", ((MyApp) screen.getApplication()).getCurrentUser().getTel());
		assertEquals("13900000010", new DBManager(screen).checkUser().getTel());
	}

	@Test
	public void registerRefusesBadInput() {
		WebUtitle.doGet(Consts.URL_REGIST + "Tel=13900000011&Password=old");
		String code = askCode(R.id.bt_zhuce, RegistActivity.class, R.id.et_phonenum, R.id.tv_get, "13900000011");
		CheckBox box = (CheckBox) screen.findViewById(R.id.cb_ok);
		box.setChecked(true);
		box.setChecked(false);
		assertFalse(screen.findViewById(R.id.bt_regist).isEnabled());
		assertEquals(R.drawable.wancheng_0, look());
		box.setChecked(true);
		int[] ids = { R.id.et_get, R.id.et_setpswd };
		assertEquals("验证码有误！", submit(R.id.bt_regist, ids, code + "1", "pw"));
		assertEquals("输入不能为空！", submit(R.id.bt_regist, ids, code, ""));
		submit(R.id.bt_regist, ids, code, "pw");
		waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(screen).peekNextStartedActivity());

		screen.findViewById(R.id.tv_xieyi).performClick();
		Intent web = shadowOf(screen).getNextStartedActivity();
		assertEquals(MyWebView.class.getName(), web.getComponent().getClassName());
		assertEquals("http://app.example/AppUser/Index.aspx", web.getStringExtra("url"));
	}

	@Test
	public void resetsThePasswordAndLogsInWithIt() {
		WebUtitle.doGet(Consts.URL_REGIST + "Tel=13900000020&Password=forgotten");
		int before = workers(GetPSWDActivity.class);
		String code = askCode(R.id.tv_wjmm, GetPSWDActivity.class, R.id.et_usertel, R.id.tv_yzm, "13900000020");
		int[] ids = { R.id.et_yzm, R.id.et_newpswd, R.id.et_newpswd2 };
		assertEquals("输入不能为空", submit(R.id.tv_ok, ids, code, "fresh1", ""));
		assertEquals("两次密码输入不一致", submit(R.id.tv_ok, ids, code, "fresh1", "fresh2"));
		assertEquals("验证码有误！", submit(R.id.tv_ok, ids, code + "0", "fresh1", "fresh1"));
		assertFalse(screen.isFinishing());
		submit(R.id.tv_ok, ids, code, "fresh 1&+#", "fresh 1&+#");
		waitFor(screen::isFinishing);
		assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());
		workersEnd(GetPSWDActivity.class, before); // the code's and the reset's threads end

		((TextView) login.findViewById(R.id.et_username)).setText("13900000020");
		((TextView) login.findViewById(R.id.et_pswd)).setText("fresh 1&+#");
		login.findViewById(R.id.bt_login).performClick();
		waitFor(login::isFinishing);
		assertEquals("13900000020", ((MyApp) login.getApplication()).getCurrentUser().getTel());
	}

	@Test
	public void webPageNavigatesAndDials() {
		Intent intent = new Intent().putExtra("url", " http://page.example/a ");
		MyWebView page = Robolectric.buildActivity(MyWebView.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.myweb);
		ShadowWebView shadow = shadowOf(web);
		for (String url : new String[] { "http://page.example/a", "http://page.example/b" }) {
			if (url.endsWith("b")) { // a link tapped in the page
				assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, url));
			}
			waitFor(() -> url.equals(shadow.getLastLoadedUrl()));
			shadow.pushEntryToHistory(url); // as the real view records a load
		}
		page.findViewById(R.id.btn_back).performClick();
		assertEquals("http://page.example/a", web.getUrl());
		page.findViewById(R.id.btn_go).performClick();
		assertEquals("http://page.example/b", web.getUrl());
		page.findViewById(R.id.btn_refresh).performClick();
		assertEquals(1, shadow.getReloadInvocations());

		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tel:4001234567");
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL + " tel:4001234567", dial.getAction() + " " + dial.getDataString());
		assertEquals("http://page.example/b", shadow.getLastLoadedUrl());

		// Back steps back in the page first, then leaves
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("http://page.example/a", web.getUrl());
		assertFalse(page.isFinishing());
		page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(page.isFinishing());
	}
}
