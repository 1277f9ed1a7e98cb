/*
 * Shows ten preset delays, from one minute to one hour, and when one is tapped it schedules a
 * repeating broadcast to AlarmReceiver through AlarmManager, then sends the task to the background
 * and finishes. Each button is a bitmap drawn at runtime by drawButton and sized from the display
 * width relative to a 1080-pixel base layout. onResume computes that scale and builds the bitmaps
 * and listeners, and onStop detaches and recycles them, so the two must stay paired. For about two
 * seconds after the activity is constructed, the back key is swallowed and button taps do nothing.
 * Lifecycle and state callbacks are forwarded to MyAdManager.
 */
package de.lanrotro.fakecall;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.lanrotro.fakecall.helper.MyAdManager;
import de.lanrotro.fakecall.helper.MyHelper;

public class TimerSettingsActivity extends Activity {

	/**
	 * Tag used by every log call in this activity; its value is the package name.
	 */
	private static final String APP_TAG = "de.lanrotro.fakecall"; // Global Log-Tag

	// App-specific variables
	private final Integer timeNow = (int) (System.currentTimeMillis() / 1000); // creation time in seconds

	// Theme-/Layout-Color
	private String layoutButtonUpColor = "#999999"; // text and frame color, released
	/**
	 * Colors are hex strings handed to Color.parseColor in drawButton, which throws
	 * IllegalArgumentException on a string it cannot parse; a pressed button switches to the Down
	 * pair.
	 */
	private String layoutButtonDownColor = "#FFFFFF"; // text and frame color, pressed
	/**
	 * Both background colors are black, so pressing a button changes only the frame and text
	 * color, from grey to white.
	 */
	private String layoutButtonUpBgcolor = "#000000"; // background color, released
	private String layoutButtonDownBgcolor = "#000000"; // background color, pressed

	// size, metrics, fonts
	private DisplayMetrics displayMetrics;
	/**
	 * Display size in pixels, read again on each onResume; drawButton derives the button width
	 * from displayWidth.
	 */
	private int displayWidth;
	private int displayHeight;
	/**
	 * Ratio of the display width to 1080. Every pixel size in the layout and drawing code is a
	 * value designed for a 1080-wide screen multiplied by this, for example 0.6667 on a 720-wide
	 * display.
	 */
	private float displayScale;
	/**
	 * Font for the title and button text; falls back to Typeface.DEFAULT when the asset cannot be
	 * loaded.
	 */
	private Typeface tfBaseRegular;

	// layout-controls
	private ImageView ivTitle = null;
	/**
	 * Set in onResume and set back to null in onStop after their bitmaps are recycled; the null
	 * checks in onStop depend on this.
	 */
	private ImageView buttonTime01 = null;
	private ImageView buttonTime02 = null;
	private ImageView buttonTime03 = null;
	private ImageView buttonTime04 = null;
	private ImageView buttonTime05 = null;
	private ImageView buttonTime06 = null;
	private ImageView buttonTime07 = null;
	private ImageView buttonTime08 = null;
	private ImageView buttonTime09 = null;
	private ImageView buttonTime10 = null;

