/*
 * Runs the start screen where the user sets the fake caller's name, number and picture and opens
 * the timer, settings and more-apps screens. onCreate counts app starts in the "app_prefs"
 * preferences. On the 10th, 20th or 30th start it asks for a rating. From the second start on, it
 * otherwise runs a new-apps check at most once per newAppCheckDelay seconds. onResume rebuilds
 * every view, scaled to screen width, and fills the fields from preferences; onPause writes them
 * back; onStop recycles the view bitmaps. A gallery pick stores its path in callerPicture, and the
 * next onResume shows it.
 */
package de.lanrotro.fakecall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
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
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.lanrotro.fakecall.helper.MyAdManager;
import de.lanrotro.fakecall.helper.MyHelper;
import de.lanrotro.fakecall.helper.MyNewAppsChecker;

import java.io.File;

public class MainActivity extends Activity
{
	/**
	 * Tag used for every log line in this activity.
	 */
	private static final String APP_TAG = "de.lanrotro.fakecall";
	private static final int newAppCheckDelay = 86400; // in seconds (86400 = 1 days)

	/**
	 * Start time in whole seconds since the epoch, taken once when the instance is built, so the
	 * start timestamps written in onCreate and the new-apps interval check all use the same
	 * moment.
	 */
	private final Integer timeNow = (int)(System.currentTimeMillis() / 1000);
	private ImageView ivCallerPicture = null;
	/**
	 * Lets the anonymous listeners below reach the activity, since inside them this means the
	 * listener.
	 */
	private final Context context = this;
	/**
	 * Path of the caller picture; null or empty means the bundled default image. It is written to
	 * preferences in onPause.
	 */
	private String callerPicture = null;
	private EditText etCallerName = null;
	private EditText etCallerPhone = null;
	/**
	 * Request code for the gallery pick, matched in onActivityResult.
	 */
	private static final int SELECT_GALLERYPHOTO = 100;
	private ImageView ivNavMoreGames;
	private ImageView ivNavFakeCall;
	private ImageView ivNavSettings;
	private ImageView ivNavExit;
	/**
	 * Ratio of screen width to the 1080 px design width, set in onResume and read by
	 * getCallerPicture.
	 */
	private float displayScale;
	private int displayWidth;
	private int displayHeight;
	private DisplayMetrics displayMetrics;
	private MyAdManager myAdManager;
	private MyHelper myHelper;

	/**
	 * Creates the ad manager and helper once per instance; the lifecycle methods below forward to
	 * the ad manager, and the helper serves network, file-name and picture sampling calls.
	 */
	public MainActivity()
	{
		this.myAdManager = new MyAdManager(this);
		this.myHelper = new MyHelper(this);
	}

	@SuppressWarnings("ObjectAllocationInLoop")
	@SuppressLint("CommitPrefEdits")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i(MainActivity.APP_TAG, "onCreate MainActivity");

		// requestWindowFeature must come before setContentView, because Android rejects window
		// features once content has been set.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);

		// Index 0 of initAdTypes is set before myAdManager.onCreate and loadAd(0) run for that
		// same index.
		myAdManager.initAdTypes[0] = true;
		myAdManager.onCreate();
		myAdManager.loadAd(0);

		SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
		int prefsStartCounter = prefs.getInt("appStartCounter", 0);
		int prefsStartFirst = prefs.getInt("appStartFirst", 0);
		int prefsLasNewAppCheck = prefs.getInt("appLastNewMsg", 0);

		// The counter is raised and saved before the checks below, so the first launch is counted
		// as 1.
		prefsStartCounter += 1;
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putInt("appStartCounter", prefsStartCounter);
		// appStartFirst is written only when it is missing (read as 0), so it keeps the very first
		// start time; appStartLast is overwritten on every start.
		if(prefsStartFirst <= 0) prefEditor.putInt("appStartFirst", timeNow);
		prefEditor.putInt("appStartLast", timeNow);
		prefEditor.apply();

