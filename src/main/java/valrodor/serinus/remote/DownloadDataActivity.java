/*
 * Downloads logged readings from a connected Serinus device over Bluetooth for a time window
 * passed in the starting intent, shows them as a log list, and can save them as CSV, email them or
 * plot them. onCreate reads the window, builds the file name and calls downloadData, which encodes
 * both ends with time2stamp and asks SerinusService for the data while a progress dialog shows.
 * Replies come back through mHandler to addLoggedData, which decodes each record into the log
 * list, a list of CSV rows and per-parameter series in mDataArray. An empty reply or cancelling
 * the dialog ends the download and completes the CSV header, and the options menu then works from
 * these shared lists.
 */
package valrodor.serinus.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class DownloadDataActivity extends Activity implements View.OnClickListener {
	// The Handler that gets information back from the SerinusService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what picks the kind of event: for state changes arg1 holds the new connection
			// state, and for reads arg2 holds the reply command and obj the Packet.
			switch (msg.what) {
			case ControlActivity.MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				// Connected is the state downloadData requires before sending a request; connecting
				// and not connected only update the title.
				case SerinusService.STATE_CONNECTED:
					setTitle("Download Data " + getString(R.string.title_connected) + ":"
							+ mConnectedDeviceName);
					Toast.makeText(DownloadDataActivity.this,
							getString(R.string.title_connected) + ":" + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
					break;
				case SerinusService.STATE_CONNECTING:
					setTitle("Download Data " + getString(R.string.title_connecting) + ":"
							+ mConnectedDeviceName);
					Toast.makeText(DownloadDataActivity.this,
							getString(R.string.title_connecting), Toast.LENGTH_SHORT).show();
					break;
				case SerinusService.STATE_NONE:
					// Cancelling the dialog runs its cancel listener, so a lost connection
					// mid-download still completes the CSV header and sends the stop request.
					if (mProgressDialog.isShowing()) {
						mProgressDialog.cancel();
						mLogArrayAdapter.add("Stopped due to connection loss.");
					}
					setTitle("Download Data : " + getString(R.string.title_not_connected));
					Toast.makeText(DownloadDataActivity.this,
							getString(R.string.title_not_connected),Toast.LENGTH_SHORT).show();
					break;
				}
				break;
			case ControlActivity.MESSAGE_READ:
				Packet rPacket = (Packet) msg.obj;
				// A logged data reply carries a block of logged records, which may be empty to signal
				// the end. An error aborts the download.
				switch (msg.arg2) {
				case Packet.COMMAND_GetLoggedData:
					addLoggedData(rPacket.getData());
					break;
				case Packet.COMMAND_CommunicationError:
					mSerinusService.DownloadDataStop();
					Toast.makeText(DownloadDataActivity.this, "DownloadData Error", Toast.LENGTH_LONG).show();
					break;
				}
				break;
			case ControlActivity.MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
						Toast.LENGTH_SHORT).show();
				break;
			case ControlActivity.MESSAGE_TIMEOUT:
				// This branch stops the download on the service side but leaves the progress
				// dialog open.
				mSerinusService.DownloadDataStop();
				Toast.makeText(DownloadDataActivity.this, "Time Out, try again.", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	public static final String DEVICE_NAME = "device_name";

	public static final String TOAST = "toast";

	/**
	 * Read only when plotting, where false picks a margin of 10% of the extreme value around the Y
	 * range instead of a fixed 100.
	 */
	private static final boolean D = false;

	private Button mButtonDownload;

	/**
	 * Shown while a download runs; its cancel listener, set in onCreate, is where the CSV header
	 * is finished.
	 */
	ProgressDialog mProgressDialog;
	private ArrayAdapter<String> mLogArrayAdapter;
	/**
	 * One CSV line per record; entry 0 is the header, which stays "Time" until the download ends
	 * and the column names in mCSVCols are appended.
	 */
	private ArrayList<String> mCSVList;

	/**
	 * Months are zero-based here, as they index ParametersActivity.MONTH and are shifted by one
	 * before encoding.
	 */
	private int mYearBegin, mMonthBegin, mDayBegin, mHourBegin, mMinuteBegin,
			mSecondBegin;
	private int mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinuteEnd,
			mSecondEnd;
	/**
	 * Up to 12 distinct parameters, filled from slot 0 with no gaps; the first null slot marks the
	 * end, which the lookup in addLoggedData and the count in plotData both rely on.
	 */
	private LoggedRecord[] mDataArray;
	private String[] mParaArray;

	/**
	 * Column names in the order each parameter was first seen, each preceded by a comma.
	 */
	private String mCSVCols;
	// Name of the connected device
	private String mConnectedDeviceName = null;

	// Local Bluetooth adapter
	private BluetoothAdapter mBtAdapter = null;

	// Service handling the device connection
	private SerinusService mSerinusService;

	// Name and Address of the device to connect to
	private String mConnectedDeviceAddress = null;

	private BluetoothDevice mDevice = null;
	private String mFileName = "";
	SharedPreferences preferences;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_data);

		// Reuses the service already held by ControlActivity and redirects its messages to this
		// activity's handler.
		mSerinusService = ControlActivity.getService();
		mSerinusService.setHandler(mHandler);

		Intent mIntent = getIntent();
		// Extract data from intent
		mConnectedDeviceAddress = mIntent.getExtras().getSerializable("device_address").toString();
		mConnectedDeviceName = mIntent.getExtras().getSerializable("device_name").toString();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int[] date_begin = mIntent.getExtras().getIntArray("time_begin");
		int[] date_end = mIntent.getExtras().getIntArray("time_end");
		mDataArray = new LoggedRecord[12];
		mParaArray = new String[12];

		mYearBegin = date_begin[0];
		mMonthBegin = date_begin[1];
		mDayBegin = date_begin[2];
		mHourBegin = date_begin[3];
		mMinuteBegin = date_begin[4];
		mSecondBegin = date_begin[5];
		mYearEnd = date_end[0];
		mMonthEnd = date_end[1];
		mDayEnd = date_end[2];
		mHourEnd = date_end[3];
		mMinuteEnd = date_end[4];
		mSecondEnd = date_end[5];

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mDevice = mBtAdapter.getRemoteDevice(mConnectedDeviceAddress);
		mButtonDownload = (Button) findViewById(R.id.button_download_refresh);
		mButtonDownload.setOnClickListener(this);
		ListView logList = (ListView) findViewById(R.id.list_log);
		mLogArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		logList.setAdapter(mLogArrayAdapter);

		// Set up progress dialog
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				// Row 0 becomes "Time" followed by every parameter name gathered during the
				// download, matching the value columns of the later rows.
				mCSVList.set(0, mCSVList.get(0) + mCSVCols);
				mSerinusService.DownloadDataStop();
			}
		});
		mBytesGot=0;
		// Set up CSV name
		mFileName = mConnectedDeviceName + "_logs_" + mDayBegin + "-"
				+ ParametersActivity.MONTH[mMonthBegin] + "-" + mYearBegin + "_"
				+ mHourBegin + "-" + mMinuteBegin + "_" + mDayEnd + "-"
				+ ParametersActivity.MONTH[mMonthEnd] + "-" + mYearEnd + "_"
				+ mHourEnd + "-" + mMinuteEnd;
		// mCSVList must exist before downloadData below, which clears and refills it.
		mCSVList = new ArrayList<String>();

		setTitle("Download Data");
		downloadData();
	}

	private void downloadData() {
		// only request data while connected
		if (mSerinusService.getState() == SerinusService.STATE_CONNECTED) {
			// Clearing all per-download state makes the refresh button start over instead of
			// appending to the previous results.
			mBytesGot = 0;
			resetArrays();
			mLogArrayAdapter.clear();
			mCSVList.clear();
			mCSVList.add("Time");
			mCSVCols = "";
			// Months go to the device one-based; stamp2time subtracts the one again when decoding.
			mSerinusService.DownloadData(time2stamp(mYearBegin, mMonthBegin + 1, mDayBegin,
					mHourBegin, mMinuteBegin, mSecondBegin), time2stamp(
					mYearEnd, mMonthEnd +1 , mDayEnd, mHourEnd, mMinuteEnd,
					mSecondEnd));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setMessage(getString(R.string.message_download_data_progress));
			mProgressDialog.show();
			
		}
	}

	private void resetArrays() {
		// 12 matches the sizes given to both arrays in onCreate.
		for (int i = 0; i < 12; i++) {
			mDataArray[i] = null;
			mParaArray[i] = null;
		}

	}

	/**
	 * Packs a date into four bytes, most significant bit first: 6 bits of year minus 2000, 4 of
	 * month, 5 of day, 5 of hour, 6 of minute, 6 of second, 32 bits in all. Each value must fit
	 * its width, for instance years 2000 to 2063, or the bit string grows past 32 characters and
	 * no longer splits into four bytes.
	 */
	private byte[] time2stamp(int year, int month, int day, int hrs, int mins,
			int secs) {
		byte timestamp[] = new byte[4];
		int num[] = new int[4];
		String y = Integer.toBinaryString(year - 2000);
		String m = Integer.toBinaryString(month);
		String d = Integer.toBinaryString(day);
		String h = Integer.toBinaryString(hrs);
		String min = Integer.toBinaryString(mins);
		String s = Integer.toBinaryString(secs);
		y = String.format("%6s", y).replace(' ', '0');
		m = String.format("%4s", m).replace(' ', '0');
		d = String.format("%5s", d).replace(' ', '0');
		h = String.format("%5s", h).replace(' ', '0');
		min = String.format("%6s", min).replace(' ', '0');
		s = String.format("%6s", s).replace(' ', '0');
		String byte_str = y + m + d + h + min + s;
		// Example: 2013, month 5, day 9, 14:30:00 gives 001101 0101 01001 01110 011110 000000,
		// split into bytes 0x35, 0x52, 0xE7, 0x80.
		for (int i = 0; i < byte_str.length(); i += 8) {
			num[i / 8] = Integer.parseInt(byte_str.substring(i, i + 8), 2);
		}
		for (int j = 0; j < 4; j++) {
			timestamp[j] = (byte) (num[j] & 0xFF);
		}
		return timestamp;
	}

	/**
	 * Reverses time2stamp using the same bit widths; returns null unless exactly four bytes are
	 * given.
	 */
	private Date stamp2time(byte[] bytes) {
		Date date = null;
		if (bytes.length == 4) {
			BigInteger bi = new BigInteger(bytes);
			// Left-pads with zeros to 32 bits so each field sits at a fixed offset; the bytes
			// 0x35, 0x52, 0xE7, 0x80 decode back to 2013, zero-based month 4, day 9, 14:30:00.
			String log_time = String.format("%32s", bi.toString(2)).replace(" ",
					"0");
			int yy = Integer.parseInt(log_time.substring(0, 6), 2) + 2000;
			// Subtracting one turns the device's one-based month into the zero-based month that
			// Date expects.
			int mo = Integer.parseInt(log_time.substring(6, 10), 2) - 1;
			int dd = Integer.parseInt(log_time.substring(10, 15), 2);
			int hh = Integer.parseInt(log_time.substring(15, 20), 2);
			int mi = Integer.parseInt(log_time.substring(20, 26), 2);
			int ss = Integer.parseInt(log_time.substring(26, 32), 2);
			// Day 1 fits every month, so setting the month cannot overflow into the next one.
			date = new Date(yy - 1900, mo, 1);
			date.setYear(yy - 1900);
			date.setMonth(mo);
			date.setDate(dd);
			date.setHours(hh);
			date.setMinutes(mi);
			date.setSeconds(ss);
		}
		return date;
	}

	@Override
	protected void onDestroy() {
		// Asks the service to stop sending data once this screen goes away.
		mSerinusService.DownloadDataStop();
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
		
		// On small screens the activity is held in landscape.
		if (SerinusDownloaderActivity.IS_SMALL_SCREEN)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Read on every resume, so a format chosen in the settings screen applies to the next data
		// block. ONE_LINE_FORMAT puts each record on one log line; any other value gives one line
		// per parameter.
		mLogsFormat = preferences.getInt(getString(R.string.key_logs_format), MyPreferencesActivity.LIST_FORMAT);
		super.onResume();
		if (mSerinusService != null) {
			// Reconnects only when not connected, re-attaching this handler first so connection
			// messages arrive here.
			if (mSerinusService.getState() == SerinusService.STATE_NONE) {
				mSerinusService.setHandler(mHandler);
				mSerinusService.connect(mDevice);
			}
		} else {
			// With no shared service, a new one is made for this activity and connected to the
			// device named in the intent.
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
		// Leaving the screen ends any running transfer; onResume does not restart it, so the
		// refresh button is needed.
		mSerinusService.DownloadDataStop();
		super.onStop();
	}

	/**
	 * Running total of reply bytes for the progress message, reset at the start of each download.
	 */
	private int mBytesGot;
	int mLogsFormat;
	
	/**
	 * Decodes one reply block: each record is one byte giving the parameter count, four timestamp
	 * bytes, then four bytes per parameter, one for its number and three for its value. An empty
	 * block means the download has finished.
	 */
	protected void addLoggedData(byte[] data) {
		if (data.length != 0) {
			Date time;
			int pos = 0;
			int num_paras = 0;

			// A record needs at least its five header bytes; trailing bytes shorter than that are
			// ignored.
			while (pos + 5 <= data.length) {
				// Masking reads the byte unsigned, so counts and parameter numbers range from 0 to
				// 255.
				num_paras = data[pos] & 0xFF;
				time = stamp2time(new byte[] { data[pos + 1], data[pos + 2],
						data[pos + 3], data[pos + 4] });
				StringBuilder CSV = new StringBuilder();
				CSV.append(time.toLocaleString().replace(",", " "));
				// Both branches decode the same fields and fill mDataArray and the CSV row alike;
				// they differ only in how the log list shows the record.
				if (mLogsFormat == MyPreferencesActivity.ONE_LINE_FORMAT){
					String entry = "";
					entry+=time.toLocaleString().replace(",", " ");
					pos+=5;
					// Stops early if the block ends before the declared number of parameters, so a
					// short record yields only the complete entries.
					for (int i=0;i<num_paras && pos + 4 <= data.length;i++){
						int paraNO = (data[pos])&0xFF;
						String paraName;
						// Numbers above 203 or past the end of the names table show as "Unknown"
						// plus the number, for example "Unknown 250".
						if (paraNO >= 0 && paraNO <= 203
								&& paraNO < ParametersActivity.PARAMETERS.length) {
							paraName = ParametersActivity.PARAMETERS[paraNO];
						} else {
							paraName = "Unknown " + paraNO;
						}
						// The three value bytes go to getIEEEValue with a zero fourth byte.
						float value = ParametersActivity.getIEEEValue(data[pos +1],
								data[pos + 2], data[pos + 3], (byte) 0);
						entry+=" | " + paraName + " : " + value;
						pos+=4;
						CSV.append("," + value);
						boolean added = false;
						int a = 0;
						// Searches the filled slots for this parameter; when not found, a holds
						// the first empty slot, or 12 when all are taken.
						for (a = 0; a < mDataArray.length
								&& mDataArray[a] != null; a++) {
							if (mDataArray[a].getParaNO() == paraNO) {
								added = true;
								mDataArray[a].add(new Record(time, value));
								break;
							}
						}
						// A parameter seen for the first time takes the next free slot and adds
						// its name as a new CSV column.
						if (!added) {
							if (a < mDataArray.length) {
								mDataArray[a] = new LoggedRecord(paraNO,
										paraName);
								mDataArray[a].add(new Record(time, value));
								mCSVCols += "," + paraName;
							} else {
								// With all 12 slots taken, the value still appears in the log and
								// CSV row but is not kept for plotting.
								Toast.makeText(this, "Too many parameters recorded",Toast.LENGTH_SHORT).show();
							}
						}
					}
					mLogArrayAdapter.add(entry);
				}
				else{
				// In list format a blank line, then the time, then one line per parameter set each
				// record apart.
				mLogArrayAdapter.add("");
				mLogArrayAdapter.add(time.toLocaleString().replace(",", " "));
				pos += 5;
				for (int i = 0; i < num_paras && pos + 4 <= data.length; i++) {

					int paraNO = (data[pos]) & 0xFF;
					String paraName;
					if (paraNO >= 0 && paraNO <= 203
							&& paraNO < ParametersActivity.PARAMETERS.length) {
						paraName = ParametersActivity.PARAMETERS[paraNO];
					} else {
						paraName = "Unknown " + paraNO;
					}
					float value = ParametersActivity.getIEEEValue(data[pos + 1],
							data[pos + 2], data[pos + 3], (byte) 0);
					mLogArrayAdapter.add(paraName + " : " + value);
					pos += 4;
					CSV.append("," + value);
					boolean added = false;
					int a = 0;
					for (a = 0; a < mDataArray.length
							&& mDataArray[a] != null; a++) {
						if (mDataArray[a].getParaNO() == paraNO) {
							added = true;
							mDataArray[a].add(new Record(time, value));
							break;
						}
					}
					if (!added) {
						if (a < mDataArray.length) {
							mDataArray[a] = new LoggedRecord(paraNO, paraName);
							mDataArray[a].add(new Record(time, value));
							mCSVCols += "," + paraName;
						} else {
							Toast.makeText(this, "Too many parameters recorded",Toast.LENGTH_SHORT).show();
						}
					}

				}}
				// Values are written in the record's own order, so CSV columns match the header
				// only when records list parameters in the order they were first seen.
				mCSVList.add(CSV.toString());
			}
			// Integer division gives whole kilobytes: with 2500 bytes received before and a
			// 600-byte block, the message shows 3KB.
			mProgressDialog
					.setMessage(getString(R.string.message_download_data_progress)+"\nReceived "+(data.length+mBytesGot)/1000+"KB");
			mBytesGot +=data.length; 
		} else {
			// Cancelling runs the dialog's cancel listener, which finishes the CSV header and
			// tells the service to stop.
			mProgressDialog.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_download_refresh:
			// Restarts the download for the same window; nothing is sent unless the service is
			// connected.
			downloadData();
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.download_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		// Only the save item uses the storage state, but it is read for every menu choice.
		String state = Environment.getExternalStorageState();
		Intent settingsIntent;

		switch (item.getItemId()) {
		case R.id.menu_download_settings:
			settingsIntent = new Intent(this, MyPreferencesActivity.class);
			startActivity(settingsIntent);
			break;
		case R.id.menu_download_save_file:
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				mExternalStorageAvailable = mExternalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				mExternalStorageAvailable = true;
				mExternalStorageWriteable = false;
			} else {
				// Something else is wrong. It may be one of many other states,
				// but all we need
				// to know is we can neither read nor write
				mExternalStorageAvailable = mExternalStorageWriteable = false;
			}
			// Saving needs media mounted for writing; read-only media gets the same failure
			// message as no media.
			if (mExternalStorageAvailable && mExternalStorageWriteable) {
				// The directory comes from the settings, defaulting to the card root, and is
				// created when missing.
				String dir_str = preferences.getString(getString(R.string.key_download_save_dir), "/mnt/sdcard/");
				File DIR = new File(dir_str);
				DIR.mkdirs();
				try {
					FileWriter out = new FileWriter(new File(DIR, mFileName
							+ ".csv"));
					// The writer is closed even if a row fails to write; the failure then shows
					// the storage error message.
					try {
						for (String CSV : mCSVList) {
							out.append(CSV + "\n");
						}
					} finally {
						out.close();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage("File saved : \n\t" + DIR + "/"
							+ mFileName + ".csv" + "\n"
							+ "Do you want to send this file to others via Email?");
					builder.setCancelable(true);
					builder.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Rebuilds the saved file's path from the same setting, so
									// changing the directory setting between saving and pressing
									// Yes points at a different file.
									String dir_str = preferences.getString(getString(R.string.key_download_save_dir), "/mnt/sdcard");
									File DIR = new File(dir_str);
									File file = new File(DIR, mFileName
											+ ".csv");
									final Intent emailIntent = new Intent(
											android.content.Intent.ACTION_SEND);
									// The CSV is attached as a file Uri on a generic send intent,
									// and the chooser lets the user pick a mail app.
									Uri u = Uri.fromFile(file);
									emailIntent.setType("message/rfc822");
									emailIntent.putExtra(Intent.EXTRA_SUBJECT,
											mFileName);
									emailIntent.putExtra(Intent.EXTRA_STREAM,
											u);
									startActivity(Intent.createChooser(
											emailIntent, "Send your email in:"));
								}
							});
					builder.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				} catch (IOException e) {
					Toast.makeText(
							this,
							"Unable to write to external storage, please check your setting",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this,
						"Unable to write to external storage",Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menu_download_send_email:
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, mFileName);
			StringBuilder em_str = new StringBuilder();
			// The email body is the on-screen log lines, in the current display format, not the
			// CSV rows.
			for (int u = 0; u < mLogArrayAdapter.getCount(); u++) {
				em_str.append(mLogArrayAdapter.getItem(u) + "\n");
			}
			em_str.append("\n\n" + getString(R.string.generated_by));
			emailIntent.putExtra(Intent.EXTRA_TEXT, em_str.toString());
			startActivity(Intent.createChooser(emailIntent,
					"Send your email in:"));
			break;
		case R.id.menu_download_data_plot:
			// mDataArray is created in onCreate, so this check passes even before any data
			// arrives.
			if (mDataArray != null) {
				plotData();
			}
			break;
		}

		return true;
	}

	/**
	 * Set by plotData and read by DialogButtonClickHandler; the dialog is given checkedParams as
	 * its checked-state array.
	 */
	private boolean checkedParams[];
	private CharSequence loggedParams[];

	private void plotData() {

		ArrayList<String> paramList = new ArrayList<String>();
		int i;
		// i ends as the number of filled slots, which sizes both arrays below.
		for (i = 0; i < mDataArray.length && mDataArray[i] != null; i++) {
			paramList.add(mDataArray[i].getName());
		}
		checkedParams = new boolean[i];
		loggedParams = new CharSequence[i];
		paramList.toArray(loggedParams);
		Dialog select_dialog = new AlertDialog.Builder(this)
				.setTitle("Select parameters to plot")
				.setMultiChoiceItems(loggedParams, checkedParams,
						new DialogSelectionClickHandler())
				.setPositiveButton("OK", new DialogButtonClickHandler())
				.create();
		select_dialog.show();
	}

	/**
	 * Does nothing itself; the OK handler reads the ticks from checkedParams.
	 */
	public class DialogSelectionClickHandler implements
			DialogInterface.OnMultiChoiceClickListener {
		public void onClick(DialogInterface dialog, int clicked,
				boolean selected) {

		}
	}

	public class DialogButtonClickHandler implements
			DialogInterface.OnClickListener {
		/**
		 * Builds a time chart of the ticked parameters and shows it in a full-screen dialog.
		 */
		public void onClick(DialogInterface dialog, int clicked) {

			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				if (loggedParams != null && checkedParams != null) {
					int i, j;
					int count = 0;
					for (i = 0; i < checkedParams.length; i++) {
						if (checkedParams[i]) {
							count++;
						}
					}

					// With nothing ticked, OK just closes the dialog.
					if (count == 0)
						break;
					XYMultipleSeriesDataset mDataSet = new XYMultipleSeriesDataset();
					XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
					int[] checked = new int[count];
					j = 0;
					// Ticked indices refer directly to mDataArray slots, since the choice list was
					// built in slot order.
					for (i = 0; i < checkedParams.length; i++) {
						if (checkedParams[i]) {
							checked[j++] = i;
						}
					}

					// Only four colours, so the first four ticked parameters are plotted.
					TimeSeries mSeries[] = new TimeSeries[Math.min(checked.length, 4)];
					for (i = 0; i < mSeries.length; i++) {
						mSeries[i] = new TimeSeries(
								mDataArray[checked[i]].getName());
						mDataSet.addSeries(mSeries[i]);

						XYSeriesRenderer renderer = new XYSeriesRenderer();
						renderer.setPointStyle(PointStyle.POINT);
						renderer.setFillPoints(true);
						renderer.setDisplayChartValues(true);
						// Colours go red, blue, green, yellow by position among the ticked
						// parameters.
						if (i == 0) {
							renderer.setColor(Color.RED);
						} else if (i == 1) {
							renderer.setColor(Color.BLUE);
						} else if(i==2){
							renderer.setColor(Color.GREEN);
						} else if(i==3) {
							renderer.setColor(Color.YELLOW);							
						} else {
							// only four colours; stop adding renderers
							break;
						}
						mRenderer.addSeriesRenderer(renderer);
					}

					mRenderer.setYTitle("Value");
					mRenderer.setZoomButtonsVisible(true);

					GraphicalView mChartView;
					mChartView = ChartFactory.getTimeChartView(
							getApplicationContext(), mDataSet, mRenderer,
							null);
					// Both limits start at zero, so the Y range always includes zero.
					double mYMax = 0;
					double mYMin = 0;
					double value;
					// filling the series with the logged values
					for (i = 0; i < mSeries.length; i++) {
						for (int k = 0; k < mDataArray[checked[i]].size(); k++) {
							value = mDataArray[checked[i]].get(k).getValue();
							mSeries[i].add(mDataArray[checked[i]].get(k)
									.getTime(), value);
							if (value > mYMax)
								mYMax = value;
							else if (value < mYMin)
								mYMin = value;
						}
					}
					// Example: values from 5 to 40 leave the minimum at 0, giving an axis from -1
					// to 44; with all values zero the axis spans -1 to 1.
					if (mYMax == 0)
						mRenderer.setYAxisMax(1);
					else
						mRenderer.setYAxisMax(mYMax
								+ Math.abs(D ? 100 : 0.1 * mYMax));
					if (mYMin == 0)
						mRenderer.setYAxisMin(-1);
					else
						mRenderer.setYAxisMin(mYMin
								- Math.abs(D ? 100 : 0.1 * mYMin));
					mRenderer.setClickEnabled(true);
					mRenderer.setPanEnabled(true, true);
					mChartView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
						}
					});
					mChartView
							.setOnLongClickListener(new View.OnLongClickListener() {

								public boolean onLongClick(View arg0) {

									return false;
								}
							});
					mChartView.addZoomListener(new ZoomListener() {

						@Override
						public void zoomReset() {

						}

						@Override
						public void zoomApplied(ZoomEvent arg0) {

						}
					}, true, true);
					mChartView.addPanListener(new PanListener() {

						@Override
						public void panApplied() {

						}

					});

					AlertDialog.Builder plot = new AlertDialog.Builder(
							DownloadDataActivity.this);
					Dialog plot_dialog = plot.setView(mChartView).create();
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					// Copying the current window attributes keeps the dialog's other settings
					// while width and height fill the screen.
					lp.copyFrom(plot_dialog.getWindow().getAttributes());
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.MATCH_PARENT;
					plot_dialog.getWindow().setAttributes(lp);
					plot_dialog.show();
				}

				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	}

}
