/*
 * Edits one note: loads its title and HTML body from the notes database by row id, lets the user
 * restyle selected body text, reads the body aloud sentence by sentence with a moving yellow
 * highlight, and writes the note back as HTML. onActivityCreated wires the views and settles the
 * row id, onResume reloads the fields and makes a fresh speech engine, and onPause saves and shuts
 * that engine down. The static offsets mStart and mEnd are shared by the play handlers, SpeakText
 * and onUtteranceCompleted to keep the highlight on the sentence just reached. Dialog answers come
 * back through onActivityResult under the request codes given to each dialog as its target.
 */
package com.gartenex.CPenNote.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.gartenex.CPenNote.R;
import com.gartenex.CPenNote.activities.CPeNoteMainActivity;
import com.gartenex.CPenNote.activities.CpenNoteActivity;
import com.gartenex.CPenNote.activities.SettingsActivity;
import com.gartenex.CPenNote.database.NotesDbAdapter;
import com.gartenex.CPenNote.dialogs.NoteSaveDialog;
import com.gartenex.CPenNote.dialogs.YesNoDialog;
import com.gartenex.CPenNote.utils.PreferencesManager;

import java.text.BreakIterator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CPenNoteFragment extends SherlockFragment implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener{
	
	/**
	 * Key for the position argument that newInstance writes and onCreate reads back.
	 */
	private static final String ARG_POSITION = "position";
	
	private static String LOGTAG = "CPenNoteFragment";
	
	Context mContext;
	
	/**
	 * Static, so it holds the title view of whichever instance last ran onActivityCreated, and
	 * other code can reach it through the class.
	 */
	public static EditText mTitleText;
	
	public static EditText mBodyText;
	
	private TextView mDateText;
	
	private int position;
	
	View thisView;
	
	public static final int NOTESAVE_DIALOG_FRAGMENT = 111;
	
	private static final int YES_NO_DIALOG = 112;
	
	/**
	 * Body offset where the next highlighted sentence begins; onUtteranceCompleted moves it
	 * forward by each sentence's length, and stopping resets it to 0.
	 */
	public static int mStart = 0;
	
	/**
	 * End offset of the current yellow highlight; 0 means no sentence has been highlighted since
	 * SpeakText last reset it.
	 */
	public static  int mEnd = 0;
	
	public static int numTitle = 1;
	
	/**
	 * Today's date as formatted in onActivityCreated, stored with every create and update.
	 */
	public static String  curDate = "";
	
	/**
	 * Raw HTML body as last read by populateFields.
	 */
	public static String  curText = "";
	
	/**
	 * Database row of the note being edited; null until saveState first creates the row.
	 */
	public static Long mRowId = null;
	
	/**
	 * Cursor from the last fetchNote; onActivityResult closes it before the note is discarded.
	 */
	private Cursor note;
	
	private ShareActionProvider mShareActionProvider;
	
	/**
	 * Kept so onUtteranceCompleted can set the action bar play icon back when speech ends.
	 */
	private MenuItem mPlayMenuItem;
	
	private android.view.MenuItem mPlayMenuSelectItem;
	
	/**
	 * True means the next press of either play item starts speaking; false means it stops speech.
	 * The action bar item and the selection menu item share it.
	 */
	private Boolean mShowMenuSelectPlay = true;
	
	private NotesDbAdapter mDbHelper;
	
	private static final int REQUEST_CODE_SETTINGS = 3;
	
	/**
	 * Set once the engine reports a successful start in onInit.
	 */
	private boolean readyToSpeak = false;
	
	/**
	 * Static so the static SpeakText and speak can use it; a new engine is made on every onResume
	 * and shut down in onPause and onDestroy.
	 */
	static TextToSpeech myTTS;
	
	/**
	 * The arguments bundle is kept with the fragment when it is recreated, so the position
	 * survives where a constructor argument would not.
	 */
	public static CPenNoteFragment newInstance(int position) {
		
		CPenNoteFragment f = new CPenNoteFragment();
       
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
 
        f.setArguments(b);
 
        return f;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
				
		// Relies on the arguments set by newInstance; without them getArguments returns null.
		position = getArguments().getInt(ARG_POSITION);
			
		// The application context is kept because it lives longer than the activity.
		mContext= getActivity().getApplicationContext();
		
		// Needed for onCreateOptionsMenu to be called at all.
		setHasOptionsMenu(true);		
	
	}
	
@Override
public void onInit(int status) {
	
        // On success the utterance listener is registered, which is what drives
        // onUtteranceCompleted and so the highlighting; on failure the user is sent to install
        // speech data.
        if(status==TextToSpeech.SUCCESS) {
                //MUST SET UTTERANCE LISTENER
                myTTS.setOnUtteranceCompletedListener(this);
        
        readyToSpeak = true;
        } else {
            installTTS();
        }
        
    }

public View onCreateView(LayoutInflater inflater, 
		ViewGroup container, Bundle savedInstanceState) {

	// The container attaches the view itself, so it is not attached here.
	View view = inflater.inflate(R.layout.note_edit, 
			container, false);	
	
		
		return view;			
	}  


@SuppressLint("NewApi")
@Override
public void onActivityCreated(Bundle savedInstanceState) {

	super.onActivityCreated(savedInstanceState);

	Log.d(LOGTAG, "onActivityCreated");
	
	// Resetting the stored cursor to 0 makes onResume put the cursor at the end of the text unless
	// a focus change stores another position first.
	PreferencesManager.getInstance(getActivity().getApplicationContext()).setCursorPos(0);
	
	// Opened here and closed in onDestroy; every load, save and delete goes through this helper.
	mDbHelper = new NotesDbAdapter(getActivity());
	mDbHelper.open();
	
	mTitleText = (EditText) getView().findViewById(R.id.title);     
	
		// Making the title focusable on touch; returning false lets the EditText still handle the
		// touch itself.
		mTitleText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				v.setFocusable(true);
			    v.setFocusableInTouchMode(true);
				return false;
			}
			
			
		});

		mBodyText = (EditText) getView().findViewById(R.id.body); 
		mBodyText.setTextSize(PreferencesManager.getInstance(getActivity().getApplicationContext()).getFontSize());
		// Each focus change stores the selection end, which onResume and the settings result later
		// restore.
		mBodyText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
	
				public void onFocusChange(View v, boolean hasFocus) {
					
					PreferencesManager.getInstance(getActivity().getApplicationContext()).setCursorPos(mBodyText.getSelectionEnd() );

				}
			});	

		// Replaces the system text selection menu with the styling and play items.
		mBodyText.setCustomSelectionActionModeCallback(new ActionMode.Callback(){		    
	        @Override
			public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) {
	        	
				Log.d(LOGTAG,String.format("onActionItemClicked item=%s/%d",item.toString(),item.getItemId()));  

				boolean menuHandled =  true;  
				
	        	CharacterStyle cs;
	        	
	        	// A selection made backwards has its start after its end; min and max order it.
	        	mStart = Math.min(mBodyText.getSelectionStart(), mBodyText.getSelectionEnd());
	        	
	        	int end = Math.max(mBodyText.getSelectionStart(), mBodyText.getSelectionEnd());
				
	        	// Styles are set on a copy holding the current spans, then the copy is written
	        	// back with setText.
	        	SpannableStringBuilder ssb = new SpannableStringBuilder(mBodyText.getText());  
	            switch (item.getItemId()) {  
	                                                                                            
	                case R.id.menu_select_all:
	                	
	                	mBodyText.selectAll();
	                	
	                    break;
	                    
	                case R.id.bold:    
	                	                
	                    cs = new StyleSpan(Typeface.BOLD);    
	                    ssb.setSpan(cs, mStart, end, 1);   
	                    
	                    mBodyText.setText(ssb);
	                    
	                    // setText resets the cursor; this puts it after the styled range.
	                    mBodyText.setSelection(end);
	                    
	                    break;   
	                    
	                case R.id.italic:  
	                   
	                    cs = new StyleSpan(Typeface.ITALIC);    
	                    ssb.setSpan(cs, mStart, end, 1);   
	                    
	                    mBodyText.setText(ssb);
	                    
	                    mBodyText.setSelection(end);
	                    
	                    break;
	                    
	                case R.id.underline:  
		                   
	                    cs = new UnderlineSpan();    
	                    ssb.setSpan(cs, mStart, end, 1);   
	                    
	                    mBodyText.setText(ssb);
	                    
	                    mBodyText.setSelection(end);
	                    
	                    break;
	                    
	                // Example: with bold over 0 to 10 and a selection of 3 to 6, the bold span is
	                // removed, set again over 0 to 3, and a new bold span covers 6 to 10, so only
	                // 3 to 6 is plain.
	                case R.id.normal:  
	                    
	                    cs = new StyleSpan(Typeface.NORMAL);    
	                    ssb.setSpan(cs, mStart, end, 1);   
	                    
	                    // Only the selection loses its bold, italic and underline; a style reaching past it
	                    // keeps the part outside.
	                    for (CharacterStyle old : ssb.getSpans(mStart, end, CharacterStyle.class)) {
	                    	// Other spans, such as the reading highlight, are not touched.
	                    	if (!(old instanceof StyleSpan) && !(old instanceof UnderlineSpan))
	                    		continue;
	                    	// The span's ends must be read before removeSpan, after which they are
	                    	// no longer available.
	                    	int spanStart = ssb.getSpanStart(old), spanEnd = ssb.getSpanEnd(old);
	                    	ssb.removeSpan(old);
	                    	if (spanStart < mStart)
	                    		ssb.setSpan(old, spanStart, mStart, 1);
	                    	if (spanEnd > end)
	                    		ssb.setSpan(old instanceof UnderlineSpan ? new UnderlineSpan() : new StyleSpan(((StyleSpan) old).getStyle()), end, spanEnd, 1);
	                    }
	                    
	                    mBodyText.setText(ssb);
	                    
	                    mBodyText.setSelection(end);
	                    
	                    break;
	                // The play item toggles: the first press speaks the selection, the next stops
	                // speech.
	                case R.id.menu_select_play:  
                    	
                		if (mShowMenuSelectPlay == true){
                			
                			mStart = Math.min(mBodyText.getSelectionStart(), mBodyText.getSelectionEnd());
            	        	
            	        	end = Math.max(mBodyText.getSelectionStart(), mBodyText.getSelectionEnd());
                    		
                			// substring needs start <= end, which min and max give.
                			String selectedText = mBodyText.getText().toString().substring(mStart, end );
            				
            				// mStart already holds the selection's start, so the highlight offsets
            				// line up with the body text.
            				SpeakText(selectedText);
            				
            				// Kept so the icon can be reset when speech runs out.
            				mPlayMenuSelectItem = item;
            				
            				item.setIcon(R.drawable.stop_48);
            				
            				mShowMenuSelectPlay = false;
            			} else {
            				
            				// Stopping resets the offsets and lays a transparent background over
            				// the whole body to cover the yellow highlight.
            				myTTS.stop();
            				
            				mStart =0;
            				
            				mEnd = 0;
            				
            				Spannable sText = mBodyText.getText();

            				sText.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0 ,   mBodyText.getText().length(),0);
            				
            				item.setIcon(R.drawable.play_48);
            				
            				mShowMenuSelectPlay = true;
            				
            			}
                		
                		
                		break;                  
	                    
	           default:
	        	   
	        	   menuHandled = false;  
	            }  
	            
	           return menuHandled; 
	        }

	        @Override
	        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        	
	        	Log.d(LOGTAG, "onCreateActionMode");  
	        	
	            // The system select all and cut items are removed from the inflated menu;
	            // returning true lets the action mode start.
	            mode.getMenuInflater().inflate(R.menu.custom_select_menu, menu);       
	                    	
	            	menu.removeItem(android.R.id.selectAll);
	            	
	            	menu.removeItem(android.R.id.cut);
	            
	            	return true;

	        }

	        @Override
	        public void onDestroyActionMode(ActionMode mode) {
	        }

	        @Override
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					
	            // Nothing in the menu is changed when it is shown again.
	            return false;  
	            
	        }
	    });

		mDateText = (TextView) getView().findViewById(R.id.notelist_date);
		
		long msTime = System.currentTimeMillis();  
		Date curDateTime = new Date(msTime);
		// Day, month and year without zero padding; the quoted slashes are literal text.
		SimpleDateFormat formatter = new SimpleDateFormat("d'/'M'/'y");
		curDate = formatter.format(curDateTime);
		mDateText.setText("" + curDate);
		
	// Saved state is preferred, then the id left by CpenNoteActivity; null means a new note.
	mRowId = (savedInstanceState == null) ? null :
		(Long) savedInstanceState.getSerializable("_id");
	
		if (mRowId == null) {
			mRowId = CpenNoteActivity.mRowId;
		}
	
	// onResume loads the fields again right after this.
	populateFields();
	
}

