/*
 * Runs a local JDK HttpServer that serves the stub feed file from disk and counts the requests it
 * answers. Each test then launches MainActivity and waits for the new-apps check: first the worker
 * thread's request, then the main-thread post. The counter shows whether a launch fetched at all,
 * and the appLastNewMsg stamp in app_prefs shows whether onFeed ran.
 */
package de.lanrotro.fakecall;

import static de.lanrotro.fakecall.MainActivityTest.appPrefs;
import static de.lanrotro.fakecall.MainActivityTest.click;
import static de.lanrotro.fakecall.MainActivityTest.idle;
import static de.lanrotro.fakecall.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/** MainActivity's new-apps check against the stub feed, served on localhost:8080 as app_newjson names it. */
@RunWith(RobolectricTestRunner.class)
public class NewAppsTest {

	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();
	private byte[] feed;

	@Before
	public void serve() throws Exception {
		// Read before each test so that a test can replace the bytes before launching, as the
		// not-JSON test does.
		feed = Files.readAllBytes(Paths.get("stubs/newapps.json"));
		// Bound to the loopback address on a fixed port, so stop() must release it before the next
		// test binds again.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/newapps.json", exchange -> {
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
			// Counted only after the body is written and the exchange closed, so reaching the
			// wanted count means the whole response was sent.
			requests.incrementAndGet();
		});
		server.start();
		// the second start, the first on which the check runs
		appPrefs().edit().putInt("appStartCounter", 1).commit();
	}

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	/** Lets the checker's thread answer, then runs what it posted to the main thread. */
	private void await(int wantedRequests) throws InterruptedException {
		// Polls up to 100 times at 20 ms, about 2 s, for the request. The extra 300 ms lets the
		// worker parse and post before idle runs the post. When the count is never reached, as
		// with the server stopped, the wait simply times out.
		for (int i = 0; i < 100 && requests.get() < wantedRequests; i++) Thread.sleep(20);
		Thread.sleep(300);
		idle();
	}

	@Test
	public void feedShowsItsDialogOnceADayAndYesOpensItsLink() throws Exception {
		MainActivity activity = launch();
		await(1);

		JSONObject json = new JSONObject(new String(feed, "UTF-8"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(json.getString("title"), shadowOf(dialog).getTitle().toString());
		assertEquals(json.getString("message"), shadowOf(dialog).getMessage().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(json.getString("link"), open.getDataString());
		// onFeed stored the current time in seconds; 60 s of slack covers run time.
		assertTrue(appPrefs().getInt("appLastNewMsg", 0) >= System.currentTimeMillis() / 1000 - 60);

		ShadowAlertDialog.reset();
		launch();
		await(2);
		// The second launch sends no request at all, so the repeat is stopped before fetching
		// rather than by onFeed's time comparison.
		assertEquals(1, requests.get());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void feedThatIsNotJsonOrCannotBeFetchedShowsNothing() throws Exception {
		// Served with status 200 but not JSON, so the JSONObject constructor throws, onFeed never
		// runs and the stamp stays 0.
		feed = "<html>not json</html>".getBytes("UTF-8");
		launch();
		await(1);
		assertEquals(1, requests.get());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, appPrefs().getInt("appLastNewMsg", 0));

		// With the server gone the connection fails with an IOException, which is only logged, so
		// again no dialog appears and no stamp is written.
		server.stop(0);
		server = null;
		launch();
		await(2);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, appPrefs().getInt("appLastNewMsg", 0));
	}
}
