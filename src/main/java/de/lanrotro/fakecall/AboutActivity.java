/*
 * Shows the about screen: onCreate loads the layout and sets up a MyAdManager, and onResume sizes
 * the title and message text against a reference width of 1080 pixels. Each lifecycle callback,
 * and the saving and restoring of state, is passed on to the matching MyAdManager method. The
 * options menu can share a text link, open the store link or open MoreGamesActivity. The back key
 * calls loadAd(2) and then finishes the activity.
 */
package de.lanrotro.fakecall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lanrotro.fakecall.helper.MyAdManager;

public class AboutActivity extends Activity {

	private static final String	APP_TAG		= "de.lanrotro.fakecall";
	
	private DisplayMetrics displayMetrics;
	private int displayWidth;
	private int displayHeight;
	private float displayScale;
	private ImageView ivTitle = null;
	/**
	 * Built when the activity object is constructed, before onCreate runs; the callbacks below
	 * forward each lifecycle step to it.
	 */
	private MyAdManager	myAdManager	= new MyAdManager(this);
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate AboutActivity");
		
		// Must come before setContentView, because Android rejects a window feature request once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_activity);
		    	        
        // Indices 0 to 2 are the same ones later passed to loadAd, here for preloading and in
        // onKeyDown for the back key.
        myAdManager.initAdTypes[0] 	= true;
        myAdManager.initAdTypes[1] 	= true;
        myAdManager.initAdTypes[2] 	= true;
        myAdManager.onCreate();
        
        // preload ads
        myAdManager.loadAd(0);
        myAdManager.loadAd(1, 1250, 0);       
	}
	
	
	@Override 
	public void onResume() {
		super.onResume();		
		Log.i(APP_TAG, "onResume AboutActivity");
		
		// Read again on every resume, so a rotation or a change of display gives a fresh scale.
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayWidth	 	= displayMetrics.widthPixels;
		displayHeight 	= displayMetrics.heightPixels;
		// Maps the layout onto a 1080-pixel-wide reference: 1080 px gives 1.0 and 720 px gives
		// 0.667.
		displayScale		= displayWidth / 1080.0f;
		
		Typeface tfBaseRegular;		
		// If the font asset cannot be loaded, the system default typeface is used instead, so the
		// screen still builds.
		try {
			tfBaseRegular 	= Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		} catch (Exception e) {
			Log.e(APP_TAG, "Typeface.createFromAsset: " + e);
			tfBaseRegular		= Typeface.DEFAULT;
		}
				
        // title
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		// Raw pixels scaled by width: at scale 0.667 the title is about 166.7 px.
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 250.0f * displayScale);
		tvTitle.setTypeface(tfBaseRegular);
		LinearLayout.LayoutParams llParams; 
		llParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// At scale 0.667 this gives a top margin of 21 px and a bottom margin of 40 px, after the
		// cast to int truncates.
		llParams.setMargins(0, (int)(32.0f * displayScale), 0, (int)(60.0f * displayScale));
		llParams.gravity = Gravity.CENTER_HORIZONTAL;
		tvTitle.setLayoutParams(llParams);
	
		// message
		TextView tvAbout = (TextView)findViewById(R.id.tvAbout);
		// Raw pixels like the title, so the density does not scale it again. At scale 0.667 it
		// gives 32 px.
		tvAbout.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48.0f * displayScale);
		
		// The ad manager is resumed only after the views have been sized.
		myAdManager.onResume();
	}
	
    
	@Override
	public void onPause() {
		super.onPause();
		Log.i(APP_TAG, "onPause AboutActivity");
		myAdManager.onPause();
	}
	
	
	@Override
	public void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop AboutActivity");
		myAdManager.onStop();
		
		if (ivTitle != null) {
			BitmapDrawable 		tmpBitmapDrawable 			= null;
			Bitmap 				tmpBitmap 					= null;
			
			tmpBitmapDrawable 	= (BitmapDrawable) ivTitle.getDrawable();
			ivTitle.setImageBitmap(null);
			ivTitle.setImageDrawable(null);
			ivTitle = null;
			
			if (tmpBitmapDrawable != null) {
				tmpBitmap = tmpBitmapDrawable.getBitmap();
				if (tmpBitmap != null && tmpBitmap.isRecycled() == false) {
					tmpBitmap.recycle();
				}
			}			
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy AboutActivity");
		myAdManager.onDestroy();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		Log.i(APP_TAG, "onSaveInstanceState AboutActivity");
		// The ad manager writes its state into the same bundle, after the framework has written
		// the view state.
		myAdManager.onSaveInstanceState(outState);
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(APP_TAG, "onRestoreInstanceState AboutActivity");
		// The ad manager gets its state back before super restores the view state.
		myAdManager.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.defaultmenu, menu);
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Returns true for every item id, including ids that have no case here.
		switch (item.getItemId()) {
			case R.id.menu_sharefriends:
				// Plain text share: the chooser lists the apps that accept ACTION_SEND for
				// text/plain.
				Intent sharefriends = new Intent(android.content.Intent.ACTION_SEND);
				sharefriends.setType("text/plain");
				// Add data to the intent, the receiving app will decide what to do with it.
				sharefriends.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
				sharefriends.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink));
				startActivity(Intent.createChooser(sharefriends, getResources().getString(R.string.share_via)));				
				break;			
				
			case R.id.menu_rateapp:
				// The store link string is opened by whichever app handles ACTION_VIEW for that
				// URI.
				Intent rate = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(getResources().getString(R.string.app_marketlink)));         
		        startActivity(rate);
				break;
				
			case R.id.menu_moreapps:
				Intent moreapps = new Intent(this, MoreGamesActivity.class);        
		        startActivity(moreapps);
				break;				
		}
		return true;
	}	
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays false for the back key too, because only the else branch assigns it.
        boolean eventHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	myAdManager.loadAd(2);
        	finish();
        } else {
            eventHandled = super.onKeyDown(keyCode, event);
        }
        return eventHandled;
    }	
}
