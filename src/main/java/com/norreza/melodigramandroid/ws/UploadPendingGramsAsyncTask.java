/*
 * Uploads, over repeated passes, every Grams row with grams_uploaded 0 and grams_uploading 0. For
 * each row it sets uploading, gets a remote id when the row has none, tries the upload up to
 * MAX_TRIES times with growing pauses, and then stores the result and clears uploading. After each
 * pass it sleeps for ten seconds, and onPostExecute starts a new task with the same Context unless
 * this one was cancelled. The passes therefore repeat until a task is cancelled.
 */
package com.norreza.melodigramandroid.ws;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.norreza.melodigramandroid.model.db.Grams;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPendingGramsAsyncTask extends AsyncTask<Context, Void, Void> {

    /**
     * Tries per row and pass; a row still not uploaded waits for the next pass.
     */
    private static final int MAX_TRIES = 3;

    /**
     * Set from params[0] and handed to the next task in onPostExecute.
     */
    Context mContext;

    @Override
    protected Void doInBackground(Context... params) {
        System.out.println("doInBackground");
        mContext = params[0];
        // Rows already marked as uploading, such as those claimed by SetMelodigramAsyncTask, are
        // not selected.
        String selection = Grams.COLUMN_UPLOADED + " = ? AND "
                + Grams.COLUMN_UPLOADING + " = ?";
        String[] selectionArgs = {"0", "0"};
        Cursor c = mContext.getContentResolver().query(Grams.CONTENT_URI,
                null, selection, selectionArgs, null);
        if(c!=null && c.moveToFirst()){
            System.out.println("cursor length:"+c.getCount());
             JSONParser jsonParser = new JSONParser();
            do {
                // se indica que se estan subiendo datos
                String remoteId = "";
                // Reset for each row; its value after the last try decides the stored status.
                String strResponse = "";
                String localID = c.getString(c.getColumnIndex("_id"));
                int tries = 0;
                boolean full_success = false;
                System.out.println("localID:"+localID);
                setGramUploading(localID);

                // The loop exits on a non-empty upload response, after MAX_TRIES tries, or when
                // the task is cancelled.
                while (!full_success && tries < MAX_TRIES && !isCancelled()) {
                    tries += 1;
                    full_success = false;
                    // An id got on an earlier try is kept: the cursor still shows none.
                    if (remoteId.isEmpty() && c.getString(c.getColumnIndex("grams_gram_id")) == null) {
                        JSONObject jsonIdResponse = null;
                        try {
                            jsonIdResponse = jsonParser
                                    .getGramID(c.getString(c
                                            .getColumnIndex("grams_image_path")));
                            // If the ID request yields nothing, remoteId stays "" and the upload is
                            // still attempted; the next try asks again.
                            if (jsonIdResponse != null) {
                                // If unique_id is present but thumbnail is missing, getString
                                // throws after remoteId is set. The upload then uses that id, but
                                // setGramId is skipped and nothing is stored.
                                remoteId = jsonIdResponse
                                        .getString("unique_id");
                                String thumbnail = jsonIdResponse
                                        .getString("thumbnail");
                                // The gram URL is the serverUrl base followed by the remote id.
                                String url = JSONParser.serverUrl("http://backend.example/g/")
                                        + remoteId;
                                //save new remote id and url values for future requests
                                System.out.println("jsonIdResponse: " + jsonIdResponse.toString());
                                setGramId(localID,remoteId,url,thumbnail);
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } else if (remoteId.isEmpty()) {
                        // A stored remote id is used as is, with no new request.
                        remoteId = c.getString(c.getColumnIndex("grams_gram_id"));
                    }

                    System.out.println("remoteId: "+remoteId);
                    // This is called even when remoteId is still "".
                    JSONObject jsonResponse = jsonParser.tryUploadGram(remoteId,
                            c.getString(c.getColumnIndex("grams_image_path")),
                            c.getString(c.getColumnIndex("grams_voice_path")),
                            c.getString(c.getColumnIndex("grams_backtrack_id")),
                            c.getString(c.getColumnIndex("grams_password")));
                    if (jsonResponse != null) {
                        strResponse = jsonResponse.toString();
                    } else {
                        strResponse = "";
                    }

                    System.out.println("strResponse: "+strResponse);
                    // Any non-empty reply counts as success; its content is not checked.
                    if(!strResponse.isEmpty()) {
                        full_success = true;
                    }

                    // wait a little longer after each try
                    try {
                        // Sleeps 1 s, 2 s and 3 s after tries 1, 2 and 3, even after a success. A
                        // row that fails every time costs 6 s of waiting.
                        Thread.sleep(tries * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

                //final send if upload ok or not
                if (!strResponse.isEmpty()) {
                    // A success sets uploaded to 1 and clears uploading, so later passes skip the
                    // row.
                    updateUploadStatusMelodigram(localID,true);
                } else {
                    // A failure sets uploaded to 0 and clears uploading, so the next pass selects
                    // the row again.
                    updateUploadStatusMelodigram(localID,false);
                }

            } while (c.moveToNext() && !isCancelled());

        }
        if (c != null) {
            c.close();
        }

        //wait before the next pass over pending grams
        try {
            // Runs once per pass, after all rows, and delays the start of the next task.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Each pass starts its successor as a new task, so cancelling the running task ends the
        // chain.
        if (!isCancelled()){
            new UploadPendingGramsAsyncTask().execute(mContext);
        }
    }

    /**
     * Marks the row by its local _id so it is not selected again while this pass works on it.
     */
    private void setGramUploading(String localID){
        ContentValues values = new ContentValues();
        values.put("grams_uploading",1);
        String where = "_id = ? ";
        String[] selectionArgs = {localID};

        mContext.getContentResolver().update(Grams.CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * Stores the remote id, URL and thumbnail, so later passes read the id from grams_gram_id and
     * do not ask for a new one.
     */
    private void setGramId(String localID, String remoteId, String url, String thumbnail){
        ContentValues values = new ContentValues();
        values.put("grams_gram_id",remoteId);
        values.put("grams_gram_url",url);
        values.put("grams_thumbnail",thumbnail);
        String where = "_id = ? ";
        String[] selectionArgs = {localID};

        mContext.getContentResolver().update(Grams.CONTENT_URI, values, where, selectionArgs);
    }

    /**
     * Rows are matched by their local _id here, unlike SetMelodigramAsyncTask, which matches by
     * grams_gram_id.
     */
    private void updateUploadStatusMelodigram(String localID, boolean b) {
        ContentValues values = new ContentValues();
        values.put("grams_uploaded", b ? 1 : 0);
        values.put("grams_uploading", 0);
        String where = "_id = ? ";
        String[] selectionArgs = { localID };

        mContext.getContentResolver().update(Grams.CONTENT_URI, values, where,
                selectionArgs);
    }
}
