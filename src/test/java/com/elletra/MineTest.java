/*
 * Drives the home activity's mine tab under Robolectric against a live backend reached through
 * WebUtitle, and checks the session, the header, the rows and the locally stored user row. Each
 * test seeds a stored user through AppRunner, builds HomeFragment and taps views. Requests started
 * for a result are taken from the shadow activity, the target screens are built from those
 * intents, and their results are delivered by hand with receiveResult, because Robolectric only
 * records a started activity and does not launch it. Background work is awaited with waitFor, and
 * the server's copy of the user is read by logging in again.
 */
package com.elletra;

import static com.elletra.AppRunner.text;
import static com.elletra.AppRunner.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletra.activity.*;
import com.elletra.db.DBManager;
import com.elletra.entity.User;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The session check, the mine tab, personal info and the stored user row. */
@RunWith(AppRunner.class)
public class MineTest {

	/**
	 * Set by start or directly by a test; tap and opened act on it.
	 */
	private HomeFragment home;
	private MyApp app;
	/**
	 * The UserInfoActivity under test; edit, done and pick read it, so a test must build it before
	 * calling them.
	 */
	private Activity info;

	/**
	 * Stores a user with password pw, builds the home activity through its full lifecycle and
	 * switches to the mine tab; the idle runs the main-looper work the tab switch posts, so the
	 * header is filled before any assert.
	 */
	private void start(String tel) throws Exception {
		AppRunner.storedUser(tel, "pw");
		home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		app = (MyApp) home.getApplication();
		HomeFragment.radioGroup.check(R.id.radio_mine);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a view of the activity and returns the request it starts (null if none). */
	private static IntentForResult tap(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Reading the next request also removes it, so each call sees only what this tap started.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	private String opened(int id) {
		Intent i = tap(home, id).intent;
		// An explicit intent is reported by its short class name, such as .UserInfoActivity; an
		// implicit one by action and data, such as the CALL action with tel:4000000000. A tap that
		// starts nothing makes tap return null, and reading .intent then throws.
		return i.getComponent() == null ? i.getAction() + " " + i.getDataString() : i.getComponent().getShortClassName();
	}

	private static JSONObject login(String tel, String pswd) throws Exception {
		// Calls the login endpoint directly, outside the app, and parses the JSON reply; tel and
		// pswd go into the query unencoded.
		return new JSONObject(WebUtitle.doGet(Consts.URL_LOGIN + "Tel=" + tel + "&Password=" + pswd));
	}

	private void done(Activity screen, IntentForResult request) {
		// Waits for the child screen to finish by itself, then hands its result code and intent to
		// info as the system would, which is what makes info refresh after the edit.
		waitFor(screen::isFinishing);
		shadowOf(info).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void aLoginElsewhereLogsOutHere() throws Exception {
		AppRunner.storedUser("13900000001", "pw");
		// This outside login comes after storedUser, so the home screen built next should treat
		// the stored login as replaced.
		login("13900000001", "pw");
		// A collection is saved first so the test can check the logout empties it.
		new DBManager(RuntimeEnvironment.getApplication()).insertCollect("3");
		home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		waitFor(() -> ((MyApp) home.getApplication()).getCurrentUser() == null);
		assertNull(HomeFragment.user);
		assertEquals("账号在其他设备上登录，请重新登录！", ShadowToast.getTextOfLatestToast());
		User row = new DBManager(home).checkUser();
		// Concatenating the three fields checks in one assert that each of them is the empty
		// string.
		assertEquals("", row.getUserId() + row.getTel() + row.getUpdateTime());
		assertTrue(new DBManager(home).checkAllCollect().isEmpty());
	}

	@Test
	public void theLatestLoginStays() throws Exception {
		User stored = AppRunner.storedUser("13900000002", "pw");
		home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		// Here waitFor serves only as a 1.5 second pause, since nothing is expected to change; the
		// asserts then check that the stored user was kept and no toast appeared.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end); // the token reply comes meanwhile
		assertEquals(stored.getUpdateTime(), ((MyApp) home.getApplication()).getCurrentUser().getUpdateTime());
		assertEquals(stored.getUserId(), HomeFragment.user.getUserId());
		assertNull(ShadowToast.getLatestToast());
		assertEquals("13900000002", new DBManager(home).checkUser().getTel());
	}

	@Test
	public void headerRowsLogOutAndCall() throws Exception {
		// Registers, logs in to get the id, then sets name and head image on the server before the
		// app starts, so the header must show those server values.
		WebUtitle.doGet(Consts.URL_REGIST + "Tel=13900000030&Password=pw");
		String id = login("13900000030", "pw").getString("Id");
		WebUtitle.doGet(Consts.URL_UpdateName + "UserID=" + id + "&UserName=王五");
		WebUtitle.doGet(Consts.URL_UpdateHeadImg + "Id=" + id + "&HeadImg=head1.png");
		start("13900000030");
		assertEquals("王五", text(home, R.id.tv_name));
		assertEquals("电话:13900000030", text(home, R.id.tv_tel));
		ImageView photo = (ImageView) home.findViewById(R.id.cover_user_photo);
		// The photo loads in the background; a bitmap height of 48 tells the decoded head1.png
		// apart from the placeholder drawable.
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() == 48); // head1.png is 64x48

		assertEquals(".UserInfoActivity", opened(R.id.ll_info));
		assertEquals(".AddressActivity", opened(R.id.ll_address));
		assertEquals(".MyCollectionActivity", opened(R.id.ll_collection));
		assertEquals(".RecommendActivity", opened(R.id.ll_tuijian));
		assertEquals(".FeedbackActivity", opened(R.id.ll_yijian));
		assertEquals(Intent.ACTION_CALL + " tel:4000000000", opened(R.id.bt_call));

		new DBManager(home).insertCollect("3");
		// Logging out is checked to reset the header to its default text and drawable, clear both
		// user references, blank the stored row and empty the collections.
		home.findViewById(R.id.ll_tuichu).performClick();
		assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
		assertEquals("请登录", text(home, R.id.tv_name));
		assertEquals(R.drawable.jibenxinxi, shadowOf(photo.getDrawable()).getCreatedFromResId());
		assertNull(app.getCurrentUser());
		assertNull(HomeFragment.user);
		assertEquals("", new DBManager(home).checkUser().getUserId());
		assertTrue(new DBManager(home).checkAllCollect().isEmpty());

		// logged out, every row asks to log in; logging in there fills the header again
		for (int row : new int[] { R.id.ll_address, R.id.ll_collection, R.id.ll_tuijian, R.id.ll_yijian, R.id.ll_info }) {
			// Logged out, each row must open a dialog instead of starting a screen, so tap returns
			// null; the dialog from the last row, ll_info, is the one confirmed below.
			assertNull(tap(home, row));
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
		// The login screen is built from the request the dialog started and is driven as a user
		// would.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
		((TextView) login.findViewById(R.id.et_username)).setText("13900000030");
		((TextView) login.findViewById(R.id.et_pswd)).setText("pw");
		login.findViewById(R.id.bt_login).performClick();
		waitFor(login::isFinishing);
		// The login screen's own result is not read; RESULT_OK is delivered to home by hand, and
		// the header must then be filled again.
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("王五", text(home, R.id.tv_name));
		assertEquals(".UserInfoActivity", opened(R.id.ll_info));
	}

	/** Edits a row through TextActivity, after trying it empty. */
	private void edit(int row, String title, String value) {
		IntentForResult request = tap(info, row);
		Activity screen = Robolectric.buildActivity(TextActivity.class, request.intent).setup().get();
		assertEquals(title, text(screen, R.id.tv_title_middle));
		// The first press has an empty field and must be refused with a toast while the screen
		// stays open.
		screen.findViewById(R.id.bt_ok).performClick();
		assertEquals("输入为空!", ShadowToast.getTextOfLatestToast());
		((TextView) screen.findViewById(R.id.et_text)).setText(" " + value + " ");
		screen.findViewById(R.id.bt_ok).performClick();
		done(screen, request);
	}

	private static String modify(Activity screen, String old, String p1, String p2) {
		((TextView) screen.findViewById(R.id.et_oldpswd)).setText(old);
		((TextView) screen.findViewById(R.id.et_newpswd)).setText(p1);
		((TextView) screen.findViewById(R.id.et_newpswd2)).setText(p2);
		// Only checks that give their toast at once can be read from the return value; the wrong
		// old password case is awaited with waitFor by the caller.
		screen.findViewById(R.id.iv_title_right).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void personalInfo() throws Exception {
		start("13900000040");
		// A freshly stored user without a name shows the default header text.
		assertEquals("用户名", text(home, R.id.tv_name));
		info = Robolectric.buildActivity(UserInfoActivity.class, tap(home, R.id.ll_info).intent).setup().get();
		assertEquals("13900000040", text(info, R.id.tv_user_phonenum));
		// Counts the activity's worker threads before the two edits so workersEnd can wait for the
		// threads they start to end.
		int before = AppRunner.workers(UserInfoActivity.class);
		// The ampersand here and the space in the company name check that values needing URL
		// encoding reach the server and the local row unchanged.
		edit(R.id.ll_user_name, "姓名", "赵六&Co");
		edit(R.id.ll_user_gongsi, "公司名称", "顺达 物流");
		assertEquals("赵六&Co/顺达 物流", text(info, R.id.tv_username) + "/" + text(info, R.id.tv_user_gongsiname));
		waitFor(() -> "赵六&Co".equals(app.getCurrentUser().getUsername()) && "顺达 物流".equals(app.getCurrentUser().getCompany()));
		User row = new DBManager(info).checkUser();
		assertEquals("赵六&Co/顺达 物流", row.getUsername() + "/" + row.getCompany());
		JSONObject server = login("13900000040", "pw");
		assertEquals("赵六&Co/顺达 物流", server.getString("UserName") + "/" + server.getString("Company"));
		AppRunner.workersEnd(UserInfoActivity.class, before); // both updates' threads end

		IntentForResult request = tap(info, R.id.ll_user_pswd);
		Activity screen = Robolectric.buildActivity(ModifyPswdActivity.class, request.intent).setup().get();
		// The order of cases follows the screen's checks: empty new password, mismatched new
		// passwords, then a wrong old password, which needs the server and leaves the screen open.
		assertEquals("输入为空!", modify(screen, "pw", "", ""));
		assertEquals("新密码输入不一致", modify(screen, "pw", "n1", "n2"));
		modify(screen, "bad", "n1", "n1");
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		modify(screen, "pw", "n1", "n1");
		done(screen, request);
		assertEquals("n1", app.getCurrentUser().getPassword());
		// The new password must work against the server, not only in the app's current user.
		assertEquals("success", login("13900000040", "n1").getString("result"));
	}

	/** Taps the avatar and the dialog's button; returns the picker request. */
	private IntentForResult pick(int button) {
		// The avatar opens a chooser dialog; the test below uses its positive button for the
		// camera and its negative button for the gallery.
		tap(info, R.id.iv_tianjia_userpic);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(info).getNextStartedActivityForResult();
	}

	@Test
	public void avatarFromCameraOrGallery() throws Exception {
		start("13900000041");
		info = Robolectric.buildActivity(UserInfoActivity.class, tap(home, R.id.ll_info).intent).setup().get();
		ImageView pic = (ImageView) info.findViewById(R.id.iv_tianjia_userpic);
		// camera: it writes to the given file, then the crop screen hands back the picture
		IntentForResult camera = pick(AlertDialog.BUTTON_POSITIVE);
		// The camera request uses code 98 and the crop that follows uses 99; the gallery pick uses
		// 99 directly, so both paths end in the same result handling.
		assertEquals(98, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera result carries no data; the activity must start the crop on the same output
		// URI it gave the camera.
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(99, crop.requestCode);
		assertEquals(output, crop.intent.getData());
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertSame(photo, ((BitmapDrawable) pic.getDrawable()).getBitmap());
		// The 40x30 cropped bitmap must have been written back to the camera's output file, so the
		// decoded height is 30.
		assertEquals(30, BitmapFactory.decodeFile(output.getPath()).getHeight());
		// The upload finishes in the background; the head image becomes a server upload URL that
		// must match the stored row and the server's login reply.
		waitFor(() -> app.getCurrentUser().getHeadImg().contains("/img/upload"));
		String url = app.getCurrentUser().getHeadImg();
		assertEquals(url, new DBManager(info).checkUser().getHeadImg());
		assertEquals(url, login("13900000041", "pw").getString("HeadImg"));

		// gallery: the picker hands back the cropped picture
		IntentForResult gallery = pick(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(99, gallery.requestCode);
		assertEquals(Intent.ACTION_PICK + " image/*", gallery.intent.getAction() + " " + gallery.intent.getType());
		Bitmap picked = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("data", picked));
		assertSame(picked, ((BitmapDrawable) pic.getDrawable()).getBitmap());
		// The gallery upload must replace the earlier URL, and the server must hold the new one.
		waitFor(() -> !url.equals(app.getCurrentUser().getHeadImg()));
		assertEquals(app.getCurrentUser().getHeadImg(), login("13900000041", "pw").getString("HeadImg"));
	}
}