@Override
public void onDestroy() {
	
		super.onDestroy();
		
		// The engine may already be gone or never made, hence the null check.
		if (myTTS != null ){
		
		myTTS.shutdown();
		
		}
		
		mDbHelper.close();
		
}

@Override
public void onSaveInstanceState(Bundle outState) {
	
		super.onSaveInstanceState(outState);
		
		// Saving first lets a new note get its row id before that id is put into the bundle.
		saveState();
		
		outState.putSerializable("_id", mRowId);
		
}



@Override
public void onStop() {
 
		super.onStop();
		
		
}

@Override
public void onPause() {
 
		super.onPause();
		
		// Saves the note, stores the cursor for onResume, then stops and frees the engine;
		// onResume makes a new one.
		saveState();
		
		PreferencesManager.getInstance(getActivity().getApplicationContext()).setCursorPos(mBodyText.getSelectionEnd());
		
		if (myTTS != null ){
			
			myTTS.stop();
			
			myTTS.shutdown();
		}
		
}

@Override
public void onResume() {
	
	super.onResume();
	
	populateFields();
	
	mBodyText.setTextSize(PreferencesManager.getInstance(getActivity().getApplicationContext()).getFontSize());
	
	// A stored position of 0 means the end of the text: a 42-character body gets its cursor at 42.
	if (PreferencesManager.getInstance(getActivity()).getCursorPos() == 0){
		
		mBodyText.requestFocus();
	
		mBodyText.setSelection(mBodyText.getText().length());

	} else {
		
		mBodyText.requestFocus();
		
		mBodyText.setSelection(PreferencesManager.getInstance(getActivity().getApplicationContext()).getCursorPos());
		
	}
	
	// The engine starts asynchronously and reports back through onInit.
	myTTS = new TextToSpeech(getActivity(), this); 
	
	
	
}