		// The rating dialog appears only on exactly these three starts. Because of the else below,
		// the new-apps check is skipped on those starts, and start 1 triggers neither.
		if(prefsStartCounter == 10 || prefsStartCounter == 20 || prefsStartCounter == 30)
		{
			AlertDialog.Builder dlgRateMarket = new AlertDialog.Builder(this);
			dlgRateMarket.setIcon(android.R.drawable.ic_dialog_alert);
			dlgRateMarket.setTitle(getResources().getString(R.string.app_name));
			dlgRateMarket.setMessage(getResources().getString(R.string.dialog_ratemarket_question));
			dlgRateMarket.setPositiveButton(getResources().getString(R.string.dialog_button_yes),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
							startActivity(intent);

							dialog.dismiss();
						}
					});
			dlgRateMarket.setNegativeButton(getResources().getString(R.string.dialog_button_no),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
			AlertDialog dialog = dlgRateMarket.create();
			dialog.show();
		}else
		// check for new apps
		if(prefsStartCounter >= 2)
		{
			// Example: last check stored as 1000 and timeNow 87400 gives 1000 + 86400 = 87400 <=
			// 87400, so the request runs; at timeNow 87399 it waits. Without a network connection
			// nothing is requested.
			if(myHelper.isNetworkConnected() && ((prefsLasNewAppCheck + newAppCheckDelay) <= timeNow))
			{
				MyNewAppsChecker myNewAppsChecker = new MyNewAppsChecker(this);
				myNewAppsChecker.doRequest(getResources().getString(R.string.app_newjson));
			}
		}
	}

	@SuppressLint("SetTextI18n")
	@SuppressWarnings("deprecation")
	@Override
	public void onResume()
	{
		super.onResume();

		Log.i(MainActivity.APP_TAG, "onResume MainActivity");

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Example: a 1440 px wide screen gives scale 1.333, so every scaled size below grows by a
		// third.
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		// layout sizes are designed for a 1080 px wide screen
		displayScale = (float) displayWidth / 1080;

		Typeface tfBaseRegular;
		// If the font asset cannot be loaded, the system default typeface is used instead, so the
		// screen still renders.
		try
		{
			tfBaseRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		} catch(Exception e)
		{
			Log.e(MainActivity.APP_TAG, "Typeface.createFromAsset: " + e);
			tfBaseRegular = Typeface.DEFAULT;
		}

		SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
		// A path chosen in the gallery is set by onActivityResult, which runs before onResume.
		// Preferences are read only when no path is held, so the fresh pick is not overwritten by
		// the older saved value.
		if(callerPicture == null || callerPicture.length() == 0) callerPicture = prefs.getString("callerPicture", null);
		// Resource strings serve as defaults when nothing has been saved yet.
		String callerName = prefs.getString("callerName", getResources().getString(R.string.default_callername));
		String callerPhone = prefs.getString("callerPhone", getResources().getString(R.string.default_callerphone));


		LinearLayout.LayoutParams llParams1;
		LinearLayout.LayoutParams llParams2;
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		// Raw pixels. Example: a 720 px wide screen gives scale 0.667, so the title is
		// about 167 px.
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 250 * displayScale);
		tvTitle.setTypeface(tfBaseRegular);
		llParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Top and bottom margins scale with width; on a 1080 px screen they are 32 and 60 px.
		llParams1.setMargins(0, (int) (32 * displayScale), 0, (int) (60 * displayScale));
		llParams1.gravity = Gravity.CENTER_HORIZONTAL;
		tvTitle.setLayoutParams(llParams1);
		LinearLayout llMain = (LinearLayout) findViewById(R.id.llMain);
		llMain.setPadding((int) (50 * displayScale), 0, (int) (50 * displayScale), (int) (12.5f  * displayScale));


		ivCallerPicture = (ImageView) findViewById(R.id.ivCallerPicture);
		ivCallerPicture.setImageBitmap(getCallerPicture(callerPicture));
		LinearLayout llCallerPicture = (LinearLayout)findViewById(R.id.llCallerPicture);
		llParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llParams1.setMargins(0, 0, (int)(37.5f * displayScale), 0);
		llCallerPicture.setLayoutParams(llParams1);

		// A tap offers three choices. Gallery starts a pick whose result is shown only after the
		// next onResume. Default clears the path and redraws at once. Cancel changes nothing.
		ivCallerPicture.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getResources().getString(R.string.dialog_changecallerpicture));
				builder.setMessage(getResources().getString(R.string.dialog_changecallerpicture_question));
				builder.setPositiveButton(getResources().getString(R.string.dialog_changecallerpicture_button_gallery), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Log.d(MainActivity.APP_TAG, "callerpicturechange: gallery");

						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, SELECT_GALLERYPHOTO);
					}
				});
				builder.setNeutralButton(getResources().getString(R.string.dialog_changecallerpicture_button_default), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Log.d(MainActivity.APP_TAG, "callerpicturechange: default");

						callerPicture = null;
						ivCallerPicture.setImageBitmap(getCallerPicture(callerPicture));
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Log.d(MainActivity.APP_TAG, "callerpicturechange: cancel");
					}
				});
				builder.show();
			}
		});


		LinearLayout llCallerName = (LinearLayout)findViewById(R.id.llCallerName);
		etCallerName = (EditText) findViewById(R.id.etCallerName);
		etCallerName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 64 * displayScale);
		etCallerName.setTypeface(tfBaseRegular);
		etCallerName.setPadding(
				(int) (12.5f * displayScale),
				(int) (7.5f * displayScale),
				(int) (12.5f * displayScale),
				(int) (7.5f * displayScale));
		// The text comes from preferences, so edits survive because saveCallerData runs in
		// onPause.
		etCallerName.setText(callerName);
		llParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llParams2.setMargins(0, 0, 0, (int)(37.5f * displayScale));
		llCallerName.setLayoutParams(llParams2);

		etCallerPhone = (EditText) findViewById(R.id.etCallerPhone);
		etCallerPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, 64 * displayScale);
		etCallerPhone.setTypeface(tfBaseRegular);
		etCallerPhone.setPadding(
				(int) (12.5f * displayScale),
				(int) (7.5f * displayScale),
				(int) (12.5f * displayScale),
				(int) (7.5f * displayScale));
		etCallerPhone.setText(callerPhone);


		// This one LayoutParams instance is shared by all four navigation icons, so any change to
		// it affects all of them.
		llParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llParams1.setMargins((int) (70 * displayScale), (int) (130 * displayScale), (int) (70 * displayScale), 0);

		// Example: 256 px at 1080 width; a 720 px screen gives (int)(256 * 0.667) = 170 px square
		// icons.
		int navButtonSize = (int)(256 * displayScale);
		ivNavMoreGames = (ImageView) findViewById(R.id.ivNavMoreGames);
		ivNavMoreGames.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_android_border), navButtonSize, navButtonSize, true));
		ivNavMoreGames.setLayoutParams(llParams1);
		ivNavMoreGames.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, MoreGamesActivity.class);
				startActivity(intent);
			}
		});
		// Shows full opacity while pressed and dims again on release or cancel. Returning false
		// leaves the event unconsumed, so the click listener still fires. Pre-Honeycomb setAlpha
		// takes 0 to 255, where 170/255 matches the 0.666 float.
		ivNavMoreGames.setOnTouchListener(new View.OnTouchListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ivNavMoreGames.setAlpha(1.0f);
					else ivNavMoreGames.setAlpha(255);

				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ivNavMoreGames.setAlpha(0.666f);
					else ivNavMoreGames.setAlpha(170);

				}
				return false;
			}
		});
		// Icons start dimmed until touched.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ivNavMoreGames.setAlpha(0.666f);
		else ivNavMoreGames.setAlpha(170);

		ivNavFakeCall = (ImageView) findViewById(R.id.ivNavFakeCall);
		ivNavFakeCall.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_phone_border), navButtonSize, navButtonSize, true));
		ivNavFakeCall.setLayoutParams(llParams1);
		ivNavFakeCall.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, TimerSettingsActivity.class);
				startActivity(intent);
			}
		});
		ivNavFakeCall.setOnTouchListener(new View.OnTouchListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ivNavFakeCall.setAlpha(1.0f);
					else ivNavFakeCall.setAlpha(255);

				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					// The toast appears only on ACTION_UP, not on ACTION_CANCEL, since a cancelled
					// touch produces no click and no timer screen opens.
					if(event.getAction() == MotionEvent.ACTION_UP)
						Toast.makeText(context, getResources().getString(R.string.calltimer_loading), Toast.LENGTH_SHORT).show();

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ivNavFakeCall.setAlpha(0.666f);
					else ivNavFakeCall.setAlpha(170);

				}
				return false;
			}
		});
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ivNavFakeCall.setAlpha(0.666f);
		else ivNavFakeCall.setAlpha(170);

		ivNavSettings = (ImageView) findViewById(R.id.ivNavSettings);
		ivNavSettings.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_settings_border), navButtonSize, navButtonSize, true));
		ivNavSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(context, PrefsActivity.class);
				startActivity(intent);
			}
		});
		ivNavSettings.setLayoutParams(llParams1);
		ivNavSettings.setOnTouchListener(new View.OnTouchListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ivNavSettings.setAlpha(1.0f);
					else ivNavSettings.setAlpha(255);

				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ivNavSettings.setAlpha(0.666f);
					else ivNavSettings.setAlpha(170);

				}
				return false;
			}
		});
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ivNavSettings.setAlpha(0.666f);
		else ivNavSettings.setAlpha(170);

		ivNavExit = (ImageView) findViewById(R.id.ivNavExit);
		ivNavExit.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_power_border), navButtonSize, navButtonSize, true));
		ivNavExit.setLayoutParams(llParams1);
		ivNavExit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				quitApp();
			}
		});
		ivNavExit.setOnTouchListener(new View.OnTouchListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ivNavExit.setAlpha(1.0f);
					else ivNavExit.setAlpha(255);

				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
				{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ivNavExit.setAlpha(0.666f);
					else ivNavExit.setAlpha(170);

				}
				return false;
			}
		});
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ivNavExit.setAlpha(0.666f);
		else ivNavExit.setAlpha(170);


		// The ad manager resumes only after the whole layout has been rebuilt.
		myAdManager.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Log.i(MainActivity.APP_TAG, "onPause MainActivity");

		// Caller data is saved on every pause, including before the gallery pick opens. A later
		// onResume therefore reads back the latest values.
		saveCallerData();
		myAdManager.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		Log.i(MainActivity.APP_TAG, "onStop MainActivity");

		// The bitmaps are released here and recreated in onResume, which decodes and sets all five
		// images again.
		myAdManager.onStop();

		BitmapDrawable tmpBitmapDrawable;
		Bitmap tmpBitmap;

		// Each view is detached from its bitmap before the bitmap is recycled, so the view never
		// draws a recycled bitmap. The field is set to null so a repeated onStop skips it. The
		// cast holds because setImageBitmap installs a BitmapDrawable.
		if(ivCallerPicture != null)
		{
			tmpBitmapDrawable = (BitmapDrawable) ivCallerPicture.getDrawable();
			ivCallerPicture.setImageBitmap(null);
			ivCallerPicture.setImageDrawable(null);
			ivCallerPicture = null;

			if(tmpBitmapDrawable != null)
			{
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && !tmpBitmap.isRecycled()) tmpBitmap.recycle();
			}
		}

		if(ivNavMoreGames != null)
		{
			tmpBitmapDrawable = (BitmapDrawable) ivNavMoreGames.getDrawable();
			ivNavMoreGames.setImageBitmap(null);
			ivNavMoreGames.setImageDrawable(null);
			ivNavMoreGames = null;

			if(tmpBitmapDrawable != null)
			{
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && !tmpBitmap.isRecycled()) tmpBitmap.recycle();
			}
		}

		if(ivNavFakeCall != null)
		{
			tmpBitmapDrawable = (BitmapDrawable) ivNavFakeCall.getDrawable();
			ivNavFakeCall.setImageBitmap(null);
			ivNavFakeCall.setImageDrawable(null);
			ivNavFakeCall = null;

			if(tmpBitmapDrawable != null)
			{
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && !tmpBitmap.isRecycled()) tmpBitmap.recycle();
			}
		}

		if(ivNavSettings != null)
		{
			tmpBitmapDrawable = (BitmapDrawable) ivNavSettings.getDrawable();
			ivNavSettings.setImageBitmap(null);
			ivNavSettings.setImageDrawable(null);
			ivNavSettings = null;

			if(tmpBitmapDrawable != null)
			{
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && !tmpBitmap.isRecycled()) tmpBitmap.recycle();
			}
		}

		if(ivNavExit != null)
		{
			tmpBitmapDrawable = (BitmapDrawable) ivNavExit.getDrawable();
			ivNavExit.setImageBitmap(null);
			ivNavExit.setImageDrawable(null);
			ivNavExit = null;

			if(tmpBitmapDrawable != null)
			{
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if(tmpBitmap != null && !tmpBitmap.isRecycled()) tmpBitmap.recycle();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		Log.i(MainActivity.APP_TAG, "onDestroy MainActivity");

		myAdManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		Log.i(MainActivity.APP_TAG, "onSaveInstanceState MainActivity");

		// Lets the ad manager add its own state to the same bundle.
		myAdManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.i(MainActivity.APP_TAG, "onRestoreInstanceState MainActivity");

		// The ad manager restores its state before super restores the views.
		myAdManager.onRestoreInstanceState(savedInstanceState);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key skips super.onKeyDown and opens the quit dialog instead, so leaving depends
		// on the user's choice there. All other keys keep their default handling.
		boolean retValue = true;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			retValue = false;
			quitApp();
		}else
			retValue = super.onKeyDown(keyCode, event);

		return retValue;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.defaultmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		// Every item, known or not, returns true.
		switch(item.getItemId())
		{
			case R.id.menu_sharefriends:
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
				intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink));
				startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
				break;

			case R.id.menu_moreapps:
				intent = new Intent(this, MoreGamesActivity.class);
				startActivity(intent);
				break;

			case R.id.menu_rateapp:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
				startActivity(intent);
				break;

			default:
				break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled or empty pick leaves callerPicture unchanged, so the previous picture stays.
		if(resultCode == Activity.RESULT_OK && data != null)
		{
			Log.d(MainActivity.APP_TAG, "onActivityResult(c=" + requestCode + ")");

			switch(requestCode)
			{
				case SELECT_GALLERYPHOTO:

					// Only the path is stored here; the image is decoded and shown in the
					// following onResume.
					callerPicture = myHelper.getFilename(data.getData());
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Decodes the caller picture as a square of 260 * displayScale px, for example 173 px at 720
	 * px width. The bundled default image is used when the path is null, the file does not exist,
	 * or sampling returns null, so the result is not null.
	 */
	private Bitmap getCallerPicture(String filename)
	{
		Log.d(MainActivity.APP_TAG, "getCallerPicture(f=" + filename + ")");
		Bitmap result = null;
		int newSize = (int)(260 * displayScale);

		if(filename != null && new File(filename).exists())
		{
			result = myHelper.samplePicture(filename, newSize, newSize, true);
		}

		if(result == null) result = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.contact_default_light), newSize, newSize, true);
		return result;
	}

	/**
	 * Asks before leaving. Yes opens MoreGamesActivity with the QuitApp extra, then finishes this
	 * activity with no transition animation. No thanks just finishes it. Cancel keeps it open.
	 */
	private void quitApp()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_quitapp));
		builder.setMessage(getResources().getString(R.string.dialog_quitapp_morequestion));
		builder.setPositiveButton(getResources().getString(R.string.dialog_button_yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.d(MainActivity.APP_TAG, "load more apps (user clicked yes)");

				Intent intent = new Intent(context, MoreGamesActivity.class);
				intent.putExtra("QuitApp", true);
				startActivity(intent);

				finish();
				overridePendingTransition(0, 0);
			}
		});
		builder.setNeutralButton(getResources().getString(R.string.dialog_button_nothanks), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.d(MainActivity.APP_TAG, "quit app");
				finish();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.d(MainActivity.APP_TAG, "cancel quit");
			}
		});
		builder.show();
	}

	/**
	 * Writes picture path, name and phone together with one asynchronous apply. A null path is
	 * passed to putString, which Android treats as removing the key, so the next read falls back
	 * to null.
	 */
	@SuppressLint("CommitPrefEdits")
	private void saveCallerData()
	{
		SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString("callerPicture", callerPicture);
		prefEditor.putString("callerName", etCallerName.getText().toString());
		prefEditor.putString("callerPhone", etCallerPhone.getText().toString());
		prefEditor.apply();
	}
}
