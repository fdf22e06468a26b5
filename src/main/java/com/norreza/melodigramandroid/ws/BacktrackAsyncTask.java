/*
 * Fetches the backtrack list from the server, sorts it by descending placement, and removes stored
 * backtracks the server no longer lists. It publishes a non-empty result to BackTrackList. The
 * work runs in doInBackground: it signs a POST with a hash, reads the local rows, parses the JSON
 * array into BackTrackItems, sorts them, and then deletes through the ContentResolver. The deletes
 * happen only if the whole server list was parsed. onPostExecute then runs on the UI thread with
 * the sorted list.
 */
package com.norreza.melodigramandroid.ws;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.norreza.melodigramandroid.model.BackTrackItem;
import com.norreza.melodigramandroid.model.BackTrackList;
import com.norreza.melodigramandroid.model.dao.BackTrackItemDao;
import com.norreza.melodigramandroid.model.db.BacktrackProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BacktrackAsyncTask extends AsyncTask<Void, Void, ArrayList<BackTrackItem>> {

    private static final String LOG_TAG = "BacktrackAsyncTask";
    /**
     * Holds the parsed server reply; it is read only inside doInBackground.
     */
    private JSONObject json;
    private String response;
    /**
     * Supplies the ContentResolver for both the local read and the deletes.
     */
    private Activity mActivity;
    
    public BacktrackAsyncTask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected ArrayList<BackTrackItem> doInBackground(Void... params) {
        ArrayList<BackTrackItem> backTrackItems = new ArrayList<BackTrackItem>();
        ArrayList<BackTrackItem> localBackTrackItems = new ArrayList<BackTrackItem>();
        
        JSONParser jsonParser = new JSONParser();
        List<NameValuePair> clientJsonObj = new ArrayList<NameValuePair>();
        
        //POST params
        String backtrack_type = "Free";
        // If hashing throws, neither POST parameter is added, because both adds follow computeHash
        // in the same try; the request then goes out with no parameters.
        String message_hash = "";
        try {
            // The hash covers the type followed by a fixed suffix, so changing backtrack_type
            // changes the hash as well.
            message_hash = JSONParser.computeHash(backtrack_type + "SHARED_SECRET_PLACEHOLDER");
            clientJsonObj.add(new BasicNameValuePair("backtrack_type", backtrack_type));
            clientJsonObj.add(new BasicNameValuePair("message_hash", message_hash));
            
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        
        // The local rows are read before the request; they are used only by the delete pass below.
        localBackTrackItems = BackTrackItemDao.getBackTrackItems(mActivity.getContentResolver(), null, null, null);
        // Set once the server's whole list has been read.
        boolean listed = false;
        
        try {
            // A null reply leaves listed false and backTrackItems empty, so nothing is deleted and
            // an empty list is returned.
            json = jsonParser.makeHttpRequest("https://backend.example/app/api/get_backtracks.json", "POST", clientJsonObj);
            if (json != null){
                
                // A missing key throws JSONException, which is caught below. The items parsed so
                // far are still sorted and returned, but listed stays false.
                JSONArray jsonArray = json.getJSONArray("all_backtracks");
                
                // Each field is read with getString or getInt, which throw on a missing key, so
                // one incomplete entry stops the rest of the loop.
                for (int i = 0; i < jsonArray.length(); i++) {
                    String id = jsonArray.getJSONObject(i).getString("id");
                    int placement = jsonArray.getJSONObject(i).getInt("placement");
                    String picture = jsonArray.getJSONObject(i).getString("picture");
                    String title = jsonArray.getJSONObject(i).getString("title");
                    String file_data = jsonArray.getJSONObject(i).getString("file_data");
                    String created = jsonArray.getJSONObject(i).getString("created");
                    String status = jsonArray.getJSONObject(i).getString("status");
                    String categories = jsonArray.getJSONObject(i).getString("categories");
                    String last_edit = jsonArray.getJSONObject(i).getString("last_edit");
                    String file_url = jsonArray.getJSONObject(i).getString("file_url");
                    
                    System.out.println("back. id: " + id);
                    System.out.println("back. file_url: " + file_url);
                    System.out.println("back. status: " +  status);
                    System.out.println("back. placement: " +  placement);
                    
                    backTrackItems.add(new BackTrackItem(id, placement, picture, title, file_data, created, status, categories, last_edit, file_url,0));
                }
                // This is reached only after every entry has parsed.
                listed = true;
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        
        // Creating comparator to sort arrayList by descending placement
        
        Comparator<BackTrackItem> comparador = new Comparator<BackTrackItem>() {  
            // The log lines run on every comparison, so a sort of n items logs about n·log n
            // pairs.
            @Override  
            public int compare(final BackTrackItem a, final BackTrackItem b) {  
                
                Log.w("BacktrackAsyncTask", "Comparando a :" + a.getId() + "placement: " + a.getPlacement());
                Log.w("BacktrackAsyncTask", "Con b :" + b.getId() + "placement: " + b.getPlacement());
                // b minus a orders the list in descending order. For placements a=2 and b=5 the
                // result is 3, which is positive, so a sorts after b.
                return b.getPlacement() - a.getPlacement();

                }
        }; 
        
        
        // Collections.sort is stable, so items with equal placement keep the order the server
        // sent.
        System.out.printf("Antes: %s%n", backTrackItems);  
        
        //call sort method  
        Collections.sort(backTrackItems, comparador);  
          
        System.out.printf("Despues: %s%n", backTrackItems);  
        
        
        
        //Deleting backtracks from local db if isn't listed in server response and only if backtrack id isn't "0"
        // Runs only when the server's whole list was read; a failed request or a broken answer
        // keeps every stored row.
        if(localBackTrackItems!= null && listed){
            // Each stored row is checked against every server item, which takes local × server
            // comparisons.
            for (BackTrackItem toDeleteBackTrack : localBackTrackItems) {
                Boolean shouldNotRemove = false;
                
                for (BackTrackItem backTrackItem : backTrackItems) {
                    if(toDeleteBackTrack.getId().equals(backTrackItem.getId())){
                        System.out.println("shouldNotRemove");
                        shouldNotRemove = true;
                    }  
                }
                //Checking if backtrack should not be removed
                if(!shouldNotRemove){
                    // A row whose id is "0" is kept even when the server does not list it.
                    if(!toDeleteBackTrack.getId().equals("0"))
                    {
                        System.out.println("removing backtrack");
                        String where = BackTrackItem.whereById;
                        String[] selectionArgs = { toDeleteBackTrack.getId() };
                        // Deletes the matching row through the provider, using the whereById
                        // clause with the id as its only argument.
                        mActivity.getContentResolver().delete(BacktrackProvider.CONTENT_URI_BACKTRACKITEM, where, selectionArgs);
                    }
                }
            }
        }
        
        // Always returns a list, never null; it may be empty or partly filled.
        return backTrackItems;
    }
    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
    @Override
    protected void onPostExecute(ArrayList<BackTrackItem> result) {
        super.onPostExecute(result);
        // An empty result leaves BackTrackList as it was. A failed fetch therefore keeps the
        // earlier list, and an empty server list does not clear it.
        if (!result.isEmpty()) {
            BackTrackList.setList(result);
        }
    }
    
}
