package valrodor.serinus.remote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the paired devices and the devices a scan finds, each as "name\naddress". Picking one
 * opens ControlActivity with its address and the paired entries.
 */
public class DeviceListActivity extends Activity {

	// A Bluetooth address in text form is 17 characters long.
	private static final int ADDRESS_LENGTH = 17;

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesAdapter;
	private ArrayAdapter<String> mNewDevicesAdapter;
	private final ArrayList<String> mPairedEntries = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SerinusDownloaderActivity.IS_SMALL_SCREEN)
			setRequestedOrientation(0);
		setContentView(R.layout.device_list);
		setTitle(R.string.select_device);

		mPairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedList = (ListView) findViewById(R.id.paired_devices);
		pairedList.setAdapter(mPairedDevicesAdapter);
		pairedList.setOnItemClickListener(mDeviceClickListener);
		ListView newList = (ListView) findViewById(R.id.new_devices);
		newList.setAdapter(mNewDevicesAdapter);
		newList.setOnItemClickListener(mDeviceClickListener);

		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doDiscovery();
			}
		});

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices != null) {
			for (BluetoothDevice device : pairedDevices)
				mPairedEntries.add(device.getName() + "\n" + device.getAddress());
		}
		if (mPairedEntries.isEmpty())
			mPairedDevicesAdapter.add(getString(R.string.none_paired));
		else
			mPairedDevicesAdapter.addAll(mPairedEntries);
		doDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBtAdapter != null)
			mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		mNewDevicesAdapter.clear();
		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();
		if (!mBtAdapter.startDiscovery())
			discoveryFinished();
	}

	private void discoveryFinished() {
		setTitle(R.string.select_device);
		if (mNewDevicesAdapter.getCount() == 0)
			mNewDevicesAdapter.add(getString(R.string.none_found));
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String info = ((TextView) v).getText().toString();
			// "none paired" and "none found" are no devices
			if (info.length() < ADDRESS_LENGTH || info.indexOf('\n') < 0)
				return;
			mBtAdapter.cancelDiscovery();
			Intent intent = new Intent(DeviceListActivity.this, ControlActivity.class);
			intent.putExtra("device_address", info.substring(info.length() - ADDRESS_LENGTH));
			intent.putStringArrayListExtra("device_list", mPairedEntries);
			startActivity(intent);
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String entry = device.getName() + "\n" + device.getAddress();
				if (device.getBondState() != BluetoothDevice.BOND_BONDED && mNewDevicesAdapter.getPosition(entry) < 0)
					mNewDevicesAdapter.add(entry);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				discoveryFinished();
			}
		}
	};
}
