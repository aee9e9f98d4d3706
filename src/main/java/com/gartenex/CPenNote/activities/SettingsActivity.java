/*
 * Shows the app's settings, fills each widget from the values PreferencesManager has stored, and
 * writes every change straight back through PreferencesManager. The widgets cover the auto-speak
 * switch, the OCR language and pen-button spinners, and the font-size seek bar. Buttons open the
 * system text-to-speech settings, open the separate C-Pen service app, or start a Bluetooth search
 * that re-bonds any found device whose name is in a fixed list. Each search registers its own
 * receiver, kept in mReceiver; the receiver unregisters itself when discovery finishes, and
 * onDestroy unregisters any receiver still held. Binding to a remote pen service goes through
 * mConnection, which sets mService; setOCRLang only sends when mService is set.
 */
package com.gartenex.CPenNote.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gartenex.CPenNote.R;
import com.gartenex.CPenNote.utils.PreferencesManager;
import com.gartenex.CPenNote.utils.SettingsManager;
import com.gartenex.cpenaidl.ICPenDroidService;
import com.gartenex.cpenaidl.ICPenDroidServiceCallback;

import java.util.Set;

/**
 * Extends the ActionBarSherlock activity, so the action bar comes from getSupportActionBar and
 * menu callbacks use the Sherlock Menu and MenuItem types.
 */
public class SettingsActivity  extends SherlockActivity
{
	protected boolean mTTSEnable;
	private SettingsManager settings;
	private Spinner ocrLanguageDropdown;
	private Spinner penButtonFuncDropdown;
	private SeekBar seekBarFontSize;
	private TextView lblFontSizeResult;
	private Button btnAdvancedSettings;
	private Button btnBluetoothPair;
	private Button btnTTSSettings;
	private static int MAX_OFFSET = 200;
	private ProgressDialog progressDialog;
	private SeekBar sbOffsetLeft;
	private SeekBar sbOffsetRight;
	private TextView tvOffsetLeft;
	private TextView tvOffsetRight;
	
	private static int DISCOVERY_REQUEST = 111;
	private static String LOG_TAG = "CPenNoteActivity";
	/**
	 * A found device counts as a pen only if its name equals one of these strings exactly,
	 * including case and spacing.
	 */
	static String[] cpenBluetoothDeviceNames = {"C-Pen 3.5", "C-Ben 3.5", "C-Cen 3.5", "WorldPenScan", "WorldBenScan"};
	private TextToSpeech mTTS = null;
	
