/*
 * Robolectric tests for the main screen, plus static helpers that the other test classes import.
 * Each test starts MainActivity through controller() and drives it with view clicks and with
 * buttons of the newest AlertDialog. It then reads back views, the app_prefs file and the intents
 * the shadow activity recorded. Shown bitmaps are traced to their source through the shadows'
 * created-from links, and pictures are real PNG files in a temporary folder, so decoding reads
 * real bounds.
 */
package de.lanrotro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static ActivityController<MainActivity> controller() {
		// Built like the home screen's start intent, with the main action and the launcher
		// category, so the activity gets what a real start delivers.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("de.lanrotro.fakecall", MainActivity.class.getName());
		// setup() runs create, start, postCreate, resume and visible, so the returned screen is
		// fully shown.
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	static MainActivity launch() {
		return controller().get();
	}

	static SharedPreferences appPrefs() {
		// The same private file the activity writes caller data and start counters to.
		return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of the dialog shown last. */
	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling after the click lets work the button posted run before the caller asserts.
		idle();
	}

	static Bitmap shownBitmap(Activity activity, int id) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}

	/** The resource a bitmap that the code scaled with createScaledBitmap was decoded from. */
	static int sourceResId(Activity activity, int id) {
		return shadowOf(shadowOf(shownBitmap(activity, id)).getCreatedFromBitmap()).getCreatedFromResId();
	}

	static String sourcePath(Activity activity, int id) {
		// The shown bitmap's shadow names the bitmap it was scaled from, and that bitmap's shadow
		// names the path given to BitmapFactory.decodeFile.
		return shadowOf(shadowOf(shownBitmap(activity, id)).getCreatedFromBitmap()).getCreatedFromPath();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean pressBack(Activity activity) {
		// Calls onKeyDown directly with a back key-down event, so only the activity's own key
		// handling runs. The return value tells whether it consumed the key.
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** A real PNG file, as a gallery or the saved caller picture holds it. */
	static String picture(TemporaryFolder folder, String name) throws Exception {
		File file = folder.newFile(name);
		// An all-black 600x400 RGB image; ImageIO writes genuine PNG bytes that BitmapFactory can
		// measure and decode.
		ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.getAbsolutePath();
	}

	@Test
	public void startShowsDefaultCallerAndNavButtons() {
		MainActivity activity = launch();

		assertEquals(activity.getString(R.string.default_callername), text(activity, R.id.etCallerName));
		assertEquals(activity.getString(R.string.default_callerphone), text(activity, R.id.etCallerPhone));
		// Every image on the screen was decoded from a drawable resource and then scaled, which is
		// the chain sourceResId follows.
		assertEquals(R.drawable.contact_default_light, sourceResId(activity, R.id.ivCallerPicture));
		assertEquals(R.drawable.icon_android_border, sourceResId(activity, R.id.ivNavMoreGames));
		assertEquals(R.drawable.icon_phone_border, sourceResId(activity, R.id.ivNavFakeCall));
		assertEquals(R.drawable.icon_settings_border, sourceResId(activity, R.id.ivNavSettings));
		assertEquals(R.drawable.icon_power_border, sourceResId(activity, R.id.ivNavExit));
	}

	@Test
	public void callerDataIsSavedOnPauseAndShownOnNextStart() {
		// Two rounds, the second with a plus sign and spaces, show that the stored text replaces
		// the previous run's value and is kept exactly as typed.
		String[][] entries = { { "Alice", "0301234" }, { "Bob", "+44 20 7946" } };
		for (String[] entry : entries) {
			ActivityController<MainActivity> controller = controller();
			MainActivity activity = controller.get();
			((EditText) activity.findViewById(R.id.etCallerName)).setText(entry[0]);
			((EditText) activity.findViewById(R.id.etCallerPhone)).setText(entry[1]);
			// Destroying the activity makes the next launch a fresh instance, which has to read
			// the values back from app_prefs.
			controller.pause().stop().destroy();

			assertEquals(entry[0], appPrefs().getString("callerName", null));
			assertEquals(entry[1], appPrefs().getString("callerPhone", null));
			MainActivity next = launch();
			assertEquals(entry[0], text(next, R.id.etCallerName));
			assertEquals(entry[1], text(next, R.id.etCallerPhone));
		}
	}

	/** The gallery's answer to the pick, delivered while MainActivity is stopped, as on a device. */
	private static void pick(ActivityController<MainActivity> controller, int resultCode, Uri uri) {
		MainActivity activity = controller.get();
		activity.findViewById(R.id.ivCallerPicture).performClick();
		// Tapping the picture opens a choice dialog, and its positive button starts the gallery
		// pick checked below.
		click(AlertDialog.BUTTON_POSITIVE);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		assertEquals("image/*", request.getType());

		controller.pause().stop();
		// The uri is sent as data for both OK and CANCELED results, so a cancelled pick still
		// carries a picture that the activity must ignore.
		shadowOf(activity).receiveResult(request, resultCode, new Intent().setData(uri));
		controller.restart().resume();
	}

	/**
	 * Registered under the media store authority, it answers every query with one row whose DATA
	 * column holds path; MyHelper.getFilename reads that column for content Uris.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static, so the test can set it before the provider instance exists.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void galleryPickShowsAndSavesThePicture() throws Exception {
		// From here on, any content Uri with the media authority reaches MediaProvider, whatever
		// its path.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		MediaProvider.path = picture(folder, "content.png");
		String file = picture(folder, "file.png");
		ActivityController<MainActivity> controller = controller();
		MainActivity activity = controller.get();

		// First a content Uri, resolved through the provider, then a file Uri, read as a plain
		// path. Each must be shown and, after pause, stored under callerPicture.
		pick(controller, Activity.RESULT_OK, Uri.parse("content://media/external/images/media/7"));
		assertEquals(MediaProvider.path, sourcePath(activity, R.id.ivCallerPicture));
		controller.pause();
		assertEquals(MediaProvider.path, appPrefs().getString("callerPicture", null));

		pick(controller, Activity.RESULT_OK, Uri.fromFile(new File(file)));
		assertEquals(file, sourcePath(activity, R.id.ivCallerPicture));
		controller.pause();
		assertEquals(file, appPrefs().getString("callerPicture", null));
	}

	@Test
	public void cancelledPickKeepsThePictureAndDefaultClearsIt() throws Exception {
		String file = picture(folder, "file.png");
		ActivityController<MainActivity> controller = controller();
		MainActivity activity = controller.get();
		pick(controller, Activity.RESULT_OK, Uri.fromFile(new File(file)));

		// A cancelled result that carries a different picture must leave the earlier one shown.
		pick(controller, Activity.RESULT_CANCELED, Uri.fromFile(new File(picture(folder, "other.png"))));
		assertEquals(file, sourcePath(activity, R.id.ivCallerPicture));

		activity.findViewById(R.id.ivCallerPicture).performClick();
		// The neutral button resets the image to the default contact drawable, and after pause the
		// stored path is removed rather than kept.
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(R.drawable.contact_default_light, sourceResId(activity, R.id.ivCallerPicture));
		controller.pause();
		assertNull(appPrefs().getString("callerPicture", null));
	}

	@Test
	public void tenthStartAsksForRatingAndYesOpensTheStore() {
		// Nine earlier starts make this launch the tenth. appStartFirst at 1000 checks that the
		// first-start stamp is not overwritten.
		appPrefs().edit().putInt("appStartCounter", 9).putInt("appStartFirst", 1000).commit();
		MainActivity activity = launch();

		assertEquals(activity.getString(R.string.dialog_ratemarket_question),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(activity.getString(R.string.app_marketlink), store.getDataString());

		assertEquals(10, appPrefs().getInt("appStartCounter", 0));
		assertEquals(1000, appPrefs().getInt("appStartFirst", 0));
		// The last-start stamp is in seconds; 60 s of slack covers the test's run time.
		assertTrue(appPrefs().getInt("appStartLast", 0) >= System.currentTimeMillis() / 1000 - 60);
	}

	@Test
	public void ratePromptOnlyOnEveryTenthStartAndNoJustCloses() {
		// A count of 19 makes this the 20th start, another multiple of ten.
		appPrefs().edit().putInt("appStartCounter", 19).commit();
		MainActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// other starts: the first ever (time kept) and the 11th
		for (int before : new int[] { 0, 10 }) {
			ShadowAlertDialog.reset();
			// appLastNewMsg is set to now, so the new-apps dialog, which compares the feed time
			// with this stamp, stays out of the dialog check.
			appPrefs().edit().putInt("appStartCounter", before).putInt("appLastNewMsg", (int) (System.currentTimeMillis() / 1000)).commit();
			launch();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(before + 1, appPrefs().getInt("appStartCounter", 0));
		}
		assertNotEquals(0, appPrefs().getInt("appStartFirst", 0));
	}

	@Test
	public void exitButtonYesOpensMoreAppsToQuit() {
		MainActivity activity = launch();
		activity.findViewById(R.id.ivNavExit).performClick();
		assertEquals(activity.getString(R.string.dialog_quitapp),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		click(AlertDialog.BUTTON_POSITIVE);
		Intent more = shadowOf(activity).getNextStartedActivity();
		assertEquals(MoreGamesActivity.class.getName(), more.getComponent().getClassName());
		// Yes starts MoreGamesActivity with the QuitApp flag and finishes the main screen at the
		// same time.
		assertTrue(more.getBooleanExtra("QuitApp", false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOpensQuitDialogWhereCancelStaysAndNoThanksFinishes() {
		MainActivity activity = launch();
		pressBack(activity);
		// In the quit dialog, negative keeps the screen open, while neutral finishes it without
		// starting another screen.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		pressBack(activity);
		click(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
