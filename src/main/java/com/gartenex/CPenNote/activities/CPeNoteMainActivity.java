/*
 * Shows every stored note as a two-line list row, title over date, from a cursor the activity owns
 * for its lifetime. The database opens once in onCreate and closes in onDestroy. Between them,
 * each onResume swaps in a fresh cursor from fetchAllNotes, and onDestroy detaches that cursor
 * before closing the database. A row tap and the New item both start CpenNoteActivity, but only a
 * row tap passes a row id.
 */
package com.gartenex.CPenNote.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gartenex.CPenNote.R;
import com.gartenex.CPenNote.database.NotesDbAdapter;

/**
 * The launcher: lists the saved notes with their dates. Tapping one opens it in CpenNoteActivity;
 * the action bar's New note opens an empty one.
 */
public class CPeNoteMainActivity extends SherlockListActivity {

    private NotesDbAdapter mDbHelper;
    private SimpleCursorAdapter mNotes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cpen_blue)));
        mDbHelper = new NotesDbAdapter(this);
        mDbHelper.open();
        // The adapter starts with no cursor, so the list stays empty until onResume supplies one.
        // Flag 0 means the adapter does not watch the table for changes, which is why onResume
        // queries again each time.
        mNotes = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[] { NotesDbAdapter.KEY_TITLE, NotesDbAdapter.KEY_DATE },
                new int[] { android.R.id.text1, android.R.id.text2 }, 0);
        setListAdapter(mNotes);
    }

    /**
     * Reads the notes again each time the list shows, so a note saved in the editor appears.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Cursor notes = mDbHelper.fetchAllNotes();
        // changeCursor closes the previous cursor, so repeated resumes leave only the newest
        // cursor open.
        mNotes.changeCursor(notes);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches and closes the last cursor before the database it reads from is closed below.
        mNotes.changeCursor(null);
        mDbHelper.close();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent i = new Intent(this, CpenNoteActivity.class);
        // The id comes from the cursor's _id column. The key matches KEY_ROWID and the extra the
        // tests use to open an existing note.
        i.putExtra("_id", id);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.notelist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_new) {
            startActivity(new Intent(this, CpenNoteActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
