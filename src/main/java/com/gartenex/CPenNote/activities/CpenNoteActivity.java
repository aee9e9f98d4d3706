/*
 * Hosts three swipeable pages (search, note, translate) and feeds them text from a C-Pen scanning
 * service in another package. onResume binds to the service over AIDL, and once connected the
 * activity registers mCallback with it. The callback methods run on binder threads and post
 * Messages to handler, which on the main thread inserts scanned text into the field of the page
 * now showing or applies the pen button's configured key. The static currentPage, kept current by
 * the tab listener, picks the target field and also decides what Back does. onPause unregisters
 * the callback and unbinds, and isRunning gates button handling to the resumed span.
 */
package com.gartenex.CPenNote.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.astuetz.PagerSlidingTabStrip;
import com.gartenex.CPenNote.R;
import com.gartenex.CPenNote.dialogs.NoteSaveDialog;
import com.gartenex.CPenNote.fragments.CPenNoteFragment;
import com.gartenex.CPenNote.fragments.CPenSearchFragment;
import com.gartenex.CPenNote.fragments.CPenTranslateFragment;
import com.gartenex.CPenNote.fragments.SuperAwesomeCardFragment;
import com.gartenex.CPenNote.utils.PreferencesManager;
import com.gartenex.cpenaidl.ICPenDroidService;
import com.gartenex.cpenaidl.ICPenDroidServiceCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * NoteSaveDialogListener is served by onFinishEditDialog; the TextToSpeech listener onInit has an
 * empty body.
 */
public class CpenNoteActivity extends SherlockFragmentActivity implements NoteSaveDialog.NoteSaveDialogListener, TextToSpeech.OnInitListener{

    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter adapter;
    private Drawable oldBackground = null;
    /**
     * An opaque ARGB value (alpha 0xFF) that onCreate passes to changeColor for the tab indicator.
     */
    private int currentColor = 0xFF003974;
    private static String LOG_TAG = "CPenNoteActivity";
    /**
     * Page index shared with other classes: 0 search, 1 note, 2 translate. It starts at 1 to match
     * pager.setCurrentItem(1).
     */
    public static int currentPage = 1;
    private AudioManager audio;
    
    private TextToSpeech mTTS = null;
    /**
     * Used as msg.what values; handler acts on MESSAGE_UPDATE_OCR_RES and CPEN_BUTTON_DOWN only,
     * so the posted CPEN_CONNECT and CPEN_DISCONNECT messages match no case and are dropped.
     */
    private static final int MESSAGE_UPDATE_OCR_RES = 667;
	private static final int MESSAGE_LOG_MSG = 668;
	private static final int MESSAGE_CHECK_TTS = 669;
	private static final int CPEN_BUTTON_DOWN = 670;
	private static final int CPEN_CONNECT = 671;
	private static final int CPEN_DISCONNECT = 672;
	private static final int SHOW_PREFS = 673;
	
	/**
	 * Scratch selection bounds, rewritten on each call to ocrResult and buttonDown.
	 */
	private int mSelectionStart;
	private int mSelectionEnd;
    private static final int REQUEST_CODE_SETTINGS = 3;	  // The request code
    private ICPenDroidService mService = null;
    /**
     * Set in onCreate to the "_id" extra of the launching intent, or null when the intent has no
     * extras.
     */
    public static Long mRowId = null;
    public static final int NOTESAVE_DIALOG_FRAGMENT = 111;
    List<Fragment> fragments;
    protected boolean mTTSEnable;
    private boolean m_langSet = false;
    /**
     * True between onResume and onPause, so button presses queued while paused are ignored by
     * handler.
     */
    private Boolean isRunning = false;
	
