/*
 * Checks the editor's three-page pager, its search page and its hardware keys, then the settings
 * screen's stored choices, its buttons and Bluetooth pen pairing. Keys are sent as single key-down
 * events followed by a looper drain. The settings screen is built again to check that choices come
 * back from preferences. Bluetooth discovery is simulated by broadcasting found and finished
 * intents to the application.
 */
package com.gartenex.CPenNote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.gartenex.CPenNote.activities.CpenNoteActivity;
import com.gartenex.CPenNote.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** The note editor's pages and keys, and the settings screen. */
public class PagesAndSettingsTest extends AppTestBase {

	private static void key(CpenNoteActivity activity, int keyCode) {
		// A key-down alone reaches the editor's key handling. idle runs whatever it posted.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	@Test
	public void editorOpensOnNotePageAndKeepsCursorAcrossPages() {
		CpenNoteActivity activity = openEditor(null).get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Page 1 is the note page set by AppTestBase. The pages are Search, note and Translate, in
		// that order.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Search", pager.getAdapter().getPageTitle(0));
		assertEquals("C-Pen Note", pager.getAdapter().getPageTitle(1));
		assertEquals("Translate", pager.getAdapter().getPageTitle(2));
		// The tab strip's first child holds one view per tab. Text is uppercased before comparing
		// because the strip may show titles in capitals.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
		assertEquals("SEARCH", ((TextView) tabs.getChildAt(0)).getText().toString().toUpperCase());
		assertEquals(3, tabs.getChildCount());

		EditText body = field(activity, R.id.body);
		body.setText("hello world");
		// The cursor at 5 and the focus must return to the body after visiting Translate and
		// focusing its field.
		body.setSelection(5);
		pager.setCurrentItem(2);
		field(activity, R.id.txtTranslateFrom).requestFocus();
		pager.setCurrentItem(1);
		assertTrue(body.hasFocus());
		assertEquals(5, body.getSelectionStart());
	}

	@Test
	public void searchLoadsWebSearchAndBackWalksHistory() {
		CpenNoteActivity activity = openEditor(null).get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0);
		EditText search = field(activity, R.id.txtSearch);
		WebView web = (WebView) activity.findViewById(R.id.webviewSearch);
		search.setText("pen notes");
		// onEditorAction hands the action to the listener the search page set, and Uri.encode
		// turns the space into %20.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(activity.getString(R.string.search_url) + "pen%20notes", shadowOf(web).getLastLoadedUrl());

		// With history available, Back goes back once in the web view and does not finish the
		// editor.
		shadowOf(web).setCanGoBack(true);
		key(activity, KeyEvent.KEYCODE_BACK);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void volumeKeysChangeMusicVolume() {
		CpenNoteActivity activity = openEditor(null).get();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Each volume key moves the music stream one step: 5 up to 6, then down twice to 4.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	private static SettingsActivity openSettings() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		idle();
		return settings;
	}

	@Test
	public void settingsStoreChoicesAndShowThemAgain() {
		// Set before opening, so the switch must show the stored value. A click then stores the
		// opposite value.
		prefs().setTTSAutoSpeak(true);
		SettingsActivity settings = openSettings();
		Switch autoSpeak = (Switch) settings.findViewById(R.id.switchAutoSpeak);
		assertTrue(autoSpeak.isChecked());
		autoSpeak.performClick();
		assertFalse(prefs().getTTSAutoSpeak());

		((Spinner) settings.findViewById(R.id.spinnerOCRLanguage)).setSelection(3);
		((Spinner) settings.findViewById(R.id.spinnerPenButton)).setSelection(2);
		// Spinner selections reach their listener through a posted message, so the looper is
		// drained before preferences are read. OCR position 3 stores "English (UK)" with number 4,
		// one more than the position; pen button position 2 stores "Enter".
		idle();
		assertEquals("English (UK)", prefs().getOCRLanguage());
		assertEquals(4, prefs().getOCRLanguageInt());
		assertEquals("Enter", prefs().getPenButtonFunction());

		SeekBar fontSize = (SeekBar) settings.findViewById(R.id.seekBarFontSize);
		// The label follows the progress at once, but the size is stored only when tracking stops,
		// so the test calls onStopTrackingTouch itself.
		fontSize.setProgress(22);
		assertEquals("22", ((TextView) settings.findViewById(R.id.lblFontSizeResult)).getText().toString());
		shadowOf(fontSize).getOnSeekBarChangeListener().onStopTrackingTouch(fontSize);
		assertEquals(22f, prefs().getFontSize(), 0f);

		// A fresh screen must load all three choices back from preferences.
		settings = openSettings();
		assertEquals(3, ((Spinner) settings.findViewById(R.id.spinnerOCRLanguage)).getSelectedItemPosition());
		assertEquals(2, ((Spinner) settings.findViewById(R.id.spinnerPenButton)).getSelectedItemPosition());
		assertEquals(22, ((SeekBar) settings.findViewById(R.id.seekBarFontSize)).getProgress());
	}

	@Test
	public void settingsButtonsOpenTtsAndPenServiceApp() {
		SettingsActivity settings = openSettings();
		settings.findViewById(R.id.btnTTSSettings).performClick();
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(settings).getNextStartedActivity().getAction());

		settings.findViewById(R.id.btnAdvancedSettings).performClick();
		// With the pen service app not installed, the button starts nothing.
		assertNull(shadowOf(settings).getNextStartedActivity());

		// Installs a package with a MAIN/LAUNCHER activity, which is the entry the button looks up
		// and starts.
		PackageInfo penApp = new PackageInfo();
		penApp.packageName = "com.gartenex.cpenservice";
		ComponentName launcher = new ComponentName(penApp.packageName, penApp.packageName + ".MainActivity");
		shadowOf(settings.getPackageManager()).installPackage(penApp);
		shadowOf(settings.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(settings.getPackageManager()).addIntentFilterForActivity(launcher, main);
		settings.findViewById(R.id.btnAdvancedSettings).performClick();
		assertEquals(launcher, shadowOf(settings).getNextStartedActivity().getComponent());

		// The action bar's home item finishes the settings screen.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}

	private static BluetoothDevice found(Application app, String name, String address) {
		// setCreatedBond(true) lets createBond succeed, so the bond state afterwards shows whether
		// the screen tried to pair with the device.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setCreatedBond(true);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
		return device;
	}

	@Test
	public void bluetoothPairsOnlyThePen() {
		Application app = RuntimeEnvironment.getApplication();
		SettingsActivity settings = openSettings();
		settings.findViewById(R.id.btnBluetoothSettings).performClick();
		// The tap starts discovery and shows a dialog with the searching message while it runs.
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		Dialog searching = ShadowDialog.getLatestDialog();
		assertTrue(searching.isShowing());
		assertEquals(settings.getString(R.string.searching),
				((TextView) searching.findViewById(android.R.id.message)).getText().toString());

		// Only the device whose name marks it as the pen gets bonded; the other stays unbonded.
		assertEquals(BluetoothDevice.BOND_NONE, found(app, "Headset", "00:11:22:33:44:55").getBondState());
		assertEquals(BluetoothDevice.BOND_BONDED, found(app, "C-Pen 3.5", "00:11:22:33:44:66").getBondState());

		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		// The finished broadcast dismisses the dialog and unregisters the receiver for found
		// devices.
		assertFalse(searching.isShowing());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());

		// A second tap while a search runs: both searches end without a crash.
		settings.findViewById(R.id.btnBluetoothSettings).performClick();
		settings.findViewById(R.id.btnBluetoothSettings).performClick();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		// After the doubled search, one finished broadcast still leaves no receiver for found
		// devices registered.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
	}
}
