/*
 * Mirrors the 240×128 one-bit screen of a remote Serinus device over Bluetooth and sends key
 * presses back to it. On resume the activity either creates a static SerinusService or reattaches
 * its own handler to the existing one. Service messages arrive in mHandler: a completed connection
 * starts GetScreen, and each screen packet is unpacked by DrawLine into the bitmap bitScreen,
 * which is shown in whichever ImageView the current layout holds. setLayoutOnOrientation picks one
 * of three layouts (small, landscape, portrait), and changeLayout sizes the arrow and numpad
 * buttons over the mirror to keep its 1.875 aspect ratio. Menu items, swipes and buttons toggle
 * the device list and numpad, and menu actions that open another activity first call
 * GetScreenStop.
 */
package valrodor.serinus.remote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves as the click listener for the arrow and numpad keys and as the touch listener that feeds
 * the swipe detector; setLayoutOnOrientation registers this instance on the buttons.
 */
public class ControlActivity extends Activity implements View.OnClickListener,View.OnTouchListener{
	// Debugging
	private static final String TAG = "Serinus Control";
	private static final boolean D = false;
	// Message types sent from the SerinusService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * Values of msg.what that mHandler switches on. MESSAGE_READ carries a Packet in msg.obj with
	 * its command in arg2, while MESSAGE_TIMEOUT carries the command in arg1.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_TIMEOUT = 6;
	// Key names received from the SerinusService Handler
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Keys into msg.getData() for MESSAGE_DEVICE_NAME and MESSAGE_TOAST respectively.
	 */
	public static final String TOAST = "toast";
	// Shared Preferences
	SharedPreferences preferences;
	// Number of pixels of Serinus' screen
	private static final int SERINUS_WIDTH = 240;
	private static final int SERINUS_HEIGHT = 128;
	/**
	 * 240/128 = 1.875. The cast to double before dividing keeps the fraction, which integer
	 * division would truncate to 1.
	 */
	private static final double SERINUS_ASPECT_RATIO = (double)SERINUS_WIDTH/SERINUS_HEIGHT;
	// Layout Views
    private ListView mDeviceList;
    /**
     * Filled once in onCreate from the intent extras and handed to both the landscape and portrait
     * lists, so its entries survive each layout rebuild.
     */
    private ArrayAdapter<String> mDeviceListAdapter;
    private TableLayout mNumPad;
    private Button mLeftButton;
    private Button mRightButton;
    private Button mUpButton;
    private Button mDownButton;
    private Button mNumPad1;
    private Button mNumPad2;
    private Button mNumPad3;
    private Button mNumPad4;
    private Button mNumPad5;
    private Button mNumPad6;
    private Button mNumPad7;
    private Button mNumPad8;
    private Button mNumPad9;
    private Button mNumPad0;
    private Button mNumPadDot;
    private Button mNumPadSign;
    // Name of the connected device
    private String mConnectedDeviceName = null;
    /**
     * Starts as the address from the intent and is replaced when a device list entry is tapped;
     * setupControl resolves it to mDevice.
     */
    private String mConnectedDeviceAddress = null;
    // Local Bluetooth adapter
    private BluetoothAdapter mBtAdapter = null;
    // The device that is intended to be connected with
    private BluetoothDevice mDevice = null;
    // The component that handles Bluetooth protocol
    private static SerinusService mSerinusService = null;
    // The height of the title bar
    private int mTitleBarHeight=0;
    // The screen mirror
    private Bitmap bitScreen=null;
    // The width and height of the screen
    private int mScreenWidth, mScreenHeight;
    // Whether the current orientation is landscape
    private boolean mIsLandscape = false;
    // Colors
    private int COLOR_BACKGROUND;
    /**
     * Read from preferences on every onResume, defaulting to black background, white foreground
     * and red for the refresh marker.
     */
    private int COLOR_FOREGROUND;
    private int COLOR_ELSE;
    // For determine whether keyboard is showed or not
    private boolean isKeyboardShowed;
    /**
     * Copied from SerinusDownloaderActivity in onCreate; when true the small layout is used and
     * landscape is forced.
     */
    private boolean IS_SMALL_SCREEN;
    /**
     * One 240-pixel row in COLOR_ELSE, refilled in onResume so that a color change takes effect;
     * DrawLine paints it just below the block it last drew.
     */
    private int[] REFRESH_LINE = new int[SERINUS_WIDTH];
    