	/**
	 * Debug logging wrapper; ENABLE_LOG is a compile-time constant, so setting it false lets the
	 * compiler drop the Log.d calls.
	 */
	public static class CLog 
	{
		private static final boolean ENABLE_LOG = true;
		public static void LogD(String tag, String msg) { if (ENABLE_LOG) Log.d(tag, msg); }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cpen_blue)));
        audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);

        adapter = new MyPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(adapter);

        // Converts 8 dp to pixels for the current screen density; at density 2.0 this is 16 px,
        // and the int cast truncates fractions.
        final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        // Set before tabs.setViewPager so the strip opens on the note page.
        pager.setCurrentItem(1);
        tabs.setViewPager(pager);
        
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			public void onPageSelected(int position) {
				Log.d(LOG_TAG, "currentPage position= "+position);
				currentPage = position;
				// The body's selection end is stored on every page switch, whichever page is left,
				// and restored when page 1 becomes current.
				PreferencesManager.getInstance(getApplicationContext()).setCursorPos(CPenNoteFragment.mBodyText.getSelectionEnd());
				if (currentPage == 1) {
					CPenNoteFragment.mBodyText.requestFocus();
					CPenNoteFragment.mBodyText.setSelection(PreferencesManager.getInstance(getApplicationContext()).getCursorPos());
				}
			}

			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
        	
        });
        changeColor(currentColor);
        
        Bundle extras = getIntent().getExtras();
        mRowId = (extras != null) ? extras.getLong("_id")
                                  : null;
        
    }
    /**
     * Created while the activity is being built on the main thread, so handleMessage runs there
     * and may touch views. Exceptions from ocrResult are printed rather than thrown, so one bad
     * scan does not end the activity.
     */
    final Handler handler = new Handler() {
	    @Override
		public void handleMessage(Message msg) {
	    	switch (msg.what) {
	    	case MESSAGE_UPDATE_OCR_RES:
                try {
					ocrResult(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
                break;
	    	case MESSAGE_LOG_MSG:
	    		break;
	    	case CPEN_BUTTON_DOWN:
	    		if (isRunning) buttonDown();
	    		break;
	    	}
	    }
    };
    
    @Override
    public void onInit(int status) 
	{    
       
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	// Each resume binds anew; onPause always unbinds, so binds and unbinds stay paired.
    	try
    	{
    		startCPenService();
    	}
    	catch (Exception ex) { ex.printStackTrace();}
    	isRunning=true;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Cleared before teardown so button messages already queued are skipped.
    	isRunning=false;
    	try
    	{
    		// stopService unregisters the callback before the unbind, so the service stops
    		// delivering events to an activity that is going away.
    		if (mConnection != null)
    		{
    			stopService();
    		    unbindService(mConnection);
    		}
    	}
    	catch (Exception ex) { ex.printStackTrace();}

    	
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    // rc true means the key is consumed. Volume keys adjust the music stream and show the
	    // system volume UI.
	    boolean rc = true; 
	    switch (keyCode) { 
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	    	break;
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    	audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	    	break;
        // On the search page, Back steps through the web view's history, and leaves once there is
        // none. On the note page it saves the note before closing; on other pages it closes the
        // activity.
        case KeyEvent.KEYCODE_BACK:
        	if (currentPage == 0) {
        		WebView wv = (WebView)findViewById(R.id.webviewSearch);
        		if (wv.canGoBack())
        			wv.goBack();
        		else
        			CpenNoteActivity.this.finish();
        	} else if (currentPage == 1) {
        		((CPenNoteFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1")).beforeSaveNote();
        	} else {
        		CpenNoteActivity.this.finish();
        	}
        	break;
	    default: rc = super.onKeyDown(keyCode, event); 
	    } 
	    return rc; 
	}

	/**
	 * When true, moves focus to the note title and keeps the activity open; when false, finishes
	 * the activity.
	 */
	public void onFinishEditDialog(boolean wantToSave) {
		if (wantToSave == true) {
			CPenNoteFragment.mTitleText.requestFocus();
		} else {
			CpenNoteActivity.this.finish();
		}
	}
    

    private void changeColor(int newColor) {
    	
    	tabs.setIndicatorColor(newColor);
    	
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * Its length gives getCount, and its order must match the positions in getItem and the
         * values of currentPage.
         */
        private final String[] TITLES = { "Search", "C-Pen Note", "Translate" };

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        /**
         * Called by the adapter only when no fragment is stored under that position's tag.
         * Positions run from 0 to getCount()-1.
         */
        @Override
        public Fragment getItem(int position) {
            SherlockFragment newFragment = null;
            
        	switch (position) {
        	case 0:
        		newFragment = CPenSearchFragment.newInstance(position);
        		break;
        	case 1:
        		newFragment = CPenNoteFragment.newInstance(position);
        		break;
        	case 2:
        		newFragment = CPenTranslateFragment.newInstance(position);
        		break;
        	default:
        		newFragment = SuperAwesomeCardFragment.newInstance(position);
        		break;
        	}
            return newFragment;
        }

    }

    /**
     * Sends the preferred OCR language, as an int rendered to text, in a one-element array; a
     * stored 5 is sent as {"5"}. Runs on the binder thread via scanStart, and makes no call when
     * the service is not bound.
     */
    public void setOCRLang(){
    	CLog.LogD(LOG_TAG, "setOCRLang");
    	try {
    		String [] language = new String[1];
    		language[0] = Integer.toString(PreferencesManager.getInstance(getApplicationContext()).getOCRLanguageInt());
    		CLog.LogD(LOG_TAG, "setOCRLang: "+language[0]);
			if (mService != null) mService.setOCRLangs(language);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns the index of the first element equal to toCheckValue; null, empty or no match gives
     * -1. For {"a","b"} and "b" it returns 1.
     */
    private static int getIndexOfItemInArray(String[] stringArray, String toCheckValue)
    {
       int idx = -1;
       if (stringArray != null && stringArray.length > 0)
       {
          List<String> aryList = new ArrayList<String>(Arrays.asList(stringArray));
          idx = aryList.indexOf(toCheckValue);
          aryList.clear();
          aryList = null;
       }
       return idx;
    }
    
    /**
     * Reads the text and separator that mCallback put in the bundle, then routes them by
     * currentPage.
     */
    private void ocrResult(Message msg) throws Exception
    {
    	String scanRes = msg.getData().getString("scanresult");
    	String scanSep = msg.getData().getString("scanseparator");
    	if (currentPage == 1) {

	    	EditText txt = (EditText)findViewById(R.id.body);
	    	EditText txtTitle = (EditText)findViewById(R.id.title);
	    	// The selection can run backwards. With start 10 and end 4, the scan "abc" replaces
	    	// [4,10), and the separator goes in at 4 + 3 = 7.
	    	mSelectionStart = txt.getSelectionStart();
			mSelectionEnd = txt.getSelectionEnd();
			// Speaks the scan before it is inserted.
			if (PreferencesManager.getInstance(getApplicationContext()).getTTSAutoSpeak().equals(true)) {
				CPenNoteFragment.SpeakTextFromScan(scanRes);
			}
	    	// The body takes the scan at its selection only when focused. A focused title is
	    	// replaced whole, and with neither focused the scan is discarded.
	    	if( mService.isServiceOK() && txt.hasFocus()){
	    		txt.getText().replace(Math.min(mSelectionStart, mSelectionEnd),
	    					Math.max(mSelectionStart, mSelectionEnd),
	    					scanRes, 0, scanRes.length());
	    		
	    		// Separator mode is fixed: always insert the separator sent by the pen
	    		int txtSep = 0;
	    		switch (txtSep)
	    		{
	    		case 0:
	    			// Inserted just after the scanned text, so the separator follows it.
	    			mSelectionStart = Math.min(mSelectionStart, mSelectionEnd) + scanRes.length();
					txt.getText().insert(mSelectionStart, scanSep);
	    		break;
	    		case 1:
	    		break;
	    		case 2:
	    			txt.append(" ");
	        		break;
	    		case 3:
	    			txt.append(System.getProperty("line.separator"));
	    		break;
	    		case 4:
	    			txt.append("\t");
	    		break;
	    		}
	    	}  else if (mService.isServiceOK() && txtTitle.hasFocus()) {
	    		txtTitle.setText(scanRes);
	    	}
    	} else if (currentPage == 2) {
    		// Translate page: same replace-then-separator steps as the body, but with no focus
    		// check.
    		EditText txt = (EditText)findViewById(R.id.txtTranslateFrom);
	    	mSelectionStart = txt.getSelectionStart();
	    	mSelectionEnd = txt.getSelectionEnd();
	    	txt.getText().replace(Math.min(mSelectionStart, mSelectionEnd), Math.max(mSelectionStart, mSelectionEnd), scanRes, 0, scanRes.length());
			mSelectionStart = Math.min(mSelectionStart, mSelectionEnd) + scanRes.length();
			txt.getText().insert(mSelectionStart, scanSep);
    	} else if (currentPage == 0) {
    		// Search page: the scan replaces the whole query, and the cursor moves to the end.
    		EditText txt = (EditText)findViewById(R.id.txtSearch);
    		txt.setText(scanRes);
    		txt.setSelection(txt.getText().length());
    	}

    }
    
    /**
     * Always edits the note body, whatever the page. The stored preference decides the text:
     * "Space", "Enter" (the platform line separator) or "Tab" replaces the selection, while
     * "Nothing" or any other value leaves the body unchanged.
     */
    private void buttonDown(){
    	EditText txt = (EditText)findViewById(R.id.body);
    	// As for a scan, min and max keep a backwards selection ordered.
    	mSelectionStart = Math.min(txt.getSelectionStart(), txt.getSelectionEnd());
		mSelectionEnd = Math.max(txt.getSelectionStart(), txt.getSelectionEnd());
		String currentButtonFunc = PreferencesManager.getInstance(getApplicationContext()).getPenButtonFunction();
		if (!currentButtonFunc.equals("Nothing")) {
			if (currentButtonFunc.equals("Space")) {
				txt.getText().replace(mSelectionStart, mSelectionEnd, " ", 
        		0, " ".length());
			} else if (currentButtonFunc.equals("Enter")) {
				txt.getText().replace(mSelectionStart, mSelectionEnd, System.getProperty("line.separator"), 
		    	    	0, System.getProperty("line.separator").length());
			} else if (currentButtonFunc.equals("Tab")) {
				txt.getText().replace(mSelectionStart, mSelectionEnd, "\t", 
	        		0, "\t".length());
			}
		}
    }

    private void startCPenService(){
    	// bindService rejects implicit intents on newer Android releases, so setPackage pins the
    	// target; BIND_AUTO_CREATE starts the service if it is not running.
    	Intent i = new Intent("com.gartenex.cpenaidl.ICPenDroidService");
    	i.setPackage("com.gartenex.cpenservice");
    	bindService(i, mConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Unregisters mCallback and drops the service reference; onPause does the unbind that follows.
     */
    private void stopService(){
        try {
			if (mService != null) {
				// Unregister our existing callback
				mService.unregisterCallback(mCallback);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Cleared, even when the unregister call failed, so that setOCRLang skips the remote call
		// once the service is released.
		mService = null;
    }
    
    public ServiceConnection mConnection = new ServiceConnection() {                             
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// asInterface wraps the binder in a proxy for the remote process. If registerCallback
        	// fails, the error is swallowed and the service stays bound but sends no events.
        	mService = ICPenDroidService.Stub.asInterface(service);
        	try {
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				
			}
        	CLog.LogD(LOG_TAG, "C-Pen service connected");
        }

        // Called when the service's process goes away unexpectedly, not after unbindService. The
        // unregister call can then fail on the dead binder, which the catch absorbs; the dead
        // reference is dropped either way.
        public void onServiceDisconnected(ComponentName className) {
        	try {
				mService.unregisterCallback(mCallback);
				CLog.LogD(LOG_TAG, "C-Pen service disconnected");
				Toast.makeText(getApplicationContext(), "C-Pen service disconnected", Toast.LENGTH_SHORT).show();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mService = null;
        }
    };
    
    
    /**
     * Invoked by the service on binder threads. Events that change views are posted to handler,
     * while scanStart calls setOCRLang directly on the binder thread.
     */
    private ICPenDroidServiceCallback mCallback = new ICPenDroidServiceCallback.Stub() {
    	
		@Override
		public void textScanned(String scannedText, String seperator)
				throws RemoteException {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            CLog.LogD(LOG_TAG, "text scanned: " + scannedText);
            // Keys must match those ocrResult reads.
            b.putString("scanresult", scannedText); //recognized string
            b.putString("scanseparator", seperator);
            
            msg.setData(b);
            msg.what = MESSAGE_UPDATE_OCR_RES;
            handler.sendMessage(msg);			
		}

		@Override
		public void penConnected() throws RemoteException {
			CLog.LogD(LOG_TAG, "penConnected");
			Message msg = handler.obtainMessage();
            msg.what = CPEN_CONNECT;
            handler.sendMessage(msg);
		}

		@Override
		public void penDisconnected() throws RemoteException {
			CLog.LogD(LOG_TAG, "penDisconnected");
			
			Message msg = handler.obtainMessage();
            msg.what = CPEN_DISCONNECT;
            handler.sendMessage(msg);
		}

		@Override
		public void BatteryInfo(String batteryLevel, String charging) throws RemoteException {

		}

		@Override
		public void scanStart() throws RemoteException {
			CLog.LogD(LOG_TAG, "scanStart");
			setOCRLang();
			
		}

		@Override
		public void scanStop() throws RemoteException {
			CLog.LogD(LOG_TAG, "scanStop");
			
		}

		@Override
		public void scanFail() throws RemoteException {
			CLog.LogD(LOG_TAG, "scanFail");
			
		}

		@Override
		public void buttonDown(int btnAction) throws RemoteException {
			CLog.LogD(LOG_TAG, "buttonDown");
			Message msg = handler.obtainMessage();
            msg.what = CPEN_BUTTON_DOWN;
            handler.sendMessage(msg);
		}

		@Override
		public void buttonUp() throws RemoteException {
			CLog.LogD(LOG_TAG, "buttonUp");
			
		}
    	
    };
}
