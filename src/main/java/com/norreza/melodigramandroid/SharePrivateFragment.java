/*
 * Inflates the private share layout and hands every click on its nine share icons to the hosting
 * activity. onCreateView finds the icons and keeps them in fields, and onViewCreated attaches the
 * listener, so the order of those two callbacks matters. The host activity must implement
 * View.OnClickListener; otherwise the cast in onViewCreated throws ClassCastException. It tells
 * the icons apart by their view ids.
 */
package com.norreza.melodigramandroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SharePrivateFragment extends Fragment {
	private ImageView mImgSms;
	private ImageView mImgEmail;
	private ImageView mImgFacebook;
	private ImageView mImgTwitter;
	private ImageView mImgWhat;
	private ImageView mImgPinterest;
	private ImageView mImgTumblr;
	private ImageView mImgGooglePlus;
	private ImageView mImgCopyLink;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_share_private, container, false);
		
		mImgSms = (ImageView) view.findViewById(R.id.imgSms);
		mImgEmail = (ImageView) view.findViewById(R.id.imgEmail);
		mImgFacebook = (ImageView) view.findViewById(R.id.imgFacebook);
		mImgTwitter = (ImageView) view.findViewById(R.id.imgTwitter);
		mImgWhat = (ImageView) view.findViewById(R.id.imgWhat);
		mImgPinterest = (ImageView) view.findViewById(R.id.imgPinterest);
		mImgTumblr = (ImageView) view.findViewById(R.id.imgTumblr);
		mImgGooglePlus = (ImageView) view.findViewById(R.id.imgGooglePlus);
		mImgCopyLink = (ImageView) view.findViewById(R.id.imgCopyLink);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The hosting activity handles the share clicks
		OnClickListener onClickListener = (OnClickListener) getActivity();
		mImgSms.setOnClickListener(onClickListener);
		mImgEmail.setOnClickListener(onClickListener);
		mImgFacebook.setOnClickListener(onClickListener);
		mImgTwitter.setOnClickListener(onClickListener);
		mImgWhat.setOnClickListener(onClickListener);
		mImgPinterest.setOnClickListener(onClickListener);
		mImgTumblr.setOnClickListener(onClickListener);
		mImgGooglePlus.setOnClickListener(onClickListener);
		mImgCopyLink.setOnClickListener(onClickListener);
	}
	
}
