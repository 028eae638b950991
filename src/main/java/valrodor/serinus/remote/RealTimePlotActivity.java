/*
 * Shows a live chart of device parameters that are polled on a fixed interval, and can save the
 * samples and a chart image. A Timer task asks the shared SerinusService for the chosen
 * parameters. Replies come back as messages to mHandler, and updateChart appends one point per
 * series and rescales the axes. Zooming or panning while plotting switches to observer mode, which
 * stops the automatic rescaling until the zoom is reset or the mode label is tapped. The menu
 * starts, stops, clears, saves and changes the interval, and savePlot writes a CSV and a JPEG that
 * can then be emailed.
 */
package valrodor.serinus.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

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

public class RealTimePlotActivity extends Activity implements View.OnClickListener{
	
	// Intent Constants
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
		
	private String mConnectedDeviceName = null;
	private GraphicalView mChartView;
	private SerinusService mSerinusService;
	private XYMultipleSeriesDataset mDataSet = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	/**
	 * One TimeSeries per entry of mParams, in the same order, so series i holds values of
	 * parameter mParams[i].
	 */
	private TimeSeries[] mSeries;
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Set in onCreate and cleared by the first onResume, so plotting starts once, and only after
	 * mChartView exists, because activate registers listeners on it.
	 */
	private boolean IS_FIRST_RUN = false;
	private boolean IS_RUNNING;
	/**
	 * While true, updateChart leaves the axis ranges alone so a zoomed or panned view is not reset
	 * by new samples.
	 */
	private boolean OBSERVER_MODE;
	/**
	 * Both start at 0 and only ever widen, so the plotted Y range always includes zero.
	 */
	private double mMinY = 0;
	private double mMaxY = 0;
	private Date mDate;
	private TextView mTextView_mode;
	/**
	 * Polling period in milliseconds; a new value is used only when startPlot next schedules the
	 * timer.
	 */
	private long mInterval;
	/**
	 * Base file name of the last save, shared by the CSV, the JPEG and the email button.
	 */
	private StringBuilder mFilename;
	private int mDPI;
	private StringBuilder mColumnNames;
	/**
	 * Indices into ParametersActivity.PARAMETERS, taken from the launching intent.
	 */
	int [] mParams;
	Dialog saveDialog;
	SharedPreferences preferences;
	/**
	 * Puts back the dataset, renderer and series saved below; they are restored after onCreate has
	 * built fresh ones, so these replace them.
	 */
	protected void onRestoreInstanceState(Bundle savedState){
		super.onRestoreInstanceState(savedState);
		mDataSet = (XYMultipleSeriesDataset) savedState.getSerializable("dataset");
		mRenderer = (XYMultipleSeriesRenderer) savedState.getSerializable("renderer");
		mSeries = (TimeSeries[]) savedState.getSerializable("series");
	}

