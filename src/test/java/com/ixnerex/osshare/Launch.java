/*
 * Plays the device's part around MainActivity under Robolectric: fake packages go into the shadow
 * package manager, free space into the shadow StatFs, and AsyncTask work into one paused executor.
 * start() builds the activity through its whole startup and then calls settle(), so the list is
 * loaded before anything reads it. run() installs one package per file of the folder, then prints
 * the count text and each row's name and size.
 */
package com.ixnerex.osshare;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;

/**
 * The start: mvn -q test -Dtest=Launch -Dapps=DIR. Each file in DIR becomes an installed app named
 * after the file, MainActivity starts as the launcher starts it, and the loaded list is printed as
 * the screen shows it. The helpers below do the device's part for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	/**
	 * Replaced on every start(). settle(), and tests that call runAll() on it directly, use the
	 * executor of the latest start.
	 */
	static PausedExecutorService background;

	@Test
	public void run() {
		// Without -Dapps the working directory is scanned. Sorting the files makes the install
		// order repeatable.
		File[] files = new File(System.getProperty("apps", ".")).listFiles();
		Arrays.sort(files);
		for (File apk : files) {
			// Only a trailing .apk is cut, and the package keeps only lowercase letters and
			// digits. For example, My App.apk gives the label My App and the package
			// com.example.myapp.
			String label = apk.getName().replaceFirst("\\.apk$", "");
			install(label, "com.example." + label.toLowerCase().replaceAll("[^a-z0-9]", ""), apk, false);
		}
		MainActivity activity = start().get();
		System.out.println(((TextView) activity.findViewById(R.id.appsNo)).getText());
		ListView list = activity.findViewById(R.id.apps_listview);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println(row(list, i, R.id.app_name) + "  " + row(list, i, R.id.app_size));
		}
	}

	static CharSequence row(ListView list, int position, int id) {
		// A null convertView makes the adapter build a fresh row, so rows that are not on screen
		// can be read too.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText();
	}

	/** Installs apk as an app with this label; system apps carry FLAG_SYSTEM. */
	static void install(String label, String packageName, File apk, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = apk.getPath();
		info.applicationInfo.publicSourceDir = apk.getPath();
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Free space on external storage, in 4096-byte blocks. */
	static void freeBlocks(int blocks) {
		// Total blocks are twice the free ones, and free and available are equal. For example, 100
		// blocks give 409,600 available bytes.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory() + "/", blocks * 2, blocks, blocks);
	}

	/** Starts MainActivity as the launcher does and waits for the list to load. */
	static ActivityController<MainActivity> start() {
		background = new PausedExecutorService();
		// Tasks then wait in the executor until runAll(), instead of running on their own threads.
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return controller;
	}

	/** Runs the background work and the main thread's messages until both are done. */
	static void settle() {
		do {
			// Running background work can post results to the main thread, and the main thread can
			// queue more tasks in turn, so the loop repeats until no task is left.
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.hasQueuedTasks());
	}
}
