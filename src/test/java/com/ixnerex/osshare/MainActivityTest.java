package com.ixnerex.osshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Checks MainActivity, Setting and About end to end in Robolectric. Each test installs fake apps
 * through Launch and starts the main screen. It then drives the screen by menu items, taps, long
 * presses and dialog choices, and reads the list, the count text, toasts, started intents and
 * files copied to external storage. Every interaction helper settles afterwards, so background
 * work and main-thread messages are finished before assertions. The app under test is installed
 * too, so it shows as "OS share" and counts in every total. Preferences under
 * MainActivity.SETTINGS_PREFS carry switch states between screens and new instances.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * A fresh folder per test holds the fake .apk files and images. Each name can be created only
	 * once per test, because newFile fails on an existing name.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set by start(). main is kept for driving the lifecycle in openSettings and backToMain.
	 */
	ActivityController<MainActivity> main;
	MainActivity activity;
	ListView list;

	/**
	 * Runs before each test. It sets about 4 GB of free external space (1,000,000 blocks of 4096
	 * bytes), so copies pass the space check unless a test lowers it. It also grants both storage
	 * permissions, so no request appears unless a test denies one.
	 */
	@Before
	public void device() {
		Launch.freeBlocks(1_000_000);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	File apk(String name, int size) throws IOException {
		File file = folder.newFile(name + ".apk");
		byte[] bytes = new byte[size];
		// Seeding Random with the size makes the content repeatable. The file is exactly size
		// bytes long, which is the size the list is expected to show.
		new Random(size).nextBytes(bytes);
		Files.write(file.toPath(), bytes);
		return file;
	}

	/**
	 * Must be called after the installs, since the list is loaded as the activity starts. It also
	 * resets activity and list, which every helper below reads.
	 */
	void start() {
		main = Launch.start();
		activity = main.get();
		list = activity.findViewById(R.id.apps_listview);
	}

	List<String> names() {
		// Reads the Model items from the adapter rather than the row views, so it sees exactly
		// what the current filter and sort leave.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((Model) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	String count() {
		return ((TextView) activity.findViewById(R.id.appsNo)).getText().toString();
	}

	void menu(int id) {
		// After the click, settling lets any reload, copy or dialog started by the item finish.
		shadowOf(activity).clickMenuItem(id);
		Launch.settle();
	}

	void tap(int position) {
		// getChildAt counts only attached rows, so the position is made relative to the first
		// visible one. The position also serves as the row id.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		Launch.settle();
	}

	/**
	 * The system app Clock is left out, and the order ignores case, so zebra comes after OS share.
	 * Sizes are bytes divided by 1024: 2,500,000 / 1024 / 1024 = 2.384 shows as 2.38 mb, and 3000
	 * / 1024 = 2.93 shows as 2.93 kb.
	 */
	@Test
	public void startListsUserAppsByLabelWithSizeAndCount() throws IOException {
		Launch.install("zebra", "com.example.zebra", apk("zebra", 3000), false);
		Launch.install("Alarm", "com.example.alarm", apk("alarm", 2_500_000), false);
		Launch.install("Clock", "com.example.clock", apk("clock", 10), true);
		start();
		assertEquals(Arrays.asList("Alarm", "OS share", "zebra"), names());
		assertEquals("3 apps", count());
		assertEquals("2.38 mb", Launch.row(list, 0, R.id.app_size).toString());
		assertEquals("2.93 kb", Launch.row(list, 2, R.id.app_size).toString());
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
	}

	/**
	 * The rows are Alarm and the app itself, hence 2 apps. A second tap on the same row clears the
	 * selection and the suffix.
	 */
	@Test
	public void tapFlipsRowAndCountsSelection() throws IOException {
		Launch.install("Alarm", "com.example.alarm", apk("alarm", 30), false);
		start();
		tap(0);
		assertTrue(((Model) list.getAdapter().getItem(0)).isSelected());
		assertEquals("2 apps 1 selected", count());
		tap(0);
		assertEquals("2 apps", count());
	}

	/**
	 * Row 1 is the app itself. Both rows count, because select all and deselect all act on every
	 * row.
	 */
	@Test
	public void selectAllThenDeselectAll() throws IOException {
		Launch.install("Alarm", "com.example.alarm", apk("alarm", 30), false);
		start();
		menu(R.id.select_all);
		assertEquals("2 apps 2 selected", count());
		assertTrue(((Model) list.getAdapter().getItem(1)).isSelected());
		menu(R.id.deselect_all);
		assertEquals("2 apps", count());
		assertFalse(((Model) list.getAdapter().getItem(1)).isSelected());
	}

	/**
	 * The filter is a case-insensitive substring match on the name: AL keeps Alarm and Calculator
	 * and drops OS share. Hiding the field restores all 3 rows. The first back clears the text
	 * while the field stays open, the second hides it, and neither press closes the screen.
	 */
	@Test
	public void searchFiltersByNameAndBackClearsThenCloses() throws IOException {
		Launch.install("Alarm", "com.example.alarm", apk("alarm", 30), false);
		Launch.install("Calculator", "com.example.calculator", apk("calculator", 40), false);
		start();
		EditText field = activity.findViewById(R.id.searchView);
		menu(R.id.search);
		assertEquals(View.VISIBLE, field.getVisibility());
		field.setText("AL");
		assertEquals(Arrays.asList("Alarm", "Calculator"), names());
		menu(R.id.search);
		assertEquals(View.INVISIBLE, field.getVisibility());
		assertEquals(3, list.getCount());
		menu(R.id.search);
		field.setText("calc");
		assertEquals(Arrays.asList("Calculator"), names());
		activity.onBackPressed();
		assertEquals("", field.getText().toString());
		assertEquals(View.VISIBLE, field.getVisibility());
		activity.onBackPressed();
		assertEquals(View.INVISIBLE, field.getVisibility());
		assertFalse(activity.isFinishing());
	}

	ListView dialogList() {
		// The latest alert dialog is the sort or long-press dialog just opened by menu() or
		// longPress().
		return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_listview_list);
	}

	void choose(int position) {
		// Clicks by position with no view, so the dialog's listener must cope with a null view.
		// Settling lets the chosen action's work finish.
		dialogList().performItemClick(null, position, position);
		Launch.settle();
	}

	/**
	 * Choice 1 sorts by size, smallest first: Big at 10 bytes, then the app itself, then Alarm at
	 * 3,000,000 bytes. Choice 0 returns to name order.
	 */
	@Test
	public void sortByNameAndBySize() throws IOException {
		Launch.install("Alarm", "com.example.alarm", apk("alarm", 3_000_000), false);
		Launch.install("Big", "com.example.big", apk("big", 10), false);
		start();
		menu(R.id.sortby);
		choose(1);
		assertEquals(Arrays.asList("Big", "OS share", "Alarm"), names());
		menu(R.id.sortby);
		choose(0);
		assertEquals(Arrays.asList("Alarm", "Big", "OS share"), names());
	}

	/**
	 * Only the background part runs first. The adapter still holds the old single row, because
	 * results reach the list through the main looper, which settle() then runs.
	 */
	@Test
	public void refreshReloadsTheList() throws IOException {
		start();
		Launch.install("Alarm", "com.example.alarm", apk("alarm", 30), false);
		shadowOf(activity).clickMenuItem(R.id.refrech);
		Launch.background.runAll();
		assertEquals(1, list.getAdapter().getCount());
		Launch.settle();
		assertEquals(Arrays.asList("Alarm", "OS share"), names());
		assertEquals("2 apps", count());
	}

	/**
	 * The first back shows the double_back toast and opens a two-second window. After 2 seconds
	 * pass on the main looper, the next press counts as a first press again. Only the third press,
	 * inside the new window, finishes the activity.
	 */
	@Test
	public void backTwiceWithinTwoSecondsExits() {
		start();
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.double_back), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	File shared(String name) {
		// Copies land in an OS share folder on external storage, named label_package.apk, for
		// example Alarm_com.example.alarm.apk.
		return new File(Environment.getExternalStorageDirectory(), "OS share/" + name + ".apk");
	}

	void assertCopied(File source, File copy) throws IOException {
		// Compares whole contents, so a partial copy fails.
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
	}

	void longPress(int position) {
		// Calls the long-click listener directly with the row's view, then settles so the options
		// dialog is shown.
		list.getOnItemLongClickListener().onItemLongClick(list,
				list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		Launch.settle();
	}

	Intent started() {
		// Each call takes the next started intent off the queue, so a later call returns the
		// following one or null. Tests rely on this to show that no second activity was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Long-presses the one installed app, picks item of its dialog and checks the copy. */
	File longPressCopiesAlarm(int item) throws IOException {
		File source = apk("alarm", 5000);
		Launch.install("Alarm", "com.example.alarm", source, false);
		start();
		longPress(0);
		// The dialog's items are 0 share, 1 app info and 2 backup, as the tests below use them.
		choose(item);
		File copy = shared("Alarm_com.example.alarm");
		assertCopied(source, copy);
		return copy;
	}

	/**
	 * The chooser wraps a send intent whose EXTRA_STREAM is a file Uri of the copy, not of the
	 * installed source.
	 */
	@Test
	public void longPressShareCopiesApkAndOpensChooser() throws IOException {
		File copy = longPressCopiesAlarm(0);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(copy), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * The details intent names the pressed app as package: followed by its package name.
	 */
	@Test
	public void longPressAppInfoOpensDetailsOfThatPackage() throws IOException {
		Launch.install("Alarm", "com.example.alarm", apk("alarm", 50), false);
		start();
		longPress(0);
		choose(1);
		Intent info = started();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
		assertEquals("package:com.example.alarm", info.getDataString());
	}

	/**
	 * Backup makes the same copy but starts nothing and only toasts done.
	 */
	@Test
	public void longPressBackupCopiesWithoutChooser() throws IOException {
		longPressCopiesAlarm(2);
		assertNull(started());
		assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());
	}

	List<String> dialogMessages() {
		// Collects the messages of every dialog shown during the test, not only the latest, so
		// earlier error dialogs still count. A shown dialog that is not an AlertDialog would fail
		// the cast.
		List<String> messages = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
		}
		return messages;
	}

	void assertDialog(int message) {
		assertTrue(dialogMessages().contains(activity.getString(message)));
	}

	/**
	 * 100 free blocks are 409,600 bytes, less than Alarm's 3,000,000. After sorting by size, Alarm
	 * moves from row 0 to row 2, so the memory dialog shows that the pressed row is read from the
	 * sorted list.
	 */
	@Test
	public void longPressRefusedWhenPressedAppOutgrowsFreeSpaceAfterSort() throws IOException {
		Launch.install("Alarm", "com.example.alarm", apk("alarm", 3_000_000), false);
		Launch.install("Zed", "com.example.zed", apk("zed", 10), false);
		Launch.freeBlocks(100);
		start();
		menu(R.id.sortby);
		choose(1);
		assertEquals("Alarm", names().get(2));
		longPress(2);
		choose(2);
		assertDialog(R.string.memory);
		assertFalse(shared("Alarm_com.example.alarm").exists());
	}

	void select(int... positions) {
		// Each tap toggles, so a position listed twice ends up unselected.
		for (int position : positions) {
			tap(position);
		}
	}

	/**
	 * Positions 0 and 2 are Alarm and Zed, with the app itself between them. Both copies go into
	 * one SEND_MULTIPLE intent in list order, and only one activity is started. The count drops
	 * back to 3 apps because deselect-after is on by default.
	 */
	@Test
	public void sendSelectedCopiesAllIntoOneChooserAndDeselects() throws IOException {
		File alarm = apk("alarm", 5000);
		File zed = apk("zed", 7000);
		Launch.install("Alarm", "com.example.alarm", alarm, false);
		Launch.install("Zed", "com.example.zed", zed, false);
		start();
		select(0, 2);
		menu(R.id.send_selected);
		File alarmCopy = shared("Alarm_com.example.alarm");
		File zedCopy = shared("Zed_com.example.zed");
		assertCopied(alarm, alarmCopy);
		assertCopied(zed, zedCopy);
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(alarmCopy), Uri.fromFile(zedCopy)),
				share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertNull(started());
		assertEquals("3 apps", count());
	}

	@Test
	public void sendSelectedWithNothingSelectedSaysSo() {
		start();
		menu(R.id.send_selected);
		assertEquals(activity.getString(R.string.no_app_selected), ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	/**
	 * Send cleared the selection, so the row is selected again. Deleting the copy first shows that
	 * backup writes it anew. The lone started() call drops the send chooser, so the final null
	 * check sees only what backup started.
	 */
	@Test
	public void backupSelectedAfterSendOpensNoChooser() throws IOException {
		Launch.install("Alarm", "com.example.alarm", apk("alarm", 5000), false);
		start();
		select(0);
		menu(R.id.send_selected);
		started();
		shared("Alarm_com.example.alarm").delete();
		select(0);
		menu(R.id.backup_selected);
		assertTrue(shared("Alarm_com.example.alarm").exists());
		assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	/**
	 * With 409,600 bytes free, Alarm plus Zed (3,005,000 bytes) is refused as a whole, so not even
	 * Zed is copied. Deselecting Alarm leaves 5000 bytes, which fit, so only Zed is copied.
	 */
	@Test
	public void lowSpaceRefusesBatchUntilThereIsRoom() throws IOException {
		Launch.install("Alarm", "com.example.alarm", apk("alarm", 3_000_000), false);
		Launch.install("Zed", "com.example.zed", apk("zed", 5000), false);
		Launch.freeBlocks(100);
		start();
		select(0, 2);
		menu(R.id.backup_selected);
		assertDialog(R.string.memory);
		assertFalse(shared("Zed_com.example.zed").exists());
		tap(0);
		menu(R.id.backup_selected);
		assertTrue(shared("Zed_com.example.zed").exists());
		assertFalse(shared("Alarm_com.example.alarm").exists());
		assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());
	}

	void press(AlertDialog dialog, int button) {
		// getButton gives a button only once the dialog has been shown.
		dialog.getButton(button).performClick();
		Launch.settle();
	}

	/**
	 * SDK_INT is changed only after start(), so startup runs at the default level. At N, a backup
	 * of the only row, the app itself, asks for WRITE_EXTERNAL_STORAGE and copies nothing. The
	 * same request is expected at VANILLA_ICE_CREAM. On denial the positive button opens the app's
	 * details while no rationale is due. Once a rationale is due, it asks again with a new
	 * request. The negative button finishes the activity.
	 */
	@Test
	public void storagePermissionAskedThenDeniedOffersGrantAndExit() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N);
		longPress(0);
		choose(2);
		assertFalse(shared("OS share_com.ixnerex.osshare").exists());
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
		menu(R.id.backup_selected);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("package:com.ixnerex.osshare", started().getDataString());
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	/**
	 * The store intent is a plain ACTION_VIEW on the app's details page URL.
	 */
	@Test
	public void rateOpensStorePage() {
		start();
		menu(R.id.Evaluation);
		Intent store = started();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));
	}

	/**
	 * The mail intent is typed message/rfc822, and its body carries V1.0 as About shows it.
	 * checkActivities(true) makes startActivity throw when nothing resolves the intent, and the
	 * test expects the noemailapp toast in that case.
	 */
	@Test
	public void feedbackDraftsMailOrSaysThereIsNoMailApp() {
		start();
		menu(R.id.send_feedback);
		Intent mail = started();
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("V1.0"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		menu(R.id.send_feedback);
		assertEquals(activity.getString(R.string.noemailapp), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Deleting the source after install makes the copy fail with FileNotFoundException. The error
	 * dialog's neutral button drafts a mail whose body ends with the message's first line. In the
	 * batch, Alarm fails again and Zed is still copied, so one failure does not stop the rest. The
	 * count of 2 includes the first dialog.
	 */
	@Test
	public void errorShowsDialogWhoseButtonMailsTheError() throws IOException {
		File source = apk("alarm", 50);
		Launch.install("Alarm", "com.example.alarm", source, false);
		start();
		source.delete();
		longPress(0);
		choose(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message.contains("FileNotFoundException"));
		press(dialog, AlertDialog.BUTTON_NEUTRAL);
		Intent mail = started();
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(message.substring(0, message.indexOf("\n"))));

		File zed = apk("zed", 70);
		Launch.install("Zed", "com.example.zed", zed, false);
		menu(R.id.refrech);
		select(0, 2);
		menu(R.id.backup_selected);
		assertEquals(2, dialogMessages().stream().filter(shown -> shown.contains("FileNotFoundException")).count());
		assertCopied(zed, shared("Zed_com.example.zed"));
	}

	/**
	 * About is built from the intent that main started. Its version reads V1.0, and the first
	 * child of the version field's parent shows the app name.
	 */
	@Test
	public void aboutOpensAboutScreenWithNameAndVersion() {
		start();
		menu(R.id.about);
		Intent intent = started();
		assertEquals(About.class.getName(), intent.getComponent().getClassName());
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		TextView version = about.findViewById(R.id.aboutVersion);
		assertEquals("V1.0", version.getText().toString());
		assertEquals("OS share", ((TextView) ((ViewGroup) version.getParent()).getChildAt(0)).getText().toString());
	}

	Setting openSettings() {
		start();
		menu(R.id.settings);
		// Pausing and stopping main is like leaving it, so backToMain can run restart, start and
		// resume and the main screen rereads the settings.
		main.pause().stop();
		Setting setting = Robolectric.buildActivity(Setting.class, started()).setup().get();
		assertTrue(setting.findViewById(R.id.adView) instanceof AdView);
		return setting;
	}

	void backToMain(Setting setting) {
		setting.finish();
		// Settling after resume lets the main list reload with the changed switches applied.
		main.restart().start().resume();
		Launch.settle();
	}

	boolean fullScreen(Activity screen) {
		// True once the window carries FLAG_FULLSCREEN.
		return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/**
	 * Deselect-after starts checked, so one click each turns full screen and system apps on and
	 * deselect-after off. Full screen applies to Setting at once and to main after return, where
	 * the system app Clock now shows. A new Setting instance restores all four switches from
	 * preferences.
	 */
	@Test
	public void settingsSwitchesAreStoredRestoredAndApplied() throws IOException {
		Launch.install("Clock", "com.example.clock", apk("clock", 10), true);
		Setting setting = openSettings();
		assertTrue(setting.deselectAfterSwitch.isChecked());
		setting.fullScreenSwitch.performClick();
		setting.deselectAfterSwitch.performClick();
		setting.showSysAppsSwitch.performClick();
		assertTrue(fullScreen(setting));
		backToMain(setting);
		assertTrue(fullScreen(activity));
		assertTrue(names().contains("Clock"));
		Setting again = Robolectric.buildActivity(Setting.class).setup().get();
		assertTrue(again.fullScreenSwitch.isChecked());
		assertFalse(again.deselectAfterSwitch.isChecked());
		assertTrue(again.showSysAppsSwitch.isChecked());
		assertFalse(again.backgroundSwitch.isChecked());
		assertTrue(fullScreen(again));
	}

	File image() throws IOException {
		File file = folder.newFile("bg.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 7 by 5 PNG, so a background width of 7 identifies this image after decoding.
			Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	boolean showsWindowBackground(View layout) {
		// The layout must be clear so that the window's image background shows through.
		return layout.getBackground() == null || layout.getBackground().getAlpha() == 0;
	}

	int backgroundWidth(Activity screen) {
		// Fails with a cast error unless the window background is a bitmap, that is, unless an
		// image was applied.
		return ((BitmapDrawable) screen.getWindow().getDecorView().getBackground()).getBitmap().getWidth();
	}

	/**
	 * With READ_EXTERNAL_STORAGE denied, the first click only asks and leaves the switch off. Once
	 * the permission is granted, a click starts an ACTION_PICK for a result. The picked file
	 * becomes the background of Setting, of main after return, and of a new Setting. There, one
	 * click turns the restored switch off, and the next opens a pick that is cancelled, leaving
	 * the switch off with bgSwitchState false and an empty bgUri.
	 */
	@Test
	public void backgroundImagePickedBecomesBackgroundOfBothScreens() throws IOException {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Setting setting = openSettings();
		setting.backgroundSwitch.performClick();
		assertFalse(setting.backgroundSwitch.isChecked());
		ShadowActivity.PermissionsRequest request = shadowOf(setting).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		setting.backgroundSwitch.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image())));
		assertEquals(7, backgroundWidth(setting));
		assertTrue(showsWindowBackground(setting.settingsLinearLayout));
		backToMain(setting);
		assertEquals(7, backgroundWidth(activity));
		assertTrue(showsWindowBackground(activity.mainLayout));

		Setting again = Robolectric.buildActivity(Setting.class).setup().get();
		assertEquals(7, backgroundWidth(again));
		assertTrue(showsWindowBackground(again.settingsLinearLayout));
		again.backgroundSwitch.performClick();
		again.backgroundSwitch.performClick();
		pick = shadowOf(again).getNextStartedActivityForResult();
		shadowOf(again).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertFalse(again.backgroundSwitch.isChecked());
		SharedPreferences settings = again.getSharedPreferences(MainActivity.SETTINGS_PREFS, 0);
		assertFalse(settings.getBoolean("bgSwitchState", true));
		assertEquals("", settings.getString("bgUri", null));
	}

	@Test
	public void backgroundImageThatCannotBeOpenedShowsDialogAndTurnsOff() {
		// commit() writes synchronously, so the screens read these values as they start. A file
		// Uri that does not exist gives the fileNotFound dialog and turns bgSwitchState off.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SETTINGS_PREFS, 0).edit()
				.putBoolean("bgSwitchState", true)
				.putString("bgUri", Uri.fromFile(new File(folder.getRoot(), "gone.png")).toString()).commit();
		start();
		assertDialog(R.string.fileNotFound);
		SharedPreferences settings = activity.getSharedPreferences(MainActivity.SETTINGS_PREFS, 0);
		assertFalse(settings.getBoolean("bgSwitchState", true));

		Uri lost = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(lost, () -> {
			throw new SecurityException("Permission Denial: no access to " + lost);
		});
		// A content Uri whose stream throws SecurityException gives a dialog naming that exception
		// in Setting. Full screen is still applied, and the other switches still save.
		settings.edit().putBoolean("bgSwitchState", true).putBoolean("fullScreenState", true)
				.putString("bgUri", lost.toString()).commit();
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("SecurityException"));
		assertTrue(fullScreen(setting));
		setting.deselectAfterSwitch.performClick();
		assertFalse(settings.getBoolean("deselectStatus", true));
	}
}
