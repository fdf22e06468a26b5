/*
 * Binds the locally stored grams from a cursor into list rows, and routes taps on each row's
 * button to another screen. getView reads the row's date, image path, gram id and upload flags,
 * then shows either a pending-upload state or the view and like counts. The counts come from two
 * maps keyed by gram id that act as a cache. When a gram is missing from them and the device is
 * online, a GetGramDataAsyncTask fetches the counts and fills the maps. The row position is stored
 * on the button, so onClick can move the shared cursor back to that row and open
 * DeleteGramActivity for unsent grams or GramWebPreviewActivity for uploaded ones. A cursor must
 * be supplied through swapCursor before rows are bound, since the constructor passes none.
 */
package com.norreza.melodigramandroid.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norreza.melodigramandroid.DeleteGramActivity;
import com.norreza.melodigramandroid.GetGramDataAsyncTask;
import com.norreza.melodigramandroid.GramWebPreviewActivity;
import com.norreza.melodigramandroid.R;
import com.norreza.melodigramandroid.utils.Connectivity;
import com.norreza.melodigramandroid.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/*
This is an adapter for the list that exists in the
 device "My Grams" section.
 */
public class MyGramsAdapter extends SimpleCursorAdapter implements View.OnClickListener {

    private LayoutInflater mInflater;
    private ArrayList<Integer> mViews;
    private ArrayList<Integer> mFavs;
    /**
     * Cache of view counts per gram id, filled only by successful fetches in getView and never
     * cleared here, so a count shown once stays until the adapter is recreated.
     */
    private HashMap<String, Integer> mViewsMap;
    /**
     * Like counts per gram id; getView uses the cache only when both maps hold the id.
     */
    private HashMap<String, Integer> mLikesMap;
    /**
     * Column-to-view mapping handed to the superclass; only grams_created_date to lblDate is
     * declared.
     */
    private static final String[] COLUMNS_FROM = {
            "grams_created_date"
    };
    private static final int[] RESOURCES_TO = {
            R.id.lblDate
    };

    public MyGramsAdapter(Context context) {
        // No cursor is given at construction, so getCursor returns null until swapCursor supplies
        // one; flag 0 means no content observer is registered.
        super(context, R.layout.item_my_grams, null, COLUMNS_FROM, RESOURCES_TO, 0);
        mInflater = LayoutInflater.from(context);
        mViews = new ArrayList<>();
        mFavs = new ArrayList<>();
        mViewsMap = new HashMap<>();
        mLikesMap = new HashMap<>();
    }

    @Override
    public Cursor swapCursor(Cursor c)
    {
        // Passes straight to the superclass, which returns the previous cursor without closing it.
        return super.swapCursor(c);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent)
    {

        final ViewHolder holder;

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // child views are looked up once and kept in a holder.
        if(convertView == null)
        {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_my_grams, null);
            holder.lblDate = (TextView) convertView.findViewById(R.id.lblDate);
            holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
            holder.imgViews = (ImageView) convertView.findViewById(R.id.imgViews);
            holder.lblViews = (TextView) convertView.findViewById(R.id.lblViews);
            holder.imgLikes = (ImageView) convertView.findViewById(R.id.imgLikes);
            holder.lblLikes = (TextView) convertView.findViewById(R.id.lblLikes);
            holder.btnPlay = (ImageButton) convertView.findViewById(R.id.playButton);
            holder.lblRetrying = (TextView) convertView.findViewById(R.id.lblRetrying);

            // The adapter itself handles every play button click; the row is identified later
            // through the button's tag, not through the listener.
            holder.btnPlay.setOnClickListener(this);

            // Associate the holder with the view for later lookup.
            convertView.setTag(holder);
        }
        else
        {
            // View already exists, grab holder instance from tag.
            holder = (ViewHolder) convertView.getTag();
        }

