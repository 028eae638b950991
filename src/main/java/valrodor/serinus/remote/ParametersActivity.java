/*
 * Fetches an instrument's firmware version, type, creation time and parameter values over a
 * Bluetooth service, shows them as one text report, and can save that report to a file or send it
 * by email. onCreate takes the service from ControlActivity, points it at this activity's Handler
 * and calls getParameters, which clears the panel, shows a progress dialog and asks the service to
 * start the transfer. Replies come back through mHandler, which picks a formatter by command code;
 * each formatter appends lines to mContent. FILENAME starts as the device name and addCreatedTime
 * adds a date suffix; the save and email menu items reuse it. Cancelling the progress dialog, for
 * whatever reason, tells the service to stop the transfer.
 */
package valrodor.serinus.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ParametersActivity extends Activity{

	/**
	 * Shown by getParameters; its cancel listener calls GetParametersStop, so every cancel (back
	 * press, the closing 15-byte packet, or a lost connection) also stops the transfer on the
	 * service.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * The panel text is the whole report: each formatter appends to it, and the save and email
	 * actions write out exactly what it shows.
	 */
	TextView mContent;
	SharedPreferences preferences;
	
	// Key names received from the SerinusService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    
    /**
     * Indexed by month number minus one in addCreatedTime.
     */
    public static final String[] MONTH = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * The position in this array is the parameter ID sent by the instrument, so inserting or
     * removing an entry renames every later ID; IDs at or beyond the length fall back to the last
     * entry.
     */
    public static final String[] PARAMETERS = {
    	"Sample/Cal Valve",
    	"Cal/Zero Valve",
    	"Internal Span Valve",
    	"Spare Valve 1",
    	"Spare Valve 2",
    	"Spare Valve 3",
    	"Spare Valve 4",
    	"NOx Measure Valve",
    	"NOx Bypass Valve",
    	"NOx Backgnd Valve",
    	"Valve Sequencing",
    	"LCD Contrast POT",
    	"SO2 REF ZERO POT",
    	"CO MEASURE GAIN POT",
    	"CO SIGNAL GAIN POT",
    	"CO TEST MEASURE POT",
    	"PMT HIGH VOLT. POT",
    	"SO2 LAMP ADJ POT",
    	"O3 LAMP ADJ POT",
    	"O3 ZERO COARSE POT",
    	"O3 ZERO FINE POT",
    	"PMT FAN POT",
    	"REAR FAN POT",
    	"PUMP FINE POT",
    	"PUMP COARSE POT",
    	"Analogue input 0",
    	"Analogue input 1",
    	"Analogue input 2",
    	"Analogue input 3",
    	"Analogue input 4",
    	"Analogue input 5",
    	"Analogue input 6",
    	"Analogue input 7",
    	"Analogue input 8",
    	"Analogue input 9",
    	"Analogue input 10",
    	"Analogue input 11",
    	"Analogue input 12",
    	"Analogue input 13",
    	"Analogue input 14",
    	"Analogue input 15",
    	"CO ZERO COARSE POT",
    	"CO ZERO FINE POT",
    	"SO2 SIGNAL GAIN POT",
    	"SO2 REF. GAIN POT",
    	"SO2_SIGNAL ZERO POT",
    	"O3 SIGNAL GAIN POT",
    	"Test Signal POT",
    	"NOX SIGNAL GAIN POT",
    	"PGA Gain",
    	"Gas 1 Conc.",
    	"Gas 2 Conc.",
    	"Gas 3 Conc.",
    	"Gas 1 Avg.",
    	"Gas 2 Avg.",
    	"Gas 3 Avg.",
    	"Instrument Gain",
    	"Main Gas ID",
    	"Aux Gas ID",
    	"Decimal Places",
    	"Noise",
    	"Gas 1 Offset",
    	"Gas 3 Offset",
    	"Flow Temperature",
    	"Lamp Current",
    	"Digital Supply",
    	"Conc. Voltage",
    	"High Voltage",
    	"Ozonator",
    	"Control Loop",
    	"Diagnostic  Mode",
    	"Gas Flow",
    	"Gas Pressure",
    	"Ambient Pressure",
    	"12V Supply",
    	"Cell Temperature",
    	"Conv. Temperature",
    	"Chassis Temperature",
    	"Manifold Temp.",
    	"Cooler Temperature",
    	"Mirror Temperature",
    	"Lamp Temperature",
    	"O3 Lamp Temperature",
    	"Instrument Status",
    	"Reference Voltage",
    	"Calibration State",
    	"Primary Raw Conc.",
    	"Secondary Raw Conc.",
    	"S40 Backgnd Conc.",
    	"Cal. Pressure",
    	"Conv. Efficiency",
    	"Multidrop Baud Rate",
    	"Analog Range Gas 1",
    	"Analog Range Gas 2",
    	"Analog Range Gas 3",
    	"Output Type Gas 1",
    	"Output Type Gas 2",
    	"Output Type Gas 3",
    	"Anlg Ofst/Rng Gas1",
    	"Anlg Ofst/Rng Gas2",
    	"Anlg Ofst/Rng Gas3",
    	"F/Scale Volt Gas 1",
    	"F/Scale Volt Gas 2",
    	"F/Scale Volt Gas 3",
    	"Z Adj Volt Gas 1",
    	"Z Adj Volt Gas 2",
    	"Z Adj Volt Gas 3",
    	"Negative 10V Supply",
    	"50 Pin IO ANIN1",
    	"50 Pin IO ANIN2",
    	"Instrument State",
    	"CO Lin. Factor A",
    	"CO Lin. Factor B",
    	"CO Lin. Factor C",
    	"CO Lin. Factor D",
    	"CO Lin. Factor E",
    	"Instrument Units",
    	"Backgnd Meas. Time",
    	"Sample Fill Time",
    	"Sample Measure Time",
    	"Aux Measure Time",
    	"Aux Smpl. Fill Time",
    	"Backgnd Fill Time",
    	"Zero Fill Time",
    	"Zero Measure Time",
    	"Span Fill Time",
    	"Span Measure Time",
    	"Span Purge Time",
    	"Backgnd Pause Time",
    	"Bkgnd Intrleav Fact",
    	"Cal. Pressure 2",
    	"AUX Instrument Gain",
    	"Background voltage",
    	"AUX Backgnd Voltage",
    	"O3 Generator Output",
    	"O3 Generator On/Off",
    	"Calibration Point 1",
    	"Calibration Point 2",
    	"Calibration Point 3",
    	"Calibration Point 4",
    	"Calibration Point 5",
    	"O3 Pump Flow Set-P",
    	"O3 Pump Flow Act.",
    	"Set Lamp Current",
    	"Lamp Current",
    	"Cycle Time",
    	"CO COOLER POT",
    	"CO SOURCE POT",
    	"CO MEASURE TEST POT",
    	"CO REF. TEST POT",
    	"REF_AVERAGE",
    	"PTF Gain 0",
    	"PTF Gain 1",
    	"Inst. Cell Pressure",
    	"Manifold Pressure",
    	"Cell Press. (gas1)",
    	"Cell Press. (gas2)",
    	"Cell Press. (Bgnd)",
    	"Reserved",
    	"Reserved",
    	"Valve States",
    	"Temperature Units",
    	"Pressure Units",
    	"Averaging Period",
    	"Filter Type",
    	"NO2 Filter enabled",
    	"Backgrnd Interval",
    	"Service (COM1) Baud",
    	"Multidrop      Baud",
    	"Service Protocol",
    	"Multidrop Protocol",
    	"Gas1 Over Range",
    	"Gas2 Over Range",
    	"Gas3 Over Range",
    	"Gas1 Over-Ranging",
    	"Gas2 Over-Ranging",
    	"Gas3 Over-Ranging",
    	"Heater SetPoint",
    	"PMT HV Ctrl POT",
    	"PMT Test LED POT",
    	"Last Power Failure",
    	"Inst Manifld Pres.",
    	"Cell Press. (gas3)",
    	"Gas 4 Conc.",
    	"Gas 5 Conc.",
    	"Gas 4 Avg.",
    	"NH3 Conv.Efficiency",
    	"Cell/Lamp M/S Ratio",
    	"Mirror T. M/S Ratio",
    	"Flow Temp M/S Ratio",
    	"Cooler T. M/S Ratio",
    	"Moly Temp M/S Ratio",
    	"CO Conv T M/S Ratio",
    	"F/Scale Curr Gas 1",
    	"F/Scale Curr Gas 2",
    	"F/Scale Curr Gas 3",
    	"Z Adj Curr Gas 1",
    	"Z Adj Curr Gas 2",
    	"Z Adj Curr Gas 3",
    	"Ext Analog Input 1",
    	"Ext Analog Input 2",
    	"Ext Analog Input 3",
    	"H2S Conv Set Point",
    	"Unknown",
    };
	// Member fields
	private String mConnectedDeviceAddress = null;
	/**
	 * Used in the title bar and as the start of FILENAME for each request.
	 */
	private String mConnectedDeviceName = null;
	private SerinusService mSerinusService = null;
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * Kept so onResume can reconnect to the same instrument when the service has dropped to
	 * STATE_NONE.
	 */
	private BluetoothDevice mDevice = null;
	private final String title = "Get Parameters"; 
	/**
	 * Reset to the device name by getParameters, then extended by addCreatedTime; becomes the
	 * saved file's base name and the email subject.
	 */
	private String FILENAME = "";

	// The Handler that gets information back from the service
    private final Handler mHandler = new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
            // For MESSAGE_READ the service puts the command code in arg2 and the reply Packet in
            // obj; for MESSAGE_STATE_CHANGE the new state is in arg1.
            switch (msg.what) {
            case ControlActivity.MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                case SerinusService.STATE_CONNECTED:
                	
                	setTitle(title + " " + getString(R.string.title_connected)+ ":" + mConnectedDeviceName);
                	Toast.makeText(ParametersActivity.this, getString(R.string.title_connected)+":" + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;

                case SerinusService.STATE_CONNECTING:
                	setTitle(title + " " + getString(R.string.title_connecting) + ":" + mConnectedDeviceName);
                	Toast.makeText(ParametersActivity.this, getString(R.string.title_connecting), Toast.LENGTH_SHORT).show();
                    break;
                    
                case SerinusService.STATE_NONE:
                	// A dialog still showing means a request was in progress, so the panel notes
                	// the transfer ended early; the cancel also triggers the stop listener.
                	if (mProgressDialog.isShowing()) {
                 		mProgressDialog.cancel();
                 		mContent.setText(mContent.getText() + "\nStopped due to connection loss.");
                	 }
                	setTitle(title + " : " + getString(R.string.title_not_connected));
                	Toast.makeText(ParametersActivity.this, getString(R.string.title_not_connected), Toast.LENGTH_SHORT).show();
                	mProgressDialog.cancel();
                    break;
                	
                }
                break;
                
            case ControlActivity.MESSAGE_READ:
            	
            	// msg.obj is cast without a check, so a READ message must always carry a Packet.
            	final Packet rPacket = (Packet) msg.obj;
            	
            	switch(msg.arg2) {
            		case Packet.COMMAND_GetVersion:
            			addVersion(rPacket.getData());
            			break;
            		
            		case Packet.COMMAND_GetInstrumentType:
            			addInstrumentType(rPacket.getData());
            			break;
            			
            		case Packet.COMMAND_ReadSetClock:
            			addCreatedTime(rPacket.getData());
            			break;
            	           			
	            	case Packet.COMMAND_GetIEEEValue:
	            		// A malformed or null payload would otherwise throw inside the Handler;
	            		// the exception is shown as a toast and the message is dropped.
	            		try {
	            			addParameters(rPacket.getData());	
	            		}
	            		catch(Exception ex){
	            			Toast.makeText(ParametersActivity.this, ex.toString(), Toast.LENGTH_SHORT).show();
	            		}
	            		
	            		break;
	            		
	            	case Packet.COMMAND_CommunicationError:
	            		Toast.makeText(ParametersActivity.this, "GetParameters Error", Toast.LENGTH_LONG).show();
	            		break;
            	}
            	
                break;
            
            case ControlActivity.MESSAGE_TOAST:
                // The text travels in the message's Bundle under the TOAST key.
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                        Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    
    // ON CREATE -----------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The Handler must be set on the service before getParameters runs, otherwise the replies
		// would go to the previous activity's Handler.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parameters);
		// Get Intent to extract the device address and name:
		Intent mIntent = getIntent();
		// Both extras must be present; a missing one makes getSerializable return null and
		// toString throws NullPointerException.
		mConnectedDeviceAddress = mIntent.getExtras().getSerializable("device_address").toString();
		mConnectedDeviceName = mIntent.getExtras().getSerializable("device_name").toString();
		// Obtain the BluetoothDevice:
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// getRemoteDevice throws IllegalArgumentException if the stored address is not a valid
		// Bluetooth address.
		mDevice = mBtAdapter.getRemoteDevice(mConnectedDeviceAddress);
        // Get a handle to the application preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Grab the service handle from the Controller Activity
        mSerinusService = ControlActivity.getService();
        // Set the new Handler
        mSerinusService.setHandler(mHandler);
        
		mContent = (TextView) findViewById(R.id.text_parameters);
		mContent.setText("PARAMETER VALUES\n");
		// Set up progress dialog
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				 		mSerinusService.GetParametersStop();
			}
		});
				
		setTitle(title);
		
		// If the service is not connected yet, nothing is requested here; the user can retry from
		// the menu once connected.
		getParameters();
	}

	/**
	 * Called from the Bluetooth listener, adds the received parameter values to the panel.
	 */
	 protected void addParameters (byte[] data) {
		 //data packet : ID + value(IEEE)
		 for(int i = 0; i + 4 < data.length ; ) {
			 // Each record is 5 bytes: a one-byte ID read as 0..255, then a 4-byte float. The loop
			 // runs only while a whole record fits, so a 12-byte payload prints the records at 0
			 // and 5 and drops the last 2 bytes (10 + 4 < 12 is false).
			 int ID = data[i] & 0xFF;
			 // Any ID not less than PARAMETERS.length shows the last name in the array.
			 String name = ID < PARAMETERS.length ? PARAMETERS[ID] : PARAMETERS[PARAMETERS.length - 1];
			 // Columns: ID right-aligned in 3 characters, name left-aligned in 30, value with six
			 // decimals; %f uses the default locale, so the decimal separator can be a comma.
			 String res = String.format( "%3d                %-30s  %-20f", ID, name, getIEEEValue(data[i + 1], data[i + 2], data[i + 3], data[i + 4]) );
			 // Every record re-reads and rewrites the whole panel text, so a long report costs
			 // more with each line.
			 mContent.setText(mContent.getText() + "\n" + res);
			 i += 5;
		 }
		 // A payload of exactly 15 bytes (three records) is taken as the final packet and closes
		 // the dialog, which also stops the service transfer; payloads of other lengths leave the
		 // dialog open.
		 if (data.length == 15)
				mProgressDialog.cancel();
	 }
	 
	 /**
	  * 
	 	* Converts 4 bytes into an IEEE value
	 	*  
	 	*/
	 public static float getIEEEValue(byte byte1, byte byte2, byte byte3, byte byte4) {
    

		 // A wrapped ByteBuffer is big-endian by default, so byte1 is the most significant; for
		 // example 0x3F, 0x80, 0x00, 0x00 gives 1.0f.
		 ByteBuffer buf = ByteBuffer.wrap(new byte[] {byte1, byte2, byte3, byte4 });
		 return buf.getFloat();
	 }
	 
	// ------------------------------------------------------
	/**
	 * Called from the Bluetooth listener, adds the Version information to the panel.
	 */
	 protected void addVersion (byte[] data) {
		 	// A missing or short payload adds nothing, with no message to the user.
		 	if (data == null || data.length < 4)
		 		return;
		 	
			String res = "FIRMWARE VERSION       :  ";
			
			// Masking with 0xFF reads each byte as unsigned, 0..255, rather than Java's signed
			// -128..127.
			String major = String.valueOf((data[0] & 0xFF));
			
			String minor = String.valueOf((data[1] & 0xFF)); 
			
			String MSB = String.valueOf((data[2] & 0xFF));
			String LSB = String.valueOf((data[3] & 0xFF));
			
			// Minor, MSB and LSB are zero-padded to two digits but major is not; bytes 2, 5, 1, 7
			// give "2.05.0107". Values of 100 or more keep three digits.
			if(minor.length() == 1)
				minor = '0' + minor;
			//Version:
			if(MSB.length() == 1)
				MSB = '0' + MSB;
			
			if(LSB.length() == 1)
				LSB = '0' + LSB;
			
			res += major + '.' + minor + '.' + MSB + LSB;
			
			// The table header is written only with the version line, so it appears only if the
			// version reply arrives.
			String parametersTitle = " No               PARAMETER NAME                   VALUE"; 
			
			mContent.setText(mContent.getText() + "\n" + res + "\n\n" + parametersTitle);	 
			
	 }
	 
	 /**
	  * Reads a 7-byte clock reply: byte 0 seconds, 1 minutes, 2 hours, 3 day, 4 month, 6 year,
	  * with byte 5 unused. Each byte's hex digits are read as decimal digits, so month byte 0x12
	  * becomes "12", index 11, "Dec".
	  */
	 protected void addCreatedTime (byte[] data) {
			if (data == null || data.length < 7)
				return;
		
			String res = "CREATED                :  ";
			
			int year = (data[6] & 0xFF);
			int month = (data[4] & 0xFF);
			int day = (data[3] & 0xFF);
			int hour = (data[2] & 0xFF);
			int minute = (data[1] & 0xFF);
			int second = (data[0] & 0xFF);
			
			String y;
			int monthIndex;
			try {
				// A byte whose hex form contains a letter, such as 0x1A, fails parseInt and the
				// whole line is skipped; the year is the two hex digits plus 2000.
				y = String.valueOf(Integer.parseInt(Integer.toHexString(year)) + 2000);
				monthIndex = Integer.parseInt(Integer.toHexString(month)) - 1;
			} catch (NumberFormatException e) {
				return;
			}
			// Month bytes 0x00 (index -1) or 0x13 (index 12) fall outside MONTH and also skip the
			// line.
			if (monthIndex < 0 || monthIndex >= MONTH.length)
				return;
			String m = MONTH[monthIndex];
			// These parts are not zero-padded, so 0x05 prints as "5".
			String d = Integer.toHexString(day);
			String h = Integer.toHexString(hour);
			String min = Integer.toHexString(minute);
			String s = Integer.toHexString(second);
			
			// Uses '-' and '_' in the file name instead of the ':' and space of the displayed
			// time; a second clock reply within one request would append a second suffix.
			FILENAME = FILENAME + ' ' + m + '-' + d + '-' + y + '_' + h + '-' + min + '-' + s;
			
			res += m + '-' + d + '-' + y + ' ' + h + ':' + min + ':' + s;
			
			mContent.setText(mContent.getText() + "\n" + res);	 
			
	 }
	 
	 /**
	  * The first byte maps 0 to 1 and any other n to n + 2; the second byte's decimal value
	  * follows directly, so bytes 0 and 0 give "SERINUS 10". The third byte adds an H (1) or T (2)
	  * suffix, and a fourth byte of 0 adds " INTERNAL PUMP".
	  */
	 protected void addInstrumentType (byte[] data) {
			if (data == null || data.length < 4)
				return;
			String res = "INSTRUMENT TYPE        :  SERINUS ";
			
			int type = (data[0] & 0xFF);
			
			if (type != 0) type = type + 2;
			else type += 1;
			res += type;
			
			//Type:
			res += data[1];
			
			if(data[2] == 1)
				res += 'H';
			else if (data[2] == 2)
				res += 'T';
			
			if(data[3] == 0)
				res += " INTERNAL PUMP"; 
			
			mContent.setText(mContent.getText() + "\n" + res);	 
			
	 }
		 
	 
	// -----------------------------------------

     

