/*
 * Downloads the sound file of one backtrack into the app's audio folder, named after the item's id
 * plus the URL's extension. It then updates the item's row views and the adapter on the UI thread.
 * doInBackground takes the item and the adapter from its parameters, checks for HTTP 200 and that
 * the target stays inside the folder, and streams the body to disk. It returns "OK" once any bytes
 * are written and "" otherwise; onPostExecute uses this to record the local path or to show the
 * not-loaded state.
 */
package com.norreza.melodigramandroid.ws;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.norreza.melodigramandroid.MyApplication;
import com.norreza.melodigramandroid.adapter.ImageAdapter3;
import com.norreza.melodigramandroid.model.BackTrackItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class BacktrackMusicAsyncTask extends AsyncTask<Object, String, String> {

    private final String TAG = "BACKTRACK_DOWNLOADER";
    /**
     * The adapter whose downloading flags are cleared and whose items are refreshed once the
     * download ends.
     */
    private ImageAdapter3 imad;
    /**
     * Set in doInBackground and read later in onPostExecute, so onPostExecute depends on
     * doInBackground having run to this point.
     */
    private BackTrackItem itemTask = null;
    /**
     * The sound file's extension with its dot, e.g. ".mp3": the file is written and recorded
     * under it.
     */
    private String extension;
    
    @Override
    protected String doInBackground(Object... params) {
        
        // Parameter order is fixed: params[0] must be a BackTrackItem and params[1] an
        // ImageAdapter3, otherwise the casts throw.
        this.itemTask = (BackTrackItem) params[0];
        imad = (ImageAdapter3)params[1];
        JSONParser jsonParser = new JSONParser();
        
        // Stays "" unless at least one read returns bytes.
        String  downloading = "";
        
       
        
       try {
            //build the audio url
            Log.e(TAG, "BAJANDO SONIDO DE ITEM Id:"+this.itemTask.getId() );
            Log.e(TAG, "BAJANDO SONIDO DE ITEM place order:"+this.itemTask.getPlacement() );
            
            // The extension is the text after the last dot, e.g. "/f/a.mp3" gives ".mp3". A URL
            // with no dot yields the whole path.
            String[] filenameArray = this.itemTask.getFile_url().split("\\.");
            extension = "." + filenameArray[filenameArray.length-1];
            
            // file_url is appended unchanged to the base that serverUrl returns.
            String sound_url = JSONParser.serverUrl("https://backend.example") + this.itemTask.getFile_url();
            
            HttpUriRequest request = new HttpGet(sound_url);
            
            Log.e(TAG, "BAJANDO SONIDO DE ITEM url:" + sound_url );
               
            //http entity to download the object
            DefaultHttpClient httpClient = (DefaultHttpClient) jsonParser.getNewHttpClient();
            HttpResponse response = httpClient.execute(request);
            // An error page is not the sound: the download fails and nothing is written.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("HTTP response code " + response.getStatusLine().getStatusCode() + ": " + sound_url);
            }
            HttpEntity entity = response.getEntity();
            
            //write to a local file
            File audioDir = new File(MyApplication.getContext().getFilesDir() + File.separator + MyApplication.getFOLDER_MELODYGRAM_AUDIO());
            // audioDir is not created here; if it is missing, the FileOutputStream below throws
            // and the task returns "".
            File audioFile = new File(audioDir, itemTask.getId()+extension);
            // Canonical paths resolve "..", so an id such as "../x" that escapes audioDir is
            // refused before any file is opened.
            if (!isInsideFolder(audioDir, audioFile)) {
                throw new IOException("Invalid audio file name: " + audioFile.getName());
            }
            
            // Creates the file, or truncates an existing one with the same name.
            FileOutputStream f = new FileOutputStream(audioFile);
            InputStream in = entity.getContent();
            
            byte[] buffer = new byte[1024];
            int len1 = 0;
            while ((len1 = in.read(buffer)) > 0) {
                f.write(buffer, 0, len1);
                downloading = "OK";
            }
           
            
            f.close();
            in.close();
            return downloading;
            
        } catch (Exception e) {
            
             
            Log.d(TAG, e.getMessage());
        }
        
         
        return downloading;
    }
    
    /**
     * Both paths are canonicalised first. A separator is appended to the base so that a sibling
     * such as "/audio2/a.mp3" does not pass for the base "/audio". The folder itself does not pass
     * either, since its canonical path lacks the trailing separator.
     */
    private static boolean isInsideFolder(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    @Override
    protected void onProgressUpdate(String... values) {

        itemTask.getHolder3().getLoadingProgress().setVisibility(View.VISIBLE);
    }
  
    
    @Override
    protected void onPostExecute(String downloading) {
            // Cleared on both outcomes, before the views are touched.
            imad.setDownloading(false);
            imad.setItemDownloading(null);
        
            
            
            
            if(downloading.equalsIgnoreCase("OK")) {  
                // The recorded path uses getPATH_MELODYGRAM_AUDIO, while the write used filesDir
                // plus getFOLDER_MELODYGRAM_AUDIO; the two must name the same folder for this path
                // to point at the file.
                itemTask.setLocal_sound(MyApplication.getPATH_MELODYGRAM_AUDIO()+this.itemTask.getId()+extension);
                Log.e(TAG, "SONIDO DE ITEM Id:"+this.itemTask.getId() + "LISTO.." + MyApplication.getPATH_MELODYGRAM_AUDIO()+this.itemTask.getId()+extension);
                Log.e(TAG, "SONIDO DE ITEM Id:"+this.itemTask.getId() + "LISTO.. " + "PLACEMENT" + this.itemTask.getPlacement());
                itemTask.getHolder3().getUnloadedProgress().setVisibility(View.INVISIBLE);
                itemTask.getHolder3().getLoadingProgress().setVisibility(View.INVISIBLE);
                itemTask.getHolder3().getLoadingProgress().stopSpinning();
            }else{
                 
                // On failure the spinner stops and the not-loaded marker is shown again.
                itemTask.getHolder3().getLoadingProgress().setVisibility(View.INVISIBLE);
                itemTask.getHolder3().getLoadingProgress().stopSpinning();
                itemTask.getHolder3().getUnloadedProgress().setVisibility(View.VISIBLE);
            }
            // Runs after both outcomes, so the list redraws with the new state.
            imad.UpdateItems();
           
    }
}
