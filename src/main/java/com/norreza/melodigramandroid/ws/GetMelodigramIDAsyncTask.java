package com.norreza.melodigramandroid.ws;

import android.os.AsyncTask;

import com.norreza.melodigramandroid.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMelodigramIDAsyncTask extends AsyncTask<String, Void, String> {

    private JSONObject json;
    private String unique_id;
    private String thumbnail;

    @Override
    protected String doInBackground(String... params) {
        JSONParser jsonParser = new JSONParser();
        String PicturefileName = params[0];

        try {
            json = jsonParser.getGramID(PicturefileName);
            
            if (json != null){
                unique_id = json.getString("unique_id");
                // The results are discarded, but a missing key throws here, so thumbnail stays
                // unset.
                json.getString("date_given");
                json.getString("key_valid");

                thumbnail = json.getString("thumbnail");

                
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
       // If json is null or parsing throws before thumbnail, the last key, is read, this returns
       // "" and onPostExecute leaves MyApplication's values unset.
       return thumbnail != null ? unique_id +" "+thumbnail : "";
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        System.out.println("OnPostGetGramID: " + result);

        // Splitting on a space assumes unique_id contains none; separated[1] is the thumbnail. The
        // limit keeps an empty thumbnail as "".
        String[] separated = result.split(" ", 2);


        if(separated[0]!=null && !separated[0].isEmpty()) {
            MyApplication.setGram_id(separated[0]);
            MyApplication.setMelodigram_url(JSONParser.serverUrl("http://backend.example/g/") + separated[0]);
            MyApplication.setThumbnail(separated[1]);
        }
        
    }

}