@Override
public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {

	inflater.inflate(R.menu.noteedit_menu, menu);
	
	super.onCreateOptionsMenu(menu, inflater);
	
}

/**
 * Builds a plain text send intent holding the body, with an empty subject.
 */
private Intent getDefaultShareIntent(){
	
	String shareBody = mBodyText.getText().toString();
	
	Intent shareIntent = new Intent (Intent.ACTION_SEND);
	
	shareIntent.setType("text/plain");
	
	shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
	
	shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
	
	return shareIntent;
}

/**
 * Shares the body as plain text through the system chooser, titled with the share string.
 */
private void startSharingIntent() {
	Intent sendIntent = new Intent();
	sendIntent.setAction(Intent.ACTION_SEND);
	sendIntent.putExtra(Intent.EXTRA_TEXT, mBodyText.getText().toString());
	sendIntent.setType("text/plain");
	startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share)));
}

/**
 * Each handled item returns true; items not listed are passed to the superclass.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	
	switch (item.getItemId()) {
	
	case android.R.id.home:
	
        // The note is saved before the activity finishes, on top of the save in onPause.
        saveState();
        
        getActivity().finish();
        
        break;
        
	case R.id.menu_settings:	

			Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);	
			
			startActivityForResult(settingsIntent, REQUEST_CODE_SETTINGS);
		
		break;
		
		
	case R.id.menu_play:			
		
		// get the start of selected text

		mStart = mBodyText.getSelectionStart();
		
		// Playback always runs from the cursor to the end of the body.
		int end = mBodyText.getText().length();
		
		if (mShowMenuSelectPlay == true){
			
			// Example: in a 42-character body, a cursor at 42 reads the whole text from 0, while a
			// cursor at 10 reads characters 10 to 42.
			if (mStart >= end){
				
				mStart = 0;
				
				String selectedText = mBodyText.getText().toString().substring(mStart, mBodyText.getText().length());
				
				SpeakText(selectedText);
				
				mPlayMenuItem = item;
				
				// swap the icon 
				
				item.setIcon(R.drawable.stop_48);
				
				mShowMenuSelectPlay = false;
				
			} else {

			mStart = mBodyText.getSelectionStart();
			
			String selectedText = mBodyText.getText().toString().substring(mStart, end );
			
			SpeakText(selectedText);
			
			mPlayMenuItem = item;
			
			// swap the icon 
			
			item.setIcon(R.drawable.stop_48);
			
			mShowMenuSelectPlay = false;
		
			}
		} else {
			
			// Same stop path as in the selection menu: offsets reset and the highlight covered.
			myTTS.stop();
			
			mStart =0;
			
			mEnd = 0;
			
			Spannable sText = mBodyText.getText();

			sText.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0 ,   mBodyText.getText().length(),0);
			
			item.setIcon(R.drawable.play_48);
			
			mShowMenuSelectPlay = true;
			
		}

		break;
		
	case R.id.menu_share:			
		
		startSharingIntent();
		
		break;
		
	case R.id.menu_delete:		
		
		// Nothing is deleted here; onActivityResult deletes once the dialog answers under
		// YES_NO_DIALOG.
		YesNoDialog deleteDialog = new YesNoDialog();
		
		deleteDialog.SetDialogInfo("Delete note?", "Do you want to delete this note?");
						
		deleteDialog.setTargetFragment(this, YES_NO_DIALOG);
				
		deleteDialog.show(getFragmentManager(), "dialog");
		
		break;
			
		
			
	case R.id.menu_about:			
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

		dialog.setTitle("About");
		// The message is the app label and version name from getAppNameVersion.
		dialog.setMessage(getAppNameVersion(getActivity().getApplicationContext())
				+ " by Example Software");

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();
	
			}
			
		});	

			dialog.show();
		
		break;
		
	default:
		
		return super.onOptionsItemSelected(item);
		
	}
	
	return true;
}

/**
 * When the speech queue finishes, resets the offsets and covers the highlight, as the stop paths
 * do.
 */
