package com.gartenex.CPenNote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.gartenex.CPenNote.activities.CpenNoteActivity;
import com.gartenex.cpenaidl.ICPenDroidService;
import com.gartenex.cpenaidl.ICPenDroidServiceCallback;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;


/** Scans and button presses from the pen service stand-in, through the note editor. */
public class PenEventsTest extends AppTestBase {

	private ActivityController<CpenNoteActivity> controller;
	private CpenNoteActivity activity;

	@Before
	public void setUp() {
		controller = openEditor(null);
		activity = controller.get();
	}

	private EditText field(int id) {
		return field(activity, id);
	}

	private void scan(String text, String separator) throws Exception {
		pen.scan(text, separator);
		idle();
	}

	@Test
	public void scanOnNotePageReplacesBodySelectionAndAddsSeparator() throws Exception {
		EditText body = field(R.id.body);
		body.setText("one XX three");
		body.requestFocus();
		// The selection runs backwards (anchor 6, caret 4), so this also checks that a reversed
		// range is handled. The range 4..6 covers "XX", which becomes "two-", giving "one " +
		// "two-" + " three".
		body.setSelection(6, 4);
		scan("two", "-");
		assertEquals("one two- three", body.getText().toString());
		// With the caret at the end (14), the scan is appended with no space in front, so the
		// result is "three" + "four+".
		body.setSelection(body.length());
		scan("four", "+");
		assertEquals("one two- threefour+", body.getText().toString());
	}

	@Test
	public void scanWithTitleFocusedReplacesTitle() throws Exception {
		field(R.id.title).setText("old title");
		field(R.id.title).requestFocus();
		// A focused title is replaced whole, and the separator is not added: the result is "new
		// title", not "new title ". The body stays empty.
		scan("new title", " ");
		assertEquals("new title", field(R.id.title).getText().toString());
		assertEquals("", field(R.id.body).getText().toString());
	}

	@Test
	public void scanOnSearchPageReplacesSearchText() throws Exception {
		pager().setCurrentItem(0);
		field(R.id.txtSearch).setText("old");
		// On the search page the whole field is replaced with no separator, and the caret ends at
		// 13, the length of "scanned words" (7 + 1 + 5).
		scan("scanned words", " ");
		assertEquals("scanned words", field(R.id.txtSearch).getText().toString());
		assertEquals(13, field(R.id.txtSearch).getSelectionStart());
	}

	@Test
	public void scanOnTranslatePageInsertsTextAndSeparator() throws Exception {
		pager().setCurrentItem(2);
		EditText from = field(R.id.txtTranslateFrom);
		from.setText("ab");
		// Caret at 1 in "ab": "a" + "XY-" + "b".
		from.setSelection(1);
		scan("XY", "-");
		assertEquals("aXY-b", from.getText().toString());
	}

	@Test
	public void autoSpeakReadsScanAloud() throws Exception {
		prefs().setTTSAutoSpeak(true);
		scan("spoken scan", " ");
		// Only the scanned text is spoken, without the separator.
		assertEquals("spoken scan", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void scanStartSendsOcrLanguage() throws Exception {
		prefs().setOCRLanguageInt(7);
		scan("text", " ");
		// The stored number 7 goes out as a one-element string array, sent during the scan
		// (scanStart comes first).
		assertArrayEquals(new String[] { "7" }, pen.ocrLangs);
	}

	@Test
	public void penButtonReplacesSelectionPerFunction() throws Exception {
		EditText body = field(R.id.body);
		// Enter is expected to give the JVM's line separator, so the case holds on any host.
		// "Nothing" leaves the selected X in place.
		String[][] cases = { { "Space", "a b" }, { "Enter", "a" + System.getProperty("line.separator") + "b" },
				{ "Tab", "a\tb" }, { "Nothing", "aXb" } };
		for (String[] c : cases) {
			prefs().setPenButtonFunction(c[0]);
			body.setText("aXb");
			body.setSelection(1, 2);
			pen.pressButton(0);
			idle();
			assertEquals(c[0], c[1], body.getText().toString());
		}
		prefs().setPenButtonFunction("Tab");
		body.setText("aXb");
		// A reversed selection (2, 1) must also be replaced.
		body.setSelection(2, 1);
		pen.pressButton(0);
		idle();
		assertEquals("a\tb", body.getText().toString());
	}

	@Test
	public void pauseUnregistersUnbindsAndIgnoresLatePresses() throws Exception {
		prefs().setPenButtonFunction("Space");
		// The callback is taken before pausing, because pause empties the list.
		ICPenDroidServiceCallback callback = pen.callbacks.get(0);
		controller.pause();
		assertTrue(pen.callbacks.isEmpty());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(activity.mConnection));
		field(R.id.body).setText("ab");
		// The held callback is called directly, as a press arriving after pause would be, and the
		// body must stay unchanged.
		callback.buttonDown(0);
		idle();
		assertEquals("ab", field(R.id.body).getText().toString());
	}

	@Test
	public void serviceContractMarshalsCallsAcrossProcesses() throws Exception {
		final IBinder local = pen.onBind(null);
		// A binder of another process: no local interface, calls go through transact.
		ICPenDroidService remote = ICPenDroidService.Stub.asInterface(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return local.transact(code, data, reply, flags);
			}
		});
		assertTrue(remote.isServiceOK());
		remote.setOCRLangs(new String[] { "3", "5" });
		assertArrayEquals(new String[] { "3", "5" }, pen.ocrLangs);
		ICPenDroidServiceCallback callback = pen.callbacks.get(0);
		remote.unregisterCallback(callback);
		assertTrue(pen.callbacks.isEmpty());
		remote.registerCallback(callback);
		assertEquals(1, pen.callbacks.size());
	}

	/**
	 * The tests use page 0 for search and page 2 for translate.
	 */
	private ViewPager pager() {
		return (ViewPager) activity.findViewById(R.id.pager);
	}
}
