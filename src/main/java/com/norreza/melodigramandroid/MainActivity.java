/*
 * Serves as the app's start screen. It clears the current-gram values held in static fields and
 * records the app opening. It creates the image and audio folders, fetches the backtrack list and
 * caches each backtrack's picture on disk. A two-page pager holds a menu page at 85 percent width
 * and a full-width main page, and opens on the main page. On resume it starts the scrolling
 * background and, only while the static field is null, a pending-upload task shared by all
 * instances. onPause stops the background and saves its last colour and sequence.
 */
package com.norreza.melodigramandroid;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.norreza.melodigramandroid.model.BackTrackItem;
import com.norreza.melodigramandroid.model.dao.BackTrackItemDao;
import com.norreza.melodigramandroid.utils.AppPreferences;
import com.norreza.melodigramandroid.utils.BackgroundUtils;
import com.norreza.melodigramandroid.utils.Utils;
import com.norreza.melodigramandroid.ws.BacktrackAsyncTask;
import com.norreza.melodigramandroid.ws.JSONParser;
import com.norreza.melodigramandroid.ws.UploadPendingGramsAsyncTask;
import com.parse.ParseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BaseFullScreenFragmentActivity implements
		ViewPager.OnPageChangeListener {

	/**
	 * Static, so it is shared by every instance; it starts only while null. onDestroy clears it
	 * only when cancel stops the first pass; once that pass has handed on to the next task, the
	 * loop goes on and the field stays set, so a recreated activity does not start a second one.
	 */
	private static UploadPendingGramsAsyncTask mUploadPendingGramsAsyncTask;

	// widgets
	private ImageButton newImageButton;
	private FrameLayout panelmenu;

	// values
	private int screen_width, panels_height;
	private int screen_height;
	private ContentResolver cr;

	private JSONParser jsonParser;

	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private FragmentManager mFragmentManager;
	private BackgroundUtils mBackgroundUtils;

	private static final int NUM_PAGES = 2;

	/**
	 * Switches pages with animation; any current page other than 0 leads to page 0.
	 */
	void changePage() {
		if (mPager.getCurrentItem() == 0) {
			mPager.setCurrentItem(1, true);
		} else {
			mPager.setCurrentItem(0, true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Resets the static current image name and path and the gram id, URL and thumbnail to
		// null. It also stamps CURRENT_TIME with the current time in milliseconds.
		initGlobals();

		ParseAnalytics.trackAppOpened(getIntent());

		// obtener el ancho del dispositivo
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Raw pixel sizes from the default display, kept for setLayoutSizes.
		setScreen_width(metrics.widthPixels);
		setScreen_height(metrics.heightPixels);
		jsonParser = new JSONParser();
		cr = getContentResolver();

		// Creamos las carpetas necesarias para la aplicacion
		Utils.createFolder(MyApplication.getPATH_MELODYGRAM_IMAGE());
		Utils.createFolder(MyApplication.getPATH_MELODYGRAM_AUDIO());

		getDataFromBacktracks();

		mFragmentManager = getSupportFragmentManager();
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setOnPageChangeListener(this);
		mPagerAdapter = new ScreenSlidePagerAdapter(mFragmentManager);
		mPager.setAdapter(mPagerAdapter);
		// Passing false skips the animation, so the screen opens directly on the main page, not
		// the menu.
		mPager.setCurrentItem(1, false);

		View viewToScroll = findViewById(R.id.viewToScroll);
		mBackgroundUtils = new BackgroundUtils(this, viewToScroll);
	}

	private void initGlobals() {
		// initialize globals
		AppPreferences.CURRENT_IMAGE_NAME = null;
		AppPreferences.CURRENT_IMAGE_PATH = null;
		MyApplication.setGram_id(null);
		MyApplication.setMelodigram_url(null);
		MyApplication.setThumbnail(null);
		AppPreferences.CURRENT_TIME = System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();

		mBackgroundUtils.startScrolledBackground();

		if (mUploadPendingGramsAsyncTask == null) {
			mUploadPendingGramsAsyncTask = new UploadPendingGramsAsyncTask();
			// The activity itself is the task's only execute argument.
			mUploadPendingGramsAsyncTask.execute(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		mBackgroundUtils.stopScrolledBackground();
		AppPreferences appPreferences = new AppPreferences(getApplicationContext());
		appPreferences.setLastRed(mBackgroundUtils.getLastR());
		appPreferences.setLastGreen(mBackgroundUtils.getLastG());
		appPreferences.setLastBlue(mBackgroundUtils.getLastB());
		appPreferences.setLastSequence(mBackgroundUtils.getTotalSequence());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mUploadPendingGramsAsyncTask.cancel(true)) {
			mUploadPendingGramsAsyncTask = null;
		}
	}

	/**
	 * All three page callbacks are empty, so page changes reported to this registered listener do
	 * nothing.
	 */
	@Override
	public void onPageScrolled(int i, float v, int i1) {

	}

	@Override
	public void onPageSelected(int i) {

	}

	@Override
	public void onPageScrollStateChanged(int i) {

	}

	/**
	 * Makes fragments on demand from getItem; as a state adapter it may destroy pages that are off
	 * screen and keep their saved state.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new MainMenuFragment();
				case 1:
					return new MainFragment();
				default:
					// With getCount fixed at NUM_PAGES, the pager asks only for positions 0 and 1.
					return null;
			}
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public float getPageWidth(int position) {
			switch (position) {
				case 0:
					// The menu page takes 85 percent of the pager's width.
					return 0.85f;
				case 1:
					return 1.0f;
				default:
					return 0.0f;
			}
		}
	}

	private void getViews() {
		newImageButton = (ImageButton) findViewById(R.id.newImageButton);

		// Must be found before setLayoutSizes, which sets this panel's height.
		panelmenu = (FrameLayout) findViewById(R.id.panelMenu);

		setLayoutSizes();

	}

	/**
	 * Set the sizes to the layouts and views from the devices dimensions
	 */
	private void setLayoutSizes() {
		// Calcular el alto de los paneles para que de juntos sea el tamaño del
		// ancho
		panels_height = (getScreen_height() - getScreen_width()) / 2;

		// Two panels of this height plus a square as wide as the screen fill its height: on a 1080
		// by 1920 screen each panel is (1920 - 1080) / 2 = 420 pixels.
		panelmenu.getLayoutParams().height = panels_height;

	}

	private void getAccions() {
		newImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens ImageActivity on top of this screen when the new-image button is clicked.
				Intent intent = new Intent(MainActivity.this,
						ImageActivity.class);
				startActivity(intent);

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

	private void getDataFromBacktracks() {
		// onPostExecute runs on the main thread, so the item list is handed to pool threads to
		// keep disk and network work off it.
		BacktrackAsyncTask backtrackAsyncTask = new BacktrackAsyncTask(this) {

			private ArrayList<BackTrackItem> itemsBackTrackItems;

			@Override
			protected void onPostExecute(final ArrayList<BackTrackItem> items) {
				super.onPostExecute(items);

				itemsBackTrackItems = new ArrayList<BackTrackItem>();

				for (BackTrackItem backTrackItem : items) {
					itemsBackTrackItems.add(new BackTrackItem(backTrackItem));
				}

				// Each of the eight pool threads only starts a new ItemDownloadThread and returns,
				// so the number of downloads running at once is not bounded by the pool size.
				ExecutorService exec = Executors.newFixedThreadPool(8);

				for (final BackTrackItem backTrackItem : items) {
					exec.execute(new Runnable() {

						@Override
						public void run() {
							ItemDownloadThread downloadThread = new ItemDownloadThread(
									backTrackItem);
							downloadThread.start();
						}
					});
				}

				// Queued runnables still run after shutdown; nothing waits for them or for the
				// threads they start.
				exec.shutdown();
			}
		};

		backtrackAsyncTask.execute();
	}

	/*
	 * Clase interna que se utilizara para la descarga de imagenes por medio de
	 * hilos
	 */
	public class ItemDownloadThread extends Thread {

		private String TAG = "ImagesDownload";
		private BackTrackItem backTrackItem;

		public ItemDownloadThread(BackTrackItem backTrackItem) {
			this.backTrackItem = backTrackItem;
		}

		@Override
		public void run() {
			try {

				// Remote address: the server base URL followed by the item's picture path.
				String url = MyApplication.getURL_MELODYGRAM()
						+ backTrackItem.getPicture();

				// Logcats
				Log.e(TAG, "Imagen a cargar: " + backTrackItem.getId()
						+ " URL: " + url);

				// Looks up the stored row by id; null means this item has not been stored before.
				BackTrackItem backTrackItemDB = BackTrackItemDao
						.getBackTrackItem(cr, BackTrackItem.whereById,
								new String[] { backTrackItem.getId() }, null);

				// Three cases. If last_edit matches the stored row, the image is downloaded only
				// when its file is missing. If it differs, the old file is deleted, the item is
				// flagged new (1), its row is updated and the image is downloaded again. If no row
				// exists, it is saved flagged 0 and downloaded.
				if (backTrackItemDB != null) {
					// Existe el item ya cargado en cache
					Log.e(TAG,
							"Existe una referencia a la imagen en la base de datos json anterior");

					if (backTrackItem.getLast_edit().equals(
							backTrackItemDB.getLast_edit())) {
						Log.e(TAG,
								"La fecha de modificacion de la base anterior y la actual, son iguales");
						if (!Utils.existsFile(
								MyApplication.getFOLDER_MELODYGRAM_IMAGE(),
								backTrackItemDB.getId()
										+ MyApplication.getEXTENSION_IMAGE())) {
							// El archivo de imagen, no esta en cache
							Log.e(TAG,
									"No existe el archivo imagen, entonces, bajo y guardo");

							Bitmap bitmap = jsonParser.downloadBitmap(url);
							Utils.saveImage(
									bitmap,
									MyApplication.getPATH_MELODYGRAM_IMAGE(),
									backTrackItem.getId()
											+ MyApplication
													.getEXTENSION_IMAGE());
						}

					} else {
						// Se tienen que actualizar la imagenes
						Log.e(TAG,
								"el json anterior y el actual tienen fechas de modif diferentes");
						Log.e(TAG,
								"borro los archivos de  imagen y guardo los nuevos");

						// Borro la imagen Anterior
						Utils.deleteFile(
								MyApplication.getFOLDER_MELODYGRAM_IMAGE(),
								backTrackItemDB.getId()
										+ MyApplication.getEXTENSION_IMAGE());

						// Asigno el flag para saber que hay un nuevo backtrack
						backTrackItem.setNew_bactrack(1);

						// Actualizo el backtrack
						BackTrackItemDao.update(cr, backTrackItem);

						// Baja y guarda la nueva imagen
						Bitmap bitmap = jsonParser.downloadBitmap(url);
						Utils.saveImage(bitmap, MyApplication
								.getPATH_MELODYGRAM_IMAGE(), backTrackItem
								.getId() + MyApplication.getEXTENSION_IMAGE());
					}
				} else {
					// No Existe la base de datos anterior, es la primera vez..

					Log.e(TAG, "No Existe la base de datos anterior, es la primera vez..");
					Log.e(TAG, "guardo todo");

					
					// A first-time item is flagged 0, not new; only a changed last_edit sets the
					// flag to 1.
					backTrackItem.setNew_bactrack(0);
					BackTrackItemDao.save(cr, backTrackItem);
					Bitmap bitmap = jsonParser.downloadBitmap(url);
					Utils.saveImage(bitmap, MyApplication
							.getPATH_MELODYGRAM_IMAGE(), backTrackItem.getId()
							+ MyApplication.getEXTENSION_IMAGE());

				}

				// Runs after any row write, so the stored row keeps the server picture path, while
				// this in-memory item now points to the local file.
				backTrackItem.setPicture(MyApplication
						.getPATH_MELODYGRAM_IMAGE()
						+ backTrackItem.getId()
						+ MyApplication.getEXTENSION_IMAGE());

				Log.e(TAG,
						"Termina la logica de la imagen: "
								+ backTrackItem.getId());

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
