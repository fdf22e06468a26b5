/*
 * Menu fragment whose text labels share one click handler that dispatches on view id. Feedback
 * opens a chooser for an email intent with a preset subject. About us and privacy policy open
 * WebViewActivity with the page address passed in the "url" extra, and an id with no case does
 * nothing.
 */
package com.norreza.melodigramandroid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class MainMenuFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_main_menu, container,
				false);
		
		TextView lblFeedback = (TextView) rootView.findViewById(R.id.lblFeedback);
		TextView lblAboutUs = (TextView) rootView.findViewById(R.id.lblAboutUs);
		TextView lblPrivacyPolicy = (TextView) rootView.findViewById(R.id.lblPrivacyPolicy);
		TextView lblHelp = (TextView) rootView.findViewById(R.id.lblHelp);
		
		lblFeedback.setOnClickListener(this);
		lblAboutUs.setOnClickListener(this);
		lblPrivacyPolicy.setOnClickListener(this);
		lblHelp.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.lblFeedback:
				// ACTION_SENDTO with mailto data limits the matching apps to ones that handle
				// email addresses.
				Intent mail_content = new Intent(android.content.Intent.ACTION_SENDTO);
				mail_content.setData(Uri.fromParts(
			            "mailto", "contact@app.example", null));
				mail_content.putExtra(Intent.EXTRA_SUBJECT, "Contact from Melodigram Android App");
				mail_content.putExtra("exit_on_sent", true); 
				try {
					// The chooser is started inside try so that a device with no matching app
					// shows a short toast instead of crashing.
					startActivity(Intent.createChooser(mail_content, ""));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), 
							"There are no email clients installed.",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.lblAboutUs:
				Intent intent_about = new Intent(getActivity(), WebViewActivity.class);
				// The extra key "url" has to match the key WebViewActivity reads to know which
				// page to load.
				intent_about.putExtra("url", "http://www.app.example/aboutus");
				startActivity(intent_about);
				break;
			case R.id.lblPrivacyPolicy:
				Intent intent_policy = new Intent(getActivity(), WebViewActivity.class);
				intent_policy.putExtra("url", "http://www.app.example/default/privacy_policy");
				startActivity(intent_policy);
				break;
		}
		
		
	}
	
}
