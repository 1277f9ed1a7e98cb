package de.lanrotro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static MainActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("de.lanrotro.fakecall", MainActivity.class.getName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	/** The resource a bitmap that the code scaled with createScaledBitmap was decoded from. */
	static int sourceResId(ImageView view) {
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return shadowOf(shadowOf(shown).getCreatedFromBitmap()).getCreatedFromResId();
	}

	@Test
	public void startShowsDefaultCallerAndNavButtons() {
		MainActivity activity = launch();

		assertEquals(activity.getString(R.string.default_callername), ((EditText) activity.findViewById(R.id.etCallerName)).getText().toString());
		assertEquals(activity.getString(R.string.default_callerphone), ((EditText) activity.findViewById(R.id.etCallerPhone)).getText().toString());
		assertEquals(R.drawable.contact_default_light, sourceResId((ImageView) activity.findViewById(R.id.ivCallerPicture)));
		assertEquals(R.drawable.icon_android_border, sourceResId((ImageView) activity.findViewById(R.id.ivNavMoreGames)));
		assertEquals(R.drawable.icon_phone_border, sourceResId((ImageView) activity.findViewById(R.id.ivNavFakeCall)));
		assertEquals(R.drawable.icon_settings_border, sourceResId((ImageView) activity.findViewById(R.id.ivNavSettings)));
		assertEquals(R.drawable.icon_power_border, sourceResId((ImageView) activity.findViewById(R.id.ivNavExit)));
	}
}