BroadcastReceiver ttsReceiver = new BroadcastReceiver() {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED)) {
			
			if (myTTS != null ){
			
			mStart =0;
			
			mEnd = 0;
			
			Spannable sText = mBodyText.getText();

			sText.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0 ,   mBodyText.getText().length(),0);
			
			}
			
		}
		
	}
};

/**
 * The engine reports from its own thread, so the highlight and icon changes are posted to the main
 * thread.
 */
public void onUtteranceCompleted(final String utteranceId){
	// called to notify that an utterance has been spoken 

	getActivity().runOnUiThread(new Runnable() {
	     @Override
	     public void run() {
	     
	 	    // this code will be executed on the main thread
	 	    
	 	    Log.d("Words", utteranceId);
    
            if (utteranceId != ""){
        	
            Spannable sText = mBodyText.getText();               	
			
			// A transparent span over the whole body first hides the previous sentence's yellow.
			sText.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), 0 ,   mBodyText.getText().length(),0);				
			
			// Example: reading from 10 with sentences of 10 and 4 characters, the first call
			// highlights 10 to 20 and moves mStart to 20; the second highlights 20 to 24 and moves
			// mStart to 24.
			if ( mEnd == 0 ){
			
				mEnd =   mStart  +  utteranceId.length();
				
			} else {
				
				mEnd =   mEnd  +  utteranceId.length();
				
			}
			
			Spannable sTextMark = mBodyText.getText();
		
			sTextMark.setSpan(new BackgroundColorSpan(Color.YELLOW), mStart, mEnd, 0);
			
			mStart = mStart + utteranceId.length();
            
                	// When nothing is left to speak, both play icons and the toggle go back to
                	// their play state.
                	if (myTTS.isSpeaking() == false){
                		
                		if (mPlayMenuSelectItem != null){
                		
                			mPlayMenuSelectItem.setIcon(R.drawable.play_48);
                		}
                		
                		if (mPlayMenuItem != null){
                			
                			mPlayMenuItem.setIcon(R.drawable.play_48);
                		
                		}
                		
                		mShowMenuSelectPlay = true;
                	}
            
	     }

	   }});
	};
	
	/**
	 * Splits the text at sentence boundaries and queues each sentence in order; resetting mEnd
	 * makes the first highlight start at mStart. Empty text queues nothing.
	 */
	public static void SpeakText(String text){
		
		// find the end of sentence
		
		BreakIterator bi = BreakIterator.getSentenceInstance();
			
		bi.setText(text);
	
		int index = 0;
		
		mEnd = 0;
		
		while (bi.next() != java.text.BreakIterator.DONE) {
			
				// A sentence runs up to the next boundary, trailing spaces included, so the
				// lengths add up to the whole text and the highlight offsets stay aligned.
				String sentence = text.substring(index, bi.current());
				
					// The first item queues empty text under the sentence as its id, so its
					// completion, which comes before the sentence is spoken, lets
					// onUtteranceCompleted highlight it by its length; the second speaks the
					// sentence under an empty id.
					speak(sentence, "");
					
					speak("", sentence);
				
				// now update the start
				
				index = bi.current();
				
			}
		}
	
	/**
	 * Queues the text without an utterance id, so it plays no part in the sentence highlighting;
	 * nothing happens while no engine exists.
	 */
	public static void SpeakTextFromScan(String text){
		
		
		if (myTTS != null ){
				
			myTTS.speak(text, TextToSpeech.QUEUE_ADD, null);				
			
		}
	
	}
		   
	   /**
	    * The utterance id goes in the parameter map, and QUEUE_ADD appends after what is already
	    * queued, keeping sentences in order.
	    */
	   private static void speak(String utteranceID, String whatToSpeak  ) {		   
	       // method that passes string to TTS 
	       HashMap<String, String> params = new HashMap<String, String>();
	        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceID);
	        if (myTTS !=null ) {
	            myTTS.speak(whatToSpeak, TextToSpeech.QUEUE_ADD, params);
	            
	        }
}

	   private void installTTS(){
	       
	    // method to install needed TTS modules
	        
	        Intent installIntent = new Intent();
	        // Starting an activity from the application context rather than an activity requires
	        // FLAG_ACTIVITY_NEW_TASK.
	        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	        getActivity().getApplicationContext().startActivity(installIntent);
	   }
	