	private static final int MESSAGE_UPDATE_OCR_RES = 667;
	private static final int MESSAGE_LOG_MSG = 668;
	private static final int MESSAGE_CHECK_TTS = 669;
	private static final int CPEN_BUTTON_DOWN = 670;
	private static final int CPEN_CONNECT = 671;
	private static final int CPEN_DISCONNECT = 672;
	private static final int SHOW_PREFS = 673;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        
        
        ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.cpen_blue)));
        
        settings = SettingsManager.getInstance();
        
        Switch switchAutoSpeak = (Switch) findViewById(R.id.switchAutoSpeak);
        // The listener is attached before the stored value is applied below. If the stored state
        // differs from the layout's state, setChecked fires switchListener, which writes the same
        // value back.
        switchAutoSpeak.setOnCheckedChangeListener(switchListener);
        
        if(PreferencesManager.getInstance(getApplicationContext()).getTTSAutoSpeak())
        	switchAutoSpeak.setChecked(true);
        else 
        	switchAutoSpeak.setChecked(false);
        
        //OCR Language Dropdown
        ocrLanguageDropdown = (Spinner) findViewById(R.id.spinnerOCRLanguage);
        ocrLanguageDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
		    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
		    {
				// map the spinner position to its OCR language value from the ocr_ixs array
				TypedArray ids = getResources().obtainTypedArray(R.array.ocr_ixs);
				// Maps a spinner position to the entry at the same position in ocr_ixs. For
				// example, position 2 reads the third entry, and -1 is stored if ocr_ixs has no
				// entry at that position.
				int selectedValue = ids.getInt(pos,-1);
				ids.recycle();
				
    			PreferencesManager.getInstance(getApplicationContext()).setOCRLanguageInt(selectedValue);
    			// The label is stored as well as the number, because onCreate finds the spinner
    			// position again by matching this label in getSpinnerIndex.
    			PreferencesManager.getInstance(getApplicationContext()).setOCRLanguage(parent.getItemAtPosition(pos).toString());
    		}
			@Override
    		public void onNothingSelected(AdapterView<?> parent)
    		{
    			
    		}
		});
        
        //PenButton Function Settings
        penButtonFuncDropdown = (Spinner) findViewById(R.id.spinnerPenButton);
        penButtonFuncDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
		    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
		    {
    			// Only the visible label is stored; onCreate later restores the spinner by
    			// matching this text.
    			PreferencesManager.getInstance(getApplicationContext()).setPenButtonFunction(parent.getItemAtPosition(pos).toString());
    		}
			@Override
    		public void onNothingSelected(AdapterView<?> parent)
    		{
    			
    		}
		});
        
        
        //TTS Button
        btnTTSSettings = (Button) findViewById(R.id.btnTTSSettings);
        btnTTSSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//launch TTS settings dialog
				Intent intent = new Intent();
				// Opens the system text-to-speech settings by action name. The new-task flag
				// starts that screen outside this activity's task.
				intent.setAction("com.android.settings.TTS_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
        
        lblFontSizeResult = (TextView) findViewById(R.id.lblFontSizeResult);
        seekBarFontSize = (SeekBar) findViewById(R.id.seekBarFontSize);
        seekBarFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
        	public void onStopTrackingTouch(SeekBar seekBar) 
        	{
        		// Reads the size back from the label that onProgressChanged filled in. Progress 18
        		// gives the text "18", which is stored as 18.0f, so saved sizes are always whole
        		// numbers.
        		PreferencesManager.getInstance(getApplicationContext()).setFontSize(Float.valueOf((String) lblFontSizeResult.getText()));
			}   
        	public void onStartTrackingTouch(SeekBar seekBar) 
        	{
        		
			}   
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
        	{
        		// Updates the label on every move, but the preference is written only when the
        		// drag ends.
        		lblFontSizeResult.setText(Integer.toString(progress));
			}
        });
        
        
        //Advanced settings button: opens the C-Pen service app if installed
        btnAdvancedSettings = (Button) findViewById(R.id.btnAdvancedSettings);
        btnAdvancedSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Launches the service app only if the package manager knows the package;
				// otherwise the click does nothing.
				if(isAppInstalled("com.gartenex.cpenservice"))
				{
					Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.gartenex.cpenservice");
					startActivity(LaunchIntent);
				}
			}
		});
        
        //BT C-Pen Pair Button
        btnBluetoothPair = (Button) findViewById(R.id.btnBluetoothSettings);
        btnBluetoothPair.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				pairBluetoothCPen();
			}
		});
        
		// Restores the selections after both listeners are attached. The restored selection is
		// reported to the listeners too, so each stored value is written back once.
		ocrLanguageDropdown.setSelection(getSpinnerIndex(ocrLanguageDropdown,PreferencesManager.getInstance(getApplicationContext()).getOCRLanguage()));
		penButtonFuncDropdown.setSelection(getSpinnerIndex(penButtonFuncDropdown,PreferencesManager.getInstance(getApplicationContext()).getPenButtonFunction()));
		// The cast truncates the stored float, so 14.7 shows as 14.
		seekBarFontSize.setProgress((int) PreferencesManager.getInstance(getApplicationContext()).getFontSize());
    }
    
    @Override
	  protected void onResume() 
    {
		super.onResume();
		}
		
		@Override
		protected void onPause() 
		{
			super.onPause();
		}

		@Override
		protected void onDestroy() 
		{
			super.onDestroy();
			// Unregisters only the receiver from the latest search, and only while its discovery
			// has not yet finished. Receivers from earlier searches remove themselves.
			if (mReceiver != null)
				unregisterReceiver(mReceiver);
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) 
		{
			return true;
		}
		
		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) 
		{
			boolean handled = false;
			switch(item.getItemId()) 
			{
				// The up arrow enabled in onCreate arrives as android.R.id.home and closes the
				// screen.
				case android.R.id.home: // app icon in Action Bar clicked; close this screen.
					finish();
	    			break;
				default:
				break;
			}
			return handled;
		}
    
		/**
		 * Sends the current OCR language to the pen service as a one-element array holding a
		 * 1-based position. If the stored label is at spinner position 2, "3" is sent. An unknown
		 * label maps to position 0 and sends "1". Nothing is sent until the service is connected.
		 */
		private void setOCRLang()
		{
			CLog.LogD(LOG_TAG, "setOCRLang");
			try 
			{
				//Add +1 to the current Index because we start with 0
				String[] lang = {Integer.toString((getSpinnerIndex(ocrLanguageDropdown,PreferencesManager.getInstance(getApplicationContext()).getOCRLanguage()))  +1)};
				CLog.LogD(LOG_TAG, "setOCRLang: " + lang[0]);
				if(mService!=null)
					mService.setOCRLangs(lang);
			}
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
		
	    //get the current index from the Spinner
	    private int getSpinnerIndex(Spinner spinner, String myString)
	    {
	     int index = 0;
	     for (int i=0;i<spinner.getCount();i++)
	     {
	      if (spinner.getItemAtPosition(i).equals(myString))
	      {
	       index = i;
	      }
	     }
	   return index;
	    }
	  
	  /**
	   * getPackageInfo throws NameNotFoundException for a package that is not installed, so
	   * reaching the next line means the package exists.
	   */
	  private boolean isAppInstalled(String packageName) 
	  { 
	        PackageManager pm = getPackageManager(); 
	        boolean installed = false; 
	        try
	        { 
	        	 pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES); 
	             installed = true; 
	        } 
	        catch (PackageManager.NameNotFoundException e)
	        { 
	            installed = false; 
	        } 
	        return installed; 
	  }
	  
	  /**
	   * Holds the receiver of the most recent Bluetooth search, or null once that search has
	   * finished.
	   */
	  BroadcastReceiver mReceiver= null;
	  
	  private void pairBluetoothCPen()
	    {
	    	
	    	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    	
	    	// Create a BroadcastReceiver for ACTION_FOUND
	    	mReceiver = new BroadcastReceiver(){
	    	    // Handles both actions registered below: a device found during discovery, and the
	    	    // end of discovery.
	    	    public void onReceive(Context context, Intent intent) 
	    	    {
	    	        String action = intent.getAction();
	    	        // When discovery finds a device
	    	        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
	    	            // Get the BluetoothDevice object from the Intent
	    	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	    	            // Log the name and address of the found device
	    	            Log.v("BlueTooth Testing", device.getName()+"\n"+device.getAddress());
	    	            
	    	            // before creating BOND we "unBOND"
	              		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
	              		// removeBond is not part of the public BluetoothDevice API, so it is
	              		// looked up and called by reflection. It runs on the newly found device
	              		// once for each bonded device that has the same name, which clears an old
	              		// bond before a new one is made.
	              		if (pairedDevices.size() > 0) 
	              		{
	              			// there are paired devices. Get the name and address of each paired device.
	              			for (BluetoothDevice bDevice : pairedDevices) 
	              			{
	              				String deviceName = bDevice.getName();
	              				if(deviceName.equals(device.getName()))
	              				{	                				
	              					try
	            	                {
	            	                    Log.d("unpairDevice()", "Start Un-Pairing...");
	            	                    device.getClass().getMethod("removeBond", (Class[]) null).invoke(device, (Object[]) null);
	            	                    Log.d("unpairDevice()", "Un-Pairing finished.");
	            	                }
	            	                catch (Exception e)
	            	                {
	            	                    Log.e(LOG_TAG, e.getMessage());
	            	                }               				
	              				}
	              			}
	              		}
	                    
	              		//check if the found device is a C-Pen
	              		BluetoothDevice cPenDevice = null;
	              		// Checks the found device against every listed name. On a match, discovery
	              		// is cancelled and the search dialog is closed, so the search stops at the
	              		// first pen found.
	              		for(String cpenDeviceName : cpenBluetoothDeviceNames)
	              		{
	              			if(device != null)
	              				if((cpenDeviceName.length()>1)&&(cpenDeviceName.equals(device.getName())))
	              				{
	              					cPenDevice = device;
	              					mBluetoothAdapter.cancelDiscovery();
	              					if(progressDialog!=null)
	              						progressDialog.dismiss();
	              				}
	              		}
	              		if(cPenDevice != null)
	              		{
	              			try
	              			{
	              				Log.d("pairDevice()", "Start Pairing...");
	              				// Bonding is also started by reflection. The call only starts
	              				// bonding, so the next log line marks that the call returned, not
	              				// that the bond exists.
	              				cPenDevice.getClass().getMethod("createBond", (Class[]) null).invoke(cPenDevice, (Object[]) null);
	              				Log.d("pairDevice()", "Pairing finished.");
	              			} 
	              			catch (Exception e) 
	              			{
	            	            Log.e("pairDevice()", e.getMessage());
	            	        } 
	              			
	              		}  	                
	    	        }
	    	        //discovery finished: stop listening and close the dialog
	    	        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) )
	    	        {
	    	        	Log.d("finnished pairDevice()", "finnished Pairing...");
	    	        	// Each receiver unregisters itself, so an earlier search's receiver does not
	    	        	// take out the newer one. Leaving the screen unregisters the newest one.
	    	        	unregisterReceiver(this); 
	    	        	if (mReceiver == this)
	    	        		mReceiver = null;
	    	        	
	    	        	// Closes the search dialog even when no pen was found.
	    	        	if(progressDialog!=null)
	    	        		progressDialog.dismiss();
	    	        }
	    	    }
	    	};
	    	// Register the BroadcastReceiver

	    	IntentFilter filter = new IntentFilter();
	    	// ACTION_FOUND comes from BluetoothDevice but ACTION_DISCOVERY_FINISHED comes from
	    	// BluetoothAdapter; both must be in the filter for the receiver to clean up after
	    	// itself.
	    	filter.addAction(BluetoothDevice.ACTION_FOUND);
	    	filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	    	
	    	// The receiver is registered before discovery starts, so no early result is missed.
	    	registerReceiver(mReceiver, filter);

	        // Any search already running is cancelled first, so the new discovery starts from the
	        // beginning.
	        if (mBluetoothAdapter.isDiscovering()) 
		    {
	            mBluetoothAdapter.cancelDiscovery();
	        }
	        
	        mBluetoothAdapter.startDiscovery();
	        
	        
	    	
			// Cancelling this dialog only closes it. Discovery keeps running until it finishes, and
			// the receiver until then or until the screen is left.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.searching)); 
			progressDialog.setCancelable(true);
			progressDialog.show();
	    }
		

		
	    /*
	     * The following service connection and its associated code is used to bind
	     * to C-Pen Service remotely.
	     */

	    private void startCPenService()
	    {
	    	// Binds by the service's action name. BIND_AUTO_CREATE creates the service if it is
	    	// not running, and the binder arrives later in mConnection.onServiceConnected.
	    	Intent intent = new Intent("com.gartenex.cpenaidl.ICPenDroidService");
	    	bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	    }
	    
	    /**
	     * Null until onServiceConnected runs and cleared in onServiceDisconnected; callers must
	     * check it before use.
	     */
	    private ICPenDroidService mService = null;
	    private boolean m_langSet = false;
	    /**
	     * Unlike radiosListener, this handles both the checked and unchecked events. The mode_left
	     * case sets swipe mode 3 on either event.
	     */
	    CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener()
	    {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				switch(buttonView.getId())
				{
				case R.id.switchAutoSpeak:
					{
						// Stores the switch state as the auto-speak preference.
						if(isChecked)
							PreferencesManager.getInstance(getApplicationContext()).setTTSAutoSpeak(true);
						else
							PreferencesManager.getInstance(getApplicationContext()).setTTSAutoSpeak(false);
						break;
					}
				case R.id.mode_left:
					settings.setSwipeMode(3);
					break;
				}
			}
	    };
	    
	    /**
	     * Ignores unchecked events, so in a radio group only the newly checked button applies its
	     * setting. Swipe modes map both to 1, right to 2 and left to 3. Each swipe action maps
	     * dismiss to 1 and reveal to 0.
	     */
	    CompoundButton.OnCheckedChangeListener radiosListener = new CompoundButton.OnCheckedChangeListener()
	    {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if (!isChecked)
				return;
	
				switch(buttonView.getId())
				{
				    // Swipe mode
					case R.id.mode_both:
						settings.setSwipeMode(1);
						break;
					case R.id.mode_left:
						settings.setSwipeMode(3);
						break;
					case R.id.mode_right:
						settings.setSwipeMode(2);
						break;
					// Left swipe action
					case R.id.action_left_dismiss:
						settings.setSwipeActionLeft(1);
						break;
					case R.id.action_left_reveal:
						settings.setSwipeActionLeft(0);
						break;
					// Right swipe action
					case R.id.action_right_dismiss:
						settings.setSwipeActionRight(1);
						break;
					case R.id.action_right_reveal:
						settings.setSwipeActionRight(0);
						break;
				}
			}
	    };
	    
	    private ServiceConnection mConnection = new ServiceConnection()
	    {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) 
			{
				// Wraps the binder in the service's interface, then registers mCallback so the
				// service can call back into this activity.
				mService = ICPenDroidService.Stub.asInterface(service);
				
				try 
				{
					mService.registerCallback(mCallback);
				} 
				catch (RemoteException e) { }
			
				CLog.LogD(LOG_TAG, "C-Pen service connected");
			}
	
			@Override
			public void onServiceDisconnected(ComponentName className) 
			{
				try 
				{
					// Removes the callback and clears mService, so setOCRLang stops sending until
					// the service connects again.
					mService.unregisterCallback(mCallback);
					mService = null;
					CLog.LogD(LOG_TAG, "C-Pen service disconnected");
					Toast.makeText(getApplicationContext(), "C-Pen service disconnected", Toast.LENGTH_SHORT).show();
				} 
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
	    };

	    /**
	     * Every event from the service is accepted and ignored on this screen; the callback exists
	     * so registration with the service has an object to pass.
	     */
	    private ICPenDroidServiceCallback mCallback = new ICPenDroidServiceCallback.Stub()
	    {
			@Override
			public void BatteryInfo(String battValue, String IsChargeing) throws RemoteException {
				
			}
			@Override
			public void scanStop() throws RemoteException {
				
			}
			@Override
			public void scanStart() throws RemoteException {
				
			}
			@Override
			public void scanFail() throws RemoteException {
				
			}
			@Override
			public void penDisconnected() throws RemoteException {
				
			}
			@Override
			public void penConnected() throws RemoteException {
				
			}
			@Override
			public void buttonUp() throws RemoteException {
				
			}
			@Override
			public void buttonDown(int btnAction) throws RemoteException {
				
			}
			@Override
			public void textScanned(String textScanned, String textSeparator)
					throws RemoteException {
				
			}
	    	
	    };

	    
	    /**
	     * Debug logging wrapper: LogD forwards to Log.d only while ENABLE_LOG is true, so setting
	     * that one constant to false silences all CLog output.
	     */
	    public static class CLog 
		{

		    private static final boolean ENABLE_LOG = true;
		    
		    public static void LogD(String tag, String msg) {
		        if (ENABLE_LOG) {
		            Log.d(tag, msg);
		        }
		    }
		}
	    
}
