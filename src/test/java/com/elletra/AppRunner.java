package com.elletra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import com.elletra.db.DBManager;
import com.elletra.entity.User;
import com.elletra.tools.Consts;
import com.elletra.tools.WebUtitle;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Robolectric, with the stand-in web service started once for the whole run and the app pointed
 * at it (Consts reads "elletra.url" once).
 */
public class AppRunner extends RobolectricTestRunner {

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		synchronized (AppRunner.class) {
			if (System.getProperty("elletra.url") == null) {
				System.setProperty("elletra.url", StubServer.start(0).url());
			}
		}
	}

	/** The text of the TextView with that id under the view. */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The text of the TextView with that id on the screen. */
	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Runs the main looper until the condition holds: network replies arrive from other threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The live threads that run code of the given screen, such as a worker left in its Looper.
	 */
	public static int workers(Class<?> screen) {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(screen.getName())) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	/** Lets a screen's worker threads end: their Looper quits once their Toasts are done. */
	public static void workersEnd(Class<?> screen, int before) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
		waitFor(() -> workers(screen) <= before);
	}

	/** Runs the step as with the network down: every HttpURLConnection request is refused. */
	public static void offline(Runnable step) {
		through(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)), null, step);
	}

	/** Runs the step and returns the addresses that HttpURLConnection requested meanwhile. */
	public static List<URI> requests(Runnable step) {
		List<URI> seen = new CopyOnWriteArrayList<>();
		through(Proxy.NO_PROXY, seen, step);
		return seen;
	}

	/** A query parameter of the address, as the web service reads it. */
	public static String param(URI uri, String name) {
		for (String pair : uri.getRawQuery().split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static void through(Proxy proxy, List<URI> seen, Runnable step) {
		ProxySelector normal = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (seen != null) {
					seen.add(uri);
				}
				return List.of(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			step.run();
		} finally {
			ProxySelector.setDefault(normal);
		}
	}

	/**
	 * A shipper registered and logged in on the stand-in, stored as the app stores a logged-in
	 * user, so that HomeFragment starts with it.
	 */
	public static User storedUser(String tel, String password) throws Exception {
		WebUtitle.doGet(Consts.URL_REGIST + "Tel=" + tel + "&Password=" + password);
		JSONObject reply = new JSONObject(
				WebUtitle.doGet(Consts.URL_LOGIN + "Tel=" + tel + "&Password=" + password));
		User user = new User();
		user.setUserId(reply.getString("Id"));
		user.setUserType(reply.getString("Usertype"));
		user.setUsername(reply.getString("UserName"));
		user.setTel(reply.getString("Tel"));
		user.setHeadImg(reply.getString("HeadImg"));
		user.setCompany(reply.getString("Company"));
		user.setUpdateTime(reply.getString("UpdateTime"));
		user.setPassword(password);
		DBManager mgr = new DBManager(RuntimeEnvironment.getApplication());
		mgr.updateUser(user);
		mgr.closeDB();
		return user;
	}
}