/**
 * Chooses how to leave the editor: with both fields empty it finishes without saving, with a title
 * it saves and finishes, and with only a body it asks for a title, whose answer arrives in
 * onActivityResult.
 */
public void beforeSaveNote(){
	
	

	if (mBodyText.getText().toString().equals("") 
			&& mTitleText.getText().toString().equals("")) {				
				
				getActivity().finish();	
				
	} else if  (!mTitleText.getText().toString().equals("")) {
		
		saveState();
		
		getActivity().finish();
		
	} else if  (!mBodyText.getText().toString().equals("")) {

		if (mTitleText.getText().toString().equals("")) {
			
			NoteSaveDialog noteSaveDialog = new NoteSaveDialog();
			
			noteSaveDialog.SetDialogInfo("No title", "Please click OK to choose a title or click NO to delete note", "noTitle");
			
			noteSaveDialog.setTargetFragment(this, NOTESAVE_DIALOG_FRAGMENT);
			
			noteSaveDialog.show(getFragmentManager(), "dialog");
			
		} else {
			
			saveState();
			
			getActivity().finish();
		}
		
	} 

}

/**
 * Gets the title from the field or, if empty, from the body's first five words, then creates a row
 * when there is none and the note holds text, or updates the existing row. With no row and both
 * fields empty nothing is stored.
 */