	/**
	 * Stores the chart data as serializable values so that the samples survive the activity being
	 * recreated.
	 */
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putSerializable("dataset", mDataSet);
		outState.putSerializable("renderer", mRenderer);
		outState.putSerializable("series", mSeries);
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_time_plot);
        IS_FIRST_RUN = true;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mDPI = metrics.densityDpi;
        Intent mIntent = getIntent();
        // The launching intent must carry the device name and the parameter array; without extras
        // this throws.
        mConnectedDeviceName = mIntent.getExtras().getSerializable(DEVICE_NAME).toString();

        mParams = mIntent.getExtras().getIntArray("paras");
        mTextView_mode = (TextView) findViewById(R.id.textview_mode_plot);
        mTextView_mode.setText(getString(R.string.text_normal_plot_mode));
        mTextView_mode.setOnClickListener(this);
        // The mode label stays unclickable until startPlot runs.
        mTextView_mode.setClickable(false);
        IS_RUNNING = false;
        // The service instance is shared with ControlActivity; pointing its handler here routes
        // replies to this activity, and any failure to do so finishes it.
        mSerinusService = ControlActivity.getService();
        
        try{
        	mSerinusService.setHandler(mHandler);
        }
        
        catch (Exception e){
        	finish();
        }
        mSeries = new TimeSeries[mParams.length];
        
        for(int i = 0; i < mParams.length; i++){
        	 mSeries[i] = new TimeSeries(ParametersActivity.PARAMETERS[mParams[i]]);
        	 mDataSet.addSeries(mSeries[i]);
        	 XYSeriesRenderer renderer = new XYSeriesRenderer();
        	 renderer.setPointStyle(PointStyle.POINT);
        	 renderer.setFillPoints(true);
        	 renderer.setDisplayChartValues(true);
        	 	
        	 // Colours follow position: red, blue, green, yellow for the first four series; from
        	 // the fifth, the loop ends before adding a renderer.
        	 if (i == 0)
        		renderer.setColor(Color.RED);
        	 else if (i == 1)
        		renderer.setColor(Color.BLUE);
        	 else if (i == 2)
        		renderer.setColor(Color.GREEN);
        	 else if (i == 3)
        		renderer.setColor(Color.YELLOW);
        	 else
        		break;
        	 
        	 mRenderer.addSeriesRenderer(renderer);
        }
        mRenderer.setYTitle("Value");
        mRenderer.setZoomButtonsVisible(true);
        // Left margin scales with density using integer division: 240 dpi gives 240/160 = 1, so
        // 10; 320 dpi gives 20; 120 dpi gives 0.
        mRenderer.setMargins(new int[]{0, 10 * (mDPI/160), 0, 0});
        mInterval = 5000;
        mColumnNames = new StringBuilder();
        // Builds the CSV header tail with every series title followed by a comma, e.g. "A,B," for
        // two series.
        for (int i = 0; i < mSeries.length; i++){
        	mColumnNames.append(mSeries[i].getTitle() + ",");
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setTitle("Real Time Plot");
    }
	@Override
	protected void onRestart(){
		super.onRestart();
	}
	
    @Override
  	protected void onResume() {
  		super.onResume();
  		// Small screens are forced to landscape so the chart has room.
  		if(SerinusDownloaderActivity.IS_SMALL_SCREEN)
  			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  		// The chart view is made once and kept across resumes; later calls only repaint it.
  		if (mChartView == null) {
  		    LinearLayout layout = (LinearLayout) findViewById(R.id.linearlayout_chart);
  			mChartView = ChartFactory.getTimeChartView(this, mDataSet, mRenderer, null);
  			layout.addView(mChartView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
  		}
  		if (IS_FIRST_RUN) {
  			IS_FIRST_RUN = false;
  			startPlot();
  		}
  		mChartView.repaint();
  	}
    
    /**
     * Enables clicks and panning on both axes and adds zoom and pan listeners that switch between
     * normal and observer mode; it needs mChartView set.
     */
    private void activate(){
    	
    	mRenderer.setClickEnabled(true);
		mRenderer.setPanEnabled(true, true);
    	mChartView.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v){
    		
    		}
    	});
    	mChartView.setOnLongClickListener(new View.OnLongClickListener(){
    		
    		@Override
    		public boolean onLongClick(View v){
    			return false;
    		}
    	});
    	
    	//Add listener for Zooming buttons
    	mChartView.addZoomListener(new ZoomListener(){
    		// A zoom while plotting enters observer mode, freezing the automatic axis updates.
    		public void zoomApplied(ZoomEvent e){
    			if(!OBSERVER_MODE && IS_RUNNING){
    				OBSERVER_MODE = true;
    				mTextView_mode.setText(getString(R.string.text_observer_plot_mode));
    			}
    		}
    		// Resetting the zoom leaves observer mode and re-applies the same axis rule
    		// updateChart uses.
    		public void zoomReset(){
    			
    			if (OBSERVER_MODE && IS_RUNNING){
    				OBSERVER_MODE = false;
    				Toast.makeText(RealTimePlotActivity.this, "Observer Mode Disabled.", Toast.LENGTH_SHORT).show();
    				mTextView_mode.setText(getString(R.string.text_normal_plot_mode));
    			}
    			if (mMaxY == 0)
    				mRenderer.setYAxisMax(1);
    			else
    				mRenderer.setYAxisMax(mMaxY + Math.abs(mMaxY * 0.1));
    			if (mMinY == 0)
    				mRenderer.setYAxisMin(-1);
    			else
    				mRenderer.setYAxisMin(mMinY - Math.abs(mMinY * 0.1));
    			// X values are sample times in milliseconds, so the padding is 10 ms on each side
    			// of the first series.
    			mRenderer.setXAxisMax(mSeries[0].getMaxX() + 10);
       		 	mRenderer.setXAxisMin(mSeries[0].getMinX() - 10);
    		}
    	}, true, true);
    	mChartView.addPanListener(new PanListener(){
    		public void panApplied(){
    			if(!OBSERVER_MODE && IS_RUNNING){
    				OBSERVER_MODE = true;
    				mTextView_mode.setText(getString(R.string.text_observer_plot_mode));
    			}
    		}
    	});

    }
    @Override
    protected void onDestroy(){
    	// Stops the timer so no more requests reach the service after the activity is gone.
    	if (mTimerTask != null)
    		mTimerTask.cancel();
    	if(mTimer != null)
    		mTimer.cancel();
    	
    	super.onDestroy();
    }
    /**
     * Runs on the Timer's own thread and only sends the request; the reply arrives later through
     * mHandler on the main thread.
     */
    private class GetParams extends TimerTask {
    	
    	@Override
    	public void run(){
    		mSerinusService.GetParameters(mParams);
    	}
    }
    
    // Message Handler for receiving and updating the plot
    private final Handler mHandler = new Handler(){
		// Created on the main thread at construction, so every branch here may touch views
		// directly.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case ControlActivity.MESSAGE_STATE_CHANGE:
				// Connection changes only update the title and show a toast; plotting itself is
				// not stopped or restarted.
				switch(msg.arg1){
					case SerinusService.STATE_CONNECTED:
						setTitle(getString(R.string.title_connected) + ":" + mConnectedDeviceName);
						Toast.makeText(RealTimePlotActivity.this, getString(R.string.title_connected) + ":" + mConnectedDeviceName, 
								Toast.LENGTH_SHORT).show();
						break;
					case SerinusService.STATE_CONNECTING:
						setTitle(R.string.title_connecting);
						Toast.makeText(RealTimePlotActivity.this, getString(R.string.title_connecting), Toast.LENGTH_SHORT).show();
						break;
					case SerinusService.STATE_NONE:
						setTitle(R.string.title_not_connected);
						Toast.makeText(RealTimePlotActivity.this, getString(R.string.title_not_connected), Toast.LENGTH_SHORT).show();
						break;
				}
				break;
			case ControlActivity.MESSAGE_READ:
				// arg2 carries the reply's command code; value replies feed the chart and an error
				// reply stops the service's download.
				Packet rPacket = (Packet) msg.obj;
				switch(msg.arg2){
				case Packet.COMMAND_GetIEEEValue:
					updateChart(rPacket.getData());
					break;
				case Packet.COMMAND_CommunicationError:
					mSerinusService.DownloadDataStop();
					Toast.makeText(RealTimePlotActivity.this, "Error", Toast.LENGTH_LONG).show();
					break;
				}
				break;	
			case ControlActivity.MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
				break;
			case ControlActivity.MESSAGE_TIMEOUT:
				// A timeout stops the service's download but leaves the timer running, so later
				// polls still go out.
				mSerinusService.DownloadDataStop();
				Toast.makeText(RealTimePlotActivity.this, "Time Out, try again.", Toast.LENGTH_SHORT).show();
				break;
			}
		}
    };
    
    /**
     * Every call adds exactly one point to every series at the same time stamp, which keeps the
     * series the same length for the row-by-row CSV export.
     */
    protected void updateChart(byte[] data){
    	mDate = new Date(System.currentTimeMillis());
    	
    	// Each parameter occupies five bytes of the payload and its value is read from the four
    	// bytes after the first, so parameter 1 uses bytes 6 to 9.
    	for (int i = 0; i <mSeries.length; i++){
    		// Convert the four bytes of each parameter into its value
            double value = ParametersActivity.getIEEEValue(data[i*5 + 1], data[i*5 + 2], data[i*5 + 3], data[i*5 + 4]);

            // Rounded to five fraction digits before it is stored and shown.
            value = round5Decimals(value);
            
    		// Find the largest or smallest value in the time series
            if (value > mMaxY){
            	mMaxY = value;
            }else if(value < mMinY) {
            	mMinY = value;
            }
            // The legend title is rewritten to show the latest value under the parameter name.
            mSeries[i].add(mDate,value);
            mSeries[i].setTitle(ParametersActivity.PARAMETERS[mParams[i]] + "\n" + value);
    	}
    	// Enable auto-scrolling on chart if not in observer mode
		if(!OBSERVER_MODE){
			// Y range is padded by 10% of the extreme: a maximum of 20 gives 22 and a minimum of
			// -5 gives -5.5; an extreme still at zero uses 1 or -1 instead.
			if (mMaxY == 0)
				mRenderer.setYAxisMax(1);
			else
				mRenderer.setYAxisMax(mMaxY + Math.abs(mMaxY * 0.1));
			if (mMinY == 0)
				mRenderer.setYAxisMin(-1);
			else
				mRenderer.setYAxisMin(mMinY - Math.abs(mMinY * 0.1));
    		mRenderer.setXAxisMax(mSeries[0].getMaxX() + 10);
    		mRenderer.setXAxisMin(mSeries[0].getMinX() - 10);
    	}
		
		if(mChartView != null)
    		mChartView.repaint();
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
	public void onClick(View v) {
		// Tapping the mode label leaves observer mode while plotting, so the next sample rescales
		// the axes again.
		switch(v.getId()){
		case R.id.textview_mode_plot:
			if(OBSERVER_MODE && IS_RUNNING){
				OBSERVER_MODE = false;
				Toast.makeText(this, "Observer Mode Disabled.", Toast.LENGTH_SHORT).show();
				mTextView_mode.setText(getString(R.string.text_normal_plot_mode));
			}
			break;
		}
	}
	
	/**
	 * minutes is -1 to export every sample, or a span in minutes counted from the first sample;
	 * rows are written from the first series' time stamps with all series' values on the same row
	 * index.
	 */
	private void savePlot(int minutes){
		if (mChartView != null){
			
			boolean mExternalStorageAvailable = false;
			boolean mExternalStorageWriteable = false;
		
			// Saving needs storage that is mounted writable; a read-only mount falls through to
			// the error toast.
			String state = Environment.getExternalStorageState();

			if(Environment.MEDIA_MOUNTED.equals(state)){
				// We can read and write the media
				mExternalStorageAvailable = mExternalStorageWriteable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
				// We can read but not write
				mExternalStorageAvailable = true;
				mExternalStorageWriteable = false;
			}else{
				// Something else is wrong. Cannot read nor write
				mExternalStorageAvailable = mExternalStorageWriteable = false;
			}
			if (mExternalStorageAvailable && mExternalStorageWriteable){
				// Directory comes from the preferences with a fallback path and is created if it
				// is absent.
				String dir_str = preferences.getString(getString(R.string.key_plot_save_dir), "/mnt/sdcard/");
				File DIR = new File(dir_str);
       		 	DIR.mkdirs();
   			  	
       		 	mFilename = new StringBuilder();
       		 	// The CSV and JPEG share this base name: device name plus the time of the last
       		 	// sample, or of the save before any sample. Colons and slashes of the locale's
       		 	// date text become dashes, as a file name can't hold them. The email button reads
       		 	// it back from mFilename.
       		 	mFilename.append(mConnectedDeviceName + "_");
       		 	mFilename.append((mDate == null ? new Date() : mDate).toLocaleString().replace(':', '-').replace('/', '-'));

       		 	try{
       		 		// FileWriter replaces any existing file of the same name.
       		 		FileWriter out = new FileWriter(new File(DIR, mFilename.toString() + ".csv"));
       		 		out.append("time," + mColumnNames.toString() + "\n");
       		 		
       		 		if (minutes == -1){
       		 			for (int i = 0; i < mSeries[0].getItemCount(); i++){
       		 				// Commas inside the locale's date text become spaces so the time stays
       		 				// a single CSV column.
       		 				out.append(new Date((long) mSeries[0].getX(i)).toLocaleString().replace(',', ' '));
       		 			
       		 				for (int j = 0; j < mSeries.length; j++){
       		 					out.append("," + mSeries[j].getY(i));
       		 				}
       		 				out.append("\n");
       		 			}
       		 		}else{
       		 			// The earliest sample; with none, the loop below writes no row.
       		 			Date begin = new Date((long) mSeries[0].getMinX());
       		 			// The end time is the first sample plus the span, e.g. 5 minutes adds
       		 			// 300000 ms.
       		 			Date end = new Date(begin.getTime() + minutes * 60 * 1000);
       		 			for(int i = 0; i < mSeries[0].getItemCount(); i++){
       		 				Date now = new Date((long)mSeries[0].getX(i));
       		 				// Samples are in time order, so the first one past the end stops the
       		 				// export; a sample exactly at the end is still written.
       		 				if(now.after(end))
       		 					break;
       		 				
       		 				out.append(now.toLocaleString().replace(',', ' '));
   
       		 				for(int j = 0; j < mSeries.length; j++){
       		 					out.append("," + mSeries[j].getY(i));
       		 				}
       		 				out.append("\n");
       		 			}
       		 		}
       		 		out.close();
       		 		
       		 		// The image is a bitmap of the chart as currently shown, zoom included, saved
       		 		// as JPEG at quality 97.
       		 		if (mChartView != null){
       		 			Bitmap graph = mChartView.toBitmap();
       		 			FileOutputStream image = new FileOutputStream(new File(DIR, mFilename.toString() + ".jpg"));
       		 			graph.compress(Bitmap.CompressFormat.JPEG, 97, image);
       		 			image.close();
       		 		}
       		 		// The dialog confirms the directory and offers to email both files.
       		 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
       		 		builder.setMessage("Files saved in: " + DIR.getAbsolutePath() +"\nDo you want to send this file to others via Email?");
       		 		builder.setCancelable(true);
       		 		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){

						public void onClick(DialogInterface dialog, int which) {

							// The directory is read again from the preferences, and the files are
							// found by the name kept in mFilename.
							String dir_str = preferences.getString(getString(R.string.key_plot_save_dir), "/mnt/sdcard");

			       		 	File DIR = new File(dir_str);
            			
							Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				       		// Multiple attachments go in EXTRA_STREAM as a list of file URIs, with
				       		// the file base name as subject.
				       		emailIntent.setType("message/rfc822");
				       		ArrayList<Uri> uris = new ArrayList<Uri>();
				       		File csvfile = new File(DIR, mFilename.toString() + ".csv");
				       		Uri csvu = Uri.fromFile(csvfile);
				       		uris.add(csvu);
				       		if (mChartView != null){
				       			File jpgfile = new File(DIR, mFilename.toString() + ".jpg");
				       			Uri jpgu = Uri.fromFile(jpgfile);
				       			uris.add(jpgu);
				       		}
				         	emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
				         	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mFilename.toString());
				         	startActivity(Intent.createChooser(emailIntent, "Send your email in:"));
							
						} 
       		 			
       		 		});
       		 		builder.setNegativeButton("No", new DialogInterface.OnClickListener(){

						public void onClick(DialogInterface dialog, int which) {
						}
       		 			
       		 		});
       		 		AlertDialog alert = builder.create();
       		 		alert.show();
       		 		
       		 	}catch (IOException e){
       		 		Toast.makeText(this, "Unable to write to external storage, please check your setting", Toast.LENGTH_SHORT).show();
       		 	}
			}else {
				Toast.makeText(this, "Unable to write to external storage", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Shows a dialog to save all samples or only a span of minutes; both paths end in savePlot.
	 */
	private void customSavePlot(){
		saveDialog = new Dialog(this);
		saveDialog.setContentView(R.layout.dialog_custom_save_plot);
		saveDialog.setTitle("Save File & Image");
		
		Button saveAll = (Button) saveDialog.findViewById(R.id.button_plot_save_all);
		saveAll.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// -1 selects the export of every sample.
				savePlot(-1);
				saveDialog.cancel();
			}
			
		});
		
		Button saveCustom = (Button) saveDialog.findViewById(R.id.button_plot_save_custom);
		saveCustom.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				AlertDialog.Builder saveCustom = new AlertDialog.Builder(RealTimePlotActivity.this);
				saveCustom.setMessage("Type in a number (5 ~ 300 minutes): ");
				final EditText saveInput = new EditText(RealTimePlotActivity.this);
				saveInput.setInputType(InputType.TYPE_CLASS_NUMBER); // only accept Numbers
				saveCustom.setView(saveInput);
				saveCustom.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
	 		         
	 		         public void onClick(DialogInterface dialog, int whichButton) {
	 		            String value = saveInput.getText().toString();
	 		            
	 		            try{
	 		            	int minutes = Integer.parseInt(value);
	 		            	
	 		            	// Out-of-range values throw to reach the same catch as a parse error,
	 		            	// so both show the illegal-input toast.
	 		            	if (minutes < 5 || minutes > 300)
	 		            		throw new Exception();
	 		            	
	 		            	savePlot(minutes);
	 		            	// The outer dialog is closed only after a successful save; a bad value
	 		            	// leaves it open to retry.
	 		            	if(saveDialog.isShowing()){
	 		            		saveDialog.cancel();
	 		            	}
	 		            }catch (Exception e){
				             Toast.makeText(RealTimePlotActivity.this, getString(R.string.text_illegal_input), 
				                      Toast.LENGTH_SHORT).show();
	 		            }
	 		            	 
	 		          }
	 		        });
				saveCustom.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog,
							int whichButton) {}
					
				});
				saveCustom.show();
			}
		});
		saveDialog.show();
	}
	
	/**
	 * Keeps at most five fraction digits, so 12.3456789 becomes 12.34568. The text is made with
	 * a decimal point whatever the locale, as Double.valueOf reads only that.
	 */
	double round5Decimals(double d){
        DecimalFormat FiveDForm = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(FiveDForm.format(d));
	}
	
    /**
     * Restarts polling: any previous task and timer are cancelled first, so there is never more
     * than one timer polling the service.
     */
    private void startPlot(){
    	activate();
    	if (mTimerTask != null)
    		mTimerTask.cancel();
    	if (mTimer != null)
    		mTimer.cancel();
    	setTitle("Real Time Plot    Interval: " + (mInterval/1000) + "s Status: Plotting");
		OBSERVER_MODE = false;
		IS_RUNNING = true;
		mTextView_mode.setClickable(true);
		mTextView_mode.setText(getString(R.string.text_normal_plot_mode));
		mTimer = new Timer();
		mTimerTask = new GetParams();
    	// The first request goes out after 100 ms, then one every mInterval ms.
    	mTimer.schedule(mTimerTask, 100, mInterval); 
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch (item.getItemId()) {
        case R.id.menu_plot_start:
        	startPlot();
        	break;
        case R.id.menu_plot_stop:
        	// Stopping also makes the mode label unclickable and leaves the collected samples on
        	// the chart.
        	IS_RUNNING = false;
        	mTextView_mode.setClickable(false);
        	mTextView_mode.setText(getString(R.string.text_normal_plot_mode));
        	setTitle("Real Time Plot    Interval: " + (mInterval/1000) + "s Status: Stopped");
        	if (mTimerTask != null)
        		mTimerTask.cancel();
        	if(mTimer != null)
        		mTimer.cancel();
        	break;
        case R.id.menu_plot_clear:

        	// Clearing every series keeps them the same length; the axis extremes stay as they
        	// were.
        	for (int i = 0; i < mSeries.length; i++){
        		mSeries[i].clear();
        	}
        	if (mChartView != null)
        		mChartView.repaint();
        	break;
        case R.id.menu_plot_save:
        	customSavePlot();
        	break;
        // Reads a new interval in seconds, allowed range 3 to 60.
        case R.id.menu_plot_interval:
        	AlertDialog.Builder intervalAlert = new AlertDialog.Builder(this);
         	 intervalAlert.setTitle("Set Plot Interval");
         	 intervalAlert.setMessage("Type in a number to set the time interval (3 ~ 60 second): ");
         	 final EditText intervalInput = new EditText(this);
         	 intervalInput.setInputType(InputType.TYPE_CLASS_NUMBER); // only accept Numbers
         	 intervalAlert.setView(intervalInput);
         	 
         	intervalAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
 		         
 		         public void onClick(DialogInterface dialog, int whichButton) {
 		            String value = intervalInput.getText().toString();
 		           
 		            // Parse input value to integer and check that it is within range
 		            
 		            try{
 		            	int seconds = Integer.parseInt(value);
 		            	if ( seconds < 3 || seconds > 60 )
 		            		throw new Exception();
 		            	// Seconds become milliseconds, e.g. 10 gives 10000; a running timer keeps
 		            	// its old period until plotting is restarted.
 		            	mInterval = seconds * 1000;
 		            }catch (Exception e){
 		                Toast.makeText(RealTimePlotActivity.this, getString(R.string.text_illegal_input), 
 		                      Toast.LENGTH_SHORT).show();
 		            }

 		          }
 		        });
         	 intervalAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
 		         public void onClick(DialogInterface dialog, int whichButton) { 		             
 		         }
         	 });
         	 intervalAlert.show();
         	 // Runs as soon as the dialog is shown, before any value is entered, so it shows the
         	 // interval held at that moment.
         	 setTitle("Real Time Plot    Interval: " + (mInterval/1000) + "s  Status: Stopped");
        	break;
        }
        
        return true;
    }
    
    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.plot_activity_menu, menu);
		    return true;
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	// The menu item at index 4 is disabled while plotting and enabled while stopped.
    	if(IS_RUNNING)
    		menu.getItem(4).setEnabled(false);
    	else
    		menu.getItem(4).setEnabled(true);
    	return true;
    }

}
