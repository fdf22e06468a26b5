/*
 * Fetches a gram's data by id on a background thread through JSONParser and returns it as a JSON
 * string; onPostExecute then prints the literal text mGramId and that string.
 */
package com.norreza.melodigramandroid;

import android.content.Context;
import android.os.AsyncTask;

import com.norreza.melodigramandroid.ws.JSONParser;

import org.json.JSONObject;

public class GetGramDataAsyncTask extends AsyncTask<Void, Void, String> {

	private Context mContext;
	private String mGramId;
	
	public GetGramDataAsyncTask(Context context, String gramId) {
		this.mContext = context;
		this.mGramId = gramId;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
		JSONParser jsonParser = new JSONParser();
		JSONObject out = null;
		try {
			// Any exception is printed and swallowed, leaving out null, so the task returns an
			// empty string instead of failing.
			out = jsonParser.getGramData(mGramId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty result means the request failed
		return out != null ? out.toString() : "";
	}

	@Override
	protected void onPostExecute(String s) {
		super.onPostExecute(s);
		System.out.println("mGramId");
		System.out.println(s);
		if (!s.isEmpty()) {
		}
	}

}