private void saveState(){
	
	// get the first five words of string as title
	
	String title = mTitleText.getText().toString();
	
	String body = mBodyText.getText().toString();
	
	if (title.length() < 1) {
		
		title = getFirst5Words(body);			
	}
	
	// The reading highlight's background spans are left out of what is stored, as toHtml would
	// write them as opaque colours.
	SpannableStringBuilder styled = new SpannableStringBuilder(mBodyText.getText());
	
	for (BackgroundColorSpan span : styled.getSpans(0, styled.length(), BackgroundColorSpan.class)) {
		
		styled.removeSpan(span);
	}
	
	if (mRowId == null) {

		if ((!mTitleText.getText().toString().equals("")) || (!mBodyText.getText().toString().equals(""))) {
			
			// An id above 0 marks success; keeping it turns later saves into updates of this row.
			long id = mDbHelper.createNote(title, Html.toHtml(styled), curDate);

			if (id > 0) {
				
				mRowId = id;

			} else {

				Log.e("saveState", "failed to create note");

			}

		}

	} else {

		// Both paths store the body as HTML so styling spans survive; populateFields parses the
		// body with Html.fromHtml on load.
		String htmlString  = Html.toHtml(styled);
		
		if (!mDbHelper.updateNote(mRowId, title, htmlString, curDate)) {
			
			Log.e("saveState", "failed to update note");
		}

	}

}

