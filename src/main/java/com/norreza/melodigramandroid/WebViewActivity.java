/*
 * Shows a web page whose address comes from the launching intent's "url" extra, keeping the page
 * hidden behind a progress bar until loading passes 95 percent while the device is online. Every
 * link the user follows is loaded inside the same WebView. The back button logs an analytics event
 * and closes the screen. While the screen is resumed, BackgroundUtils scrolls a background; on
 * pause the scrolling stops and its last colour components and sequence are written to
 * AppPreferences.
 */
package com.norreza.melodigramandroid;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.utils.BackgroundUtils;
import com.norreza.melodigramandroid.utils.Connectivity;
import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends BaseFullScreenActivity implements View.OnClickListener {

	private WebView mWebView;
	private ProgressBar mProgressBar;
	private String mUrl; // to dinamically load different urls
	private BackgroundUtils mBackgroundUtils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

	    ImageButton btnBack = (ImageButton) findViewById(R.id.backImageButton);
	    btnBack.setOnClickListener(this);
	    
        mWebView = (WebView) findViewById(R.id.webView);        
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The page starts hidden; only the progress callback below ever makes it visible.
        mWebView.setVisibility(View.GONE);
        
        // load here a url dynamically, to share the same activity
        mUrl = getIntent().getStringExtra("url");
        mWebView.loadUrl(mUrl);
        mWebView.clearCache(true);
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollbarFadingEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient()
        {
           public void onProgressChanged(WebView view, int progress)
           {
              super.onProgressChanged(view, progress);
              // When offline, this callback never reveals the page, so the progress bar stays on
              // screen.
              if(Connectivity.isOnline(getBaseContext())) // we want to manage the progress bar only when online
              {                
                  // For example, progress 96 or 100 shows the page and hides the bar, but 95 does
                  // not; repeated calls above the threshold just set the same visibility again.
                  if(progress > 95)
                  {
                      if(mWebView != null && mProgressBar != null)
                      {
                          mWebView.setVisibility(View.VISIBLE);
                          mProgressBar.setVisibility(View.GONE);
                      }
                  }
              }
           }
        });
        // Loading the URL here and returning true keeps every followed link inside this WebView
        // instead of passing it to another app.
        mWebView.setWebViewClient(new WebViewClient(){
	       	   public boolean shouldOverrideUrlLoading( WebView view, String url )
	       	   {
	       	      view.loadUrl(url);
	       	      return true;
	       	   }
	       	});
        View v = findViewById(R.id.viewToScroll);
        // BackgroundUtils is bound to the scrolling view here; onResume starts it and onPause
        // stops it.
        mBackgroundUtils = new BackgroundUtils(this,v);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	    mBackgroundUtils.startScrolledBackground();

	}
	
	@Override 
	protected void onPause() {
		super.onPause();

		 // Scrolling is stopped before the last values are read, so the saved colours and sequence
		 // match the point where it ended.
		 mBackgroundUtils.stopScrolledBackground();
		    
		AppPreferences appPreferences = new AppPreferences(getApplicationContext());
	    appPreferences.setLastRed(mBackgroundUtils.getLastR());
	    appPreferences.setLastGreen(mBackgroundUtils.getLastG());
	    appPreferences.setLastBlue(mBackgroundUtils.getLastB());
	    appPreferences.setLastSequence(mBackgroundUtils.getTotalSequence());	    

	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled; clicks from any other view are ignored.
		switch (v.getId()) {
        case R.id.backImageButton:
            SetParseAnalytics(getResources().getString(R.string.PARSE_BACK_BUTTON));
	    	finish();
	    	break;            
        }
		
	}
	
	/**
	 * Builds the dimension map from the tag, comparing it case-insensitively with string
	 * resources: the back tag adds one dimension and the major tag another, while any other tag is
	 * sent with an empty map.
	 */
	private void SetParseAnalytics(String tag)
	{
        Map<String, String> dimensions = new HashMap<String, String>();
        if (tag.equalsIgnoreCase(getResources().getString(R.string.PARSE_BACK_BUTTON)))
        {
            dimensions.put(getResources().getString(R.string.PARSE_BACK_BUTTON_DIM), "Image Preview Screen");
        }

        if(tag.equalsIgnoreCase(getResources().getString(R.string.PARSE_MAJOR_BUTTON)))
        {
            dimensions.put(getResources().getString(R.string.PARSE_MAJOR_BUTTON_DIM), "Select Backtrack button");
        }

        ParseAnalytics.trackEvent(tag, dimensions);		
	}	
}
