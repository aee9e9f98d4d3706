/*
 * Drives the launcher and the editor through Robolectric and checks the database through the
 * test's own NotesDbAdapter, opened on the same application context. Editors are ended with pause,
 * stop and destroy, the path on which an open note is expected to be saved. Dialogs are answered
 * by clicking buttons on the latest AlertDialog, and speech is read from the last TextToSpeech
 * shadow.
 */
package com.gartenex.CPenNote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gartenex.CPenNote.activities.CPeNoteMainActivity;
import com.gartenex.CPenNote.activities.CpenNoteActivity;
import com.gartenex.CPenNote.activities.SettingsActivity;
import com.gartenex.CPenNote.database.NotesDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

/** The launcher's note list and the note editor's saving, dialogs and menu. */
public class NotesTest extends AppTestBase {

	private NotesDbAdapter db;

	@Before
	public void setUp() {
		// Opened after AppTestBase's setup, because JUnit runs superclass Before methods first.
		db = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	private int noteCount() {
		// Each call makes a fresh cursor, so the count reflects every write made since the last
		// check.
		return db.fetchAllNotes().getCount();
	}

	private static void leave(ActivityController<CpenNoteActivity> editor) {
		// Ends the editor the way leaving the screen would. Tests rely on this to make the editor
		// store an open note.
		editor.pause().stop().destroy();
	}

	private static void back(CpenNoteActivity activity) {
		// Sends only a key-down, which is enough for the editor's Back handling. idle then runs
		// any dialog or finish it posted.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/**
	 * getLatestDialog returns the most recent dialog shown, so the caller must have just opened
	 * the dialog it means to answer.
	 */
	private static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void newNoteIsSavedListedReopenedAndUpdated() {
		// The list starts empty because each test gets a fresh database.
		ActivityController<CPeNoteMainActivity> main = Robolectric.buildActivity(CPeNoteMainActivity.class).setup();
		ListView list = main.get().getListView();
		assertEquals(0, list.getCount());

		// clickMenuItem goes through onOptionsItemSelected. The started intent has no _id extra,
		// so it opens a blank editor.
		shadowOf(main.get()).clickMenuItem(R.id.menu_new);
		ActivityController<CpenNoteActivity> editor = openEditor(shadowOf(main.get()).getNextStartedActivity());
		EditText body = field(editor.get(), R.id.body);
		body.setText("One two three four five six\nseven");
		// Bold over the first three characters checks that styling survives being stored as HTML
		// in the body column and read back.
		body.getText().setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The editor fills in the date itself. It is read now so it can be compared after
		// reopening.
		String date = ((TextView) editor.get().findViewById(R.id.notelist_date)).getText().toString();
		leave(editor);

		// Pause and resume make the launcher query again in onResume, the only place it reloads.
		main.pause().resume();
		assertEquals(1, list.getCount());
		shadowOf(list).performItemClick(0);
		editor = openEditor(shadowOf(main.get()).getNextStartedActivity());
		// The title was left empty, so the editor derives one from the body: the first five words,
		// each with its trailing space.
		assertEquals("One two three four five ", field(editor.get(), R.id.title).getText().toString());
		body = field(editor.get(), R.id.body);
		// startsWith allows for text the HTML round trip may add at the end.
		assertTrue(body.getText().toString().startsWith("One two three four five six\nseven"));
		StyleSpan[] bold = body.getText().getSpans(0, 3, StyleSpan.class);
		assertEquals(Typeface.BOLD, bold[0].getStyle());
		assertEquals(date, ((TextView) editor.get().findViewById(R.id.notelist_date)).getText().toString());

		body.setText("changed");
		leave(editor);
		main.pause().resume();
		assertEquals(1, list.getCount());
		// Index 2 is the body column in COLUMNS order. There is still one row, so the edit updated
		// the note rather than adding a new one.
		assertTrue(db.fetchNote(list.getItemIdAtPosition(0)).getString(2).contains("changed"));
	}

	@Test
	public void emptyNoteIsNotSaved() {
		// A null intent opens a new note, and leaving it untouched must not add a row.
		leave(openEditor(null));
		assertEquals(0, noteCount());
	}

	@Test
	public void backOnNotePageSavesOrAsks() {
		ActivityController<CpenNoteActivity> editor = openEditor(null);
		// Back on an empty new note finishes without asking.
		back(editor.get());
		assertTrue(editor.get().isFinishing());

		editor = openEditor(null);
		field(editor.get(), R.id.title).setText("Title");
		// With a title, Back saves at once: the row exists before the editor is destroyed.
		back(editor.get());
		assertTrue(editor.get().isFinishing());
		assertEquals(1, noteCount());

		editor = openEditor(null);
		field(editor.get(), R.id.body).setText("body only");
		back(editor.get());
		// A body without a title makes Back ask instead of finishing.
		assertFalse(editor.get().isFinishing());
		// OK keeps the editor open and moves focus to the title so one can be typed.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(field(editor.get(), R.id.title).hasFocus());
		assertFalse(editor.get().isFinishing());

		back(editor.get());
		// NO finishes the editor and starts the list with FLAG_ACTIVITY_CLEAR_TOP. That flag
		// returns to an existing launcher instance instead of stacking a new one.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(editor.get().isFinishing());
		Intent list = shadowOf(editor.get()).getNextStartedActivity();
		assertEquals(CPeNoteMainActivity.class.getName(), list.getComponent().getClassName());
		assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		leave(editor);
		// Still one note: the untitled body was not stored, even when the editor was destroyed.
		assertEquals(1, noteCount());
	}

	@Test
	public void deleteAsksThenRemovesNote() {
		// The row is made directly, so the editor opens an existing note by its id.
		long id = db.createNote("kept", "body", "1/1/26");
		ActivityController<CpenNoteActivity> editor = openEditor(new Intent().putExtra("_id", id));
		shadowOf(editor.get()).clickMenuItem(R.id.menu_delete);
		idle();
		// NO on the delete question leaves both the editor and the row in place.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(editor.get().isFinishing());
		assertEquals(1, noteCount());

		shadowOf(editor.get()).clickMenuItem(R.id.menu_delete);
		idle();
		// YES removes the row and finishes the editor.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(editor.get().isFinishing());
		leave(editor);
		assertEquals(0, noteCount());

		// Deleting a note that was never stored must not add a row, even though its title would
		// otherwise be saved on leaving.
		editor = openEditor(null);
		field(editor.get(), R.id.title).setText("never saved");
		shadowOf(editor.get()).clickMenuItem(R.id.menu_delete);
		idle();
		answer(DialogInterface.BUTTON_POSITIVE);
		leave(editor);
		assertEquals(0, noteCount());
	}

	@Test
	public void shareOffersBodyAsText() {
		ActivityController<CpenNoteActivity> editor = openEditor(null);
		field(editor.get(), R.id.body).setText("shared body");
		shadowOf(editor.get()).clickMenuItem(R.id.menu_share);
		Intent chooser = shadowOf(editor.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share note", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		// The body goes as plain text inside the chooser's EXTRA_INTENT, not as the HTML stored in
		// the database.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("shared body", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutShowsNameAndVersion() {
		ActivityController<CpenNoteActivity> editor = openEditor(null);
		shadowOf(editor.get()).clickMenuItem(R.id.menu_about);
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Only the start of the message is checked, since more text may follow the name and
		// version.
		assertTrue(shadowOf(about).getMessage().toString().startsWith("C-Pen Note 1.0"));
	}

	@Test
	public void settingsReturnAppliesFontSize() {
		ActivityController<CpenNoteActivity> editor = openEditor(null);
		shadowOf(editor.get()).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(editor.get()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The preference is written as if the settings screen had stored it. The RESULT_OK return
		// then makes the editor read it again.
		prefs().setFontSize(30);
		shadowOf(editor.get()).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		// Font size is in sp, so the expected size in pixels is 30 times scaledDensity.
		float px = 30 * editor.get().getResources().getDisplayMetrics().scaledDensity;
		assertEquals(px, field(editor.get(), R.id.body).getTextSize(), 0.01);
	}

	private static List<String> spoken() {
		List<String> said = new ArrayList<String>();
		for (String text : shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList()) {
			// Empty utterances are dropped, so the list shows only the text actually spoken.
			if (!text.isEmpty()) {
				said.add(text);
			}
		}
		return said;
	}

	/** Clicks the play item as the action bar does, and tells which icon it then shows. */
	private static int playIcon(CpenNoteActivity activity, RoboMenuItem play) {
		// onMenuItemSelected with the options panel feature follows the same path as a tap on the
		// action bar item. The item's icon then shows the new state.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, play);
		return shadowOf(play.getIcon()).getCreatedFromResId();
	}

	@Test
	public void readAloudSpeaksSentencesAndToggles() {
		ActivityController<CpenNoteActivity> editor = openEditor(null);
		EditText body = field(editor.get(), R.id.body);
		body.setText("First one. Second one.");
		// The cursor sits at the very end, yet play reads the whole text, one utterance per
		// sentence, each keeping its trailing space.
		body.setSelection(body.length());
		RoboMenuItem play = new RoboMenuItem(R.id.menu_play);
		assertEquals(R.drawable.stop_48, playIcon(editor.get(), play));
		assertEquals(List.of("First one. ", "Second one."), spoken());

		// A second tap stops speech and switches the icon back to play.
		assertEquals(R.drawable.play_48, playIcon(editor.get(), play));
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());

		// Position 11 is the start of "Second one.", so reading starts from that sentence. It
		// becomes the third utterance overall, index 2.
		body.setSelection(11);
		assertEquals(R.drawable.stop_48, playIcon(editor.get(), play));
		assertEquals("Second one.", spoken().get(2));
	}

	@Test
	public void readingHighlightIsNotSavedButStylesAre() {
		ActivityController<CpenNoteActivity> editor = openEditor(null);
		field(editor.get(), R.id.title).setText("Trip");
		EditText body = field(editor.get(), R.id.body);
		body.setText("pack tent");
		body.getText().setSpan(new StyleSpan(Typeface.BOLD), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		RoboMenuItem play = new RoboMenuItem(R.id.menu_play);
		// Playing and then stopping puts the reading highlight through its course before the note
		// is stored on leaving.
		playIcon(editor.get(), play);
		playIcon(editor.get(), play);
		leave(editor);

		Cursor notes = db.fetchAllNotes();
		notes.moveToFirst();
		editor = openEditor(new Intent().putExtra("_id", notes.getLong(0)));
		Spanned text = field(editor.get(), R.id.body).getText();
		// The reading highlight is a BackgroundColorSpan, and none may reach the stored note,
		// while the bold StyleSpan must.
		assertEquals(0, text.getSpans(0, text.length(), BackgroundColorSpan.class).length);
		assertEquals(Typeface.BOLD, text.getSpans(0, 4, StyleSpan.class)[0].getStyle());
	}

	@Test
	public void selectionMenuStylesAndPlaysSelection() {
		ActivityController<CpenNoteActivity> editor = openEditor(null);
		EditText body = field(editor.get(), R.id.body);
		// The editor installs this callback on the body. The test calls it directly with a null
		// ActionMode.
		ActionMode.Callback menu = body.getCustomSelectionActionModeCallback();
		body.setText("Hello world");
		int[] styles = { R.id.bold, R.id.italic, R.id.underline };
		// Bold and italic each add a StyleSpan over 0 to 5, and underline adds an UnderlineSpan.
		// The second word gets none.
		for (int style : styles) {
			body.setSelection(0, 5);
			menu.onActionItemClicked(null, new RoboMenuItem(style));
		}
		Spanned text = body.getText();
		assertEquals(2, text.getSpans(0, 5, StyleSpan.class).length);
		assertEquals(1, text.getSpans(0, 5, UnderlineSpan.class).length);
		assertEquals(0, text.getSpans(6, 11, StyleSpan.class).length);

		body.setSelection(0, 5);
		// normal removes every style and underline span within the selection.
		menu.onActionItemClicked(null, new RoboMenuItem(R.id.normal));
		assertEquals(0, body.getText().getSpans(0, 11, StyleSpan.class).length);
		assertEquals(0, body.getText().getSpans(0, 11, UnderlineSpan.class).length);

		// Select all covers all 11 characters of "Hello world".
		menu.onActionItemClicked(null, new RoboMenuItem(R.id.menu_select_all));
		assertEquals(11, body.getSelectionEnd() - body.getSelectionStart());

		// Selections made backwards, and normal on one word leaves the other word's style.
		body.setSelection(11, 0);
		menu.onActionItemClicked(null, new RoboMenuItem(R.id.bold));
		// normal over 6 to 11 clears only the second word, so the bold over 0 to 5 remains.
		body.setSelection(11, 6);
		menu.onActionItemClicked(null, new RoboMenuItem(R.id.normal));
		assertEquals(Typeface.BOLD, body.getText().getSpans(0, 5, StyleSpan.class)[0].getStyle());
		assertEquals(0, body.getText().getSpans(6, 11, StyleSpan.class).length);

		body.setSelection(6, 11);
		// Play on a selection speaks only the selected text. A second tap stops it, and the
		// backward selection 5 to 0 then speaks "Hello".
		menu.onActionItemClicked(null, new RoboMenuItem(R.id.menu_select_play));
		assertEquals(List.of("world"), spoken());
		menu.onActionItemClicked(null, new RoboMenuItem(R.id.menu_select_play));
		body.setSelection(5, 0);
		menu.onActionItemClicked(null, new RoboMenuItem(R.id.menu_select_play));
		assertEquals(List.of("world", "Hello"), spoken());
	}
}