/**
 * Deletes the note's row, if it has one, and empties its fields, so that the saveState of the
 * closing screen's onPause stores nothing of it.
 */
private void discardNote() {
	if (mRowId != null) {
		mDbHelper.deleteNote(mRowId);
	}
	mRowId = null;
	mTitleText.setText("");
	mBodyText.setText("");
}

private void populateFields() {
	
// Without a row id the fields are left as they are.
if (mRowId != null) {
	
	note = mDbHelper.fetchNote(mRowId);
	
	// The activity manages the cursor across its own lifecycle.
	getActivity().startManagingCursor(note);
	
	mTitleText.setText(note.getString(note.getColumnIndexOrThrow("title")));
	
	// The body is stored as HTML and parsed back into styled text here.
	mBodyText.setText(Html.fromHtml(note.getString(note.getColumnIndexOrThrow("body"))));
	
	curText = note.getString(note.getColumnIndexOrThrow("body"));
	
}

}

/**
 * Returns up to the first five whitespace-separated words, each with the whitespace after it.
 * Example: "  one two three four five six" gives "one two three four five ", trailing space
 * included; empty or whitespace-only text gives "".
 */
public String getFirst5Words(String arg) {
	String s = "";
	if (!arg.equals("")) {
		Pattern pattern = Pattern.compile("([\\S]+\\s*){1,5}");
		Matcher matcher = pattern.matcher(arg);
		// text made only of whitespace has no word to match
		if (matcher.find()) {
			s = matcher.group();
		}
	}

	return s;
}

/**
 * Returns the app label, a space and the version name, or an empty string if the package lookup
 * throws.
 */
public String getAppNameVersion(Context context) {
	String s = "";
	PackageInfo pInfo = null;
	try {
		pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		s = applicationName(pInfo.applicationInfo) + " " + pInfo.versionName;
	} catch (PackageManager.NameNotFoundException e) {

	}
	return s;
}

