/*
 * Shows the share screen for a finished melodigram: a one-page pager, two navigation buttons and a
 * row of icons that send the melodigram link to SMS, email, several social apps or the clipboard.
 * When started with the "should_upload" extra, onCreate first saves the melodigram to the local
 * Grams provider through saveMelodigram and, if the device is online, starts
 * SetMelodigramAsyncTask to send it to the server. Each share button starts an external activity
 * with its own request code, and onActivityResult uses that code to play animateShare on the
 * matching icon. animateShare, onImgShareAnimationEnd, hideImgRing and showImgRing share
 * mImgClicked, mResourceIn, mTransitionRing and mIsAnimating, so a new animation first completes
 * any running one. Button presses and share returns are reported to Parse analytics.
 */
package com.norreza.melodigramandroid;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.norreza.melodigramandroid.model.db.Grams;
import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.utils.BackgroundUtils;
import com.norreza.melodigramandroid.utils.Connectivity;
import com.norreza.melodigramandroid.utils.Utils;
import com.norreza.melodigramandroid.ws.JSONParser;
import com.norreza.melodigramandroid.ws.SetMelodigramAsyncTask;
import com.parse.ParseAnalytics;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareActivity extends BaseFullScreenFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * ScreenSlidePagerAdapter reports this as its count, so the pager only ever asks for position
     * 0.
     */
    private static final int NUM_PAGES = 1;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private FragmentManager mFragmentManager;
    /**
     * Milliseconds used for the ring cross-fade, the delay before the sweep starts, the coloured
     * icon frame and the delay before the ring comes back.
     */
    private int mTransitionsDuration = 500;
    private TransitionDrawable mTransitionRing;
    private ImageView mImgClicked;
    /**
     * The per-service flags start false and are set once a share returns (or the link is copied),
     * so only the first animation for a service swaps its icon to the coloured version; later ones
     * only fade the ring.
     */
    private boolean mSmsClicked = false;
    private boolean mEmailClicked = false;
    private boolean mWhatClicked = false;
    private boolean mCopyClicked = false;
    private boolean mFacebookClicked = false;
    private boolean mTwitterClicked = false;
    private boolean mPinterestClicked = false;
    private boolean mTumblrClicked = false;
    private boolean mGooglePlusClicked = false;
    /**
     * These defaults are replaced in onCreate, and getStringExtra can set them to null when an
     * extra is absent, which is why onClick checks the URL for both null and empty.
     */
    private String mMelodigramUrl = "";
    private String mMelodigramId = "";
    private String mMelodigramImagePath = "";
    private String mMelodigramThumbnail = "";
    private String mVoicePath;
    private String mBacktrackId;
    private int mResourceIn;
    private ImageButton mButtonBack;
    private ImageButton mButtonStartOver;
    /**
     * Each share intent is started with one of these codes, and onActivityResult compares against
     * them to pick the icon to animate, so they must stay distinct.
     */
    private int REQUEST_SMS = 1;
    private int REQUEST_EMAIL = 2;
    private int REQUEST_FACEBOOK = 3;
    private int REQUEST_TWITTER = 4;
    private int REQUEST_WHATSAPP = 5;
    private int REQUEST_PINTEREST = 6;
    private int REQUEST_TUMBLR = 7;
    private int REQUEST_GOOGLE = 8;
    /**
     * True from the start of animateShare until showImgRing runs; animateShare checks it to finish
     * an unfinished animation instantly before starting another.
     */
    private boolean mIsAnimating = false;
    /**
     * Filled by saveMelodigram and then passed as the last element of the upload arguments, so it
     * is only meaningful after a save.
     */
    private String mPassword = "";
    private BackgroundUtils mBackgroundUtils;
    
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		setContentView(R.layout.activity_share);
		
		Intent data = getIntent();
		
		// With should_upload, the id, URL and thumbnail come from MyApplication and the image path
		// from AppPreferences, and the melodigram is saved and uploaded; without it, the URL,
		// image path and thumbnail come from the intent extras and mVoicePath and mBacktrackId
		// stay null.
		boolean shouldUpload = data.getBooleanExtra("should_upload", false);
		
		if(shouldUpload)
		{
			mMelodigramId = MyApplication.getGram_id();
			mMelodigramUrl = MyApplication.getMelodigram_url();
			mVoicePath = data.getStringExtra("voice_path");
			mBacktrackId = data.getStringExtra("backtrack_id");
			mMelodigramImagePath = AppPreferences.CURRENT_IMAGE_PATH;
			mMelodigramThumbnail = MyApplication.getThumbnail();
			// Runs before any view is looked up; it only uses the fields set just above, so those
			// assignments must come first.
			setMelodigram();
		}
		else
		{
			mMelodigramUrl = data.getStringExtra("melodigram_url");
			mMelodigramImagePath = data.getStringExtra("melodigram_image_path");
			mMelodigramThumbnail = data.getStringExtra("melodigram_thumbnail");
		}

		System.out.println("mMelodigramImagePath: " + mMelodigramImagePath);
		
		mButtonBack = (ImageButton) findViewById(R.id.backImageButton);
		mButtonStartOver = (ImageButton) findViewById(R.id.startOverButton);
		mButtonBack.setOnClickListener(this);
		mButtonStartOver.setOnClickListener(this);
		
		// Instantiate a ViewPager and a PagerAdapter.
		mFragmentManager = getSupportFragmentManager();
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setOnPageChangeListener(this);
		mPagerAdapter = new ScreenSlidePagerAdapter(mFragmentManager);
		mPager.setAdapter(mPagerAdapter);
		
		View viewToScroll = findViewById(R.id.viewToScroll);
		// The scrolling background is driven by BackgroundUtils on this view and is started and
		// stopped in onResume and onPause.
		mBackgroundUtils = new BackgroundUtils(this, viewToScroll);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mBackgroundUtils.startScrolledBackground();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stopping the scroller before reading its last colour and sequence means the values
		// stored in preferences are the ones left on screen.
		mBackgroundUtils.stopScrolledBackground();
	    // remember the current background color and sequence
	    AppPreferences preferences = new AppPreferences(getApplicationContext());
	    preferences.setLastRed(mBackgroundUtils.getLastR());
	    preferences.setLastGreen(mBackgroundUtils.getLastG());
	    preferences.setLastBlue(mBackgroundUtils.getLastB());
	    preferences.setLastSequence(mBackgroundUtils.getTotalSequence());
	}
	
    /**
     * Supplies the single SharePrivateFragment page; any other position yields null, which never
     * happens while getCount returns NUM_PAGES.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	switch(position) {
        		case 0: return new SharePrivateFragment();
        		default: return null;
        	}
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
    

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	/**
	 * Only the request code is examined; resultCode and data are logged but ignored, so the icon
	 * animation plays whether the user sent or cancelled. Passing the negated flag and then
	 * setting it true makes the first return from a service swap the icon, while repeats only
	 * replay the sweep and ring.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode :" + requestCode);
		System.out.println("resultCode :" + resultCode);
		System.out.println("data :" + data);
		
    	if(REQUEST_SMS == requestCode) {
    		SetParseAnalytics(getResources().getString(R.string.PARSE_SOCIAL_DONE_BUTTON),"SMS");
			animateShare(R.drawable.bg_share_sms, (ImageView) findViewById(R.id.imgSms), (ImageView) findViewById(R.id.imgSmsRing),
					R.drawable.share_icon_sms, R.drawable.share_icon_sms_color, !mSmsClicked);
			mSmsClicked = true;
		} else if(REQUEST_EMAIL == requestCode) {
			animateShare(R.drawable.bg_share_email, (ImageView) findViewById(R.id.imgEmail), (ImageView) findViewById(R.id.imgEmailRing),
					R.drawable.share_icon_email, R.drawable.share_icon_email_color, !mEmailClicked);
			mEmailClicked = true;
		} else if(REQUEST_FACEBOOK == requestCode) {
			SetParseAnalytics(getResources().getString(R.string.PARSE_SOCIAL_DONE_BUTTON),"Facebook");
			animateShare(R.drawable.bg_share_facebook, (ImageView) findViewById(R.id.imgFacebook), (ImageView) findViewById(R.id.imgFacebookRing),
					R.drawable.share_icon_facebook, R.drawable.share_icon_facebook_color, !mFacebookClicked);
			mFacebookClicked = true;
		} else if(REQUEST_TWITTER == requestCode) {
			SetParseAnalytics(getResources().getString(R.string.PARSE_SOCIAL_DONE_BUTTON),"Twitter");
			animateShare(R.drawable.bg_share_twitter, (ImageView) findViewById(R.id.imgTwitter), (ImageView) findViewById(R.id.imgTwitterRing),
					R.drawable.share_icon_twitter, R.drawable.share_icon_twitter_color, !mTwitterClicked);
			mTwitterClicked = true;
		} else if(REQUEST_WHATSAPP == requestCode) {
			SetParseAnalytics(getResources().getString(R.string.PARSE_SOCIAL_DONE_BUTTON),"Whatsapp");
			animateShare(R.drawable.bg_share_whatsapp, (ImageView) findViewById(R.id.imgWhat), (ImageView) findViewById(R.id.imgWhatRing),
					R.drawable.share_icon_whatsapp, R.drawable.share_icon_whatsapp_color, !mWhatClicked);
			mWhatClicked = true;
		} else if(REQUEST_PINTEREST == requestCode) {
			SetParseAnalytics(getResources().getString(R.string.PARSE_SOCIAL_DONE_BUTTON),"Pinterest");
			animateShare(R.drawable.bg_share_pinterest, (ImageView) findViewById(R.id.imgPinterest), (ImageView) findViewById(R.id.imgPinterestRing),
					R.drawable.share_icon_pinterest, R.drawable.share_icon_pinterest_color, !mPinterestClicked);
			mPinterestClicked = true;
		} else if(REQUEST_TUMBLR == requestCode) {
			SetParseAnalytics(getResources().getString(R.string.PARSE_SOCIAL_DONE_BUTTON),"Tumblr");
			animateShare(R.drawable.bg_share_tmblr, (ImageView) findViewById(R.id.imgTumblr), (ImageView) findViewById(R.id.imgTumblrRing),
					R.drawable.share_icon_tumblr, R.drawable.share_icon_tumblr_color, !mTumblrClicked);
			mTumblrClicked = true;
		} else if(REQUEST_GOOGLE == requestCode) {
			SetParseAnalytics(getResources().getString(R.string.PARSE_SOCIAL_DONE_BUTTON),"Google Plus");
			animateShare(R.drawable.bg_share_google_plus, (ImageView) findViewById(R.id.imgGooglePlus), (ImageView) findViewById(R.id.imgGooglePlusRing),
					R.drawable.share_icon_google, R.drawable.share_icon_google_color, !mGooglePlusClicked);
			mGooglePlusClicked = true;
		}
	}

	@Override
	public void onClick(View v) {
        switch(v.getId()) {
	        case R.id.backImageButton: {
	        	SetParseAnalytics(getResources().getString(R.string.PARSE_BACK_BUTTON),null);
				finish();
				break;
			} 
	        case R.id.startOverButton: {
	        	SetParseAnalytics(getResources().getString(R.string.PARSE_MAJOR_BUTTON),null);
				Intent returnToRecord = new Intent(getApplicationContext(), MainActivity.class);
				// CLEAR_TOP removes the activities stacked above MainActivity when it is already
				// in the back stack, so the user returns to the recording screen rather than a new
				// copy over this one.
				returnToRecord.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(returnToRecord);				
				break;
			}
            // Every share icon goes through the same URL check; an empty URL means the upload
            // result has not supplied a link yet, so a toast is shown and nothing is shared.
            case R.id.imgSms:
            case R.id.imgEmail:
            case R.id.imgFacebook:
            case R.id.imgTwitter:
        	case R.id.imgWhat:
            case R.id.imgPinterest:
            case R.id.imgTumblr:
            case R.id.imgGooglePlus:
            case R.id.imgCopyLink:
				if(mMelodigramUrl != null && !mMelodigramUrl.isEmpty()) {
					shareUrl(v);
				}
				else
				{
					Toast.makeText(this, "Melodigram is still trying to get to the Internet.", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}
	
	/**
	 * Builds and launches the intent for the pressed icon. The app-specific cases query the
	 * package manager for activities that handle the intent, bind it explicitly to the first one
	 * whose package starts with the service's prefix, and start it for a result; with no match
	 * they show a toast instead, so onActivityResult never fires and no animation plays. The
	 * copy-link case needs no other app and animates at once.
	 */
	private void shareUrl(View view) {
		switch(view.getId()) {
			case R.id.imgSms:
				SetParseAnalytics(getResources().getString(R.string.PARSE_SOCIAL_PRESSED_BUTTON),"SMS");
				// The encoded empty string leaves the recipient blank, so the messaging app opens
				// with only the body filled from sms_body.
				Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("smsto:" + Uri.encode("")));
				// add the message at the sms_body extra field
				smsIntent.putExtra("sms_body", mMelodigramUrl);
				startActivityForResult(smsIntent, REQUEST_SMS);
				break;
			case R.id.imgEmail:
				SetParseAnalytics(getResources().getString(R.string.PARSE_SOCIAL_PRESSED_BUTTON),"Email");
				// SENDTO with a mailto scheme and no address limits the choices to email apps; the
				// chooser with an empty title lets the user pick one, and the catch covers the
				// case where none exists.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Melodigram");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMelodigramUrl);
				emailIntent.putExtra("exit_on_sent", true);
				try {
					startActivityForResult(Intent.createChooser(emailIntent, ""), REQUEST_EMAIL);
				} catch (ActivityNotFoundException ex) {
				    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.imgFacebook:
				SetParseAnalytics(getResources().getString(R.string.PARSE_SOCIAL_PRESSED_BUTTON),"Facebook");
				Intent i = new Intent(Intent.ACTION_SEND);    
			    i.setType("text/plain");
			    i.putExtra(Intent.EXTRA_SUBJECT, mMelodigramUrl);
			    i.putExtra(Intent.EXTRA_TEXT, mMelodigramUrl);
			    PackageManager pm = getPackageManager();
			    // This query passes 0 as flags while the other cases pass MATCH_DEFAULT_ONLY, so
			    // the candidate list here may also include activities outside the default
			    // category.
			    List<ResolveInfo> info = pm.queryIntentActivities(i, 0);
			    boolean resolved = false;
		        for (ResolveInfo resolveInfo: info){
		            if(resolveInfo.activityInfo.packageName.startsWith("com.facebook.katana")){
		                i.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
		                resolved = true;
		                break;
		            }            
		        }
		        if(resolved) {
		        	startActivityForResult(i, REQUEST_FACEBOOK);
		        }
		        else {
		        	Toast.makeText(this, "Error in the Facebook app. You have it installed?", Toast.LENGTH_LONG).show();
		        }
				break;
			case R.id.imgTwitter:
				SetParseAnalytics(getResources().getString(R.string.PARSE_SOCIAL_PRESSED_BUTTON),"Twitter");
				Intent tweetIntent = new Intent(android.content.Intent.ACTION_SEND);
				tweetIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMelodigramUrl);
				// The wildcard type is what the package manager matches against, so the resolved
				// activity must accept any MIME type on ACTION_SEND.
				tweetIntent.setType("*/*");
				PackageManager pm1 = getPackageManager();
				List<ResolveInfo> list = pm1.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);
				boolean resolvedTwitter = false;
		        for (ResolveInfo resolveInfo: list) {
		        	 if(resolveInfo.activityInfo.packageName.startsWith("com.twitter.android")){
		        		 tweetIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
		        		 resolvedTwitter = true;
		        		 break;
		        	 }
		        }
		        if(resolvedTwitter) {
		        	startActivityForResult(tweetIntent, REQUEST_TWITTER);
		        }
		        else {
		        	Toast.makeText(this, "Error in the Twitter app. You have it installed?", Toast.LENGTH_LONG).show();
		        }
				break;
			case R.id.imgWhat:
				SetParseAnalytics(getResources().getString(R.string.PARSE_SOCIAL_PRESSED_BUTTON),"Whatsapp");
				Intent whatsAppIntent = new Intent(Intent.ACTION_SEND);
		        whatsAppIntent.setType("text/plain");
		        // setPackage already restricts the query to that package; the prefix loop then
		        // picks the concrete activity, and the link text is only added once a match is
		        // found.
		        whatsAppIntent.setPackage("com.whatsapp");
		        PackageManager pm2 = getPackageManager();
		        List<ResolveInfo> resolveInfo = pm2.queryIntentActivities(whatsAppIntent, PackageManager.MATCH_DEFAULT_ONLY);
		        boolean resolvedWhat = false;
		        for (ResolveInfo resolver: resolveInfo) {
		            if(resolver.activityInfo.packageName.startsWith("com.whatsapp"))
		            {
		            	whatsAppIntent.setClassName(resolver.activityInfo.packageName, resolver.activityInfo.name);
		            	whatsAppIntent.putExtra(Intent.EXTRA_TEXT, mMelodigramUrl);
		            	resolvedWhat = true;
		                break;
		            }
		        }
		        if(resolvedWhat) {
		        	startActivityForResult(whatsAppIntent, REQUEST_WHATSAPP);
		        }
		        else {
		        	Toast.makeText(this, "Error in WhatsApp. You have it installed?", Toast.LENGTH_LONG).show();
		        }
				break;
			case R.id.imgPinterest:
				SetParseAnalytics(getResources().getString(R.string.PARSE_SOCIAL_PRESSED_BUTTON),"Pinterest");
				// The image is inserted into the media store before the app lookup, so this runs
				// on every press whether or not the app is found. The string returned by
				// insertImage is parsed into the stream URI; it is null when the image could not
				// be stored, and then only the link is shared.
				String bmpPath = MediaStore.Images.Media.insertImage(getContentResolver(), Utils.getImageFromFile(mMelodigramImagePath), "Melodigram", null);
				// Passing a null stream when the image was not stored still lets the intent
				// resolve, with only the text carrying the link.
				Uri bmpUri = bmpPath != null ? Uri.parse(bmpPath) : null;
				Intent piIntent = new Intent(Intent.ACTION_SEND);    
				piIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
				piIntent.putExtra(Intent.EXTRA_TEXT, mMelodigramUrl);
				piIntent.setType("*/*");
		        PackageManager pm3 = getPackageManager();
		        List<ResolveInfo> pintList = pm3.queryIntentActivities(piIntent, PackageManager.MATCH_DEFAULT_ONLY);
		        boolean resolvedPint = false;
		        for (ResolveInfo resolver: pintList) {
		            if(resolver.activityInfo.packageName.startsWith("com.pinterest"))
		            {
		            	piIntent.setClassName(resolver.activityInfo.packageName, resolver.activityInfo.name);
		            	resolvedPint = true;
		                break;
		            }
		        }
		        if(resolvedPint) {
		        	startActivityForResult(piIntent, REQUEST_PINTEREST);
		        }
		        else {
		        	Toast.makeText(this, "Error in the Pinterest app. You have it installed?", Toast.LENGTH_LONG).show();
		        }
				break;
			case R.id.imgTumblr:
				// No pressed event is sent for this service, though the return in onActivityResult
				// logs a done event.
				Intent tuIntent = new Intent(Intent.ACTION_SEND);    
				tuIntent.setType("text/plain");
		        tuIntent.setPackage("com.tumblr");
		        PackageManager pm4 = getPackageManager();
		        List<ResolveInfo> tuList = pm4.queryIntentActivities(tuIntent, PackageManager.MATCH_DEFAULT_ONLY);
		        boolean resolvedTumb = false;
		        for (ResolveInfo resolver: tuList) {
		            if(resolver.activityInfo.packageName.startsWith("com.tumblr"))
		            {
		            	tuIntent.setClassName(resolver.activityInfo.packageName, resolver.activityInfo.name);
		            	tuIntent.putExtra(Intent.EXTRA_TEXT, mMelodigramUrl);
		            	resolvedTumb = true;
		                break;
		            }
		        }
		        if(resolvedTumb) {
		        	startActivityForResult(tuIntent, REQUEST_TUMBLR);
		        }
		        else {
		        	Toast.makeText(this, "Error in the Tumblr app. You have it installed?", Toast.LENGTH_LONG).show();
		        }
				break;
			case R.id.imgGooglePlus:
				Intent gIntent = new Intent(Intent.ACTION_SEND);    
				gIntent.setType("text/plain");
				gIntent.setPackage("com.google.android.apps.plus");
		        PackageManager pm5 = getPackageManager();
		        List<ResolveInfo> gList = pm5.queryIntentActivities(gIntent, PackageManager.MATCH_DEFAULT_ONLY);
		        boolean resolvedGoogle = false;
		        for (ResolveInfo resolver: gList) {
		            if(resolver.activityInfo.packageName.startsWith("com.google.android.apps.plus"))
		            {
		            	gIntent.setClassName(resolver.activityInfo.packageName, resolver.activityInfo.name);
		            	gIntent.putExtra(Intent.EXTRA_TEXT, mMelodigramUrl);
		            	resolvedGoogle = true;
		                break;
		            }
		        }
		        if(resolvedGoogle) {
		        	startActivityForResult(gIntent, REQUEST_GOOGLE);
		        }
		        else {
		        	Toast.makeText(this, "Error in the Google Plus app. You have it installed?", Toast.LENGTH_LONG).show();
		        }
				break;
			case R.id.imgCopyLink:
				// The ring view is looked up here because animateShare fades it; the pressed view
				// itself is the icon that changes colour.
				ImageView imgRing = (ImageView) findViewById(R.id.imgCopyLinkRing);

			    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			    ClipData clip = ClipData.newPlainText("Melodigram URL", mMelodigramUrl);
			    clipboard.setPrimaryClip(clip);
				
				Toast.makeText(this, "Melodigram URL copied to clipboard", Toast.LENGTH_LONG).show();
				
				// Unlike the other icons, the animation starts right after the clipboard write,
				// since no activity result follows.
				animateShare(R.drawable.bg_share_copy_link, (ImageView) view, imgRing,
						R.drawable.share_icon_copylink, R.drawable.share_icon_copylink_color, !mCopyClicked);
				mCopyClicked = true;
				break;
		}
	}
	
	/**
	 * Finishes a share animation. With durationZero, used when a newer animation interrupts, the
	 * coloured icon is set directly and the ring reappears with no fade; otherwise the first click
	 * plays the icon swap and fades the ring back one transition later, and a repeat click only
	 * fades the ring back. Every path ends in showImgRing, which clears mIsAnimating.
	 */
	private void onImgShareAnimationEnd(final View imgShare, final int resourceOut, final boolean firstClick, boolean durationZero) {
		imgShare.setVisibility(View.GONE);
		if(durationZero) {
			mImgClicked.setImageResource(mResourceIn);
			showImgRing(true);
		}
		else {
			if(firstClick) {
				changeIcon(mImgClicked, resourceOut, mResourceIn);
				// The delay lets the icon swap's second frame appear before the ring returns;
				// because the posted runnable already runs on the main thread, runOnUiThread
				// executes its body immediately.
				mImgClicked.postDelayed(new Runnable() {
		            public void run() {
		            	runOnUiThread(new Runnable() {
		            	     public void run() {
		            	    	 showImgRing(false);
		            	     }
		            	  });
		            }
		        }, mTransitionsDuration);
			}
			else {
				showImgRing(false);
			}
		}
	}
	
	/**
	 * Plays the share feedback: the ring fades out, after mTransitionsDuration the share image
	 * sweeps across the screen for 2000 ms, then onImgShareAnimationEnd swaps the icon and brings
	 * the ring back.
	 */
	private void animateShare(final int resourceImgShare, ImageView imgClicked, ImageView imgRing, 
			final int resourceOut, final int resourceIn, final boolean firstClick) {
		
		final View imgShare =  findViewById(R.id.imgShareAnimated);
		imgShare.setBackgroundResource(resourceImgShare);

		DisplayMetrics metrics = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int width = metrics.widthPixels;
        
        // This must run before mImgClicked and mResourceIn are overwritten, because the instant
        // completion uses those fields to set the previous icon to its coloured version and
        // reverses the previous mTransitionRing; the resourceOut and firstClick passed here are
        // not used on that path.
        if(mIsAnimating) {
        	onImgShareAnimationEnd(imgShare, resourceOut, firstClick, true);
        }
		
		mImgClicked = imgClicked;
		mResourceIn = resourceIn;

		mIsAnimating = true;
		
		// Moving from minus the screen width to plus the screen width starts the image fully off
		// the left edge and ends it fully off the right, e.g. on a 1080-pixel-wide screen it
		// travels from x offset -1080 to 1080.
		final TranslateAnimation animation = new TranslateAnimation(-width, width, 0, 0);
		animation.setDuration(2000);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				imgShare.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				onImgShareAnimationEnd(imgShare, resourceOut, firstClick, false);
			}
		});
		
		// Replaces mTransitionRing with a fresh drawable for this ring, which showImgRing will
		// later reverse.
		hideImgRing(imgRing);
		
		// Starting the sweep one transition later lets the ring finish fading out first.
		imgShare.postDelayed(new Runnable() {
            public void run() {
            	runOnUiThread(new Runnable() {
            	     public void run() {
            	    	 imgShare.startAnimation(animation);
            	     }
            	  });
            }
        }, mTransitionsDuration);
	}
	
	/**
	 * Swaps the icon using a one-shot frame animation: the old bitmap shows for 1 ms, then the new
	 * one for mTransitionsDuration, so the ImageView is left on the coloured icon.
	 */
	private void changeIcon(final ImageView view, final int resourceOut, final int resourceIn) {
		Bitmap bitmapOut = BitmapFactory.decodeResource(getResources(), resourceOut);
		final Bitmap bitmapIn = BitmapFactory.decodeResource(getResources(), resourceIn);

		final Bitmap[] bitmaps = new Bitmap[] {bitmapOut, bitmapIn};
		AnimationDrawable frameAnimation = new AnimationDrawable();
		frameAnimation.addFrame(new BitmapDrawable(getResources(), bitmaps[0]), 1);
		frameAnimation.addFrame(new BitmapDrawable(getResources(), bitmaps[1]), mTransitionsDuration);
		frameAnimation.setOneShot(true);
		view.setImageDrawable(frameAnimation);
        frameAnimation.start();

        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				view.setImageBitmap(bitmapIn);
			}
		});
	}
	
	/**
	 * Cross-fades the ring from its bitmap to a second layer built with no bitmap, hiding it over
	 * mTransitionsDuration; the drawable is kept in mTransitionRing so showImgRing can reverse the
	 * same transition.
	 */
	private void hideImgRing(ImageView imgRing) {
		Bitmap ring = BitmapFactory.decodeResource(getResources(), R.drawable.share_icon_ring);
		Bitmap trasparent = null;

		BitmapDrawable[] bitmapDrawables = new BitmapDrawable[] { new BitmapDrawable(getResources(), ring), 
				new BitmapDrawable(getResources(), trasparent)};
		mTransitionRing = new TransitionDrawable(bitmapDrawables);
		mTransitionRing.setCrossFadeEnabled(true);
		imgRing.setImageDrawable(mTransitionRing);
		mTransitionRing.startTransition(mTransitionsDuration);
	}
	
	private void showImgRing(boolean gone) {
		// Reversing with zero duration restores the ring at once; otherwise it fades back over
		// mTransitionsDuration.
		mTransitionRing.reverseTransition(gone ? 0 : mTransitionsDuration);
		mIsAnimating = false;
	}
	
	/**
	 * Saves the melodigram locally and starts the upload only when the save succeeded, the device
	 * is online and MyApplication has a gram id; offline or failed saves start no task.
	 */
	private void setMelodigram() {
		boolean success = saveMelodigram();

		// Add melodigram to remote server
		if(Connectivity.isOnline(getBaseContext()) && MyApplication.getGram_id() != null && success) {
			// The task receives its arguments by position: id, image path, voice path, backtrack
			// id and the password computed by saveMelodigram, so this order must match what
			// SetMelodigramAsyncTask reads.
			ArrayList<String> passing = new ArrayList<String>();
			passing.add(mMelodigramId);
			passing.add(AppPreferences.CURRENT_IMAGE_PATH);
			passing.add(mVoicePath);
			passing.add(mBacktrackId);
			passing.add(mPassword);
			System.out.println("setMelodigram. passing: " + passing);
			SetMelodigramAsyncTask taskSetMelodigram = new SetMelodigramAsyncTask(ShareActivity.this, mMelodigramId);
			taskSetMelodigram.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, passing);
		}
	}
	
	/**
	 * Computes the password, inserts one row into the Grams content provider and returns false
	 * only when the insert throws SQLException.
	 */
	private boolean saveMelodigram() {
		boolean outcome = true;

		final Calendar c = Calendar.getInstance();
		// The creation date is day.month.four-digit year, both stored in the row and used in the
		// hash input.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		String createdDate = df.format(c.getTime());

		try {
			// The hash input is the date, an underscore and the gram id, so the password is fixed
			// for a given gram on a given day.
			mPassword = JSONParser.computeHash(createdDate + "_" + MyApplication.getGram_id());
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
			// On either hashing exception a fixed string is used instead, so the row and the
			// upload still receive a password.
			mPassword = "123456789123456789";
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			mPassword = "123456789123456789";
		}

		ContentValues values = new ContentValues();
		values.put("grams_backtrack_id", mBacktrackId);
		values.put("grams_created_date", createdDate);
		values.put("grams_gram_id", mMelodigramId);
		values.put("grams_gram_url", mMelodigramUrl);
		values.put("grams_thumbnail", mMelodigramThumbnail);
		values.put("grams_image_path", AppPreferences.CURRENT_IMAGE_PATH);
		// Stored as 1 or 0 since the column is filled from a boolean test on the image path.
		values.put("grams_is_gif", Utils.isGifImage(AppPreferences.CURRENT_IMAGE_PATH) ? 1 : 0);
		values.put("grams_password", mPassword);
		// Both upload columns start at 0 for a new row.
		values.put("grams_uploaded", 0);
		values.put("grams_uploading", 0);
		values.put("grams_voice_path", mVoicePath);

		try {
			getContentResolver().insert(Grams.CONTENT_URI, values);
		} catch (SQLException e) {
			outcome = false;
			e.printStackTrace();
		}
		
		return outcome;
	}
	
    /**
     * Builds the event's dimensions by comparing the event name, ignoring case, with each known
     * button string; the back and start-over events get a fixed label, while the three social
     * events use the service name passed in. An unknown name is still tracked, with an empty
     * dimension map.
     */
    private void SetParseAnalytics(String button, String buttonSocial){
    	
    	Map<String, String> dimensions = new HashMap<String, String>();

    	if(button.equalsIgnoreCase(getResources().getString(R.string.PARSE_BACK_BUTTON)))
    		dimensions.put(getResources().getString(R.string.PARSE_BACK_BUTTON_DIM),"Record Voice screen");
    	
    	if(button.equalsIgnoreCase(getResources().getString(R.string.PARSE_MAJOR_BUTTON)))
    		dimensions.put(getResources().getString(R.string.PARSE_MAJOR_BUTTON_DIM),"Start Over button");
    	
    	if(button.equalsIgnoreCase(getResources().getString(R.string.PARSE_SOCIAL_PRESSED_BUTTON)))
    		dimensions.put(getResources().getString(R.string.PARSE_SOCIAL_BUTTON_DIM),buttonSocial);
    	
    	if(button.equalsIgnoreCase(getResources().getString(R.string.PARSE_SOCIAL_CANCELED_BUTTON)))
    		dimensions.put(getResources().getString(R.string.PARSE_SOCIAL_BUTTON_DIM),buttonSocial);
    	
    	if(button.equalsIgnoreCase(getResources().getString(R.string.PARSE_SOCIAL_DONE_BUTTON)))
    		dimensions.put(getResources().getString(R.string.PARSE_SOCIAL_BUTTON_DIM),buttonSocial);
    	
    	ParseAnalytics.trackEvent(button, dimensions);
    	
    }


}
