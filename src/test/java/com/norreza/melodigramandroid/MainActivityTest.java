/*
 * Drives MainActivity through Robolectric. Each test builds a fresh activity in start(), checks
 * one behaviour, and end() tears it down and clears the server property. The tests cover the
 * starting state of the two-page pager and the gradient colours written to AppPreferences on
 * pause. They also cover the main buttons and side-menu links, read back as started intents from
 * the shadow, and the scale that CustomPageTransformer gives a page from its offset. Started
 * screens are not launched, except WebViewActivity, which is built separately from the About
 * intent.
 */
package com.norreza.melodigramandroid;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.norreza.melodigramandroid.utils.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Start, main page buttons, side menu, page scaling. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so end() can drive the same activity through pause, stop and destroy; activity is what
	 * it holds after setup.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		// No server here: the start-up sync fails at once and stores nothing.
		System.setProperty("melodigram.server", "http://127.0.0.1:9");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Runs whatever the start-up posted, such as the failed sync's callbacks, so every test
		// begins from a settled looper.
		idleMainLooper();
	}

	@After
	public void end() {
		// Winds the activity down in lifecycle order, so no test's activity outlives it.
		controller.pause().stop().destroy();
		System.clearProperty("melodigram.server");
	}

	private ViewPager pager() {
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	@Test
	public void opensOnMainPageBesideNarrowMenuAndSavesBackgroundOnPause() {
		assertTrue(new File(MyApplication.getPATH_MELODYGRAM_IMAGE()).isDirectory());
		// Index 1 is the main page and index 0 is the menu; the menu takes 0.85 of the width, so
		// part of the main page stays visible beside it.
		assertEquals(1, pager().getCurrentItem());
		assertEquals(0.85f, pager().getAdapter().getPageWidth(0), 0f);
		assertEquals(1.0f, pager().getAdapter().getPageWidth(1), 0f);

		AppPreferences preferences = new AppPreferences(activity);
		// The looper has not advanced yet, so the stored blue is still the first value.
		assertEquals(AppPreferences.FIRST_BLUE, preferences.getLastBlue());
		// The gradient moves one step every 10 ms: red towards magenta in sequence 1.
		idleMainLooper(300, TimeUnit.MILLISECONDS);
		// Pausing is what writes the current colours and sequence to preferences, which the checks
		// below read back.
		controller.pause();
		assertEquals(255, preferences.getLastRed());
		assertTrue(preferences.getLastBlue() > 10);
		assertEquals(1, preferences.getLastSequence());
		// Resumed again so that end() starts its pause from a resumed activity.
		controller.resume();
	}

	@Test
	public void mainPageButtonsToggleMenuAndOpenScreens() {
		// The menu button toggles: the first click scrolls to page 0 and the second goes back to
		// page 1.
		activity.findViewById(R.id.menuImageButton).performClick();
		assertEquals(0, pager().getCurrentItem());
		activity.findViewById(R.id.menuImageButton).performClick();
		assertEquals(1, pager().getCurrentItem());

		activity.findViewById(R.id.homeImageButton).performClick();
		// getNextStartedActivity removes the intent it returns, so each check sees only the click
		// just made.
		assertEquals(MyGramsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.newImageButton).performClick();
		assertEquals(ImageActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sideMenuMailsAndOpensPages() {
		activity.findViewById(R.id.lblFeedback).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());

		// With no app to handle it, a toast instead of a crash.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.lblFeedback).performClick();
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
		shadowOf(activity.getApplication()).checkActivities(false);

		activity.findViewById(R.id.lblPrivacyPolicy).performClick();
		assertEquals("http://www.app.example/default/privacy_policy",
				shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
		activity.findViewById(R.id.lblAboutUs).performClick();
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://www.app.example/aboutus", about.getStringExtra("url"));

		controller.pause(); // as the started screen does; two scrolling screens at once stall the looper
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, about).setup().get();
		assertEquals("http://www.app.example/aboutus",
				shadowOf((android.webkit.WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		web.findViewById(R.id.backImageButton).performClick();
		assertTrue(web.isFinishing());
	}

	@Test
	public void pagesScaleWithTheirDistanceFromTheCentre() {
		View page = new TextView(activity);
		CustomPageTransformer transformer = new CustomPageTransformer();
		// In these cases the scale is 1 minus half the absolute position: 0 gives 1, -1 gives 0.5,
		// and 0.5 gives 0.75.
		transformer.transformPage(page, 0f);
		assertEquals(1f, page.getScaleX(), 0.001f);
		transformer.transformPage(page, -1f);
		assertEquals(0.5f, page.getScaleY(), 0.001f);
		transformer.transformPage(page, 0.5f);
		assertEquals(0.75f, page.getScaleX(), 0.001f);
	}
}
