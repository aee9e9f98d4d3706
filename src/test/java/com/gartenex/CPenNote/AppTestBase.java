/*
 * Base for the app's Robolectric tests. Before each test it clears the PreferencesManager instance
 * through reflection, puts the editor back on page 1, and installs CPenServiceStandIn, keeping it
 * in pen. The helpers drain the main looper after opening the editor, so work posted during
 * startup has run before any assertion.
 */
package com.gartenex.CPenNote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.gartenex.CPenNote.activities.CpenNoteActivity;
import com.gartenex.CPenNote.utils.PreferencesManager;
import com.gartenex.cpenservice.CPenServiceStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** Each test starts with fresh preferences, on the note page, with the pen service stand-in bound. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected CPenServiceStandIn pen;

	@Before
	public void setUpApp() throws Exception {
		// The private static field is set to null so the next getInstance builds a new manager
		// instead of reusing one from an earlier test.
		Field prefs = PreferencesManager.class.getDeclaredField("preferencesManager");
		prefs.setAccessible(true);
		prefs.set(null, null);
		// The field is static and outlives activities, so each test resets it to 1, the page the
		// tests expect the editor to open on.
		CpenNoteActivity.currentPage = 1;
		pen = CPenServiceStandIn.install(RuntimeEnvironment.getApplication());
	}

	protected static PreferencesManager prefs() {
		return PreferencesManager.getInstance(RuntimeEnvironment.getApplication());
	}

	protected static void idle() {
		// Runs every message queued on the main thread, so posted work such as dialogs, finishes
		// and listener calls has happened.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static ActivityController<CpenNoteActivity> openEditor(Intent intent) {
		// setup runs create, start, postCreate and resume and makes the activity visible. The idle
		// call then runs anything the editor posted while starting.
		ActivityController<CpenNoteActivity> editor = Robolectric.buildActivity(CpenNoteActivity.class, intent).setup();
		idle();
		return editor;
	}

	protected static EditText field(Activity activity, int id) {
		return (EditText) activity.findViewById(id);
	}
}
