/*
 * Adapter for a grid of backtrack items. Each cell shows the item's picture, or a fixed drawable
 * for the item whose id equals back_null_id, with four ProgressWheel overlays marking the loading,
 * playing, not-downloaded and new states. A touch on a cell stores its position in global_position
 * and is passed to a GestureDetector. A long press plays the item's downloaded audio from the app
 * files directory with MediaPlayer, a single tap opens AudioRecordActivity, and lifting the finger
 * on the cell or on the grid stops playback. Every getView call also runs UpdateItems, which
 * starts at most one background download for an item that has no local sound.
 */
package com.norreza.melodigramandroid.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.norreza.melodigramandroid.AudioRecordActivity;
import com.norreza.melodigramandroid.R;
import com.norreza.melodigramandroid.model.BackTrackItem;
import com.norreza.melodigramandroid.model.dao.BackTrackItemDao;
import com.norreza.melodigramandroid.view.ProgressWheel;
import com.norreza.melodigramandroid.ws.BacktrackMusicAsyncTask;
import com.parse.ParseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageAdapter3 extends BaseAdapter {

	/**
	 * Holds the views of one grid cell; the getters expose its progress wheels to code outside
	 * this adapter.
	 */
	public class ViewHolder3
	{
		ImageButton imageView;
		ProgressWheel loadingProgress;
		ProgressWheel playingProgress;
		ProgressWheel unloadedProgress;
		ProgressWheel newProgress;
		/**
		 * The item this cell shows now; an item whose cell was recycled still holds it.
		 */
		BackTrackItem item;

	    public ProgressWheel getNewProgress() {
			return newProgress;
		}

		public ProgressWheel getLoadingProgress() {
			return loadingProgress;
		}

		public ProgressWheel getPlayingProgress() {
			return playingProgress;
		}

		public ProgressWheel getUnloadedProgress() {
			return unloadedProgress;
		}		
	}	
	
    private ArrayList<BackTrackItem> items; 
    /**
     * Holder of the cell most recently bound in getView; it is shared across calls and replaced on
     * each bind.
     */
    private ViewHolder3 holder;
    private Context context;
    private final String FOLDER_MELODYGRAM_AUDIO = "Melodigram/audio"; //audio folder
    /**
     * The app's private files directory; audio paths are built as ROOT_DIR + "/Melodigram/audio/"
     * + id + extension.
     */
    private final File ROOT_DIR;
    private MediaPlayer player = null;
    /**
     * is_playing becomes true only after the player starts, and false when stopPlaying releases
     * it; downloading stays true from the start of a download until setDownloading(false) is
     * called.
     */
    private boolean is_playing,downloading;
    private String SELECTED_TRACK = "";
    /**
     * Index of the last touched cell; the gesture callbacks, startPlaying and stopPlaying all act
     * on this item.
     */
    private int global_position = 0;
    private Animation scaleAnim;
    /**
     * Compared by reference in getView to decide whether a cell shows the loading wheel.
     */
    private BackTrackItem itemDownloading;
    private GestureDetector gestureDetector;
    /**
     * Stays null until the first getView call, so the grid's touch listener is installed only
     * once.
     */
    private ViewGroup mParent = null; 
    private ContentResolver cr;

    /**
     * The gesture callbacks run only on later touches, by which time items, context and ROOT_DIR
     * below have been assigned.
     */
    public ImageAdapter3(Context c, ArrayList<BackTrackItem> items,ContentResolver cr) {
        // the detector is built while the context field is still null, so it uses default settings
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                System.out.println("onLongPress: " + e.getY());
    	    	// Long presses on the no-backtrack item, or on items whose local_sound is empty
    	    	// because they are not downloaded, do nothing.
    	    	if (!items.get(global_position).getId().equalsIgnoreCase(context.getResources().getString(R.string.back_null_id))) {
    	            if (!items.get(global_position).getLocal_sound().equalsIgnoreCase("")) {
    	            	SetParseAnalytics(context.getResources().getString(R.string.PARSE_LONG_BACKTRACK_BUTTON),items.get(global_position).getId());
    	            	// The extension is the last four characters of local_sound, so "x/123.mp3"
    	            	// gives ".mp3", and the file played is ROOT_DIR/Melodigram/audio/<id>.mp3,
    	            	// named by the item id rather than by local_sound.
    	            	String extension = items.get(global_position).getLocal_sound().substring(items.get(global_position).getLocal_sound().length()-4,items.get(global_position).getLocal_sound().length());
    	            	// Stopping any current playback first keeps at most one MediaPlayer alive.
    	            	if (is_playing) {
    	        			System.out.println("onLongPress: is_playing");
    	                 	 stopPlaying();    	              
    	                }
    	            	
    	        		startPlaying(ROOT_DIR + "/Melodigram/audio/"+items.get(global_position).getId()+extension);
    	        	}
    	    	}
            }
            
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                System.out.println("onSigleTapUp: " + e.getY());
    	    	if (!items.get(global_position).getId().equalsIgnoreCase(context.getResources().getString(R.string.back_null_id))) {
    	            if (!items.get(global_position).getLocal_sound().equalsIgnoreCase("")) {
    	            	String extension = items.get(global_position).getLocal_sound().substring(items.get(global_position).getLocal_sound().length()-4,items.get(global_position).getLocal_sound().length());
    	            	setSELECTED_TRACK(ROOT_DIR + "/Melodigram/audio/"+items.get(global_position).getId()+extension);
    	        		SetParseAnalytics(context.getResources().getString(R.string.PARSE_SELECT_BACKTRACK_BUTTON),items.get(global_position).getId());    	
    	                // Playback is stopped before the new activity starts, so no track keeps
    	                // playing behind it.
    	                stopPlaying();  
    					Intent aIntent = new Intent(context, AudioRecordActivity.class);  
    					aIntent.putExtra("backtrack", getSELECTED_TRACK());
    					aIntent.putExtra("backtrack_id", items.get(global_position).getId());
    	    			context.startActivity(aIntent);						    	
    	        	}            	
    	            
    	    	}
    	        
    	    	else
    	    	{		                 	 
    	    		stopPlaying();           
                    setSELECTED_TRACK("");    
                    
    	    		Intent aIntent = new Intent(context, AudioRecordActivity.class);  
    				aIntent.putExtra("backtrack", getSELECTED_TRACK());
    				aIntent.putExtra("backtrack_id", items.get(global_position).getId());
        			context.startActivity(aIntent);  
    	    	}
    	    	return true;
            }            
        });
        this.items = items;
        context = c;
        ROOT_DIR = context.getFilesDir(); //private app, only accessible by the app
        this.cr = cr;
    }    
    
    
    public BackTrackItem getItemDownloading() {
		return itemDownloading;
	}

	public void setItemDownloading(BackTrackItem itemDownloading) {
		this.itemDownloading = itemDownloading;
	}

	
	
	public boolean isDownloading() {
		return downloading;
	}


	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}


	void setSELECTED_TRACK(String s)
    {
    	this.SELECTED_TRACK = s;
    }
        
    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The id string must be a decimal integer; otherwise Integer.parseInt throws
     * NumberFormatException.
     */
    public long getItemId(int position) {
        return Integer.parseInt(items.get(position).getId());
    }    
    
    @SuppressLint("ClickableViewAccessibility")
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {        

        View grid = convertView;
        Bitmap myBitmap = null;
        
        // Views are inflated only for new cells; recycled cells get their holder back from the
        // view tag.
        if (grid == null) {        	
            grid = ((Activity)context).getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);            

            holder = new ViewHolder3();
            assert grid != null;
            holder.imageView = ((ImageButton) grid.findViewById(R.id.image));    
            holder.loadingProgress = ((ProgressWheel) grid.findViewById(R.id.loadingProgress));
            holder.playingProgress = ((ProgressWheel) grid.findViewById(R.id.playingProgress));
            holder.unloadedProgress = ((ProgressWheel) grid.findViewById(R.id.unloadedProgress));
            holder.newProgress = ((ProgressWheel) grid.findViewById(R.id.newProgress));
            holder.loadingProgress.setSpinSpeed(2);            
            grid.setTag(holder);
            
        } else {
            holder = (ViewHolder3) grid.getTag();
        }        
    	 
        // Every overlay is hidden on each bind because a recycled cell may still show the previous
        // item's state; the code below turns on only the overlays that apply.
        holder.unloadedProgress.setCircleColor(context.getResources().getColor(R.color.red));
        holder.loadingProgress.setVisibility(View.INVISIBLE);
        holder.playingProgress.setVisibility(View.INVISIBLE);
        holder.unloadedProgress.setVisibility(View.INVISIBLE);
        holder.newProgress.setVisibility(View.INVISIBLE);
        holder.imageView.bringToFront();

        // Links the item and the cell both ways; after recycling, an older item's getHolder3 still
        // points here while holder.item names the new item, and UpdateItems compares the two.
        items.get(position).setHolder3(holder);
        holder.item = items.get(position);
        
        // Reloaded on every bind; startPlaying uses the latest instance.
        scaleAnim = AnimationUtils.loadAnimation(context, R.anim.scale_animation);
        
    	if(!items.get(position).getId().equalsIgnoreCase(context.getResources().getString(R.string.back_null_id)))
    	{
			 if(items.get(position).getPicture() != null)
			 {
			 String imageInSD = null;
			 try
			 {
				 imageInSD = items.get(position).getPicture();
			 	 myBitmap = BitmapFactory.decodeFile(imageInSD);
			 }			 
			 catch (OutOfMemoryError e)
			 {
				  // The retry decodes at half width and height, for example 2000x1500 becomes
				  // 1000x750, using a quarter of the pixels; if that also fails, myBitmap stays
				  // null and the cell's image is cleared.
				  try {
					  BitmapFactory.Options options=new BitmapFactory.Options();
					  options.inSampleSize = 2;
					  myBitmap = BitmapFactory.decodeFile(imageInSD, options);
				  }
				    catch (OutOfMemoryError ex) {
				        e.printStackTrace();
				    }
			 }			
			 
			 items.get(position).getHolder3().imageView.setImageBitmap(myBitmap);
			 }
    	}
    	else
    	{
    		items.get(position).getHolder3().imageView.setImageResource(R.drawable.no_backtrack_button);
    	}
       
    	if (mParent == null)
    	{
    	    mParent = parent;
    	    // We use this as a marker for first run of getView
    	    parent.setOnTouchListener( new View.OnTouchListener()
    	    {
    	        public boolean onTouch( View v, MotionEvent m )
    	        {
    	        	boolean ret = false;
    	        	
    	            switch (m.getActionMasked()) 
    	            {
    	              // Lifting a finger anywhere on the grid stops playback of the last touched
    	              // item, unless that item is the no-backtrack item.
    	              case MotionEvent.ACTION_UP:
  	            		if (!items.get(global_position).getId().equalsIgnoreCase(context.getResources().getString(R.string.back_null_id))) 
  	            		{
  	            			stopPlaying();
  	            		}
  	            		ret = false;
  	            		break;
    	              default:
    	            	// Returning is_playing consumes other grid events while a track plays, so
    	            	// the grid's own touch handling, such as scrolling, does not run during
    	            	// long-press playback.
    	            	ret = is_playing;
    	                break;
    	            }
    	            
    	            return ret;
    	        }
    	    });
    	}        
    	
        holder.imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	
                int action = event.getAction();
                // The position is stored before the event reaches the detector, so its callbacks
                // act on this cell.
                global_position = position;
                items.get(position).setIs_new(0);
                
                // Single-finger moves are not forwarded, so a finger that drifts while held does
                // not cancel the detector's long press or tap.
                if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() <= 1) {
                  //do nothing
                } 
                else 
                {
                    //Handles other MotionEvents too
                    gestureDetector.onTouchEvent(event);
                }
    	    	              	
            	
            	switch (event.getAction()) {
    	            	
                case MotionEvent.ACTION_DOWN:                	                	                    
                    break;   
                    
                case MotionEvent.ACTION_CANCEL:
                	System.out.println("setOnTouchListener: action_cancel: " + event.getY());
        	    	if (!items.get(position).getId().equalsIgnoreCase(context.getResources().getString(R.string.back_null_id))) {
        	    	}
                	break;
                case MotionEvent.ACTION_UP:
                	System.out.println("setOnTouchListener: action_up: " + event.getY());

    	    	// Releasing the finger clears the item's new flag, saves the change through
    	    	// BackTrackItemDao, hides the new and playing wheels, and stops playback.
    	    	if (!items.get(position).getId().equalsIgnoreCase(context.getResources().getString(R.string.back_null_id))) {
    	            items.get(position).setNew_bactrack(0);
    	            BackTrackItemDao.update(cr,items.get(position));
                    items.get(position).getHolder3().newProgress.setVisibility(View.INVISIBLE);

                    items.get(position).getHolder3().playingProgress.clearAnimation();
                    items.get(position).getHolder3().playingProgress.stopSpinning();
                    items.get(position).getHolder3().playingProgress.setVisibility(View.INVISIBLE);
                 	 stopPlaying();
    	    	}
                    break;
                default:
                	break;
                }
                // Every event is consumed, so the ImageButton's own click handling never runs.
                return true;
            }
        });
          
      
        // A downloaded item shows the new wheel only when new_bactrack is 1; an item that is not
        // downloaded shows the unloaded wheel; the item currently downloading also shows the
        // loading wheel.
        if (!items.get(position).getId().equalsIgnoreCase(context.getResources().getString(R.string.back_null_id))) {
            if (!items.get(position).getLocal_sound().equalsIgnoreCase("")) {
            	if (items.get(position).getNew_bactrack() == 1)
            	{
            		items.get(position).getHolder3().newProgress.setVisibility(View.VISIBLE);
            	}
            	else
            	{
            		items.get(position).getHolder3().newProgress.setVisibility(View.INVISIBLE);
            	}
            }

            else{
            	items.get(position).getHolder3().newProgress.setVisibility(View.INVISIBLE);
            	items.get(position).getHolder3().unloadedProgress.setVisibility(View.VISIBLE);
            }
            
            if (items.get(position) ==  getItemDownloading())
            {
            	items.get(position).getHolder3().loadingProgress.setVisibility(View.VISIBLE);
            }
        }
        
        
        // Runs on every bind, so a download starts as soon as a cell for a pending item is bound
        // while no download is in progress.
        UpdateItems();
        
        return grid;
    }    
    
    
    /**
     * Starts at most one download per call: the first item with no local sound whose holder still
     * shows it. downloading is set to true inside the loop, so later items are skipped until it is
     * cleared again.
     */
    public void UpdateItems()
    {
    	for (BackTrackItem item: items)
    	{
    		if (!item.getId().equalsIgnoreCase(context.getResources().getString(R.string.back_null_id)))
    		{
    			if (item.getLocal_sound().equalsIgnoreCase("")) 
    			{
                    if (isDownloading() == false)
                    {
                    	// For example, if item A's cell was recycled for item B,
                    	// A.getHolder3().item is B, so A is skipped until a cell is bound to it
                    	// again.
                    	if (item.getHolder3() != null && item.getHolder3().item == item)
                    	{
                            item.getHolder3().playingProgress.setVisibility(View.INVISIBLE);                      
                            item.getHolder3().unloadedProgress.setVisibility(View.INVISIBLE);
                            item.getHolder3().loadingProgress.setVisibility(View.VISIBLE);
                            item.getHolder3().loadingProgress.spin();
                            setItemDownloading(item);
                            
                            // The task receives the item and this adapter.
                            BacktrackMusicAsyncTask runner = new BacktrackMusicAsyncTask();
                            runner.execute(item,this);
                        	setDownloading(true);
                    	}
                    }
    			}
    		}
    	}
    }    
    
    /**
     * Shows the playing wheel on the last touched cell and clears its new state before starting
     * playback; is_playing is set only if prepare and start do not throw, while player stays
     * assigned either way, so stopPlaying still releases it.
     */
    private void startPlaying(String audio) 
    {
    	items.get(global_position).getHolder3().playingProgress.startAnimation(scaleAnim);
       	items.get(global_position).getHolder3().loadingProgress.setVisibility(View.INVISIBLE);
    	items.get(global_position).getHolder3().playingProgress.setVisibility(View.VISIBLE);
    	items.get(global_position).getHolder3().playingProgress.spin();
        items.get(global_position).setIs_new(0);
        items.get(global_position).getHolder3().newProgress.setVisibility(View.INVISIBLE);
    	player = new MediaPlayer();
    	
        try 
        {
            player.reset();
        	player.setDataSource(audio);
            player.prepare();
            player.start();
            is_playing = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The playing wheel is hidden even when nothing is playing; the player is released and set to
     * null, so a second call only hides the wheel again.
     */
    private void stopPlaying() 
    {
       	items.get(global_position).getHolder3().playingProgress.clearAnimation();
    	items.get(global_position).getHolder3().playingProgress.stopSpinning();
    	items.get(global_position).getHolder3().playingProgress.setVisibility(View.INVISIBLE);
    	
    	if (player != null)
    	{
    	    player.release();
    	    player = null;	    
    	    is_playing = false;    	
    	}
    }
    
    String getSELECTED_TRACK()
    {
    	return SELECTED_TRACK;
    }
    
	/**
	 * Both backtrack tags record the item id under the same dimension key; any other tag is sent
	 * with an empty map.
	 */
	private void SetParseAnalytics(String tag,String value)
	{
        Map<String, String> dimensions = new HashMap<String, String>();
        if (tag.equalsIgnoreCase(context.getResources().getString(R.string.PARSE_LONG_BACKTRACK_BUTTON)))
        {
            dimensions.put(context.getResources().getString(R.string.PARSE_BACKTRACK_BUTTON_DIM), value);
        }

        {
            if (tag.equalsIgnoreCase(context.getResources().getString(R.string.PARSE_SELECT_BACKTRACK_BUTTON)))
            {
                dimensions.put(context.getResources().getString(R.string.PARSE_BACKTRACK_BUTTON_DIM), value);
            }        	
        }
        
        ParseAnalytics.trackEvent(tag, dimensions);		
	}    

}
