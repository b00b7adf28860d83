/*
 * Lists installed apps with icons and APK sizes, lets the user tick, sort and search them, and
 * copies their APK files into an "OS share" folder on external storage, optionally passing the
 * copies to a share chooser. ListLoaderTask fills the model lists on a worker thread through
 * getData, and searchItem builds a filtered copy; most actions pick between the full and filtered
 * list by whether the search field holds text. A single long-pressed app goes through appSendTask
 * and sendApp(File, File), driven by appsListPos and actionPos. Ticked apps go through
 * sendSelectedAppsTask and sendApp(List, List, ProgressDialog), driven by menuItemPos and
 * memoryStatusBln. Background steps queue messages in errorsList, which each task's onPostExecute
 * shows through errorMsg and then empties, while settings and reload flags come from shared
 * preferences.
 */
package com.ixnerex.osshare;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

	/**
	 * Name of the preferences file read throughout; keys used here are "refresh", "reloadList",
	 * "bgSwitchState", "fullScreenState", "bgUri", "showSysAppsStatus" and "deselectStatus".
	 */
	public static final String SETTINGS_PREFS = "SettingsPrefsFile";
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; a
	 * result carrying any other code is handled there as a denial.
	 */
	int STORAGE_PERMISSIONS_REQUEST = 787243;
	sendSelectedAppsTask SelectedAppsTask = null;
	/**
	 * Kept so the inner task classes can build their ProgressDialog in a field initialiser with
	 * this activity as context.
	 */
	Activity act = this;
	appSendTask appTask = null;
	/**
	 * Static, so it outlives a single activity instance; getData replaces it with a new list, and
	 * it is the sorted full list that sorting and counting work on.
	 */
	static List<Model> appsModelList = new ArrayList<>();
	static ArrayList<Model> appsModelList2 = new ArrayList<>();
	/**
	 * userAppsInfoList stays null until the first load runs, which onStart uses to decide whether
	 * to load at all.
	 */
	List<ApplicationInfo> appsInfoList, userAppsInfoList, userAppsInfoListSearch;
	/**
	 * Rebuilt by searchItem on each search; used in place of appsModelList whenever the search
	 * field holds text.
	 */
	List<Model> appsModelListSearch = new ArrayList<>();
	ImageAdapter appsListViewAdapter, appsListViewAdapterSearch;
	ListView appsListView;
	EditText editText;
	/**
	 * appsListPos is the long-pressed row index in whichever list is showing; actionPos is the
	 * entry picked in the per-app dialog, where 0 makes sendApp open the share chooser after
	 * copying.
	 */
	int appsListPos, actionPos;
	/**
	 * Set by the first back press and reset by a Handler 2000 ms later; a second press inside that
	 * window finishes the activity.
	 */
	boolean doubleBackToExitPressedOnce = false;
	TextView appsNO;
	deselectAllTask deselectAllTask1 = null;
	/**
	 * Filled by background work and drained on the UI thread by each task's onPostExecute, one
	 * errorMsg dialog per entry.
	 */
	List<String> errorsList = new ArrayList<>();
	private ListLoaderTask listTask = null;
	/**
	 * Set by the multi-app sendApp when a ticked APK is larger than free space;
	 * sendSelectedAppsTask.onPostExecute reads it, shows the memory dialog and resets it to false.
	 */
	boolean memoryStatusBln = false;
	// ===================ads======================
	public AdView adView;
	InterstitialAd mInterstitialAd;
	// ===================ads======================
	double progress = 0;
	selectAllTask selectAllTask1 = null;
	/**
	 * Decides what the multi-app sendApp does after copying: 1 (send selected) opens a share
	 * chooser, 0 (backup selected) only copies.
	 */
	int menuItemPos;
	RelativeLayout mainLayout;
	LinearLayout layout;

	@SuppressLint("WrongConstant")
	@Override
	public void onBackPressed() {
		// Back handling goes in stages: a press first clears any search text, the next hides the
		// now empty search field, and only then does the double-press exit rule apply.
		if (editText.length() > 0) {
			editText.setText("");
		} else if (editText.length() == 0 && editText.getVisibility() == View.VISIBLE) {
			editText.setText(null);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			// Height 0 collapses the field so it takes no room while invisible; the search menu
			// item restores WRAP_CONTENT.
			editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
			editText.setVisibility(View.INVISIBLE);
			editText.clearFocus();
		} else if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
		} else {
			doubleBackToExitPressedOnce = true;
			Toast.makeText(this, getString(R.string.double_back), Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// ==========================UI================================================
		mainLayout = findViewById(R.id.mainLayout);
		appsListView = findViewById(R.id.apps_listview);
		appsNO = findViewById(R.id.appsNo);
		editText = findViewById(R.id.searchView);
		layout = findViewById(R.id.ly);

		// Applies background and fullscreen settings before the list exists; mainLayout must
		// already be found because settingsSet colours it.
		settingsSet();

		setSearchView();

		appsListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row keeps its checkbox under the R.id.item_checkBox tag; a tap anywhere on
				// the row flips it and then refreshes the count line.
				CheckBox checkBox = (CheckBox) view.getTag(R.id.item_checkBox);
				if (checkBox.isChecked()) {
					checkBox.setChecked(false);
					selectedAppsCount();
				} else {
					checkBox.setChecked(true);
					selectedAppsCount();
				}
			}
		});
		appsListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The long-pressed position indexes the list currently on screen; its dialog opens.
				appsListPos = position;
				itemClicked();
				return true;
			}
		});

		// ===============================ADS===========================================
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// ---------------------------------
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
		// The interstitial is shown as soon as it finishes loading, without waiting for any user
		// action.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				mInterstitialAd.show();
			}
		});
		// ===============================ADS===========================================

		editText.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
	}

	@SuppressLint("WrongConstant")
	@Override
	protected void onResume() {
		SharedPreferences preferences = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// "refresh" asks for the settings to be re-applied and "reloadList" for the app list to be
		// rebuilt; settingsSet clears "refresh" itself, while "reloadList" is cleared here once
		// the loader starts. Both default to false, so a plain resume changes nothing.
		boolean refreshList = preferences.getBoolean("refresh", false);
		boolean reloadList = preferences.getBoolean("reloadList", false);
		if (refreshList) {
			settingsSet();
		}
		if (reloadList) {
			startLoader();
			editor.putBoolean("reloadList", false);
			editor.commit();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The list is static, so without this it would keep every model and its scaled icon
		// reachable after the activity is gone.
		appsModelList.clear();
		super.onDestroy();
	}

	/**
	 * Counts ticked models in the list on screen, the filtered one while the search field has
	 * text, but prints the full list's size as the app total in both branches. Example: 120 apps,
	 * a search showing 5 with 2 ticked gives 120, the apps string, 2 and the selected string; with
	 * none ticked the selected part is dropped.
	 */
	public void selectedAppsCount() {
		int c = 0;
		if (editText.length() > 0) {
			for (Model md : appsModelListSearch) {
				if (md.isSelected()) {
					c++;
				}
			}
		} else {
			for (Model md : appsModelList) {
				if (md.isSelected()) {
					c++;
				}
			}
		}
		if (c != 0) {
			appsNO.setText(appsModelList.size() + " " + getString(R.string.apps) + " "
					+ c + " " + getString(R.string.selected));
		} else {
			appsNO.setText(appsModelList.size() + " " + getString(R.string.apps));
		}
	}

	public double memoryStatus() {
		// Free space on the external storage root. Before API 18 it is block size times available
		// blocks, e.g. 4096-byte blocks times 250000 blocks gives 1024000000 bytes; from API 18
		// StatFs reports free bytes directly. Callers compare the double result with long APK
		// sizes.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory() + "/");
		double bytesAvailable;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			bytesAvailable = (double) stat.getBlockSize() * (double) stat.getAvailableBlocks();
		} else {
			bytesAvailable = stat.getFreeBytes();
		}
		Log.e("Memory",bytesAvailable +" Memory");
		return bytesAvailable;
	}

	/**
	 * Applies the saved background and fullscreen choices to this window, and first sets "refresh"
	 * to false so onResume will not re-apply them until the flag is set to true again.
	 */
	@SuppressLint("ResourceType")
	public void settingsSet() {
		SharedPreferences preferences = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE);
		boolean changebg = preferences.getBoolean("bgSwitchState", false);
		boolean fullscreen = preferences.getBoolean("fullScreenState", false);
		String imagePath = preferences.getString("bgUri", "");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("refresh", false);
		editor.commit();
		if (changebg) {
			try {
				// The stored string is parsed as a Uri and read through the content resolver; the
				// decoded image is kept in Setting.bg and set as the window background, and
				// mainLayout goes transparent so it shows through.
				InputStream bgStream = getContentResolver().openInputStream(Uri.parse(imagePath));
				Setting.bg = new BitmapDrawable(MainActivity.this.getResources(),
						BitmapFactory.decodeStream(bgStream));
				bgStream.close();
				getWindow().setBackgroundDrawable(Setting.bg);
				mainLayout.setBackgroundColor(Color.TRANSPARENT);
			} catch (FileNotFoundException err) {
				mainLayout.setBackgroundColor(getResources().getColor(R.color.holo_sel_dark));
				editor = preferences.edit();
				editor.putBoolean("bgSwitchState", false);
				editor.commit();
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(R.string.fileNotFound)
						.setTitle(getString(R.string.error))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setIconAttribute(android.R.attr.alertDialogIcon);
				builder.setNeutralButton(getString(R.string.ok), null);
				builder.create().show();
			} catch (IOException err) {
				err.printStackTrace();
			}
		} else {
			mainLayout.setBackgroundColor(getResources().getColor(R.color.holo_sel_dark));
		}
		// FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN are handled as a pair, one set and the
		// other cleared, so a flag left from the other mode cannot override the chosen one.
		if (fullscreen) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Returns true only when write access to external storage is already granted. Otherwise it
	 * requests write and read access and returns false, so the caller's action does not run now;
	 * nothing resumes it after a grant, so the user must start it again. Any exception is shown
	 * through errorMsg and counts as not granted.
	 */
	@SuppressLint("WrongConstant")
	@TargetApi(Build.VERSION_CODES.M)
	public boolean checkPermision() {
		try {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST);
				return false;
			}
			return true;
		} catch (Exception e) {
			errorMsg(e.toString());
		}
		return false;
	}

	/**
	 * Only the first result, for write access, decides between grant and denial. On denial, the
	 * dialog's grant button asks again when the system says a rationale should be shown, and
	 * otherwise opens this app's details screen in system settings; the exit button finishes the
	 * activity. An empty result array throws inside the try and is shown through errorMsg.
	 */
	@SuppressLint("ResourceType")
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		try {
			if (requestCode == STORAGE_PERMISSIONS_REQUEST && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
				alertDialogBuilder.setMessage(getString(R.string.needs_the_permission))
						.setTitle(getString(R.string.permission_denied))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setIconAttribute(android.R.attr.alertDialogIcon);
				alertDialogBuilder.setPositiveButton(getString(R.string.grant), new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (shouldShowRequestPermissionRationale(permissions[0])) {
							checkPermision();
						} else {
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
						}
					}
				});
				alertDialogBuilder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alertDialogBuilder.create().show();
			}
		} catch (Exception e) {
			errorMsg(e.toString());
		}
	}


	// ======================Dialogs===================================================
	public void itemClicked() {
		// Builds a one-off dialog listing R.array.item_clicked_list for the app stored in
		// appsListPos by the long-press handler.
		View convertView = getLayoutInflater().inflate(R.layout.dialog_listview, null);
		final ListView listView = convertView.findViewById(R.id.dialog_listview_list);
		final ArrayAdapter<String> adp = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.item_clicked_list));
		listView.setAdapter(adp);
		final AlertDialog itemClickedAlertDialog = new AlertDialog.Builder(this).create();
		itemClickedAlertDialog.setTitle("Apps");
		itemClickedAlertDialog.setView(listView);
		itemClickedAlertDialog.show();
		listView.setOnItemClickListener(new OnItemClickListener() {
			@SuppressLint("ResourceType")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				itemClickedAlertDialog.dismiss();
				// Position 1 opens the app's system details screen; any other position copies its
				// APK, and only position 0 then shares it, because sendApp(File, File) opens the
				// chooser only when actionPos is 0.
				if (pos == 1) {
					openAppInfo();
				} else {
					// The APK size comes from publicSourceDir and stays 0 if the package is gone,
					// which passes the free-space check. Example: a 30000000-byte APK with
					// 20000000 bytes free shows the memory error and copies nothing.
					long appSize = 0;
					try {
						File f = new File(getPackageManager().getApplicationInfo(
								(editText.length() > 0 ? appsModelListSearch : appsModelList).get(appsListPos).getAppInfo().packageName, 0).publicSourceDir);
						appSize = f.length();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					Log.e("Memory",(memoryStatus()-appSize) +"App Size");
					if (memoryStatus() < appSize) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage(getString(R.string.memory))
								.setTitle(getString(R.string.error))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setIconAttribute(android.R.attr.alertDialogIcon);

						builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
						builder.create().show();


					} else {
						// Below Android M the copy starts without a runtime permission check. From
						// M on it starts only when checkPermision returns true.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
							actionPos = pos;
							appTask = new appSendTask();
							appTask.execute();
							itemClickedAlertDialog.dismiss();
						} else if (checkPermision()) {
							actionPos = pos;
							appTask = new appSendTask();
							appTask.execute();
							itemClickedAlertDialog.dismiss();
						}
					}
				}
			}
		});
	}

	public void openAppInfo() {
		// Both branches build the same details-screen intent; they differ only in which list
		// supplies the package name.
		if (editText.length() > 0) {
			String packageName = appsModelListSearch.get(appsListPos).getAppInfo().packageName;
			Intent i = new Intent();
			i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + packageName));
			startActivity(i);
		} else {
			String packageName = appsModelList.get(appsListPos).getAppInfo().packageName;
			Intent i = new Intent();
			i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + packageName));
			startActivity(i);
		}
	}

	/**
	 * Shows the sort choices from R.array.list_sort; a tap passes the position and the dialog to
	 * sortBy, which dismisses it only for the positions it handles.
	 */
	@SuppressLint("ResourceType")
	public void sortList() {
		View convertView = getLayoutInflater().inflate(R.layout.dialog_listview, null);
		final ListView listView = convertView.findViewById(R.id.dialog_listview_list);
		final ArrayAdapter<String> adp = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.list_sort));
		listView.setAdapter(adp);
		final AlertDialog adb = new AlertDialog.Builder(this).create();
		adb.setView(listView);
		adb.show();
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
									long id) {
				sortBy(pos, adb);
			}
		});
	}

	/**
	 * Sorts appsModelList in place: 0 by lower-cased name, 1 by APK size ascending, e.g. sizes
	 * 5000000, 120000 and 800000 become 120000, 800000, 5000000. Any other value changes nothing
	 * and leaves the dialog open.
	 */
	public void sortBy(int n, AlertDialog adb) {
		switch (n) {
			case 0:
				Collections.sort(appsModelList, new Comparator<Model>() {
					@Override
					public int compare(Model o1, Model o2) {
						String s1, s2;
						s1 = o1.getName().toLowerCase();
						s2 = o2.getName().toLowerCase();
						return s1.compareTo(s2);
					}
				});
				adb.dismiss();
				((ImageAdapter) appsListView.getAdapter()).notifyDataSetChanged();
				// The current search text is applied again so the filtered list follows the new
				// order. With an empty field every name contains "", so the list view ends up on a
				// search adapter holding all apps.
				searchItem(editText.getText().toString());
				break;
			case 1:
				Collections.sort(appsModelList, new Comparator<Model>() {
					@Override
					public int compare(Model o1, Model o2) {
						double s1, s2;
						s1 = o1.getAppSize();
						s2 = o2.getAppSize();
						return Double.compare(s1, s2);
					}
				});
				adb.dismiss();
				((ImageAdapter) appsListView.getAdapter()).notifyDataSetChanged();
				searchItem(editText.getText().toString());
				break;
			default:
				break;
		}
	}

	// ==============================load===================

	private void startLoader() {
		// ======START LOADERTASK=========
		listTask = new ListLoaderTask();
		// Each call builds a new task, since an AsyncTask instance can be executed only once.
		listTask.execute();
	}

	@Override
	protected void onStart() {
		// userAppsInfoList is null only before the first load, so coming back to the activity does
		// not reload; the refresh menu item or the "reloadList" flag does that.
		if (userAppsInfoList == null) {
			startLoader();
		}
		super.onStart();
	}

	/**
	 * Loads the app list behind a horizontal progress dialog: onPreExecute shows it,
	 * doInBackground runs getData on a worker thread, and onPostExecute attaches the new adapter,
	 * writes the app total and shows queued errors.
	 */
	private class ListLoaderTask extends AsyncTask<Integer, Void, Void> {

		ProgressDialog prgd = new ProgressDialog(act);

		@Override
		protected Void doInBackground(Integer... params) {
			getData(prgd);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Exceptions here are swallowed; one thrown while showing the errors leaves errorsList
			// uncleared.
			try {
				prgd.hide();
				prgd.dismiss();
				prgd = null;
				appsListView.setAdapter(appsListViewAdapter);
				appsNO.setText(appsModelList.size() + " " + getString(R.string.apps));

				for (String errorReport : errorsList) {
					errorMsg(errorReport);
				}
				errorsList.clear();
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPreExecute() {
			prgd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			prgd.setMessage(getResources().getString(R.string.loading_apps));
			// The dialog ignores the back key; its cancel button cancels the load and finishes the
			// whole activity.
			prgd.setCancelable(false);
			prgd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					MainActivity.this.listTask.cancel(true);
					finish();
				}
			});
			prgd.show();
		}
	}

	public void deselectAll(){
		deselectAllTask1 = new deselectAllTask();
		deselectAllTask1.execute();
	}
	/**
	 * Unticks every row of the adapter currently on the list view, then refreshes the adapter for
	 * the mode in use and the count line.
	 */
	private class deselectAllTask extends AsyncTask<Integer, Void, Void> {

		ProgressDialog prgd = new ProgressDialog(act);

		/**
		 * Builds each row with a null convertView, so rows off screen are reached too, and unticks
		 * the checkbox kept under that row's R.id.item_checkBox tag. It runs on the worker thread
		 * from doInBackground; the first exception ends the loop silently and leaves later rows as
		 * they were.
		 */
		public void deselLoop() {
			CheckBox checkBox;
			int i = 0;
			try {
				while (i < appsListView.getCount()) {
					checkBox = (CheckBox) appsListView.getAdapter()
							.getView(i, null, appsListView).getTag(R.id.item_checkBox);
					checkBox.setChecked(false);
					prgd.setProgress(i);
					i++;
				}
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(Integer... params) {
			deselLoop();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				prgd.hide();
				prgd.dismiss();
				prgd = null;
				// Picks the adapter to refresh the same way the class picks its list, by whether
				// the search field holds text.
				if (editText.length() > 0) {
					appsListViewAdapterSearch.notifyDataSetChanged();
				} else {
					appsListViewAdapter.notifyDataSetChanged();
				}
				for (String errorReport : errorsList) {
					errorMsg(errorReport);
				}
				errorsList.clear();
				selectedAppsCount();
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPreExecute() {
			prgd.setMessage(getResources().getString(R.string.wait));
			prgd.setCancelable(false);
			prgd.show();
		}
	}

	public void selectAll() {
		selectAllTask1 = new selectAllTask();
		selectAllTask1.execute();
	}
	/**
	 * Same as deselectAllTask but ticks every row instead of unticking it; the null-convertView
	 * loop and the silent stop on the first exception are the same.
	 */
	private class selectAllTask extends AsyncTask<Integer, Void, Void> {

		ProgressDialog prgd = new ProgressDialog(act);

		public void selectAllLoop() {
			CheckBox checkBox;
			int i = 0;
			try {
				while (i < appsListView.getCount()) {
					checkBox = (CheckBox) appsListView.getAdapter()
							.getView(i, null, appsListView).getTag(R.id.item_checkBox);
					checkBox.setChecked(true);
					prgd.setProgress(i);
					i++;
				}
			} catch (Exception e) { }
		}

		@Override
		protected Void doInBackground(Integer... params) {
			selectAllLoop();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				prgd.hide();
				prgd.dismiss();
				prgd = null;
				if (editText.length() > 0) {
					appsListViewAdapterSearch.notifyDataSetChanged();
				} else {
					appsListViewAdapter.notifyDataSetChanged();
				}
				for (String errorReport : errorsList) {
					errorMsg(errorReport);
				}
				errorsList.clear();
				selectedAppsCount();
			} catch (Exception e) { }
		}

		@Override
		protected void onPreExecute() {
			prgd.setMessage(getResources().getString(R.string.wait));
			prgd.setCancelable(false);
			prgd.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@SuppressLint("WrongConstant")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.Evaluation:
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.osshare"));
				startActivity(intent);
				return true;
			case R.id.about:
				startActivity(new Intent(MainActivity.this, About.class));
				return true;
			// Backup and send run the same task; the menuItemPos set here decides in sendApp
			// whether a share chooser follows the copy. From API 23 the task starts only if
			// storage permission is already held.
			case R.id.backup_selected:
				menuItemPos = 0;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
					SelectedAppsTask = new sendSelectedAppsTask();
					SelectedAppsTask.execute();
				}else if (checkPermision()){
					SelectedAppsTask = new sendSelectedAppsTask();
					SelectedAppsTask.execute();
				}
				return true;
			case R.id.deselect_all:
				deselectAll();
				return true;
			case R.id.refrech:
				startLoader();
				return true;
			case R.id.search:
				// Toggles the search field: a visible one is emptied, its keyboard hidden and its
				// height collapsed to zero; a hidden one is expanded to WRAP_CONTENT, focused and
				// given the keyboard. Emptying the text fires the TextWatcher, which puts the full
				// adapter back.
				if (editText.getVisibility() == View.VISIBLE) {
					editText.setText(null);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
					editText.setVisibility(View.INVISIBLE);
					editText.clearFocus();
				} else {
					editText.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					editText.setVisibility(View.VISIBLE);
					editText.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, 0);
				}
				return true;
			case R.id.select_all:
				selectAll();
				return true;
			case R.id.send_feedback:
				// versionName stays null if the lookup fails, and the body then reads "Vnull".
				String versionName = null;
				try {
					versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// The message/rfc822 type targets email apps; with none installed startActivity
				// throws ActivityNotFoundException and a toast is shown instead.
				final Intent send_feedback = new Intent(android.content.Intent.ACTION_SEND);
				send_feedback.setType("message/rfc822");
				send_feedback.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
				send_feedback.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Feedback");
				send_feedback.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.app_name) + ", \n"
						+ "V" + versionName + ", \n" + Build.MANUFACTURER + " " + Build.MODEL + ", \n" + "Andriod "
						+ Build.VERSION.RELEASE + " SDK" + Build.VERSION.SDK_INT + "\n\n" + "Details:");
				try {
					startActivity(send_feedback);
				} catch (ActivityNotFoundException err) {
					Toast.makeText(MainActivity.this, R.string.noemailapp, Toast.LENGTH_SHORT).show();
				}
				return true;
			case R.id.send_selected:
				// The interstitial is asked to show before the copy task starts.
				mInterstitialAd.show();
				menuItemPos=1;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) {
					SelectedAppsTask = new sendSelectedAppsTask();
					SelectedAppsTask.execute();
				}else if (checkPermision()){
					SelectedAppsTask = new sendSelectedAppsTask();
					SelectedAppsTask.execute();
				}
				return true;
			case R.id.settings:
				startActivity(new Intent(MainActivity.this, Setting.class));
				return true;
			case R.id.sortby:
				sortList();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	// ============ get data========================================
	private void getData(ProgressDialog prgd) {
		// Rebuilds the installed app lists and models on the loader's background thread, reporting
		// progress through prgd. The models go into a new list, so the adapter on screen keeps its
		// rows until onPostExecute sets the new one.
		appsInfoList = new ArrayList<>();
		userAppsInfoList = new ArrayList<>();
		appsModelList = new ArrayList<>();
		try {
			appsInfoList.clear();
			userAppsInfoList.clear();
			appsModelList.clear();
		} catch (Exception err) {
		}
		SharedPreferences sp;
		sp = MainActivity.this.getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE);
		// With "showSysAppsStatus" on, both inner branches add the app, so every installed app is
		// taken; with it off, only apps carrying neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP
		// are kept.
		final boolean statusSysApps = sp.getBoolean("showSysAppsStatus", false);
		final PackageManager pm = getPackageManager();
		appsInfoList = MainActivity.this.getPackageManager()
				.getInstalledApplications(0);
		for (ApplicationInfo appsInfo : appsInfoList) {
			if (statusSysApps) {
				if ((appsInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) > 0) {
					try {
						// The File is never used; the lookup matters only because
						// NameNotFoundException skips the add, which keeps out packages whose info
						// can no longer be fetched.
						File f = new File(pm.getApplicationInfo(appsInfo.packageName, 0).publicSourceDir);
						userAppsInfoList.add(appsInfo);
						// The bar's maximum grows with each kept app while filtering, and is set
						// again to the final count once filtering ends.
						prgd.setMax(userAppsInfoList.size());
					} catch (PackageManager.NameNotFoundException err1) {
						err1.printStackTrace();
					}
				} else {
					try {
						File f = new File(pm.getApplicationInfo(appsInfo.packageName, 0).publicSourceDir);
						userAppsInfoList.add(appsInfo);
						prgd.setMax(userAppsInfoList.size());
					} catch (PackageManager.NameNotFoundException err) {
						err.printStackTrace();
					}
				}
			} else {
				if ((appsInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) == 0) {
					try {
						File f = new File(pm.getApplicationInfo(appsInfo.packageName, 0).publicSourceDir);
						userAppsInfoList.add(appsInfo);
						prgd.setMax(userAppsInfoList.size());
					} catch (PackageManager.NameNotFoundException err) {
						err.printStackTrace();
					}
				}
			}
		}
		// Progress restarts for the second pass, which advances by one per app up to the list
		// size.
		progress = 0;
		prgd.setProgress(-1);
		prgd.setMax(userAppsInfoList.size());
		// Orders apps by label upper-cased in the English locale, so the order ignores case;
		// labels are loaded again on every comparison.
		Collections.sort(userAppsInfoList,
				new Comparator<ApplicationInfo>() {
					@Override
					public int compare(ApplicationInfo e1,
									   ApplicationInfo e2) {
						String s1 = e1.loadLabel(getPackageManager())
								.toString().toUpperCase(Locale.ENGLISH);
						String s2 = e2.loadLabel(getPackageManager())
								.toString().toUpperCase(Locale.ENGLISH);
						return s1.compareTo(s2);
					}
				});
		for (ApplicationInfo appsInfo : userAppsInfoList) {
			progress += 1;
			prgd.setProgress((int) progress);
			try {
				pm.getPackageInfo(appsInfo.packageName, 0);
				long appSize = 0;
				try {
					File f = new File(pm.getApplicationInfo(appsInfo.packageName, 0).publicSourceDir);
					appSize = f.length();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				try {
					// Only a BitmapDrawable icon is used; any other drawable type throws
					// ClassCastException and the catch adds the model without an icon. A
					// BitmapDrawable whose bitmap is null adds no model at all.
					final Bitmap bitmap = ((BitmapDrawable) appsInfo.loadIcon(pm)).getBitmap();
					if (bitmap != null) {
						// "/" in a label becomes "-" because the name later forms part of the APK
						// file name, where "/" would act as a path separator. Icons are scaled to
						// 200 by 200 pixels without filtering.
						appsModelList.add(new Model(appsInfo,
								appsInfo.loadLabel(pm)
										.toString().replace("/","-"),
								appsInfo.packageName,
								appsInfo.sourceDir,
								appSize,
								new BitmapDrawable(getResources(),
										Bitmap.createScaledBitmap(bitmap, 200, 200, false))));
					}
				} catch (Exception e) {
					appsModelList.add(new Model(appsInfo,
							appsInfo.loadLabel(pm)
									.toString().replace("/","-"),
							appsInfo.packageName,
							appsInfo.sourceDir,
							appSize,
							null));
				}
			} catch (PackageManager.NameNotFoundException err) {
				// A package that vanished between the listing and this pass is queued as an error
				// and shown once the load finishes.
				errorsList.add(err.toString());
			}
		}
		// The adapter is built here on the worker thread but attached to the list view only in
		// onPostExecute.
		appsListViewAdapter = new ImageAdapter(this, appsModelList);
	}

	// ======================================search=========================
	public void setSearchView() {
		// onTextChanged switches between the full adapter for empty text and a fresh filtered
		// adapter otherwise; afterTextChanged then recounts against the list that matches the new
		// text.
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				selectedAppsCount();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().equals("")) {
					initList();
				} else {
					searchItem(s.toString());
				}
			}
		});
	}

	public void initList() {
		// appsListViewAdapter is null until the first load finishes.
		appsListView.setAdapter(appsListViewAdapter);
	}

	/**
	 * Case-insensitive substring match on model names, e.g. "Ma" becomes "ma" and matches "Maps"
	 * and "Gmail" but not "Camera". The same index i reads userAppsInfoList, so both lists must
	 * hold the same apps at the same positions. A new adapter is made on every call.
	 */
	public void searchItem(String textToSearch) {
		String searchString = textToSearch.toLowerCase(Locale.ENGLISH);
		userAppsInfoListSearch = new ArrayList<>();
		appsModelListSearch.clear();
		for (int i = 0; i < appsModelList.size(); i++) {
			if (appsModelList.get(i).getName()
					.toLowerCase(Locale.ENGLISH).contains(searchString.toLowerCase())) {
				appsModelListSearch.add(appsModelList.get(i));
				userAppsInfoListSearch.add(userAppsInfoList.get(i));
			}
		}
		appsListViewAdapterSearch = new ImageAdapter(this, appsModelListSearch);
		appsListView.setAdapter(appsListViewAdapterSearch);
	}

	/**
	 * Copies appIn to appOut in 1024-byte chunks only when appOut does not exist yet, so an
	 * earlier copy with the same name is reused as is. Then, when actionPos is 0, it offers the
	 * file through an ACTION_SEND chooser with the APK MIME type. Failures are queued in
	 * errorsList for appSendTask's onPostExecute.
	 */
	public void sendApp(File appIn, File appOut) {

		try {
			if (!appOut.exists()) {
				InputStream apkin = new FileInputStream(appIn);
				OutputStream apkout = null;
				try {
					apkout = new FileOutputStream(appOut);
					byte[] buffer = new byte[1024];
					int length;
					while ((length = apkin.read(buffer)) > 0) {
						apkout.write(buffer, 0, length);
					}
				} finally {
					apkin.close();
					if (apkout != null) {
						apkout.close();
					}
				}
			}
			{
				if (actionPos == 0) {
					Uri apk = Uri.fromFile(appOut);
					Intent share = new Intent(Intent.ACTION_SEND);
					share.putExtra(Intent.EXTRA_STREAM, apk);
					share.setType("application/vnd.android.package-archive");
					startActivity(Intent.createChooser(share, getString(R.string.app_name)));
				}
			}
		} catch (FileNotFoundException err) {
			errorsList.add(err.toString());
			err.printStackTrace();
		} catch (IOException err) {
			errorsList.add(err.toString());
			err.printStackTrace();
		}
	}
	/**
	 * Shows the not-enough-space error after a multi-app run; its OK button only closes the
	 * dialog.
	 */
	@SuppressLint("ResourceType")
	public void memoryAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(getString(R.string.memory))
				.setTitle(getString(R.string.error))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setIconAttribute(android.R.attr.alertDialogIcon);

		builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}

	/**
	 * Copies every ticked app in one run: doInBackground passes its own appsIn and appsOut lists
	 * to the multi-app sendApp, which fills and copies them, and onPostExecute reads appsIn.size()
	 * to tell "nothing selected" from "done".
	 */
	private class sendSelectedAppsTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd = new ProgressDialog(act);
		List<File> appsIn = new ArrayList<>();
		List<File> appsOut = new ArrayList<>();

		@Override
		protected Void doInBackground(Void... params) {
				sendApp(appsIn, appsOut, pd);
			return null;
		}

		@Override
		protected void onPreExecute() {
			pd.setMessage(getString(R.string.please_wait));
			// Unlike the loader's dialog, this one can be cancelled, which calls cancel(true) on
			// the task.
			pd.setCancelable(true);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SelectedAppsTask.cancel(true);

				}
			});
			pd.show();
		}

		@SuppressLint("WrongConstant")
		@Override
		protected void onPostExecute(Void result) {
			try {
				pd.hide();
				pd.dismiss();
				pd = null;
				// Nothing queued and no space problem shows the nothing-selected toast; files
				// queued and no space problem shows done; a space problem shows neither toast but
				// the memory dialog, and skips the automatic deselect.
				if (appsIn.size() == 0 && !memoryStatusBln) {
					Toast.makeText(MainActivity.this, getString(R.string.no_app_selected), Toast.LENGTH_LONG).show();
				}else if(!memoryStatusBln){
					Toast.makeText(MainActivity.this, getString(R.string.done), Toast.LENGTH_SHORT).show();
				}
				for (String errorReport : errorsList) {
					errorMsg(errorReport);
				}
				errorsList.clear();
				if (memoryStatusBln) {
					memoryAlertDialog();
					memoryStatusBln = false;
				} else if (getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE)
						.getBoolean("deselectStatus", true)) {
					deselectAll();
				}
			} catch (Exception e) { }
		}
	}

	/**
	 * Copies the single long-pressed app. edittextsize is read when the task is built on the UI
	 * thread, which fixes at that moment which list appsListPos refers to.
	 */
	private class appSendTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog pd = new ProgressDialog(act);
		/**
		 * Target folder "OS share" under the external storage root, created on first use; both
		 * copy paths write into it.
		 */
		final File appsFile = new File(Environment.getExternalStorageDirectory(), "/OS share");
		int edittextsize = editText.getText().length();

		@Override
		protected Void doInBackground(Void... params) {
			if (!appsFile.exists()) {
				appsFile.mkdir();
			}
			File appOut;
			String appIn;
			if (edittextsize > 0) {
				// The output name is label, underscore, package name and ".apk", e.g. label "Maps"
				// and package "com.example.maps" give "Maps_com.example.maps.apk".
				appOut = new File(appsFile, appsModelListSearch.get(appsListPos).getName() + "_"
						+ appsModelListSearch.get(appsListPos).getPackageName() + ".apk");
				appIn = appsModelListSearch.get(appsListPos).getAppInfo().sourceDir;
			} else {
				appOut = new File(appsFile, appsModelList.get(appsListPos).getName() + "_"
						+ appsModelList.get(appsListPos).getPackageName() + ".apk");
				appIn = appsModelList.get(appsListPos).getAppInfo().sourceDir;
			}
			sendApp(new File(appIn), appOut);
			return null;
		}

		@Override
		protected void onPreExecute() {
			pd.setMessage(getString(R.string.please_wait));
			pd.setCancelable(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					appTask.cancel(true);
				}
			});
			pd.show();
		}

		@SuppressLint("WrongConstant")
		@Override
		protected void onPostExecute(Void result) {
			try {
				pd.hide();
				pd.dismiss();
				pd = null;
				for (String errorReport : errorsList) {
					errorMsg(errorReport);
				}
				errorsList.clear();
				// The done toast follows even when errors were just shown.
				Toast.makeText(MainActivity.this, getString(R.string.done), Toast.LENGTH_SHORT).show();
			} catch (Exception e) { }
		}
	}

	/**
	 * Runs in two phases on the worker thread. First it walks the list on screen, the filtered one
	 * while the search field has text, and queues a source and target file for each ticked app
	 * that fits in free space. Then, only if something was queued and no app was too big, it
	 * copies the queued files in order.
	 */
	public void sendApp(List<File> appsIn, List<File> appsOut, ProgressDialog pd) {

		File appsFile = new File(Environment.getExternalStorageDirectory(),
				"/OS share");
		List<Integer> pos = new ArrayList<>();
		if (!appsFile.exists()) {
			appsFile.mkdir();
		}
		if (editText.getText().length() > 0) {
			for (int i = 0; i < appsModelListSearch.size(); i++) {
					try {
						if (appsModelListSearch.get(i).isSelected()) {
							long appSize = 0;
							try {
								File f = new File(getPackageManager().getApplicationInfo(appsModelListSearch.get(i).getAppInfo().packageName, 0).publicSourceDir);
								appSize = f.length();
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							// Each selected APK is compared with the free space on its own, not
							// with the total of earlier picks. One APK larger than the free space
							// sets memoryStatusBln, so the copy phase below is skipped and
							// onPostExecute shows the memory dialog.
							if (memoryStatus() < appSize) {
                                memoryStatusBln = true;
                            } else {
								pos.add(i);
								appsIn.add(new File(appsModelListSearch.get(i).getAppInfo().sourceDir));
								appsOut.add(new File(appsFile, appsModelListSearch.get(i).getName() + "_" + appsModelListSearch.get(i).getPackageName() + ".apk"));
								pd.setProgress((i - 1) / appsModelListSearch.size() * 100);
							}
						}
					} catch (Exception err) {
					}
				}
		} else {
			for (int i = 0; i < appsModelList.size(); i++) {
				if (!appsModelList.get(i).isSelected()) {
					continue;
				}
				long appSize = 0;
				try {
					File f = new File(getPackageManager().getApplicationInfo(appsModelList.get(i).getAppInfo().packageName, 0).publicSourceDir);
					appSize = f.length();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
					// As above, only selected apps are weighed.
					if (memoryStatus() < appSize) {
						 memoryStatusBln = true;
					} else {
					try {
						pos.add(i);
						appsIn.add(new File(appsModelList.get(i).getAppInfo().sourceDir));
						appsOut.add(new File(appsFile, appsModelList.get(i).getName() + "_" + appsModelList.get(i).getPackageName() + ".apk"));
						pd.setProgress((i - 1) / appsModelListSearch.size() * 100);
					}catch (Exception err){}
				}
			}
		}

		File file;
		ArrayList<Uri> uris = new ArrayList<>();
		if (appsIn.size() > 0 && !memoryStatusBln) {

			// The bar now counts files: its maximum is the number queued and each copy sets
			// progress to its 1-based index, e.g. 3 of 7 while copying the third file.
			pd.setMax(appsIn.size());
			List<InputStream> apkIn = new ArrayList<>();
			List<OutputStream> apkOut = new ArrayList<>();
			for (int i = 0; i < appsIn.size(); i++) {
				// Each APK is written over any existing file of the same name. A file that fails
				// is skipped, its error is shown in onPostExecute, and its Uri is left out of the
				// share. A failed open adds no stream, so each copy uses the last streams added.
				try {
					pd.setProgress(i + 1);
					apkIn.add(new FileInputStream(
							appsIn.get(i)));
					apkOut.add(new FileOutputStream(
							appsOut.get(i)));
					byte[] buffer = new byte[1024];
					int length;
					while ((length = apkIn.get(apkIn.size() - 1).read(buffer)) > 0) {
						apkOut.get(apkOut.size() - 1).write(buffer, 0, length);
					}
					apkIn.get(apkIn.size() - 1).close();
					apkOut.get(apkOut.size() - 1).close();

					file = appsOut.get(i);
					Uri uri = Uri.fromFile(file);
					uris.add(uri);
				} catch (Exception err) {
					errorsList.add(err.toString());
					// The last streams are this copy's where it opened them; closing a closed
					// one does nothing.
					try {
						apkIn.get(apkIn.size() - 1).close();
						apkOut.get(apkOut.size() - 1).close();
					} catch (Exception closeErr) {
					}
				}
			}

			{
                // With menuItemPos 1 all copied files go to one ACTION_SEND_MULTIPLE chooser; with
                // 0 the copies just stay in the folder.
                if (menuItemPos == 1 && appsIn.size() > 0) {
                    Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    share.setType("application/vnd.android.package-archive");
                    startActivity(Intent.createChooser(share, getString(R.string.app_name)));
                }
			}
		}
	}

	/**
	 * Shows an error with a button that opens an email draft holding the app version, device
	 * model, Android release and the error text. Without an email app the button shows a toast.
	 */
	@SuppressLint("ResourceType")
	public void errorMsg(String errormsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setMessage(errormsg + "\n\n" + getString(R.string.send_report))
				.setTitle(
						getString(R.string.error))
				.setIcon(
						R.drawable.ic_menu_refresh)
				.setIconAttribute(
						android.R.attr.alertDialogIcon);

		builder.setNeutralButton(
				getString(R.string.send_error),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The report body is built only when the button is tapped; a failed
						// version lookup leaves "Vnull" in it.
						String versionName = null;
						try {
							versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						final Intent send_feedback = new Intent(android.content.Intent.ACTION_SEND);
						send_feedback.setType("message/rfc822");
						send_feedback.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
						// Unlike the feedback menu item, the subject here is the bare app name
						// without " Feedback".
						send_feedback.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
						send_feedback.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.app_name) + ", \n"
								+ "V" + versionName + ", \n" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", \n" + "Andriod "
								+ android.os.Build.VERSION.RELEASE + " SDK" + Build.VERSION.SDK_INT + "\n\n" + errormsg);
						try {
							startActivity(send_feedback);
						} catch (ActivityNotFoundException err) {
							Toast.makeText(MainActivity.this, R.string.noemailapp, Toast.LENGTH_SHORT).show();
						}
					}
				});
		builder.create().show();
	}


}