private void getParameters () {

  	// If we are not connected to the remote device, then we cannot get the parameters.
  	if (mSerinusService.getState() != SerinusService.STATE_CONNECTED) {
  		return;
  	} else {
  		// Requests run only while connected. Otherwise nothing happens and no message is shown. Each
  		// request restarts the file name and clears the panel.
  		FILENAME = mConnectedDeviceName;
  		mContent.setText("PARAMETER VALUES\n");
  		// Cancelable so the back key closes the dialog, which runs the stop listener set in
  		// onCreate.
  		mProgressDialog.setCancelable(true);
  		mProgressDialog.setMessage("Getting Parameters. Please wait...");
  		mProgressDialog.show();
  		// Replies arrive asynchronously in mHandler; this method returns right away.
  		mSerinusService.GetParameters();
  	}
  }

	
	/**
	 * Create the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mInflater = getMenuInflater();
		mInflater.inflate(R.menu.parameters_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_get_parameters:
				getParameters();
				break;
		// Writes the panel text to <preference dir>/<FILENAME>.txt, then offers to email it as an
		// attachment.
		case R.id.menu_parameters_save_file:
			// Write file
			boolean mExternalStorageAvailable;
			boolean mExternalStorageWriteable;
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				mExternalStorageAvailable = mExternalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				mExternalStorageAvailable = true;
				mExternalStorageWriteable = false;
			} else {
				// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
				mExternalStorageAvailable = mExternalStorageWriteable = false;
			}
			if (mExternalStorageAvailable && mExternalStorageWriteable){
				// The directory comes from the app preferences, with a fixed default path when
				// none is set.
				String dir_str = preferences.getString(getString(R.string.key_parameters_save_dir), "/mnt/sdcard/");
				File DIR = new File(dir_str);  
				// The mkdirs result is not checked; if the directory cannot be made, opening the
				// FileWriter throws IOException and the toast below is shown.
				DIR.mkdirs();
				try {
					// FileWriter replaces any existing file with the same name, so repeating a
					// save with the same FILENAME overwrites it.
					FileWriter out = new FileWriter(new File(DIR, FILENAME + ".txt"));
					try {
						out.write(mContent.getText() + "\n\n" + getString(R.string.generated_by));
					} finally {
						// Closed in finally so the file handle is released even if the write
						// fails.
						out.close();
					}
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("File saved : \n\t" + DIR + "/" + FILENAME + ".txt" + "\nDo you want to send this file to others via Email?");
					builder.setCancelable(true);
					builder.setPositiveButton("Yes", 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The path is built again from the preference when the button
									// is pressed, so it names the file just written only if the
									// setting has not changed in between.
									String dir_str = preferences.getString(getString(R.string.key_parameters_save_dir), "/mnt/sdcard");
									File DIR = new File(dir_str);
									File file  = new File(DIR, FILENAME + ".txt");
									Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
									Uri u = Uri.fromFile(file);
									emailIntent.setType("message/rfc822");
									emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, FILENAME);
									emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, u);
									startActivity(Intent.createChooser(emailIntent , "Send your email in:"));
								}
							});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {}});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				catch (IOException e) {
					Toast.makeText(this, "Unable to write to external storage, please check your setting", Toast.LENGTH_SHORT).show();
				}		            
			}
			else {
				Toast.makeText(this, "Unable to write to external storage", Toast.LENGTH_SHORT).show();
			}	            
			break;
		case R.id.menu_parameters_send_email:
			// Sends the panel text inline in the message body, so no saved file is needed.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, FILENAME);
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mContent.getText() + "\n\n" + getString(R.string.generated_by));
			startActivity(Intent.createChooser(emailIntent , "Send your email in:"));
			break;
        case R.id.menu_parameters_settings:
        	// Stop any running screen transfer first:
        	if (mSerinusService != null) {
        		mSerinusService.GetScreenStop();
        	}
            // Launch the preferences screen
            Intent settingsIntent = new Intent(this, MyPreferencesActivity.class);
            startActivity(settingsIntent);
            break;

		}
		// Returns true for every item, including ids not handled above.
		return true;

	}
	
	// ON LIFECYCLE HANDLERS -----------------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The flag is a static field of another activity; small screens are kept in landscape so
		// the wide report columns fit.
		if(SerinusDownloaderActivity.IS_SMALL_SCREEN) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		if (mSerinusService != null) {
    		// Switch the service back to this activity's Handler
    		mSerinusService.setHandler(mHandler);
    		// If no connection was established/started try to connect:
    		if (mSerinusService.getState() == SerinusService.STATE_NONE) {
    			// The stored device is reconnected each time the activity returns.
    			mSerinusService.connect(mDevice);
    		}
    		
    	} else { // If mSerinusService was destroyed.
    		// The service was never set or was lost, so a new one is built with this activity's
    		// Handler and connected to the stored address.
    		mDevice = mBtAdapter.getRemoteDevice(mConnectedDeviceAddress);
			mSerinusService = new SerinusService(this, mHandler);
			mSerinusService.connect(mDevice);
    	}
		 
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


}
