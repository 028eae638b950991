/*
 * Shows a checkable list of parameter names from ParametersActivity.PARAMETERS, leaving out its
 * last entry, and on Start passes the checked row positions, with the connected device's name and
 * address, to RealTimePlotActivity. The device name and address arrive as intent extras in
 * onCreate and are only forwarded. Clear unchecks every row. Start needs between one and
 * MAX_PARAMS checked rows; otherwise it shows a toast and opens nothing.
 */
package valrodor.serinus.remote;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ParametersSelectionActivity extends ListActivity implements Button.OnClickListener {
	
    public static final String TOAST = "toast";
    public static final String DEVICE_NAME = "device_name";
    /**
     * Upper bound on checked rows that Start accepts; it is also appended to the too-many toast
     * text.
     */
    private static final int MAX_PARAMS = 4;

    private ListView mListView;
    
    private Button mButtonClear;
    private Button mButtonStart;
    
    private List<Item> mData;

    private ItemListAdapter mAdapter;

	// Address and name of the connected device
    private String mConnectedDeviceAddress = null;
    private String mConnectedDeviceName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parameters_select);

        final Intent mIntent = getIntent();

        // Both extras are converted with toString(), so the launching intent must carry both for
        // onCreate to complete.
        mConnectedDeviceAddress = mIntent.getExtras().getSerializable("device_address").toString();
        mConnectedDeviceName = mIntent.getExtras().getSerializable(DEVICE_NAME).toString();
      
        // The last PARAMETERS entry is skipped: with five names, rows 0 to 3 are built, and each
        // Item id equals its row position.
        mData = new ArrayList<Item>(ParametersActivity.PARAMETERS.length - 1);
        
        for (int i = 0; i < ParametersActivity.PARAMETERS.length -1 ; i++) {
        	mData.add(new Item(i, ParametersActivity.PARAMETERS[i]));
        }
        
        mAdapter = new ItemListAdapter(this, mData);
        setListAdapter(mAdapter);
        
        mListView = getListView();
        mListView.setItemsCanFocus(false);
        // Multiple-choice mode makes the list track a checked state per row, which isItemChecked
        // reads when Start is pressed.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        mButtonClear = (Button) findViewById(R.id.button_clear_selection_parameters_list);
        mButtonStart = (Button) findViewById(R.id.button_start_plot_parameters_list);

        mButtonClear.setOnClickListener(this);
        mButtonStart.setOnClickListener(this);
        
        setTitle("Select Parameters to Plot");
    }
    
    @Override
    public void onStart() {
    	try {
    		// Any exception here shows its text in a toast and finishes the activity, returning
    		// before super.onStart() runs.
    		mListView.setSelection(50);
    	} catch (Exception e) {
    		Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
    		this.finish();
    		return;
    	}
    	
    	super.onStart();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// On small screens the activity is forced to landscape each time it resumes.
    	if (SerinusDownloaderActivity.IS_SMALL_SCREEN) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
    }

    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onStop() {
		super.onStop();
	}
    
    private void clearSelection() {
    	for (int i=0; i < mListView.getCount(); i++) {
    		mListView.setItemChecked(i, false);
    	}
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_clear_selection_parameters_list:
			clearSelection();
			break;
		case R.id.button_start_plot_parameters_list:
			int count = 0;
			ArrayList<Integer> parasList = new ArrayList<Integer>();
			int[] paras;
			// Collects checked positions in ascending order. Because ids equal positions, these
			// are the parameter indexes sent as "paras": checking rows 0 and 2 sends [0, 2].
			for (int i = 0; i < mListView.getCount(); i++) {
				if (mListView.isItemChecked(i)) {
					parasList.add(i);
					count++;
				}
			}
			paras = new int[parasList.size()];
			for (int i = 0; i < parasList.size(); i++) {
				paras[i] = parasList.get(i);
			}

			if (count==0) {
				Toast.makeText(this, R.string.zero_parameter_selected, Toast.LENGTH_SHORT).show();
			} else if (count <= ParametersSelectionActivity.MAX_PARAMS) {
				Intent plotIntent = new Intent(this, RealTimePlotActivity.class);
				plotIntent.putExtra(DEVICE_NAME, mConnectedDeviceName);
				plotIntent.putExtra("device_address", mConnectedDeviceAddress);
				plotIntent.putExtra("paras", paras);
				startActivity(plotIntent);
			} else {
				Toast.makeText(this,
						getString(R.string.too_many_parameters_selected) + ParametersSelectionActivity.MAX_PARAMS,
						Toast.LENGTH_SHORT).show();
			}

			break;
		}
	}
    
	private class Item implements Comparable<Item> {

		private long id;
		private String caption;

		public Item(long id, String caption) {
			this.id = id;
			this.caption = caption;
		}

		public long getId() {
			return id;
		}
		public String getCaption() {
			return caption;
		}

		public int compareTo(Item o) {
			// Orders items by id; the long difference is cast to int, which keeps its sign for
			// small row indexes like these.
			return (int) (this.id - o.getId()); 
		}
	}
	
	private class ItemListAdapter extends ArrayAdapter<Item> {

		private LayoutInflater li;

		public ItemListAdapter(Context context, List<Item> data) {
			// Resource id 0 is passed because getView inflates parameter_item itself instead of
			// relying on the adapter's default layout.
			super(context, 0, data);

			li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = getItem(position);

			View v = convertView;

			// A recycled row view is reused when the list supplies one; a new one is inflated only
			// when convertView is null.
			if (v == null) {
				v = li.inflate(R.layout.parameter_item, null);
			}

			TextView tv = (TextView) v.findViewById(R.id.itemId);
			if (tv != null) {
				tv.setText("#" + item.getId());
			}

			tv = (TextView) v.findViewById(R.id.itemCaption);
			if (tv != null) {
				tv.setText(item.getCaption());
			}
			
			return v;
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).getId();
		}

		@Override
		public boolean hasStableIds() {
			// Stable ids hold because each Item keeps a fixed id, equal to its position in mData.
			return true;
		}
	}
}