/**
 * Reads the label from the package manager of the hosting activity's application context.
 */
public String applicationName(ApplicationInfo info) {

	PackageManager p = getActivity().getApplicationContext().getPackageManager();

	String label = p.getApplicationLabel(info).toString();

	return label;
}

/**
 * A selection callback applying italic, bold or underline to the selection; unlike the one set in
 * onActivityCreated it leaves the cursor where setText puts it, and its onCreateActionMode returns
 * false, which stops the action mode from starting.
 */
class CustomSelectCallback implements ActionMode.Callback {
      public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) {  
             
    	  Log.d(LOGTAG,String.format("onActionItemClicked item=%s/%d",item.toString(),item.getItemId()));  
              
    	  
            boolean menuHandled =  true;  
            // min and max order a selection made backwards.
            int start = Math.min(mBodyText.getSelectionStart(), mBodyText.getSelectionEnd());  
            int end = Math.max(mBodyText.getSelectionStart(), mBodyText.getSelectionEnd());  
            SpannableStringBuilder ssb = new SpannableStringBuilder(mBodyText.getText());  
            CharacterStyle cs;  
            switch (item.getItemId()) {  
                case R.id.italic:  
                   
                    cs = new StyleSpan(Typeface.ITALIC);    
                    ssb.setSpan(cs, start, end, 1);   	
                    mBodyText.setText(ssb);
                    
                    break;
                    
                case R.id.bold:    
                                    
                    cs = new StyleSpan(Typeface.BOLD);    
                    ssb.setSpan(cs, start, end, 1);   
                    
                    mBodyText.setText(ssb);
                    
                    break;   
                    
                case R.id.underline:  
                    
                    cs = new UnderlineSpan();
                    ssb.setSpan(cs, start, end, 1);   	
                    
                    mBodyText.setText(ssb);
                    
                    break; 
                    
            default:  
                 menuHandled = false;  
            }  
            return menuHandled; 
      }

      public boolean onCreateActionMode(ActionMode mode, Menu menu) {  
             
    	  Log.d(LOGTAG, "onCreateActionMode");  
             
            mode.getMenuInflater().inflate(R.menu.custom_select_menu, menu);
            
			menu.removeItem(android.R.id.selectAll);
				
			return false;
            }  
             

      public void onDestroyActionMode(ActionMode mode) {  
      }  

      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {  
            return false;  
      }  
}   

/**
 * Handles the answer of the no-title dialog, the return from settings and the delete confirmation,
 * each under its own request code.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
		case NOTESAVE_DIALOG_FRAGMENT:
			if (resultCode == Activity.RESULT_OK) {
				// OK sends the user to the title field to type one.
				mTitleText.requestFocus();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Cancel drops the note and goes back to the main list, clearing activities above
				// it.
				if (note != null) {
					note.close();
				}
				discardNote();
				
				Intent intent = new Intent(getActivity(),CPeNoteMainActivity.class);
			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    startActivity(intent);	
				
			}
			break;
			
		case REQUEST_CODE_SETTINGS:
			
					// Settings may have changed the font size, so it is applied again whatever the
					// result code.
					mBodyText.setTextSize(PreferencesManager.getInstance(
						getActivity().getApplicationContext()).getFontSize());

					mBodyText.requestFocus();

					// Puts back the cursor position stored before leaving for settings.
					mBodyText.setSelection(PreferencesManager.getInstance(getActivity().getApplicationContext()).getCursorPos());
			
				break;
				
		case YES_NO_DIALOG:
				
				// Only a confirmed dialog deletes.
				if (resultCode == Activity.RESULT_OK) {		
					
					if (note != null){
						
						note.close();
						
						// Clearing the field keeps the closed cursor from being closed again.
						note = null;
					}
					
					discardNote();
					
					// discardNote left the row id null and the fields empty, so the save in
					// onPause stores nothing.
					getActivity().finish();
					
					}
	 
				break;
	}
}


}