        // Move the cursor to the desired position in the list.
        Cursor c = getCursor();
        // The cursor is shared with onClick, which also repositions it, so every read below must
        // follow this move.
        c.moveToPosition(i);

        // Get the fields of the Melodigram of the current item in the list.
        String date = c.getString(c.getColumnIndex("grams_created_date"));
        String imgPath = c.getString(c.getColumnIndex("grams_image_path"));
        final String gramId = c.getString(c.getColumnIndex("grams_gram_id"));

        // Associate the position of the item on the tag of the button,
        // so that we can get it when the button is pressed and know what
        // item was pressed on the list.
        holder.btnPlay.setTag(R.id.playButton, i);
        // Recorded so the asynchronous fetch can check, when its result arrives, whether this
        // recycled row still shows the same gram.
        holder.gramId = gramId;

        // Set the views with the fields of the item.
        holder.lblDate.setText(date);

        Bitmap img = Utils.getImageFromFile(imgPath);
        holder.imgPhoto.setImageBitmap(img);

        // A grams_uploaded of 0 marks a gram not yet on the server; any other value is treated as
        // uploaded.
        if(c.getInt(c.getColumnIndex("grams_uploaded")) == 0)
        {
            // If the gram hasn't been uploaded successfully, display only an icon and a text to let
            // the user know. Set the visibilities of the respective views.
            holder.imgViews.setVisibility(View.GONE);
            holder.lblViews.setVisibility(View.GONE);
            holder.imgLikes.setVisibility(View.GONE);
            holder.lblLikes.setVisibility(View.GONE);
            holder.lblRetrying.setVisibility(View.VISIBLE);
            holder.btnPlay.setImageResource(R.drawable.refresh_button);
            // A grams_uploading of 1 shows Retrying..., and any other value shows Queued...
            if(c.getInt(c.getColumnIndex("grams_uploading")) == 1)
            {
                holder.lblRetrying.setText("Retrying...");
            }
            else
            {
                holder.lblRetrying.setText("Queued...");
            }
        }
        else
        {
            holder.imgViews.setVisibility(View.VISIBLE);
            holder.lblViews.setVisibility(View.VISIBLE);
            holder.imgLikes.setVisibility(View.VISIBLE);
            holder.lblLikes.setVisibility(View.VISIBLE);
            holder.lblRetrying.setVisibility(View.GONE);
            holder.btnPlay.setImageResource(R.drawable.play_button);

            // Check if the gram data is in the HashMap.
            if (mViewsMap.containsKey(gramId) && mLikesMap.containsKey(gramId))
            {
                holder.lblViews.setText(String.valueOf(mViewsMap.get(gramId)));
                holder.lblLikes.setText(String.valueOf(mLikesMap.get(gramId)));

            }
            // If it isn't, then pull the views and likes data from the server.
            else
            {
                // Each bind of an uncached gram while online starts a new fetch, so scrolling a
                // row out and back before the reply arrives starts another fetch for the same id.
                if (Connectivity.isOnline(mContext))
                {
                    // Placeholders until the fetch completes; if the reply can't be parsed they
                    // stay as they are.
                    holder.lblViews.setText("...");
                    holder.lblLikes.setText("...");
                    // The thread pool executor lets fetches for several rows run in parallel
                    // instead of one after another on the default serial executor.
                    new GetGramDataAsyncTask(mContext,
                            c.getString(c.getColumnIndex("grams_gram_id"))) {
                        @Override
                        protected void onPostExecute(String s) {
                            // onPostExecute runs on the main thread, as getView does, so the maps
                            // and views are only touched from that thread.
                            super.onPostExecute(s);
                            JSONObject jsonObject;

                            try {
                                // Parse the JSON object returned by this async task.
                                jsonObject = new JSONObject(s);
                                // Expects a body such as {"gram_visits": 12, "gram_likes": 3},
                                // which puts 12 and 3 in the maps; a missing key throws
                                // JSONException and nothing is cached.
                                int views = jsonObject.getInt("gram_visits");
                                int likes = jsonObject.getInt("gram_likes");

                                // Cached before the row check, so a later bind of this gram shows
                                // the counts without another fetch even if this row was reused.
                                mViewsMap.put(gramId, views);
                                mLikesMap.put(gramId, likes);

                                // A row view reused for another gram meanwhile keeps that gram's
                                // counts.
                                if (gramId.equals(holder.gramId)) {
                                    holder.lblViews.setText("" + views);
                                    holder.lblLikes.setText("" + likes);
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    // Offline, zeros are shown but not cached, so the next bind while online
                    // fetches the real counts.
                    holder.lblViews.setText("0");
                    holder.lblLikes.setText("0");
                }

            }
        }




        // Prints every column of the row to standard output each time the row is bound.
        System.out.println("id: " + c.getInt(c.getColumnIndex("_id")));
        System.out.println("gramID: " + gramId);
        System.out.println("gramURL: " + c.getString(c.getColumnIndex("grams_gram_url")));
        System.out.println("date: " + c.getString(c.getColumnIndex("grams_created_date")));
        System.out.println("uploaded: " + c.getInt(c.getColumnIndex("grams_uploaded")));
        System.out.println("uploading: " + c.getInt(c.getColumnIndex("grams_uploading")));
        System.out.println("image: " + c.getString(c.getColumnIndex("grams_image_path")));
        System.out.println("thumbnail: " + c.getString(c.getColumnIndex("grams_thumbnail")));
        System.out.println("gif: " + c.getInt(c.getColumnIndex("grams_is_gif")));
        System.out.println("backtrack: " + c.getString(c.getColumnIndex("grams_backtrack_id")));
        System.out.println("voice: " + c.getString(c.getColumnIndex("grams_voice_path")));






        return convertView;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId())
        {
            case R.id.playButton:
                // The position stored by getView for this button; moving the cursor there makes
                // the reads below describe the tapped row.
                int position = (Integer) view.getTag(R.id.playButton);
                Cursor c = getCursor();
                c.moveToPosition(position);

                // Unsent grams open DeleteGramActivity with the image path and local _id; uploaded
                // grams open GramWebPreviewActivity with the URL, server id, password, image path
                // and thumbnail.
                if(c.getInt(c.getColumnIndex("grams_uploaded")) == 0)
                {

                    Intent i = new Intent(mContext, DeleteGramActivity.class);
                    i.putExtra("image_path",
                            c.getString(c.getColumnIndex("grams_image_path")));
                    i.putExtra("melodigram_local_id",
                            c.getString(c.getColumnIndex("_id")));
                    mContext.startActivity(i);
                }
                else
                {


                    Intent i = new Intent(mContext, GramWebPreviewActivity.class);
                    i.putExtra("melodigram_url",
                            c.getString(c.getColumnIndex("grams_gram_url")));
                    i.putExtra("melodigram_id",
                            c.getString(c.getColumnIndex("grams_gram_id")));
                    i.putExtra("melodigram_pass",
                            c.getString(c.getColumnIndex("grams_password")));
                    i.putExtra("melodigram_image_path",
                            c.getString(c.getColumnIndex("grams_image_path")));
                    i.putExtra("melodigram_thumbnail",
                            c.getString(c.getColumnIndex("grams_thumbnail")));
                    mContext.startActivity(i);
                }
                break;
        }
    }

    // View holder pattern.
    // Avoids calling findViewById unneccesarily several times.
    private static class ViewHolder {
        public TextView lblDate;
        public ImageView imgPhoto;
        public ImageView imgViews;
        public TextView lblViews;
        public ImageView imgLikes;
        public TextView lblLikes;
        public TextView lblRetrying;
        public ImageButton btnPlay;
        /**
         * The gram id currently bound to this row, compared by the fetch callback before it writes
         * counts.
         */
        public String gramId;
    }
}
