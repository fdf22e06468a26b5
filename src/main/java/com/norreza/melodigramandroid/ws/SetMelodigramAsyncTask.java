/*
 * Uploads one gram and tracks its state in the Grams table. onPreExecute sets grams_uploading to
 * 1; doInBackground calls tryUploadGram with the values from the list; onPostExecute sets
 * grams_uploaded to 1 or 0 and clears grams_uploading. The list must hold, in order, the gram id,
 * the picture file, the voice file, the backtrack id and the password. Rows are matched by
 * grams_gram_id using the id given to the constructor, not the first entry of the list.
 */
package com.norreza.melodigramandroid.ws;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.norreza.melodigramandroid.model.db.Grams;

import java.util.ArrayList;

import org.json.JSONObject;

public class SetMelodigramAsyncTask extends
		AsyncTask<ArrayList<String>, Void, String> {

	private Context mContext;
	private String mGramId;

	public SetMelodigramAsyncTask(Context context, String gramId) {
		mContext = context;
		mGramId = gramId;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before the upload starts. A row marked as uploading is skipped by
		// UploadPendingGramsAsyncTask, which selects only rows with grams_uploading = 0.
		updateUploadingStatus();
	}

	@Override
	protected String doInBackground(ArrayList<String>... params) {
		JSONParser jsonParser = new JSONParser();

		// The list needs at least five entries; fewer throws here, outside the try.
		ArrayList<String> passed = params[0];
		String Gram_id = passed.get(0);
		String PicturefileName = passed.get(1);
		String VoicefileName = passed.get(2);
		String backtrackId = passed.get(3);
		String password = passed.get(4);

		System.out.println("setMelodigram. passing: " + passed);
        
		JSONObject out = null;
		try {
			out = jsonParser.tryUploadGram(Gram_id, PicturefileName,
					VoicefileName, backtrackId, password);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A null reply or an exception gives "", which is recorded as a failed upload.
		return (out !=null) ? out.toString() : "";
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
		System.out.println("onPostSetMelodigram: " + s);
		if (!s.isEmpty()) {
			System.out.println("items not empty");
			updateUploadStatusMelodigram(true);
		} else {
			System.out.println("items empty");
			updateUploadStatusMelodigram(false);
		}
	}

	private void updateUploadingStatus() {
		ContentValues values = new ContentValues();
		values.put("grams_uploading", 1);
		String where = "grams_gram_id = ? ";
		String[] selectionArgs = { mGramId };

		// Returns 0 when no row has this grams_gram_id yet, and then nothing is marked.
		int count = mContext.getContentResolver().update(Grams.CONTENT_URI,
				values, where, selectionArgs);
		System.out.println("count update uploading: " + count);
	}

	private void updateUploadStatusMelodigram(boolean b) {
		ContentValues values = new ContentValues();
		// A failure stores uploaded 0 and uploading 0, which puts the row back among those
		// UploadPendingGramsAsyncTask retries.
		values.put("grams_uploaded", b ? 1 : 0);
		values.put("grams_uploading", 0);
		String where = "grams_gram_id = ? ";
		String[] selectionArgs = { mGramId };

		int count = mContext.getContentResolver().update(Grams.CONTENT_URI,
				values, where, selectionArgs);
		System.out.println("count update upload: " + count);
	}
}
