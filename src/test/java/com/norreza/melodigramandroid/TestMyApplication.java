/*
 * Grants and resets before calling super, so MyApplication's own start-up already sees the network
 * and recording permissions and a cleared Parse.
 */
package com.norreza.melodigramandroid;

import android.Manifest;

import com.parse.ParseReset;

import static org.robolectric.Shadows.shadowOf;

/** Robolectric's application for every test: grants what the manifest asks, resets Parse first. */
public class TestMyApplication extends MyApplication {
	@Override
	public void onCreate() {
		shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECORD_AUDIO);
		ParseReset.reset();
		super.onCreate();
	}
}
