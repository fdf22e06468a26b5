/*
 * Asks the server to delete a gram by id and password. If the reply is a non-empty JSON object, it
 * removes the local image and voice files and the Grams row that match the id. Any exception, or
 * an empty object, leaves every local copy in place.
 */
package com.norreza.melodigramandroid.ws;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.norreza.melodigramandroid.model.db.Grams;

import java.io.File;

import org.json.JSONObject;

public class DeleteMelodigramAsyncTask extends AsyncTask<Void, Void, String> {

    private Context mContext;
    private String mGramId;
    private String mPass;

    public DeleteMelodigramAsyncTask(Context context, String gramId, String pass) {
        mContext = context;
        mGramId = gramId;
        mPass = pass;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        JSONParser jsonParser = new JSONParser();
        JSONObject out;
        try {
            out = jsonParser.deleteGram(mGramId, mPass);
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the result is "", so onPostExecute skips the local delete.
            return "";
        }

        // An empty object "{}" counts as a failure, the same as an exception.
        return out.length() != 0 ? out.toString() : "";
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        System.out.println(s);
        if (!s.isEmpty()) {
            System.out.println("items not empty");
            deleteLocalGram();
        }
    }

    /**
     * The files must go before the row, because their paths are read from that row. The files of
     * only the first matching row are removed, while the delete below removes every row with this
     * gram id.
     */
    private void deleteLocalGram() {
        String where = "grams_gram_id = ?";
        String[] args = {mGramId};
        // delete files first
        Cursor c = mContext.getContentResolver().query(Grams.CONTENT_URI,
                null, where, args, null);
        if(c!=null && c.moveToFirst()) {
            File image = new File(c.getString(c.getColumnIndex("grams_image_path")));
            image.delete();
            File voice = new File(c.getString(c.getColumnIndex("grams_voice_path")));
            voice.delete();
        }
        if (c != null) {
            c.close();
        }
        // and then remove db data
        mContext.getContentResolver().delete(Grams.CONTENT_URI, where, args);
    }
}
