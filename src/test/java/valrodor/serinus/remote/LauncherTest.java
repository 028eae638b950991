/*
 * Tests the launcher and the device list. Scanning opens DeviceListActivity, which lists the
 * paired devices the rig sets up and passes the picked address and the whole list on to
 * ControlActivity. A rig built with false gives the list's empty placeholders instead. The
 * settings item opens MyPreferencesActivity without any rig, and AnalyserRig.cleanUp runs after
 * each test.
 */
package valrodor.serinus.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@After
	public void cleanUp() {
		AnalyserRig.cleanUp();
	}

	@Test
	public void scanListsPairedDevicesAndPickingOneConnects() throws Exception {
		// The rig is not kept; building it sets up the paired devices the list reads.
		new AnalyserRig(true);
		SerinusDownloaderActivity main = Robolectric.setupActivity(SerinusDownloaderActivity.class);
		main.findViewById(R.id.button_scan).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());

		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, next).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		assertEquals(2, paired.getAdapter().getCount());
		// The two paired devices come in no fixed order, so the rig's own device is found by its
		// address suffix; its row is the name, a newline and the address.
		int pos = paired.getAdapter().getItem(0).toString().endsWith(AnalyserRig.ADDRESS) ? 0 : 1;
		assertEquals(AnalyserRig.NAME + "\n" + AnalyserRig.ADDRESS, paired.getAdapter().getItem(pos));
		shadowOf(paired).performItemClick(pos);
		Intent control = shadowOf(list).getNextStartedActivity();
		assertEquals(AnalyserRig.ADDRESS, control.getStringExtra("device_address"));
		// Besides the picked address, the control intent carries every listed device: 2 here.
		assertEquals(2, control.getStringArrayListExtra("device_list").size());

		ActivityController<ControlActivity> c = Robolectric.buildActivity(ControlActivity.class, control).setup();
		AnalyserRig.await("connected", () -> c.get().getTitle().toString().endsWith(":" + AnalyserRig.NAME));

		// the action bar's home button leads back to the device list
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, c.get().getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		shadowOf(c.get()).clickMenuItem(android.R.id.home);
		assertEquals(DeviceListActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		// As ControlTest shows, destroying a control screen ends the shared connection.
		c.destroy();
	}

	@Test
	public void listSaysWhenNothingIsPairedOrFound() throws Exception {
		// With false the rig leaves nothing paired, so the paired list holds one placeholder row
		// and the title shows the scanning text.
		new AnalyserRig(false);
		DeviceListActivity list = Robolectric.setupActivity(DeviceListActivity.class);
		ListView paired = list.findViewById(R.id.paired_devices);
		assertEquals(1, paired.getAdapter().getCount());
		assertEquals(list.getString(R.string.none_paired), paired.getAdapter().getItem(0));
		assertEquals(list.getString(R.string.scanning), list.getTitle().toString());

		// Ending discovery fills the new-devices list with its none-found row, and clicking the
		// paired placeholder must start nothing.
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		AnalyserRig.await("scan end", () -> true);
		ListView found = list.findViewById(R.id.new_devices);
		assertEquals(list.getString(R.string.none_found), found.getAdapter().getItem(0));
		shadowOf(paired).performItemClick(0);
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void settingsItemOpensSettings() throws Exception {
		// No rig is built, since the settings item works without a connection.
		SerinusDownloaderActivity main = Robolectric.setupActivity(SerinusDownloaderActivity.class);
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(MyPreferencesActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
