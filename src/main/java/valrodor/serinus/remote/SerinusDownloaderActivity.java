package valrodor.serinus.remote;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * The launcher: the logo, a short guide and the button that opens the device list. It decides
 * IS_SMALL_SCREEN, which every screen reads to hold small screens in landscape.
 */
public class SerinusDownloaderActivity extends Activity {

	public static boolean IS_SMALL_SCREEN = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IS_SMALL_SCREEN = (getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
		if (IS_SMALL_SCREEN)
			setRequestedOrientation(0);
		setContentView(R.layout.main);
		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SerinusDownloaderActivity.this, DeviceListActivity.class));
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.serinus_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			startActivity(new Intent(this, MyPreferencesActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
