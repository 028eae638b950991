package valrodor.serinus.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void scanListsPairedDevicesAndPickingOneConnects() throws Exception {
		AnalyserRig rig = new AnalyserRig(true);
		SerinusDownloaderActivity main = Robolectric.setupActivity(SerinusDownloaderActivity.class);
		main.findViewById(R.id.button_scan).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());

		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, next).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		assertEquals(2, paired.getAdapter().getCount());
		int pos = paired.getAdapter().getItem(0).toString().endsWith(AnalyserRig.ADDRESS) ? 0 : 1;
		shadowOf(paired).performItemClick(pos);
		Intent control = shadowOf(list).getNextStartedActivity();
		assertEquals(AnalyserRig.ADDRESS, control.getStringExtra("device_address"));

		ActivityController<ControlActivity> c = Robolectric.buildActivity(ControlActivity.class, control).setup();
		AnalyserRig.await("connected", () -> ControlActivity.getService().getState() == 3);
		AnalyserRig.await("title", () -> c.get().getTitle().toString().endsWith(AnalyserRig.NAME));
		c.destroy();
		assertTrue(true);
	}
}
