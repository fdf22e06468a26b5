/*
 * Launches the app the way a launcher would, under Robolectric, and prints what it shows once the
 * start-up sync has finished. It starts the server on the CATALOGUE folder, finds the launcher
 * activity through the package manager and takes it through its start-up lifecycle. It then waits
 * until the image folder holds one file per catalogue .json. Finally it prints the visible view
 * tree, the backtrack rows the sync stored and the image files, writes a PNG of the screen, and
 * tears the activity and server down.
 */
package com.norreza.melodigramandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norreza.melodigramandroid.model.db.BacktrackProvider;
import com.norreza.melodigramandroid.stub.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static com.norreza.melodigramandroid.ServerTestSupport.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/**
 * The start: the app as a phone launches it (application first, then the launcher's activity),
 * with the server stand-in running. Not part of the test run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		AppServer server = startServer(CATALOGUE);
		final Context context = RuntimeEnvironment.getApplication();
		// The main activity is not named here; it comes from the manifest's launcher entry, so the
		// run follows whatever the manifest declares.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<Activity> main = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create, resume and visible, as a
		// real launch does.
		ActivityController<Activity> controller = Robolectric.buildActivity(main, launcher).setup();

		final File images = new File(MyApplication.getPATH_MELODYGRAM_IMAGE());
		final int backtracks = CATALOGUE.list((dir, name) -> name.endsWith(".json")).length;
		// The sync counts as done when every catalogue .json has its image on disk, e.g. 3 .json
		// files wait for 3 images.
		waitFor(() -> images.list().length == backtracks);
		// Main-thread work posted by the sync runs now, so the printed screen includes it.
		idleMainLooper(1, TimeUnit.SECONDS);

		View root = controller.get().getWindow().getDecorView();
		System.out.println("== The main screen shows:");
		print(root, "");
		System.out.println("== The start-up sync stored:");
		Cursor c = context.getContentResolver().query(BacktrackProvider.CONTENT_URI_BACKTRACKITEM,
				null, null, null, "placement DESC");
		while (c.moveToNext()) {
			// Columns are read by position, so these indexes follow the table's column order.
			System.out.println("  back_track_item id=" + c.getString(0) + " placement=" + c.getInt(1)
					+ " title=" + c.getString(3) + " last_edit=" + c.getString(8)
					+ " new_backtrack=" + c.getInt(10));
		}
		c.close();
		for (File image : images.listFiles()) {
			System.out.println("  file " + image + " (" + image.length() + " bytes)");
		}

		// The configured 360x640 dp at xhdpi makes this about 720x1280 px. The native graphics
		// mode is what makes draw fill it with real pixels.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory.
		File shot = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(shot);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== Screenshot: " + shot.getAbsolutePath());

		// The activity is torn down in lifecycle order, and only then is the server stopped.
		controller.pause().stop().destroy();
		stopServer(server);
	}

	private static void print(View view, String indent) {
		// A view that is hidden or wholly off screen is skipped together with its whole subtree.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		// A view without an id prints no #name; a line reads e.g. TextView #name "text" [left,top
		// widthxheight].
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text
				+ " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
