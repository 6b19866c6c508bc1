/*
 * Opens the recommend and feedback screens from the mine tab and checks their input rules and what
 * they send. Recommend builds an SMS view intent whose body depends on the chosen audience;
 * feedback sends the text to the server and closes. openFromMine stores a user, taps the row,
 * checks the started class and builds that activity; send types into a field and presses
 * bt_feedback, which both screens use as their send button.
 */
package com.elletra;

import static com.elletra.AppRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.elletra.activity.FeedbackActivity;
import com.elletra.activity.HomeFragment;
import com.elletra.activity.R;
import com.elletra.activity.RecommendActivity;

import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Recommend by SMS and send feedback, both from the mine tab's rows. */
@RunWith(AppRunner.class)
public class RecommendFeedbackTest {

	private static <T extends Activity> T openFromMine(String tel, int row, Class<T> type) throws Exception {
		AppRunner.storedUser(tel, "pw7");
		HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
		HomeFragment.radioGroup.check(R.id.radio_mine);
		shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(row).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The row must start the expected screen class, or the test fails before building it.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void send(Activity a, int edit, String text) {
		((EditText) a.findViewById(edit)).setText(text);
		a.findViewById(R.id.bt_feedback).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recommendSendsTheChosenTextBySmsOnlyToAValidNumber() throws Exception {
		RecommendActivity rec = openFromMine("18800000021", R.id.ll_tuijian, RecommendActivity.class);
		// Empty, ten digits, the 154 and 128 prefixes, and a letter must each be refused; the
		// reset before each case keeps an earlier toast from passing the check.
		for (String bad : new String[] { "", "1880000002", "15400000000", "12800000000", "1880000002a" }) {
			ShadowToast.reset();
			send(rec, R.id.et_phonenum, bad);
			assertEquals(bad, "手机号码有误", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(rec).getNextStartedActivity());
		}
		send(rec, R.id.et_phonenum, "18800000099");
		Intent sms = shadowOf(rec).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("smsto:18800000099", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("货主端"));

		// Choosing the car option switches the SMS body to the driver text, and choosing goods
		// switches it back.
		rec.findViewById(R.id.tv_recommend_car).performClick();
		send(rec, R.id.et_phonenum, "15900000000");
		sms = shadowOf(rec).getNextStartedActivity();
		assertEquals("smsto:15900000000", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("司机端"));
		rec.findViewById(R.id.tv_recommend_goods).performClick();
		send(rec, R.id.et_phonenum, "17700000000");
		assertTrue(shadowOf(rec).getNextStartedActivity().getStringExtra("sms_body").contains("货主端"));
	}

	@Test
	public void feedbackIsSentThenClosesAndEmptyTextIsRefused() throws Exception {
		FeedbackActivity fb = openFromMine("18800000022", R.id.ll_yijian, FeedbackActivity.class);
		// Text of only spaces counts as empty, and the button stays enabled for another try.
		send(fb, R.id.et_feedback, "   ");
		assertEquals("反馈内容不能为空！", ShadowToast.getTextOfLatestToast());
		assertTrue(fb.findViewById(R.id.bt_feedback).isEnabled());
		assertFalse(fb.isFinishing());

		List<URI> sent = AppRunner.requests(() -> {
			send(fb, R.id.et_feedback, "司机 很准时&快");
			waitFor(fb::isFinishing);
		});
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		// The request is captured and its Content parameter decoded, so the space and ampersand
		// must arrive unchanged.
		assertEquals("司机 很准时&快", AppRunner.param(sent.get(0), "Content"));
	}
}
