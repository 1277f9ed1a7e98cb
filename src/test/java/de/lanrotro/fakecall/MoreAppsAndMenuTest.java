/*
 * Robolectric tests for the more-apps web screen and for the options menu that the main, timer
 * settings and about screens share. The menu is built with RoboMenu and driven by calling the
 * activity's own callbacks. Each started intent is then read from the shadow activity.
 */
package de.lanrotro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsAndMenuTest {

	@Test
	public void moreAppsButtonOpensThePageAndALoadErrorShowsTheOfflinePage() {
		MainActivity main = MainActivityTest.launch();
		main.findViewById(R.id.ivNavMoreGames).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MoreGamesActivity.class.getName(), intent.getComponent().getClassName());

		MoreGamesActivity more = Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get();
		WebView browser = (WebView) more.findViewById(R.id.wvBrowser);
		// The page loaded first is the URL held in a string resource.
		assertEquals(more.getString(R.string.app_moreappsbydeveloper), shadowOf(browser).getLastLoadedUrl());

		// Fires the installed WebViewClient's error callback for the loaded page. The code and
		// description are passed through, and the test only needs the callback to run.
		shadowOf(browser).getWebViewClient().onReceivedError(browser, -2, "host lookup", shadowOf(browser).getLastLoadedUrl());
		// After a failed load the view switches to the bundled offline page in the app's assets
		// and shows the offline toast.
		assertEquals("file:///android_asset/html/offline.html", shadowOf(browser).getLastLoadedUrl());
		assertEquals(more.getString(R.string.app_moreappsbydeveloper_offline), ShadowToast.getTextOfLatestToast());

		// When the screen is opened normally, back finishes it.
		MainActivityTest.pressBack(more);
		assertTrue(more.isFinishing());
	}

	@Test
	public void backOnMoreAppsOpenedToQuitIsLeftToTheSystem() {
		Intent intent = new Intent().putExtra("QuitApp", true);
		MoreGamesActivity more = Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get();
		MainActivityTest.pressBack(more);
		// With QuitApp set, back does not finish the screen from within onKeyDown.
		assertFalse(more.isFinishing());
	}

	/** Picks an item of the menu the activity inflates, as the menu panel does. */
	private static Intent select(Activity activity, int itemId) {
		Menu menu = new RoboMenu(activity);
		// Both callbacks must return true: onCreateOptionsMenu to show the menu and
		// onOptionsItemSelected to claim the item.
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onOptionsItemSelected(menu.findItem(itemId)));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void menuSharesRatesAndOpensMoreAppsOnEveryScreen() {
		Activity[] screens = {
				MainActivityTest.launch(),
				Robolectric.buildActivity(TimerSettingsActivity.class).setup().get(),
				Robolectric.buildActivity(AboutActivity.class).setup().get() };
		for (Activity screen : screens) {
			Intent chooser = select(screen, R.id.menu_sharefriends);
			// Share wraps an ACTION_SEND plain-text intent in a chooser; the subject and text come
			// from string resources.
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, share.getAction());
			assertEquals("text/plain", share.getType());
			assertEquals(screen.getString(R.string.share_app_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals(screen.getString(R.string.app_sharelink), share.getStringExtra(Intent.EXTRA_TEXT));

			Intent rate = select(screen, R.id.menu_rateapp);
			// Rate opens the market link string as a VIEW intent.
			assertEquals(Intent.ACTION_VIEW, rate.getAction());
			assertEquals(screen.getString(R.string.app_marketlink), rate.getDataString());

			Intent more = select(screen, R.id.menu_moreapps);
			assertEquals(MoreGamesActivity.class.getName(), more.getComponent().getClassName());
		}
	}
}
