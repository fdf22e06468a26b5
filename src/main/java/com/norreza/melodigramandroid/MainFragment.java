/*
 * Home screen fragment with three image buttons. All three share this fragment's onClick, which
 * picks the action by view id: open the side page, open MyGramsActivity, or open ImageActivity.
 */
package com.norreza.melodigramandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class MainFragment extends Fragment implements View.OnClickListener {
	
	private ImageButton mNewImageButton;
	private ImageButton mHomeImageButton;
	private ImageButton mMenuImageButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_main, container,
				false);
		
		mMenuImageButton = (ImageButton) rootView.findViewById(R.id.menuImageButton);
		mHomeImageButton = (ImageButton) rootView.findViewById(R.id.homeImageButton);
		mNewImageButton = (ImageButton) rootView.findViewById(R.id.newImageButton);
		
		// Each listener is this fragment, so adding a button means adding a case with its id
		// below.
		mMenuImageButton.setOnClickListener(this);
		mHomeImageButton.setOnClickListener(this);
		mNewImageButton.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The cast assumes the hosting activity is a MainActivity; any other host throws
			// ClassCastException on this click.
			case R.id.menuImageButton:
				((MainActivity) getActivity()).changePage();
				break;
			case R.id.homeImageButton:
				Intent intent_mygrams = new Intent(getActivity(), MyGramsActivity.class);
				startActivity(intent_mygrams);
				break;
			case R.id.newImageButton:
				Intent intImagen = new Intent(getActivity(), ImageActivity.class);
				startActivity(intImagen);
				break;
		}
		
	}
	
}