	// Helper-Instances
	private MyHelper myHelper = new MyHelper(this);
	/**
	 * Receives this activity's lifecycle callbacks in the same order Android delivers them. Both
	 * helpers are built with the activity as argument during field initialization, before onCreate
	 * runs.
	 */
	private MyAdManager myAdManager = new MyAdManager(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate TimerSettingsActivity");

		// set window-features, layout, banner-directives
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature is requested before setContentView because Android requires window
		// features to be requested before content is added.
		setContentView(R.layout.timersettings_activity);

		// Init Ads
		myAdManager.initAdTypes[0] = true;
		// Ad types 0 and 1 are flagged before myAdManager.onCreate so that call sees them; type 0
		// is loaded every time, type 1 only when myHelper reports a network connection.
		myAdManager.initAdTypes[1] = true;
		myAdManager.onCreate();
		myAdManager.loadAd(0);
		if (myHelper.isNetworkConnected()) {
			myAdManager.loadAd(1, 1250, 0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(APP_TAG, "onResume TimerSettingsActivity");

		// get metrics and calculate scaling-factor
		displayMetrics = new DisplayMetrics();
		// Metrics are read on every resume, so the scale and every size derived from it follow the
		// current display.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		// On a 1080-wide display the scale is 1.0; on a 1440-wide one it is about 1.333, so the 42
		// px button margin becomes 56 px.
		displayScale = displayWidth / 1080f; // 1080 is base-layout displaywidth

		// init fonts
		try {
			// Loading from assets fails if the file is absent; the catch logs it and keeps the
			// screen usable with the default font.
			tfBaseRegular = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf");
		}
		catch (Exception e) {
			Log.e(APP_TAG, "Typeface.createFromAsset: " + e);
			// load standard font
			tfBaseRegular = Typeface.DEFAULT;
		}

		// Init Title
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		// The size is given in raw pixels (COMPLEX_UNIT_PX), so it scales only with displayScale
		// and not with the system density or font-size setting: 250 px at 1080 wide, about 167 px
		// at 720 wide.
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 250 * displayScale);
		tvTitle.setTypeface(tfBaseRegular);
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llParams.setMargins(0, (int) (32 * displayScale), 0, (int) (60 * displayScale));
		llParams.gravity = Gravity.CENTER_HORIZONTAL;
		tvTitle.setLayoutParams(llParams);

		// Set TimeControls inclusive Event-Handlers
		buttonTime01 = (ImageView) findViewById(R.id.ivButtonTime01);
		buttonTime02 = (ImageView) findViewById(R.id.ivButtonTime02);
		buttonTime03 = (ImageView) findViewById(R.id.ivButtonTime03);
		buttonTime04 = (ImageView) findViewById(R.id.ivButtonTime04);
		buttonTime05 = (ImageView) findViewById(R.id.ivButtonTime05);
		buttonTime06 = (ImageView) findViewById(R.id.ivButtonTime06);
		buttonTime07 = (ImageView) findViewById(R.id.ivButtonTime07);
		buttonTime08 = (ImageView) findViewById(R.id.ivButtonTime08);
		buttonTime09 = (ImageView) findViewById(R.id.ivButtonTime09);
		buttonTime10 = (ImageView) findViewById(R.id.ivButtonTime10);
		// One LayoutParams instance is shared by all ten buttons, each centered with a bottom gap
		// of 42 scaled pixels; changing it later would affect every button.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(0, 0, 0, (int) (42 * displayScale));
		buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
		// Button #1
		buttonTime01.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime01), layoutButtonUpColor, layoutButtonUpBgcolor));
		// The delay is passed in seconds; setCallTimer turns it into milliseconds for the alarm
		// and into whole minutes for the toast.
		buttonTime01.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCallTimer(60); // set the timer to 1 minute
			}
		});
		buttonTime01.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing redraws the button in the Down colors; UP or CANCEL redraws it in the
				// Up colors, so a gesture that is cancelled still restores the released look.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					buttonTime01.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime01), layoutButtonDownColor, layoutButtonDownBgcolor));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					buttonTime01.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime01), layoutButtonUpColor, layoutButtonUpBgcolor));
				}
				// Returning false leaves the event unconsumed, so the view's own handling still
				// runs and the OnClickListener fires on release.
				return false;
			}
		});
		buttonTime01.setLayoutParams(buttonParams);
		// Button #2
		buttonTime02.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime02), layoutButtonUpColor, layoutButtonUpBgcolor));
		// Buttons 2 to 10 repeat the pattern of button 1; only the string resource and the seconds
		// value differ.
		buttonTime02.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCallTimer(120); // set the timer to 2 minutes
			}
		});
		buttonTime02.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					buttonTime02.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime02), layoutButtonDownColor, layoutButtonDownBgcolor));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					buttonTime02.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime02), layoutButtonUpColor, layoutButtonUpBgcolor));
				}
				return false;
			}
		});
		buttonTime02.setLayoutParams(buttonParams);
		// Button #3
		buttonTime03.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime03), layoutButtonUpColor, layoutButtonUpBgcolor));
		buttonTime03.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCallTimer(300); // set the timer to 5 minutes
			}
		});
		buttonTime03.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					buttonTime03.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime03), layoutButtonDownColor, layoutButtonDownBgcolor));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					buttonTime03.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime03), layoutButtonUpColor, layoutButtonUpBgcolor));
				}
				return false;
			}
		});
		buttonTime03.setLayoutParams(buttonParams);
		// Button #4
		buttonTime04.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime04), layoutButtonUpColor, layoutButtonUpBgcolor));
		buttonTime04.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCallTimer(600); // set the timer to 10 minutes
			}
		});
		buttonTime04.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					buttonTime04.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime04), layoutButtonDownColor, layoutButtonDownBgcolor));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					buttonTime04.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime04), layoutButtonUpColor, layoutButtonUpBgcolor));
				}
				return false;
			}
		});
		buttonTime04.setLayoutParams(buttonParams);
		// Button #5
		buttonTime05.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime05), layoutButtonUpColor, layoutButtonUpBgcolor));
		buttonTime05.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCallTimer(900); // set the timer to 15 minutes
			}
		});
		buttonTime05.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					buttonTime05.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime05), layoutButtonDownColor, layoutButtonDownBgcolor));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					buttonTime05.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime05), layoutButtonUpColor, layoutButtonUpBgcolor));
				}
				return false;
			}
		});
		buttonTime05.setLayoutParams(buttonParams);
		// Button #6
		buttonTime06.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime06), layoutButtonUpColor, layoutButtonUpBgcolor));
		buttonTime06.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCallTimer(1200); // set the timer to 20 minutes
			}
		});
		buttonTime06.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					buttonTime06.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime06), layoutButtonDownColor, layoutButtonDownBgcolor));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					buttonTime06.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime06), layoutButtonUpColor, layoutButtonUpBgcolor));
				}
				return false;
			}
		});
		buttonTime06.setLayoutParams(buttonParams);
		// Button #7
		buttonTime07.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime07), layoutButtonUpColor, layoutButtonUpBgcolor));
		buttonTime07.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCallTimer(1500); // set the timer to 25 minutes
			}
		});
		buttonTime07.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					buttonTime07.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime07), layoutButtonDownColor, layoutButtonDownBgcolor));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					buttonTime07.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime07), layoutButtonUpColor, layoutButtonUpBgcolor));
				}
				return false;
			}
		});
		buttonTime07.setLayoutParams(buttonParams);
		// Button #8
		buttonTime08.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime08), layoutButtonUpColor, layoutButtonUpBgcolor));
		buttonTime08.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCallTimer(1800); // set the timer to 30 minutes
			}
		});
		buttonTime08.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					buttonTime08.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime08), layoutButtonDownColor, layoutButtonDownBgcolor));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					buttonTime08.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime08), layoutButtonUpColor, layoutButtonUpBgcolor));
				}
				return false;
			}
		});
		buttonTime08.setLayoutParams(buttonParams);
		// Button #9
		buttonTime09.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime09), layoutButtonUpColor, layoutButtonUpBgcolor));
		buttonTime09.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCallTimer(2700); // set the timer to 45 minutes
			}
		});
		buttonTime09.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					buttonTime09.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime09), layoutButtonDownColor, layoutButtonDownBgcolor));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					buttonTime09.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime09), layoutButtonUpColor, layoutButtonUpBgcolor));
				}
				return false;
			}
		});
		buttonTime09.setLayoutParams(buttonParams);
		// Button #10
		buttonTime10.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime10), layoutButtonUpColor, layoutButtonUpBgcolor));
		buttonTime10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 3600 seconds shows as 60 in the toast, since setCallTimer reports whole minutes
				// and not hours.
				setCallTimer(3600); // set the timer to 1 hour
			}
		});
		buttonTime10.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					buttonTime10.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime10), layoutButtonDownColor, layoutButtonDownBgcolor));
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					buttonTime10.setImageBitmap(drawButton(getResources().getString(R.string.buttonTime10), layoutButtonUpColor, layoutButtonUpBgcolor));
				}
				return false;
			}
		});
		buttonTime10.setLayoutParams(buttonParams);

		// Called after the views are rebuilt, at the end of the resume work.
		myAdManager.onResume();

	} // onResume

	@Override
	public void onPause() {
		super.onPause();
		Log.i(APP_TAG, "onPause TimerSettingsActivity");
		myAdManager.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop TimerSettingsActivity");

		myAdManager.onStop();

		// All ten buttons go through the same teardown. Each one takes its drawable first, then
		// detaches it from the view, and only then recycles the bitmap, so the view never keeps a
		// recycled bitmap it might try to draw. The cast to BitmapDrawable holds because
		// setImageBitmap wraps the bitmap in one.
		BitmapDrawable tmpBitmapDrawable;
		Bitmap tmpBitmap;

		// buttonTime01
		if (buttonTime01 != null) {
			tmpBitmapDrawable = (BitmapDrawable) buttonTime01.getDrawable();
			buttonTime01.setImageBitmap(null);
			buttonTime01.setImageDrawable(null);
			// Nulling the field makes a second onStop without an onResume in between skip this
			// block; onResume looks the view up again with findViewById.
			buttonTime01 = null;
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				// The isRecycled check keeps the same bitmap from being recycled twice.
				if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}

		// buttonTime02
		if (buttonTime02 != null) {
			tmpBitmapDrawable = (BitmapDrawable) buttonTime02.getDrawable();
			buttonTime02.setImageBitmap(null);
			buttonTime02.setImageDrawable(null);
			buttonTime02 = null;
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}

		// buttonTime03
		if (buttonTime03 != null) {
			tmpBitmapDrawable = (BitmapDrawable) buttonTime03.getDrawable();
			buttonTime03.setImageBitmap(null);
			buttonTime03.setImageDrawable(null);
			buttonTime03 = null;
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}

		// buttonTime04
		if (buttonTime04 != null) {
			tmpBitmapDrawable = (BitmapDrawable) buttonTime04.getDrawable();
			buttonTime04.setImageBitmap(null);
			buttonTime04.setImageDrawable(null);
			buttonTime04 = null;
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}

		// buttonTime05
		if (buttonTime05 != null) {
			tmpBitmapDrawable = (BitmapDrawable) buttonTime05.getDrawable();
			buttonTime05.setImageBitmap(null);
			buttonTime05.setImageDrawable(null);
			buttonTime05 = null;
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}

		// buttonTime06
		if (buttonTime06 != null) {
			tmpBitmapDrawable = (BitmapDrawable) buttonTime06.getDrawable();
			buttonTime06.setImageBitmap(null);
			buttonTime06.setImageDrawable(null);
			buttonTime06 = null;
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}

		// buttonTime07
		if (buttonTime07 != null) {
			tmpBitmapDrawable = (BitmapDrawable) buttonTime07.getDrawable();
			buttonTime07.setImageBitmap(null);
			buttonTime07.setImageDrawable(null);
			buttonTime07 = null;
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}

		// buttonTime08
		if (buttonTime08 != null) {
			tmpBitmapDrawable = (BitmapDrawable) buttonTime08.getDrawable();
			buttonTime08.setImageBitmap(null);
			buttonTime08.setImageDrawable(null);
			buttonTime08 = null;
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}

		// buttonTime09
		if (buttonTime09 != null) {
			tmpBitmapDrawable = (BitmapDrawable) buttonTime09.getDrawable();
			buttonTime09.setImageBitmap(null);
			buttonTime09.setImageDrawable(null);
			buttonTime09 = null;
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}

		// buttonTime10
		if (buttonTime10 != null) {
			tmpBitmapDrawable = (BitmapDrawable) buttonTime10.getDrawable();
			buttonTime10.setImageBitmap(null);
			buttonTime10.setImageDrawable(null);
			buttonTime10 = null;
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy TimerSettingsActivity");
		myAdManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(APP_TAG, "onSaveInstanceState TimerSettingsActivity");
		myAdManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(APP_TAG, "onRestoreInstanceState TimerSettingsActivity");
		myAdManager.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// timeNow is the construction time in whole seconds. While the current second is at most
		// two past it, back presses are ignored. Example: created at second 1000, a press at
		// second 1002 is swallowed and one at 1003 reaches super. Returning false without calling
		// super means the activity is not finished.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (timeNow + 2 >= (System.currentTimeMillis() / 1000))) {
			// for short time after startup: cancel back-key
			Log.i(APP_TAG, "cancel back-key");
			return false; // act as backkey was not pressed
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.defaultmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_rateapp:
				// Opens the market link from string resources with ACTION_VIEW; startActivity
				// throws ActivityNotFoundException if no installed app handles the URI.
				Intent intentOpenApp = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
				startActivity(intentOpenApp);
				return (true);
			case R.id.menu_moreapps:
				Intent intentOpenMoreApps = new Intent(TimerSettingsActivity.this, MoreGamesActivity.class);
				startActivity(intentOpenMoreApps);
				return (true);
			case R.id.menu_sharefriends:
				// Shares the app link as plain text through a chooser, with subject and chooser
				// title taken from string resources.
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink));
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
				return (true);
			default:
				// The default branch also returns true, so every menu item is reported as handled.
				return (true);
		}
	}

	// helper-functions

	private Bitmap drawButton(String buttonText, String colorText, String colorBackground) {
		// draw Button and return bitmap
		Integer width = displayWidth - (int) (110 * displayScale);
		// drawButton creates a new ARGB_8888 bitmap on every call: the display width minus 110
		// scaled px wide and 120 scaled px high, so 970x120 at 1080 wide and about 647x80 at 720
		// wide. The caller owns it; onStop recycles the ones held by the buttons.
		Integer height = (int) (120 * displayScale);
		Bitmap tmpBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas tmpCanvas = new Canvas(tmpBitmap);
		Paint tmpPaint = new Paint();
		tmpPaint.setTypeface(tfBaseRegular);
		tmpPaint.setTextAlign(Paint.Align.CENTER);
		tmpPaint.setAntiAlias(true);

		// The frame is a filled rounded rectangle in the text color, overdrawn inset by 2 px in
		// the background color. The 2 px inset and the 12 px corner radius are not scaled, so the
		// border stays 2 px on every display.
		tmpPaint.setColor(Color.parseColor(colorText)); // draw outer frame
		tmpCanvas.drawRoundRect(new RectF(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight()), 12, 12, tmpPaint);
		tmpPaint.setColor(Color.parseColor(colorBackground)); // fill inner background, leaving a 2px frame
		tmpCanvas.drawRoundRect(
			new RectF(
				2,
				2,
				tmpBitmap.getWidth() - 2,
				tmpBitmap.getHeight() - 2
			),
			12,
			12,
			tmpPaint
		);
		tmpPaint.setColor(Color.parseColor(colorText));
		// setAlpha must follow setColor, because setColor replaces the alpha with the parsed
		// color's own; 200 of 255 gives about 78 percent opacity.
		tmpPaint.setAlpha(200);
		tmpPaint.setTextSize(72 * displayScale); // draw Text
		tmpPaint.setFakeBoldText(true);
		// With center alignment the x coordinate is half the width; y is the baseline at 84 scaled
		// px, which places 72 px text inside the 120 px height at base scale.
		tmpCanvas.drawText(
			buttonText, tmpBitmap.getWidth() / 2,
			84 * displayScale,
			tmpPaint
		);

		return tmpBitmap;
	}

	/**
	 * setCallTimer acts only once at least two seconds have passed since timeNow, matching the
	 * back-key guard; earlier taps are dropped with no toast. After that it shows a toast,
	 * schedules the alarm and leaves the screen.
	 */
	private void setCallTimer(int durationSeconds) {
		// set the call-timer with provided duration in seconds

		if (timeNow + 2 <= (System.currentTimeMillis() / 1000)) {
			// for short time after startup do nothing

		Log.d(APP_TAG, "setCallTimer(t=" + durationSeconds + ")");

		// The [TIMESECONDS] placeholder is filled with whole minutes by integer division: 60 gives
		// 1, 2700 gives 45, 3600 gives 60.
		Toast.makeText(
			TimerSettingsActivity.this,
			getResources().getString(R.string.call_timeractivated).replace("[TIMESECONDS]", Integer.toString((durationSeconds/60))),
			Toast.LENGTH_SHORT
		).show();

		// Milliseconds; the largest preset, 3600 s, gives 3,600,000, which fits easily in an int.
		int timePeriod = durationSeconds * 1000;
		Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		// Request code 0 and an intent with no extras make every call build an equal
		// PendingIntent, so AlarmManager replaces an alarm already set for it instead of adding
		// another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device. The first delivery comes one
		// period from now and later ones about every period, since inexact repeating lets the
		// system shift them. Example: 300 s gives a first broadcast about 5 minutes later, then
		// roughly every 5 minutes.
		alarm.setInexactRepeating(
			AlarmManager.RTC_WAKEUP,
			System.currentTimeMillis() + timePeriod,
			timePeriod,
			pendingIntent
		);

		// moveTaskToBack(true) sends the whole task to the background even when this is not the
		// root activity; finish then removes this screen so returning to the app does not show it
		// again.
		moveTaskToBack(true); // Send application to background
		finish(); // close this activity

		} // check for short time after startup
	} // setCallTimer

}
