/*
 * Sets up a full-screen home screen whose menu panel is sized from the display, then fetches
 * backtrack items in the background and caches each item's image on disk. onCreate reads the
 * display size before getViews, because setLayoutSizes needs it, and creates jsonParser and cr
 * before getDataFromBacktracks starts work that uses both. When the fetch completes, each item
 * gets its own ItemDownloadThread. That thread compares the item with the stored row of the same
 * id by last-edit value and then inserts the row, updates it, or only downloads a missing image.
 * downloadImages makes the same decision on the calling thread.
 */
package com.norreza.melodigramandroid;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.norreza.melodigramandroid.model.BackTrackItem;
import com.norreza.melodigramandroid.model.dao.BackTrackItemDao;
import com.norreza.melodigramandroid.utils.BackgroundUtils;
import com.norreza.melodigramandroid.utils.Utils;
import com.norreza.melodigramandroid.ws.BacktrackAsyncTask;
import com.norreza.melodigramandroid.ws.JSONParser;
import com.parse.ParseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivityBackup extends BaseFullScreenActivity {

	private ImageButton newImageButton;
	private FrameLayout panelmenu;
	private int screen_width;
	private int screen_height;
	private int panels_height;
	
	/**
	 * Shared by every download thread to fetch bitmaps; it must be set before
	 * getDataFromBacktracks runs.
	 */
	private JSONParser jsonParser;
	
	/**
	 * Handed to BackTrackItemDao from the download threads to read and write stored backtrack
	 * rows.
	 */
	private ContentResolver cr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ParseAnalytics.trackAppOpened(getIntent());

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// Stored before getViews because setLayoutSizes reads these values.
		setScreen_width(displaymetrics.widthPixels);
		setScreen_height(displaymetrics.heightPixels);

		getViews();
		getAccions();
		
		jsonParser= new JSONParser();
		cr = getContentResolver();
		//Crear carpeta
		Utils.createFolder(MyApplication.getPATH_MELODYGRAM_IMAGE());
		Utils.createFolder(MyApplication.getPATH_MELODYGRAM_AUDIO());
	
		// Must stay after jsonParser and cr are assigned, since the download threads it starts
		// read both fields.
		getDataFromBacktracks();
		
		View view = findViewById(R.id.rootView);
		BackgroundUtils backgroundUtils = new BackgroundUtils(this, view);
		backgroundUtils.startScrolledBackground();
	}

	private void getViews() {
		newImageButton = (ImageButton) findViewById(R.id.newImageButton);
		panelmenu = (FrameLayout) findViewById(R.id.panelMenu);

		setLayoutSizes();
	}

	private void setLayoutSizes() {
		
		// The panel gets half of the height left once a square as wide as the screen is taken out.
		// For example, a 1080x1920 display leaves 840 pixels, so the panel is 420 high; integer
		// division drops an odd pixel.
		panels_height = (int) ((getScreen_height() - getScreen_width()) / 2);
		panelmenu.getLayoutParams().height = panels_height;
	}

	private void getAccions() {
		newImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intImagen = new Intent(MainActivityBackup.this, ImageActivity.class);
				startActivity(intImagen);
			}
		});
	}

	public int getScreen_height() {
		return screen_height;
	}

	public void setScreen_height(int screen_height) {
		this.screen_height = screen_height;
	}

	public int getScreen_width() {
		return screen_width;
	}

	public void setScreen_width(int screen_width) {
		this.screen_width = screen_width;
	}

	/**
	 * onPostExecute runs on the UI thread once the task delivers the items. It queues one job per
	 * item on a pool of eight workers, and each job only starts a separate ItemDownloadThread, so
	 * the per-item image work stays off the UI thread.
	 */
	private void getDataFromBacktracks(){
		new BacktrackAsyncTask(this){
			private ArrayList<BackTrackItem> itemsBackTrackItems;
			@Override
			protected void onPostExecute(ArrayList<BackTrackItem> items) {
				super.onPostExecute(items);
				// Each item is copied through the BackTrackItem copy constructor into a list held
				// by this task.
				itemsBackTrackItems = new ArrayList<BackTrackItem>();
				for (BackTrackItem backTrackItem : items) {
					itemsBackTrackItems.add(new BackTrackItem(backTrackItem));
				}
				ExecutorService exec = Executors.newFixedThreadPool(8);
				for (final BackTrackItem backTrackItem : items) {
					exec.execute(new Runnable() {
						
						@Override
						public void run() {
							ItemDownloadThread downloadThread = new ItemDownloadThread(backTrackItem);
							downloadThread.start();
							
						}
					});
				}
				// shutdown lets the queued jobs finish but accepts no new ones; it does not wait
				// for them, so onPostExecute returns at once.
				exec.shutdown();
			}
		}.execute();
	}
	
	
	
	/**
	 * Per-item worker that uses the enclosing activity's cr and jsonParser. It takes one of three
	 * paths depending on the stored row, then points the item's picture at the local file.
	 */
	public class ItemDownloadThread extends Thread{
		
		private String TAG = "ImagesDownload";
		private BackTrackItem backTrackItem;
		
		public ItemDownloadThread(BackTrackItem backTrackItem) {
			this.backTrackItem = backTrackItem;
		}
		
		@Override
		public void run() {
			try {
				String imagePath = MyApplication.getURL_MELODYGRAM() + backTrackItem.getPicture();
				
				Log.e(TAG,"Imagen a cargar: " + backTrackItem.getId() + " URL: "+ imagePath);
				// A null result means no row with this id is stored yet.
				BackTrackItem backTrackItemDB = BackTrackItemDao.getBackTrackItem(cr, BackTrackItem.whereById, new String[]{backTrackItem.getId()}, null);
				if (backTrackItemDB != null) {
					Log.e(TAG,"Existe una referencia a la imagen en la base de datos json anterior");
					
					// An equal last-edit value means the stored row is current, so the only work
					// is downloading the image if its file is missing.
					if (backTrackItem.getLast_edit().equals(backTrackItemDB.getLast_edit())) {
						Log.e(TAG,"La fecha de modificacion de la base anterior y la actual, son iguales");
						String fileName = backTrackItemDB.getFile_url();
						// Takes the last four characters of the stored file URL; for example
						// "song.mp3" gives ".mp3". A name shorter than four characters makes
						// substring throw, and that exception is not caught below.
						int dotPos = fileName.length() - 4;
						String extension = fileName.substring(dotPos, fileName.length());
						// The cached image file is named from the item id plus the configured
						// image extension.
						if (!Utils.existsFile(MyApplication.getFOLDER_MELODYGRAM_IMAGE(), backTrackItemDB.getId()+ MyApplication.getEXTENSION_IMAGE())) {
							Log.e(TAG,"No existe el archivo imagen, entonces, bajo y guardo");
							Bitmap bitmap = jsonParser.downloadBitmap(imagePath);
							Utils.saveImage(bitmap, MyApplication.getPATH_MELODYGRAM_IMAGE(), backTrackItem.getId() + MyApplication.getEXTENSION_IMAGE());
						}
					}else{
						Log.e(TAG, "el json anterior y el actual tienen fechas de modif diferentes");
						Log.e(TAG, "borro los archivos de  imagen y guardo los nuevos");
						Utils.deleteFile(MyApplication.getFOLDER_MELODYGRAM_IMAGE(), backTrackItemDB.getId() + MyApplication.getEXTENSION_IMAGE());
						backTrackItem.setNew_bactrack(1);
						BackTrackItemDao.update(cr, backTrackItem);
						
						Bitmap bitmap = jsonParser.downloadBitmap(imagePath);
						Utils.saveImage(bitmap, MyApplication.getPATH_MELODYGRAM_IMAGE(), backTrackItem.getId() + MyApplication.getEXTENSION_IMAGE());
					}
				}else{
					Log.e(TAG, "No Existe la base de datos anterior, es la primera vez..");
					Log.e(TAG, "guardo todo");
					backTrackItem.setNew_bactrack(0);
					BackTrackItemDao.save(cr, backTrackItem);
					
					Bitmap bitmap = jsonParser.downloadBitmap(imagePath);
					Utils.saveImage(bitmap, MyApplication.getPATH_MELODYGRAM_IMAGE(), backTrackItem.getId() + MyApplication.getEXTENSION_IMAGE());
				}
				// Reached on every path without an exception, including when the file already
				// existed, so the picture always ends up as the local path built from the id and
				// extension.
				backTrackItem.setPicture(MyApplication.getPATH_MELODYGRAM_IMAGE()+backTrackItem.getId()+MyApplication.getEXTENSION_IMAGE());
				Log.e(TAG, "Termina la logica de la imagen: " + backTrackItem.getId());
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		}
	}
	
	/**
	 * Makes the same decision as ItemDownloadThread.run, but on the calling thread and without
	 * setting the new-backtrack flag. It saves an image only when downloadBitmap returned a
	 * non-null bitmap.
	 */
	private void downloadImages(BackTrackItem backTrackItem){
		try {
			String TAG = "ImagesDownload";
			String imagePath = MyApplication.getURL_MELODYGRAM() + backTrackItem.getPicture();
			Bitmap bitmap = null;
			Log.e(TAG,"Imagen a cargar: " + backTrackItem.getId() + " URL: "+ imagePath);
			BackTrackItem backTrackItemDB = BackTrackItemDao.getBackTrackItem(cr, BackTrackItem.whereById, new String[]{backTrackItem.getId()}, null);
			if (backTrackItemDB != null) {
				Log.e(TAG,"Existe una referencia a la imagen en la base de datos json anterior");
				
				if (backTrackItem.getLast_edit().equals(backTrackItemDB.getLast_edit())) {
					Log.e(TAG,"La fecha de modificacion de la base anterior y la actual, son iguales");
					String fileName = backTrackItemDB.getFile_url();
					int dotPos = fileName.length() - 4;
					String extension = fileName.substring(dotPos, fileName.length());
					if (!Utils.existsFile(MyApplication.getFOLDER_MELODYGRAM_IMAGE(), backTrackItemDB.getId()+ MyApplication.getEXTENSION_IMAGE())) {
						Log.e(TAG,"No existe el archivo imagen, entonces, bajo y guardo");
						
						bitmap = jsonParser.downloadBitmap(imagePath);
						if (bitmap != null) {
							Utils.saveImage(bitmap, MyApplication.getPATH_MELODYGRAM_IMAGE(), backTrackItem.getId() + MyApplication.getEXTENSION_IMAGE());
						}
					}
				}else{
					Log.e(TAG, "el json anterior y el actual tienen fechas de modif diferentes");
					Log.e(TAG, "borro los archivos de  imagen y guardo los nuevos");
					// Deletes the old image under the image path before the row is updated and the
					// new image is downloaded.
					Utils.deleteFile(MyApplication.getPATH_MELODYGRAM_IMAGE(), backTrackItemDB.getId() + MyApplication.getEXTENSION_IMAGE());
					BackTrackItemDao.update(cr, backTrackItem);
					
					bitmap = jsonParser.downloadBitmap(imagePath);
					if (bitmap != null) {
						Utils.saveImage(bitmap, MyApplication.getPATH_MELODYGRAM_IMAGE(), backTrackItem.getId() + MyApplication.getEXTENSION_IMAGE());
					}
				}
			}else{
				Log.e(TAG, "No Existe la base de datos anterior, es la primera vez..");
				Log.e(TAG, "guardo todo");
				BackTrackItemDao.save(cr, backTrackItem);
				
				bitmap = jsonParser.downloadBitmap(imagePath);
				if (bitmap != null) {
					Utils.saveImage(bitmap, MyApplication.getPATH_MELODYGRAM_IMAGE(), backTrackItem.getId() + MyApplication.getEXTENSION_IMAGE());
				}
			}
			// bitmap stays null when the file already existed or the download failed, and in those
			// cases the picture keeps its server-relative value.
			if (bitmap != null) {
				backTrackItem.setPicture(MyApplication.getPATH_MELODYGRAM_IMAGE()+backTrackItem.getId()+ MyApplication.getEXTENSION_IMAGE());
			}
			Log.e(TAG, "Termina la logica de la imagen: " + backTrackItem.getId());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