    /**
     * Requires the extras "device_address" and "device_list". If getExtras() returns null or
     * either key is missing, the chained calls throw. getTitleBarHeight only posts its work, so
     * its runnable runs after setLayoutOnOrientation has set the content view and can find the
     * screen containers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// isKeyboardShowed is false in default
		isKeyboardShowed = false;
        
		// The posted runnable runs after this method returns, so the first setLayoutOnOrientation
		// sizes views with mTitleBarHeight still 0 and the runnable later resizes them with the
		// measured value.
		getTitleBarHeight();
		IS_SMALL_SCREEN = SerinusDownloaderActivity.IS_SMALL_SCREEN;
		// Get the intent
		Intent mIntent = getIntent();
		// Get Bluetooth device info from scanning
		mConnectedDeviceAddress = mIntent.getExtras().getSerializable("device_address").toString();
		// Get list of all bonded devices
		ArrayList<String> device_list = mIntent.getExtras().getStringArrayList("device_list");
		// Initialize adapter for showing in DeviceList
		this.mDeviceListAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		// An empty list leaves the adapter empty; a missing "device_list" extra gives null and the
		// loop throws.
		for(String device : device_list){
			this.mDeviceListAdapter.add(device);
		}
		// Get the local Bluetooth adapter and create the screen mirror
    	mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    	// RGB_565 has no alpha channel, and every pixel stays at its initial value until DrawLine
    	// fills its 8-row block.
    	bitScreen = Bitmap.createBitmap(SERINUS_WIDTH, SERINUS_HEIGHT, Bitmap.Config.RGB_565);
    	// Compares display width with display height, so a square display counts as portrait here.
    	mIsLandscape = isLandscape();
    	
		setLayoutOnOrientation();
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Index 1 is a position in the inflated control_activity_menu, not an id, so reordering
    	// that menu changes which item is retitled.
    	if(isKeyboardShowed)
    		menu.getItem(1).setTitle(getString(R.string.title_hide_keyboard));
    	else
    		menu.getItem(1).setTitle(getString(R.string.title_show_keyboard));
		return true;
	}

	/**
	 * Measures the title bar and usable screen size once the decor view has been laid out, then
	 * resizes whichever screen container the current layout holds. The portrait container is given
	 * only half the usable height.
	 */
	private void getTitleBarHeight() {  
		// Measure the title bar and the screen once the window has been laid out
        // Posted on the window's own view: it runs once that view is attached and laid out.
        getWindow().getDecorView().post(new Runnable(){  
  
            @Override
            public void run()  
            {  
                // Set Landscape Screen
            	if(IS_SMALL_SCREEN)
                	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                Rect rect = new Rect();  
                Window window = getWindow();       
                window.getDecorView().getWindowVisibleDisplayFrame(rect);  
                // The content view's top offset inside the window is taken as the title bar
                // height.
                mTitleBarHeight = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();  
                
                // Get Width & Height of the screen
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // For example, an 800×1280 display with a 48 px bar gives mScreenWidth 800 and
                // mScreenHeight 1232.
                mScreenHeight = metrics.heightPixels - mTitleBarHeight; 
                mScreenWidth =metrics.widthPixels;
                // Resize the layout of the screen
                if(IS_SMALL_SCREEN){
	                RelativeLayout screen = (RelativeLayout)findViewById(R.id.screen_small);
	                screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	                changeLayout(screen, mScreenWidth, mScreenHeight);
	                screen.invalidate();
                }
                else if(mScreenHeight<mScreenWidth){
	                RelativeLayout screen = (RelativeLayout)findViewById(R.id.screen_landscape);
	                screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	                changeLayout(screen, mScreenWidth, mScreenHeight);
	                screen.invalidate();
                }
                else{
	                RelativeLayout screen = (RelativeLayout)findViewById(R.id.screen_portrait);
	                // Portrait gives the mirror the top half, e.g. mScreenHeight 1232 gives a 616
	                // px container.
	                screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mScreenHeight/2));
	                changeLayout(screen, mScreenWidth, mScreenHeight/2);
	                screen.invalidate();
                }
            }  
        });
	}
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}   
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The service is static, so clearing it here makes the next onResume build a fresh one
		// through setupControl, and getService returns null until then.
		super.onDestroy();
		// Stop different threads
		if (mSerinusService != null){ 
			 mSerinusService.stop(); 
			 mSerinusService = null;
		}
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(IS_SMALL_SCREEN)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Reloaded on each resume so that changes made in MyPreferencesActivity apply on return.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Update the configurations
		COLOR_BACKGROUND = preferences.getInt(getString(R.string.key_color_background),getResources().getColor(R.color.black));
		COLOR_FOREGROUND = preferences.getInt(getString(R.string.key_color_foreground),getResources().getColor(R.color.white));
		COLOR_ELSE = preferences.getInt(getString(R.string.key_color_else),getResources().getColor(R.color.red));
		Arrays.fill(REFRESH_LINE, COLOR_ELSE);
        // The service may outlive a previous instance of this activity, so its handler is replaced
        // with this instance's.
        if (mSerinusService != null) {
            // Set handler
            mSerinusService.setHandler(mHandler);
            // Not connected, so connect again
            if (mSerinusService.getState() == SerinusService.STATE_NONE) {
              // Start the Bluetooth services
            	mSerinusService.connect(mDevice);
            }
            else
            	mSerinusService.GetScreen();
        }
        else{
        	// Reached on first start, or after onDestroy has cleared the static service;
        	// setupControl connects to mConnectedDeviceAddress.
        	setupControl();
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Orientations other than landscape or portrait leave mIsLandscape unchanged. The layout
		// is rebuilt in every case, which also resets isKeyboardShowed.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			mIsLandscape = true;	
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			mIsLandscape = false;
		setLayoutOnOrientation();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every branch falls through to return true, so the selection counts as handled even for
	    // ids not listed here.
	    switch (item.getItemId()) {
	    case android.R.id.home: {
			if (mSerinusService != null){ 
				 mSerinusService.GetScreenStop();
			}
			Intent deviceListIntent = new Intent(this, DeviceListActivity.class);
			// With CLEAR_TOP, if DeviceListActivity is already on the back stack, the activities
			// above it, including this one, are finished instead of piling up.
			deviceListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(deviceListIntent);
			break;
		}
		case R.id.menu_refresh:
			if (mSerinusService != null){ 
				// Refresh all
				mSerinusService.GetScreenStop();
				// Stopping before starting restarts the screen stream from the beginning rather
				// than adding a second request.
				mSerinusService.GetScreen();
			}
			break;
		case R.id.menu_control_show_keyboard:
			if (mSerinusService != null){
				// In landscape this toggles the numpad beside the mirror. In portrait it toggles
				// between the device list and the numpad, because hiding the list is what shows
				// the numpad.
				if (isLandscape()){
					if(isKeyboardShowed){
						hideNumPad();
						isKeyboardShowed = false;
					}
					else{
						showNumPad();
						isKeyboardShowed = true;
					}
				}
				else{
					if(isKeyboardShowed){
						showDeviceList();
						isKeyboardShowed = false;
					}
					else{
						hideDeviceList();
						isKeyboardShowed = true;
					}
				}
			}
			break;
		case R.id.menu_real_time_plot:		
			if (mSerinusService != null){ 
				mSerinusService.GetScreenStop();
				// The stream is stopped even when not connected; in that case only the toast
				// appears and no activity starts. mConnectedDeviceName stays null until a
				// MESSAGE_DEVICE_NAME has been handled.
				if(mSerinusService.getState() == SerinusService.STATE_CONNECTED){
					Intent PlotIntent = new Intent(this, ParametersSelectionActivity.class);
					PlotIntent.putExtra("device_address", mConnectedDeviceAddress);
					PlotIntent.putExtra("device_name", mConnectedDeviceName);
					startActivity(PlotIntent);
				}
				else{
					Toast.makeText(this, "Unable to connect with device", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.menu_download_data:
			if (mSerinusService != null){
				mSerinusService.GetScreenStop();
				// Same pattern as the plot entry: stop the stream, then open the next screen only
				// while connected.
				if(mSerinusService.getState() == SerinusService.STATE_CONNECTED){
					Intent DownloadIntent = new Intent(this, TimePickActivity.class);
					DownloadIntent.putExtra("device_address", mConnectedDeviceAddress);
					DownloadIntent.putExtra("device_name", mConnectedDeviceName);
					startActivity(DownloadIntent);
				}
				else{
					Toast.makeText(this,"Unable to connect with device", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.menu_parameters_activity:
			if (mSerinusService!=null){
				mSerinusService.GetScreenStop();
				// Same connected-only rule, passing address and name to ParametersActivity.
				if(mSerinusService.getState() == SerinusService.STATE_CONNECTED){
					Intent getParamsIntent = new Intent(this, ParametersActivity.class);
					getParamsIntent.putExtra("device_address", mConnectedDeviceAddress);
					getParamsIntent.putExtra("device_name", mConnectedDeviceName);
					startActivity(getParamsIntent);
				}
				else{
					Toast.makeText(this, "Unable to connect with device", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.menu_settings_control: {
			// Settings open whether or not a connection exists; the new colors are applied in
			// onResume.
			if (mSerinusService!=null)
				mSerinusService.GetScreenStop();
			Intent settingsIntent = new Intent(this,MyPreferencesActivity.class);
			startActivity(settingsIntent);
			break;
		}
	    }
	    
	    return true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.control_activity_menu, menu);
		// The menu must contain at least two items, because onPrepareOptionsMenu retitles the one
		// at index 1.
		return super.onCreateOptionsMenu(menu);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private boolean isLandscape(){
		// Equal width and height return false, so a square display is treated as portrait.
		return getWindowManager().getDefaultDisplay().getWidth()>getWindowManager().getDefaultDisplay().getHeight();
	}

	// The Handler that gets information back from the SerinusService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                case SerinusService.STATE_CONNECTED:
                    setTitle(getString(R.string.title_connected)+":" + mConnectedDeviceName);
                    
                    // Sleeps on the main thread for 180 ms before the first screen request, so the
                    // UI is blocked for that time on every connect.
                    SystemClock.sleep(180);
                    // Start to get screen
                    try{
                    	// Only exceptions thrown synchronously by GetScreen are caught here; they
                    	// produce a toast and the connection is kept.
                    	mSerinusService.GetScreen();
                    }
                    catch (Exception e){
                    	Toast.makeText(ControlActivity.this, 
                                "Can't get screen from Serinus Analyser", Toast.LENGTH_LONG).show();
                    }
                    
                    break;
                case SerinusService.STATE_CONNECTING:
                    setTitle(R.string.title_connecting);
                    break;
                case SerinusService.STATE_NONE:
                    setTitle(R.string.title_not_connected);
                    break;
                }
                break;
            case MESSAGE_READ:
	           	// msg.obj must hold a Packet. arg2 values other than the two listed are ignored.
	           	Packet rPacket = (Packet) msg.obj;
	           	// arg2 identifies the request: an error reports a failed screen request, a screen
	           	// reply carries screen data.
	           	switch(msg.arg2) {
	           	case Packet.COMMAND_CommunicationError:
	           		Toast.makeText(ControlActivity.this, 
	           				"GetScreen Error", Toast.LENGTH_LONG).show();
	           		break;
	           	case Packet.COMMAND_GetScreen:
	           		// Screen data: draw the received lines
	           		DrawLine(rPacket);
	           		break;
	           	}
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "Connected to "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            // Only a GetScreen timeout is handled: it shows a toast and finishes the activity, and
            // onDestroy then stops the service. Timeouts for other commands are ignored.
            case MESSAGE_TIMEOUT:
            	switch(msg.arg1){
            	case Packet.COMMAND_GetScreen:
            		Toast.makeText(ControlActivity.this, "Communication Timed Out", Toast.LENGTH_LONG).show();
            		finish();
            		break;
            	}
            	break;
            }
        }
    };
    
    @Override
	public void onClick(View view) {
		// Each arrow and numpad id from all three layouts maps to one character: '<', '>', '^',
		// 'v', the digits, '.', and '#' for the sign key. Ids not listed do nothing. The service
		// is used without a null check, so this relies on onResume having created or reattached
		// it.
		switch(view.getId()){
    	case R.id.button_left_landscape:	
		case R.id.button_left_portrait:
		case R.id.button_left_small:
			mSerinusService.SendKey('<');
			break;
		case R.id.button_right_landscape:	
		case R.id.button_right_portrait:
		case R.id.button_right_small:
			mSerinusService.SendKey('>');
			break;
		case R.id.button_up_landscape:	
		case R.id.button_up_portrait:
		case R.id.button_up_small:
			mSerinusService.SendKey('^');
			break;
		case R.id.button_down_landscape:	
		case R.id.button_down_portrait:
		case R.id.button_down_small:
			mSerinusService.SendKey('v');
			break;
		case R.id.button_numpad_1_landscape:
		case R.id.button_numpad_1_portrait:
		case R.id.button_numpad_1_small:
			mSerinusService.SendKey('1');
			break;
		case R.id.button_numpad_2_landscape:
		case R.id.button_numpad_2_portrait:
		case R.id.button_numpad_2_small:
			mSerinusService.SendKey('2');
			break;
		case R.id.button_numpad_3_landscape:
		case R.id.button_numpad_3_portrait:
		case R.id.button_numpad_3_small:
			mSerinusService.SendKey('3');
			break;
		case R.id.button_numpad_4_landscape:
		case R.id.button_numpad_4_portrait:
		case R.id.button_numpad_4_small:
			mSerinusService.SendKey('4');
			break;
		case R.id.button_numpad_5_landscape:
		case R.id.button_numpad_5_portrait:
		case R.id.button_numpad_5_small:
			mSerinusService.SendKey('5');
			break;
		case R.id.button_numpad_6_landscape:
		case R.id.button_numpad_6_portrait:
		case R.id.button_numpad_6_small:
			mSerinusService.SendKey('6');
			break;
		case R.id.button_numpad_7_landscape:
		case R.id.button_numpad_7_portrait:
		case R.id.button_numpad_7_small:
			mSerinusService.SendKey('7');
			break;
		case R.id.button_numpad_8_landscape:
		case R.id.button_numpad_8_portrait:
		case R.id.button_numpad_8_small:
			mSerinusService.SendKey('8');
			break;
		case R.id.button_numpad_9_landscape:
		case R.id.button_numpad_9_portrait:
		case R.id.button_numpad_9_small:
			mSerinusService.SendKey('9');
			break;
		case R.id.button_numpad_dot_landscape:
		case R.id.button_numpad_dot_portrait:
		case R.id.button_numpad_dot_small:
			mSerinusService.SendKey('.');
			break;
		case R.id.button_numpad_0_landscape:
		case R.id.button_numpad_0_portrait:
		case R.id.button_numpad_0_small:
			mSerinusService.SendKey('0');
			break;			
		case R.id.button_numpad_sign_landscape:
		case R.id.button_numpad_sign_portrait:
		case R.id.button_numpad_sign_small:
			mSerinusService.SendKey('#');
			break;				
		}
    }
    /**
     * Replaces the whole content view, so every view field is fetched again and every listener
     * re-attached. Handing bitScreen to the new ImageView keeps the mirrored picture across
     * rotations and layout changes.
     */
    private void setLayoutOnOrientation(){
        // Each layout starts with the keypad shown in portrait only.
        isKeyboardShowed = !IS_SMALL_SCREEN && !mIsLandscape;
		// Get Width & Height of the screen
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Uses whatever mTitleBarHeight holds at this moment, which is 0 until the posted runnable
        // from getTitleBarHeight has run.
        mScreenHeight = metrics.heightPixels - mTitleBarHeight; 
        mScreenWidth = metrics.widthPixels;
    	
        if(IS_SMALL_SCREEN){
    		setContentView(R.layout.screen_small);
            mNumPad = (TableLayout)findViewById(R.id.numpad_small);
            // Zero height together with GONE keeps the numpad out of the small layout until
            // showNumPad gives it mScreenWidth/5.
            mNumPad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            mNumPad.setVisibility(View.GONE);
           
            mLeftButton = (Button)findViewById(R.id.button_left_small);
            mRightButton = (Button)findViewById(R.id.button_right_small);
            mUpButton = (Button)findViewById(R.id.button_up_small);
            mDownButton = (Button)findViewById(R.id.button_down_small);
            mLeftButton.setOnClickListener(this);
            mRightButton.setOnClickListener(this);
            mUpButton.setOnClickListener(this);
            mDownButton.setOnClickListener(this);
            
            mNumPad1 = (Button)findViewById(R.id.button_numpad_1_small);
            mNumPad2 = (Button)findViewById(R.id.button_numpad_2_small);
            mNumPad3 = (Button)findViewById(R.id.button_numpad_3_small);
            mNumPad4 = (Button)findViewById(R.id.button_numpad_4_small);
            mNumPad5 = (Button)findViewById(R.id.button_numpad_5_small);
            mNumPad6 = (Button)findViewById(R.id.button_numpad_6_small);
            mNumPad7 = (Button)findViewById(R.id.button_numpad_7_small);
            mNumPad8 = (Button)findViewById(R.id.button_numpad_8_small);
            mNumPad9 = (Button)findViewById(R.id.button_numpad_9_small);
            mNumPad0 = (Button)findViewById(R.id.button_numpad_0_small);
            mNumPadDot = (Button)findViewById(R.id.button_numpad_dot_small);
            mNumPadSign = (Button)findViewById(R.id.button_numpad_sign_small);
            Button[] mNumPadList = { mNumPad0, mNumPad1, mNumPad2, mNumPad3,
    				mNumPad4, mNumPad5, mNumPad6, mNumPad7,
    				mNumPad8, mNumPad9, mNumPadDot, mNumPadSign};
            
    		for (Button b : mNumPadList) {
    			// Only the small layout makes the numpad backgrounds about 18% opaque; the other
    			// layouts leave them as inflated.
    			b.getBackground().setAlpha(45);  // 0 = transparent; 255 = opaque
    			b.setOnClickListener(this);
    		}
            
            RelativeLayout screen = (RelativeLayout)findViewById(R.id.screen_small);
            changeLayout(screen, mScreenWidth, mScreenHeight);
            ImageView image = (ImageView)findViewById(R.id.imageView_screen_small);
            image.setImageBitmap(bitScreen);
    	}
        else if(mIsLandscape){
            setContentView(R.layout.screen_landscape);
            mDeviceList = (ListView)findViewById(R.id.device_list_landscape);
            mDeviceList.setAdapter(this.mDeviceListAdapter);
            // The landscape list starts hidden; showDeviceList, reached by a left-half swipe,
            // reveals it.
            mDeviceList.setVisibility(View.GONE);
            mDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    			@Override
    			public void onItemClick(AdapterView<?> arg0, View v,
    					int arg2, long arg3) {
    				// The device address is the last 17 characters of the entry
    				String info = ((TextView) v).getText().toString();
    				// Each entry must be at least 17 characters long, the length of a
    				// colon-separated Bluetooth address, or substring throws.
    				String address = info.substring(info.length() - 17);
    				
    				mConnectedDeviceAddress = address;
    				if (mSerinusService!=null){
						// The old connection is stopped before setupControl overwrites the static
						// service with a new one for the chosen address.
						mSerinusService.stop(); 
					}
					setupControl();
    			}
            });
            mNumPad = (TableLayout)findViewById(R.id.numpad_landscape);
            mNumPad.setVisibility(View.GONE);

            mLeftButton = (Button)findViewById(R.id.button_left_landscape);
            mRightButton = (Button)findViewById(R.id.button_right_landscape);
            mUpButton = (Button)findViewById(R.id.button_up_landscape);
            mDownButton = (Button)findViewById(R.id.button_down_landscape);
            // Only the up and down buttons get the touch listener, so in landscape swipes are
            // detected over those two; they also receive the click listener in the loop below.
            mUpButton.setOnTouchListener(this);
            mDownButton.setOnTouchListener(this);

            mNumPad1 = (Button)findViewById(R.id.button_numpad_1_landscape);
            mNumPad2 = (Button)findViewById(R.id.button_numpad_2_landscape);
            mNumPad3 = (Button)findViewById(R.id.button_numpad_3_landscape);
            mNumPad4 = (Button)findViewById(R.id.button_numpad_4_landscape);
            mNumPad5 = (Button)findViewById(R.id.button_numpad_5_landscape);
            mNumPad6 = (Button)findViewById(R.id.button_numpad_6_landscape);
            mNumPad7 = (Button)findViewById(R.id.button_numpad_7_landscape);
            mNumPad8 = (Button)findViewById(R.id.button_numpad_8_landscape);
            mNumPad9 = (Button)findViewById(R.id.button_numpad_9_landscape);
            mNumPad0 = (Button)findViewById(R.id.button_numpad_0_landscape);
            mNumPadDot = (Button)findViewById(R.id.button_numpad_dot_landscape);
            mNumPadSign = (Button)findViewById(R.id.button_numpad_sign_landscape);
            Button[] mNumPadList = { mNumPad0, mNumPad1, mNumPad2, mNumPad3,
    				mNumPad4, mNumPad5, mNumPad6, mNumPad7,
    				mNumPad8, mNumPad9, mNumPadDot, mNumPadSign, mLeftButton, mRightButton, mUpButton, mDownButton};
            
    		for (Button b : mNumPadList) {
    			b.setOnClickListener(this);
    		}
            
            RelativeLayout screen = (RelativeLayout)findViewById(R.id.screen_landscape);
            screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            changeLayout(screen, mScreenWidth, mScreenHeight);
            ImageView image = (ImageView)findViewById(R.id.imageView_screen_landscape);
            image.setImageBitmap(bitScreen);
            
        }
        else{
            setContentView(R.layout.screen_portrait);
            TextView deviceListTitle = (TextView)findViewById(R.id.device_list_title_portrait);
            // Text size scales with width, e.g. an 800 px width gives size 40.
            deviceListTitle.setTextSize(mScreenWidth/20);
            mDeviceList = (ListView)findViewById(R.id.device_list_portrait);
            mDeviceList.setAdapter(this.mDeviceListAdapter);
            mDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    			@Override
    			public void onItemClick(AdapterView<?> arg0, View v,
    					int arg2, long arg3) {
    				// The device address is the last 17 characters of the entry
    				String info = ((TextView) v).getText().toString();
    				String address = info.substring(info.length() - 17);
    				
    				mConnectedDeviceAddress = address;
    				if (mSerinusService!=null){
						mSerinusService.stop(); 
					}
					setupControl();
    			}
            });
            
            Button showNumPad = (Button)findViewById(R.id.button_show_numpad_portrait);
            showNumPad.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The "show numpad" button hides the device list, and in portrait hiding the
					// list is what brings the numpad back.
					hideDeviceList();
				}
			});
            LinearLayout deviceListLayout = (LinearLayout)findViewById(R.id.device_list_layout_portrait);
            // Portrait starts with the list hidden and the numpad visible, which matches
            // isKeyboardShowed being true.
            deviceListLayout.setVisibility(View.GONE);
            
            mNumPad = (TableLayout)findViewById(R.id.numpad_portrait);
            
            mLeftButton = (Button)findViewById(R.id.button_left_portrait);
            mRightButton = (Button)findViewById(R.id.button_right_portrait);
            mUpButton = (Button)findViewById(R.id.button_up_portrait);
            mDownButton = (Button)findViewById(R.id.button_down_portrait);
            
            mNumPad1 = (Button)findViewById(R.id.button_numpad_1_portrait);
            mNumPad2 = (Button)findViewById(R.id.button_numpad_2_portrait);
            mNumPad3 = (Button)findViewById(R.id.button_numpad_3_portrait);
            mNumPad4 = (Button)findViewById(R.id.button_numpad_4_portrait);
            mNumPad5 = (Button)findViewById(R.id.button_numpad_5_portrait);
            mNumPad6 = (Button)findViewById(R.id.button_numpad_6_portrait);
            mNumPad7 = (Button)findViewById(R.id.button_numpad_7_portrait);
            mNumPad8 = (Button)findViewById(R.id.button_numpad_8_portrait);
            mNumPad9 = (Button)findViewById(R.id.button_numpad_9_portrait);
            mNumPad0 = (Button)findViewById(R.id.button_numpad_0_portrait);
            mNumPadDot = (Button)findViewById(R.id.button_numpad_dot_portrait);
            mNumPadSign = (Button)findViewById(R.id.button_numpad_sign_portrait);
            Button[] mNumPadList = { mNumPad0, mNumPad1, mNumPad2, mNumPad3,
    				mNumPad4, mNumPad5, mNumPad6, mNumPad7,
    				mNumPad8, mNumPad9, mNumPadDot, mNumPadSign, mLeftButton, mRightButton, mUpButton, mDownButton};
    		for (Button b : mNumPadList) {
    			b.setOnClickListener(this);
    		}           
            
            
            Button showDeviceList = (Button)findViewById(R.id.button_show_device_list_portrait);
            showDeviceList.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDeviceList();
				}
			});
            
        	RelativeLayout screen = (RelativeLayout)findViewById(R.id.screen_portrait);
        	// The mirror gets half the usable height, and changeLayout fits the 1.875 rectangle
        	// inside that half.
        	screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mScreenHeight/2));
        	changeLayout(screen, mScreenWidth, mScreenHeight/2);
        	
        	ImageView image = (ImageView)findViewById(R.id.imageView_screen_portrait);
            image.setImageBitmap(bitScreen);
        }
    }
    /**
     * In landscape the list takes a quarter of the width and the mirror the rest, e.g. 1280 gives
     * a 320 px list and a 960 px screen, and the numpad is hidden. In portrait the list replaces
     * the numpad.
     */
    private void showDeviceList(){
    	if(isLandscape()){
        	mDeviceList = (ListView)findViewById(R.id.device_list_landscape);
            mDeviceList.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth/4, LinearLayout.LayoutParams.MATCH_PARENT));
            mDeviceList.setVisibility(View.VISIBLE);
            
            mNumPad = (TableLayout)findViewById(R.id.numpad_landscape);
            mNumPad.setVisibility(View.GONE);

            
            RelativeLayout screen = (RelativeLayout)findViewById(R.id.screen_landscape);
            screen.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth-mScreenWidth/4, LinearLayout.LayoutParams.MATCH_PARENT));
            changeLayout(screen, mScreenWidth-mScreenWidth/4, mScreenHeight);
    	}
    	else{
    		LinearLayout deviceList = (LinearLayout)findViewById(R.id.device_list_layout_portrait);
    		deviceList.setVisibility(View.VISIBLE);
    		
    		mNumPad = (TableLayout)findViewById(R.id.numpad_portrait);
            mNumPad.setVisibility(View.GONE);

            Button mShow = (Button)findViewById(R.id.button_show_device_list_portrait);
            // The show-list button is hidden while the list is visible; hideDeviceList shows it
            // again.
            mShow.setVisibility(View.GONE);

    	}
    	// Either way the keypad is now hidden.
    	isKeyboardShowed = false;
    }
    /**
     * In landscape this only restores the full-width mirror and leaves the numpad and
     * isKeyboardShowed untouched. In portrait it brings the numpad back and sets the flag.
     */
    private void hideDeviceList(){
    	if(isLandscape()){
        	mDeviceList = (ListView)findViewById(R.id.device_list_landscape);
            mDeviceList.setVisibility(View.GONE);
           
            
            RelativeLayout screen = (RelativeLayout)findViewById(R.id.screen_landscape);
            screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            changeLayout(screen, mScreenWidth, mScreenHeight);
    	}
    	else{
    		LinearLayout deviceList = (LinearLayout)findViewById(R.id.device_list_layout_portrait);
    		deviceList.setVisibility(View.GONE);
    		
    		mNumPad = (TableLayout)findViewById(R.id.numpad_portrait);
            mNumPad.setVisibility(View.VISIBLE);
            
            Button mShow = (Button)findViewById(R.id.button_show_device_list_portrait);
            mShow.setVisibility(View.VISIBLE);
            isKeyboardShowed = true;
    	}
    }
    /**
     * Callers use this only in landscape (the menu checks isLandscape, the swipe checks
     * mIsLandscape), which is why the non-small branch uses landscape ids only.
     */
    private void showNumPad(){
    	if(IS_SMALL_SCREEN){
            mNumPad = (TableLayout)findViewById(R.id.numpad_small);
            // E.g. mScreenWidth 800 gives a 160 px numpad, and the mirror area keeps mScreenHeight
            // minus 160.
            mNumPad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mScreenWidth/5));
            mNumPad.setVisibility(View.VISIBLE);
           
            RelativeLayout screen = (RelativeLayout)findViewById(R.id.screen_small);
            screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mScreenHeight-mScreenWidth/5));
            changeLayout(screen, mScreenWidth, mScreenHeight-mScreenWidth/5);
    	}
    	else{
    		mDeviceList = (ListView)findViewById(R.id.device_list_landscape);
            mDeviceList.setVisibility(View.GONE);
            
            mNumPad = (TableLayout)findViewById(R.id.numpad_landscape);
            mNumPad.setVisibility(View.VISIBLE);
            
            RelativeLayout screen = (RelativeLayout)findViewById(R.id.screen_landscape);
            // The numpad takes the remaining quarter of the width, the same split that
            // showDeviceList uses.
            screen.setLayoutParams(new LinearLayout.LayoutParams(mScreenWidth-mScreenWidth/4, LinearLayout.LayoutParams.MATCH_PARENT));
            changeLayout(screen, mScreenWidth-mScreenWidth/4, mScreenHeight);
    	}
    }
    private void hideNumPad(){
    	if(IS_SMALL_SCREEN){
            mNumPad = (TableLayout)findViewById(R.id.numpad_small);
            mNumPad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            // The small layout uses INVISIBLE with zero height here, while the initial setup and
            // the other layouts use GONE.
            mNumPad.setVisibility(View.INVISIBLE);
           
            RelativeLayout screen = (RelativeLayout)findViewById(R.id.screen_small);
            screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            changeLayout(screen, mScreenWidth, mScreenHeight);
    	}
    	else{
    		mNumPad = (TableLayout)findViewById(R.id.numpad_landscape);
            mNumPad.setVisibility(View.GONE);
            
            RelativeLayout screen = (RelativeLayout)findViewById(R.id.screen_landscape);
            screen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            changeLayout(screen, mScreenWidth, mScreenHeight);
    	}
    }
    /**
     * Builds a new service bound to mHandler and starts connecting; progress returns as
     * MESSAGE_STATE_CHANGE messages. BluetoothAdapter.getRemoteDevice throws
     * IllegalArgumentException for an address that is not well formed.
     */
    private void setupControl(){
		// Get the BluetoothDevice object
		mDevice = mBtAdapter.getRemoteDevice(mConnectedDeviceAddress);
		// Initialize the SerinusService to perform bluetooth connections
		mSerinusService = new SerinusService(this, mHandler);
		// Attempt to connect to the device
		mSerinusService.connect(mDevice);
    }
    /**
     * Each packet carries one 8-pixel-tall block: data[0] minus 16 is the block index, and up to
     * 240 following bytes each give 8 pixels, least significant bit first. For example, data[0] of
     * 18 gives block 2 and linum 16, so rows 16 to 23 are rewritten. Values of data[0] from 16 to
     * 31 give linum 0 to 120, and anything else is dropped.
     */
    private void DrawLine(Packet rPacket){
		byte data[] = rPacket.getData();
		if(data == null || data.length < 1)
			return;
		// The first byte holds the row block number, offset by 16
		int linum = ((data[0]&0xFF)-16)*8;
		if(linum < 0 || linum > SERINUS_HEIGHT-8)
			return;
		// Java zero-initializes the array, so when a packet has fewer than 240 data bytes the
		// remaining entries stay 0.
		int[] lines = new int[SERINUS_WIDTH*8];
		int dataEnd = Math.min(data.length, SERINUS_WIDTH+1);
		for(int x=1;x<dataEnd;x++){
			int bitmask=1;
			for(int y = 0; y<8;y++){
				if((data[x]&bitmask)==bitmask){
					// Bit y of byte x is stored at index (x-1)*8+y, e.g. bit 3 of data[2] goes to
					// index 11.
					lines[(x-1)*8+(y)] = COLOR_FOREGROUND;
				}
				else{
					lines[(x-1)*8+(y)] = COLOR_BACKGROUND;
				}
				bitmask<<=1;
			}
		}
		// Copies 240×8 values from lines with a row stride of 240 into the bitmap, starting at row
		// linum.
		bitScreen.setPixels(lines, 0, SERINUS_WIDTH, 0, linum, SERINUS_WIDTH, 8);
		// Mark the next row as the refresh position while there is room below
		if(linum<SERINUS_HEIGHT-8)
			bitScreen.setPixels(REFRESH_LINE, 0, SERINUS_WIDTH, 0, linum+8, SERINUS_WIDTH, 1);
		
		// Chooses the ImageView of the current layout. Any exception, such as that view being
		// absent, is ignored; bitScreen has already been updated and is shown the next time a
		// layout attaches it.
		if(isLandscape()){
			try{
				ImageView image = null;
				if(IS_SMALL_SCREEN)
					image = (ImageView)findViewById(R.id.imageView_screen_small);
				else
					image = (ImageView)findViewById(R.id.imageView_screen_landscape);
				image.setImageBitmap(bitScreen);
			}
			catch(Exception ex){
				
			}
			}
		else{
			try{
				ImageView image = (ImageView)findViewById(R.id.imageView_screen_portrait);

				image.setImageBitmap(bitScreen);
			}
			catch(Exception ex){
				
			}
		}
    }
    /**
     * Gives access to the shared service instance; it is null before the first setupControl and
     * after onDestroy.
     */
    public static SerinusService getService(){
    	return mSerinusService;
    }

	private MyGestureListener mGestureListener = new MyGestureListener();
	/**
	 * Built in field initializers, so the listener exists before any layout is set; changeLayout
	 * later gives it the screen size.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(mGestureListener);
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returns the detector's result, so whether this touch is consumed depends on the gesture
		// listener.
		return mGestureDetector.onTouchEvent(event);
	}
	/**
	 * Acts only on the three screen containers. It fits a 1.875-ratio rectangle into w×h and lays
	 * the arrow buttons over it: up fills the top 50%, down the next 35%, and left and right split
	 * the bottom 15% in halves. The numpad keys are then sized from w.
	 */
	private void changeLayout(View v,int w, int h){
		if(v.getId()==R.id.screen_landscape||v.getId()==R.id.screen_portrait||v.getId()==R.id.screen_small){
			ViewGroup.LayoutParams lp;
			double height=h, width = w;
	    	double upButtonMarginTop, upButtonMarginLeft;
	    	
	    	// Narrow area: the height shrinks and the rectangle is centered vertically. E.g.
	    	// w=720, h=600 gives 1.2 < 1.875, so height becomes 384 and the offset (600-384)/2 =
	    	// 108; up is 192 tall, down 134, and left and right are each 57 tall and 360 wide.
	    	if (width/height < SERINUS_ASPECT_RATIO){
	    		height = width/SERINUS_ASPECT_RATIO;
	    		upButtonMarginTop = (h-height)/2;
		    	lp = mLeftButton.getLayoutParams();
		    	lp.height = (int)(0.15*height);
	    		lp.width = (int)(width/2.0);
	    		mLeftButton.setLayoutParams(lp);
	    		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mLeftButton.getLayoutParams();
	            // In the narrow case left and right take the centering offset as a bottom margin,
	            // while up takes it as a top margin.
	            mlp.setMargins(0, 0, 0, (int)upButtonMarginTop);
	            mLeftButton.setLayoutParams(mlp);
	            
	            lp = mRightButton.getLayoutParams();
		    	lp.height = (int)(0.15*height);
	    		lp.width = (int)(width/2.0);
	    		mRightButton.setLayoutParams(lp);
	    		ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams)mRightButton.getLayoutParams();
	            mlp1.setMargins(0, 0, 0, (int)upButtonMarginTop);
	            mRightButton.setLayoutParams(mlp1);
	            
		    	lp = mUpButton.getLayoutParams();
		    	lp.height = (int)(0.50*height);
	    		lp.width = (int)width;
	            mUpButton.setLayoutParams(lp);
	            ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams)mUpButton.getLayoutParams();
	            mlp2.setMargins(0, (int)upButtonMarginTop, 0, 0);
	            mUpButton.setLayoutParams(mlp2);
	            
		    	lp = mDownButton.getLayoutParams();
		    	lp.height = (int)(0.35*height);
	    		lp.width = (int)width;
	            mDownButton.setLayoutParams(lp);
	            ViewGroup.MarginLayoutParams mlp3 = (ViewGroup.MarginLayoutParams)mDownButton.getLayoutParams();
	            // Down's top margin is the up height plus the offset, which places it directly
	            // below up.
	            mlp3.setMargins(0,(int)(0.50*height)+(int)upButtonMarginTop, 0, 0);
	            mDownButton.setLayoutParams(mlp3);
	    	}
	    	else{
	    		// Wide area: the width shrinks and the rectangle is centered horizontally. E.g.
	    		// w=1280, h=600 gives 2.13, so width becomes 1125 and the side offset 77; up is
	    		// 300 tall, down 210, and left and right are each 90 tall and 562 wide.
	    		width = height*SERINUS_ASPECT_RATIO;
	    		upButtonMarginLeft = (w-width)/2;
		    	lp = mLeftButton.getLayoutParams();
		    	lp.height = (int)(0.15*height);
	    		lp.width = (int)(width/2.0);
	    		mLeftButton.setLayoutParams(lp);
	    		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)mLeftButton.getLayoutParams();
	            mlp.setMargins((int)upButtonMarginLeft, 0, 0, 0);
	            mLeftButton.setLayoutParams(mlp);
	            
	            lp = mRightButton.getLayoutParams();
		    	lp.height = (int)(0.15*height);
	    		lp.width = (int)(width/2.0);
	    		mRightButton.setLayoutParams(lp);
	    		ViewGroup.MarginLayoutParams mlp1 = (ViewGroup.MarginLayoutParams)mRightButton.getLayoutParams();
	            mlp1.setMargins(0, 0, (int)upButtonMarginLeft, 0);
	            mRightButton.setLayoutParams(mlp1);
	            
		    	lp = mUpButton.getLayoutParams();
		    	lp.height = (int)(0.50*height);
	    		lp.width = (int)width;
	            mUpButton.setLayoutParams(lp);
	            ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams)mUpButton.getLayoutParams();
	            mlp2.setMargins((int)upButtonMarginLeft, 0, (int)upButtonMarginLeft, 0);
	            mUpButton.setLayoutParams(mlp2);
	            
		    	lp = mDownButton.getLayoutParams();
		    	lp.height = (int)(0.35*height);
	    		lp.width = (int)width;
	            mDownButton.setLayoutParams(lp);
	            ViewGroup.MarginLayoutParams mlp3 = (ViewGroup.MarginLayoutParams)mDownButton.getLayoutParams();
	            mlp3.setMargins((int)upButtonMarginLeft,(int)(0.50*height), (int)upButtonMarginLeft, 0);
	            mDownButton.setLayoutParams(mlp3);
	    	}
	    	Button[] mNumPadList = { mNumPad0, mNumPad1, mNumPad2, mNumPad3,
	        		mNumPad4, mNumPad5, mNumPad6, mNumPad7,
	        		mNumPad8, mNumPad9, mNumPadDot, mNumPadSign};  
	        	for (Button b : mNumPadList) {
	        		
	        		lp = b.getLayoutParams();
	        		// Keys are w/6 tall in portrait and w/10 in landscape, and w/10 wide only in
	        		// large-screen landscape, otherwise w/6. E.g. w=960 in large landscape gives
	        		// 96×96 keys with text size 48.
	        		if(!isLandscape())
	        			lp.height = w/6;
	        		else
	        			lp.height = w/10;
	        		if(!IS_SMALL_SCREEN && isLandscape())
	        			lp.width = w/10;
	        		else	        			
	        			lp.width = w/6;
	        		b.setTextSize(w/20);
	        		b.setLayoutParams(lp);
	        	}
	        // The listener receives the full usable screen size, not the w and h of this
	        // container.
	        mGestureListener.setHeight(mScreenHeight);
			mGestureListener.setWidth(mScreenWidth);
		}
	}
	/**
	 * Maps the four swipes to panel changes: left-half swipes show or hide the device list except
	 * on small screens, and right-half swipes toggle the numpad in landscape or the device list in
	 * portrait.
	 */
	private class MyGestureListener extends SerinusGestureListener {
		@Override
		public void onSwipeLeftToRightOnLeftScreen() {
			// The small layout has no device list, so left-half swipes are ignored there.
			if(!IS_SMALL_SCREEN){
				showDeviceList();
			}
		}

		@Override
		public void onSwipeRightToLeftOnLeftScreen() {
			if(!IS_SMALL_SCREEN){
				hideDeviceList();
			}
		}

		@Override
		public void onSwipeLeftToRightOnRightScreen() {
			// Right-half swipes set isKeyboardShowed here, and showDeviceList and hideDeviceList
			// set it for the others, so the menu title follows them.
			if(mIsLandscape){
				hideNumPad();
				isKeyboardShowed = false;
			}
			else
				showDeviceList();
		}

		@Override
		public void onSwipeRightToLeftOnRightScreen() {
			// Mirrors the left-to-right case: in landscape the numpad opens and the flag is set,
			// and in portrait the list closes, which itself sets the flag.
			if(mIsLandscape){
				showNumPad();
				isKeyboardShowed = true;
			}
			else
				hideDeviceList();
		}
	}
	
}
