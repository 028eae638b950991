/*
 * Drives the control screen under Robolectric against the analyser that AnalyserRig attaches. It
 * checks the connection title, the mirrored screen bitmap, the keypad and arrow keys, menu items,
 * swipes, orientation changes and the small layout. Each test builds a fresh AnalyserRig and gets
 * a ControlActivity from rig.control(). It then acts through clicks or menu items and waits with
 * AnalyserRig.await until the analyser's pixels and the activity's mirror agree. The mirror
 * helpers compare bitmap pixels one to one with rig.analyser.pixel, so coordinates mean the same
 * on both sides. ControlActivity.getService() is static and shared by every control screen, which
 * the last test relies on.
 */
package valrodor.serinus.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import standin.analyser.StandInAnalyser;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {

	/**
	 * Set by each test before any helper that reads it; shows and awaitMirror dereference it, so
	 * they throw a NullPointerException if a test has not built its rig.
	 */
	private AnalyserRig rig;

	@After
	public void cleanUp() {
		// Runs after every test, whether it passed or failed, so each test starts from a fresh
		// rig.
		AnalyserRig.cleanUp();
	}

	/**
	 * Returns the bitmap the given ImageView currently shows. The casts require its drawable to be
	 * a BitmapDrawable, or a ClassCastException ends the test. It is static and package-private so
	 * ParametersTest can read the same mirror.
	 */
	static Bitmap mirror(ControlActivity a, int imageViewId) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(imageViewId)).getDrawable()).getBitmap();
	}

	/** Whether the mirror shows the analyser's pixels at x, y in the given colours. */
	private boolean shows(Bitmap mirror, int x, int y, int foreground, int background) {
		// The analyser pixel picks the expected colour: a lit pixel must show foreground and a
		// dark one background, so any third colour fails.
		return mirror.getPixel(x, y) == (rig.analyser.pixel(x, y) ? foreground : background);
	}

	/**
	 * Waits until one mirror pixel matches the analyser in the default white on black, so only
	 * tests that leave the colour settings alone can use it.
	 */
	private void awaitMirror(ControlActivity a, int imageViewId, int x, int y) {
		AnalyserRig.await("mirror at " + x + "," + y,
				() -> shows(mirror(a, imageViewId), x, y, Color.WHITE, Color.BLACK));
	}

	/**
	 * The colours are committed before rig.control() builds the activity. The four samples reach
	 * 239,127, so the mirror bitmap must cover at least 240 by 128 pixels or getPixel throws.
	 */
	@Test
	public void connectsAndMirrorsTheScreenInTheSettingsColours() throws Exception {
		rig = new AnalyserRig(true);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("color_foreground", Color.GREEN).putInt("color_background", Color.BLUE).commit();
		ControlActivity a = rig.control().get();
		AnalyserRig.await("title", () -> a.getTitle().toString().equals("connected:" + AnalyserRig.NAME));
		AnalyserRig.await("whole mirror", () -> {
			Bitmap m = mirror(a, R.id.imageView_screen_portrait);
			return shows(m, 0, 0, Color.GREEN, Color.BLUE) && shows(m, 5, 5, Color.GREEN, Color.BLUE)
					&& shows(m, 116, 60, Color.GREEN, Color.BLUE) && shows(m, 239, 127, Color.GREEN, Color.BLUE);
		});
		// the mirror takes half of the screen below the title bar
		int below = a.getResources().getDisplayMetrics().heightPixels - a.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		// For example, a 800 pixel display with content starting at 50 leaves 750 below, so the
		// portrait screen frame must be 375 high; integer division drops an odd pixel.
		assertEquals(below / 2, a.findViewById(R.id.screen_portrait).getLayoutParams().height);
	}

	@Test
	public void eachKeySendsItsKeyAndTheMirrorShowsTheChange() throws Exception {
		rig = new AnalyserRig(true);
		ControlActivity a = rig.control().get();
		int[] digits = { R.id.button_numpad_0_portrait, R.id.button_numpad_1_portrait, R.id.button_numpad_2_portrait,
				R.id.button_numpad_3_portrait, R.id.button_numpad_4_portrait, R.id.button_numpad_5_portrait,
				R.id.button_numpad_6_portrait, R.id.button_numpad_7_portrait, R.id.button_numpad_8_portrait,
				R.id.button_numpad_9_portrait };
		// Pressing the digits from 9 down means each key darkens a bar the previous key lit, so
		// the wait cannot pass on an unchanged screen. For 9 the check wants bar 8 at x 104 lit
		// and bar 9 at x 116 dark. For 0, Math.max makes both halves test x 8 and require it dark.
		for (int d = 9; d >= 0; d--) {
			a.findViewById(digits[d]).performClick();
			final int bars = d;
			// bar b is lit at x = 8 + 12b on row 120 while b < the digit
			AnalyserRig.await("digit " + d, () -> rig.analyser.pixel(8 + 12 * Math.max(0, bars - 1), 120) == (bars > 0)
					&& !rig.analyser.pixel(8 + 12 * bars, 120));
			// The mirror is checked at the highest lit bar, or at bar 0 when the digit is 0, so it
			// must follow the analyser after every key.
			awaitMirror(a, R.id.imageView_screen_portrait, 8 + 12 * Math.max(0, bars - 1), 120);
		}
		a.findViewById(R.id.button_numpad_dot_portrait).performClick();
		// After the digits end at 0, the dot key must light x 4 on row 120 while x 8 stays dark.
		AnalyserRig.await("dot", () -> rig.analyser.pixel(4, 120) && !rig.analyser.pixel(8, 120));
		// Each row holds a button and the cell column and row the cursor must reach. A cell is 8
		// pixels square, so its centre is cell times 8 plus 4; 15,7 gives 124,60. The four arrows
		// end on 14,7.
		int[][] arrows = { { R.id.button_right_portrait, 15, 7 }, { R.id.button_down_portrait, 15, 8 },
				{ R.id.button_left_portrait, 14, 8 }, { R.id.button_up_portrait, 14, 7 } };
		for (int[] arrow : arrows) {
			a.findViewById(arrow[0]).performClick();
			// Besides the cell centre being lit, it must differ from the centre of cell 16,9, so a
			// screen lit everywhere cannot pass.
			AnalyserRig.await("cursor " + arrow[1] + "," + arrow[2], () -> rig.analyser.pixel(arrow[1] * 8 + 4, arrow[2] * 8 + 4)
					&& rig.analyser.pixel(arrow[1] * 8 + 4, arrow[2] * 8 + 4) != rig.analyser.pixel(16 * 8 + 4, 9 * 8 + 4));
			awaitMirror(a, R.id.imageView_screen_portrait, arrow[1] * 8 + 4, arrow[2] * 8 + 4);
		}
		a.findViewById(R.id.button_numpad_sign_portrait).performClick();
		// The sign key must leave the display inverted, lighting 60,30.
		AnalyserRig.await("inverted", () -> rig.analyser.pixel(60, 30));
		awaitMirror(a, R.id.imageView_screen_portrait, 60, 30);
	}

	@Test
	public void refreshRestartsTheStream() throws Exception {
		rig = new AnalyserRig(true);
		ControlActivity a = rig.control().get();
		// Waiting for a mirrored pixel first makes sure the stream runs before it is stopped
		// through the shared service.
		awaitMirror(a, R.id.imageView_screen_portrait, 200, 120);
		ControlActivity.getService().GetScreenStop();
		// Digit 5 lights bars 0 to 4; bar 4 sits at x = 8 + 12 * 4 = 56, the pixel checked below.
		a.findViewById(R.id.button_numpad_5_portrait).performClick();
		AnalyserRig.await("key", () -> rig.analyser.pixel(56, 120));
		// The sleep and the always-true await give any late frame time to arrive; had one come,
		// 56,120 would already be white in the mirror.
		Thread.sleep(1000);
		AnalyserRig.await("idle", () -> true);
		assertEquals(Color.BLACK, mirror(a, R.id.imageView_screen_portrait).getPixel(56, 120));
		// Only the refresh item can restart the stream here, after which the mirror catches up
		// with the key press.
		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		awaitMirror(a, R.id.imageView_screen_portrait, 56, 120);
	}

	/**
	 * Builds a fresh menu and runs both create and prepare, so the title reflects the activity's
	 * current state; item 1 must be the keyboard item.
	 */
	private static String keyboardItemTitle(ControlActivity a) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.getItem(1).getTitle().toString();
	}

	@Test
	public void keyboardItemTogglesTheListInPortraitAndFlipsItsTitle() throws Exception {
		rig = new AnalyserRig(true);
		ControlActivity a = rig.control().get();
		View list = a.findViewById(R.id.device_list_layout_portrait);
		View keypad = a.findViewById(R.id.numpad_portrait);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals("Hide keyboard", keyboardItemTitle(a));
		shadowOf(a).clickMenuItem(R.id.menu_control_show_keyboard);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, keypad.getVisibility());
		assertEquals("Show keyboard", keyboardItemTitle(a));
		a.findViewById(R.id.button_show_numpad_portrait).performClick();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, keypad.getVisibility());
	}

	/**
	 * Sends one gesture to the view: down at fromX, a move half way, then up at toX. All three
	 * events are at y 20, 10 ms apart, sharing one down time.
	 */
	private static void swipe(View on, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		on.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
		on.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 20, 0));
		on.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 20, 0));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeKeyboardItemAndSwipesShowAndHideKeypadAndList() throws Exception {
		rig = new AnalyserRig(true);
		ControlActivity a = rig.control().get();
		View keypad = a.findViewById(R.id.numpad_landscape);
		View list = a.findViewById(R.id.device_list_landscape);
		View up = a.findViewById(R.id.button_up_landscape);
		int w = a.getResources().getDisplayMetrics().widthPixels;
		assertEquals(View.GONE, keypad.getVisibility());
		shadowOf(a).clickMenuItem(R.id.menu_control_show_keyboard);
		assertEquals(View.VISIBLE, keypad.getVisibility());
		assertEquals("Hide keyboard", keyboardItemTitle(a));
		// right half: left to right hides the keypad, right to left shows it
		swipe(up, w - 10, w - 200);
		swipe(up, w - 200, w - 10);
		assertEquals(View.GONE, keypad.getVisibility());
		assertEquals("Show keyboard", keyboardItemTitle(a));
		swipe(up, w - 10, w - 200);
		assertEquals(View.VISIBLE, keypad.getVisibility());
		// left half: left to right shows the list, right to left hides it
		swipe(up, 10, 200);
		assertEquals(View.VISIBLE, list.getVisibility());
		swipe(up, 200, 10);
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void pickingAnotherDeviceInTheListReconnects() throws Exception {
		rig = new AnalyserRig(true);
		ControlActivity a = rig.control().get();
		a.findViewById(R.id.button_show_device_list_portrait).performClick();
		// The list is shown first and the second analyser attached afterwards, so the wait for two
		// children covers the new row being laid out.
		StandInAnalyser second = rig.attach(rig.other);
		ListView list = a.findViewById(R.id.device_list_portrait);
		AnalyserRig.await("list laid out", () -> list.getChildCount() == 2);
		// Rows are matched by address suffix rather than position, since nothing here fixes their
		// order.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().endsWith(AnalyserRig.OTHER_ADDRESS))
				shadowOf(list).performItemClick(i);
		AnalyserRig.await("reconnected", () -> a.getTitle().toString().equals("connected:" + AnalyserRig.OTHER_NAME));
		// This analyser was attached by the test, so the test stops it itself.
		second.stop();
	}

	@Test
	public void turningTheDeviceKeepsTheMirror() throws Exception {
		rig = new AnalyserRig(true);
		ActivityController<ControlActivity> c = rig.control();
		ControlActivity a = c.get();
		awaitMirror(a, R.id.imageView_screen_portrait, 116, 60);
		Bitmap before = mirror(a, R.id.imageView_screen_portrait);
		// Qualifiers switch before the change so resources resolve to the landscape layout holding
		// imageView_screen_landscape.
		RuntimeEnvironment.setQualifiers("+land");
		Configuration land = new Configuration(a.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		c.configurationChange(land);
		assertSame(a, c.get());
		assertSame(before, mirror(a, R.id.imageView_screen_landscape));
		assertEquals(Color.WHITE, mirror(a, R.id.imageView_screen_landscape).getPixel(116, 60));
	}

	@Test
	@Config(qualifiers = "small-land")
	public void aSmallScreenGetsTheSmallLayout() throws Exception {
		rig = new AnalyserRig(true);
		// The launcher is set up first; the test requires its static IS_SMALL_SCREEN to be true on
		// a small-land screen before the control screen is built.
		Robolectric.setupActivity(SerinusDownloaderActivity.class);
		assertTrue(SerinusDownloaderActivity.IS_SMALL_SCREEN);
		ControlActivity a = rig.control().get();
		assertNotNull(a.findViewById(R.id.screen_small));
		awaitMirror(a, R.id.imageView_screen_small, 116, 60);
	}

	@Test
	public void menuOpensTheOtherScreensOnlyWhileConnected() throws Exception {
		rig = new AnalyserRig(true);
		ControlActivity a = rig.control().get();
		int[] items = { R.id.menu_real_time_plot, R.id.menu_download_data, R.id.menu_parameters_activity,
				R.id.menu_settings_control };
		Class<?>[] screens = { ParametersSelectionActivity.class, TimePickActivity.class, ParametersActivity.class,
				MyPreferencesActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(a).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		a.findViewById(R.id.button_numpad_1_portrait).performClick();
		// A key press round trip confirms the link works before the analyser is stopped.
		AnalyserRig.await("key", () -> rig.analyser.pixel(8, 120));
		rig.analyser.stop();
		// getState() is read through the static service shared by all control screens; 0 is the
		// value awaited once the analyser stops.
		AnalyserRig.await("lost", () -> ControlActivity.getService().getState() == 0);
		shadowOf(a).clickMenuItem(R.id.menu_parameters_activity);
		assertEquals("Unable to connect with device", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(a).getNextStartedActivity() != null);

		// another control screen closing ends the shared connection: the items then open nothing
		Robolectric.buildActivity(ControlActivity.class, AnalyserRig.pick(AnalyserRig.ADDRESS)).create().destroy();
		// Of the four items only settings may still start a screen. The first call below returns
		// its intent and the second finds the queue empty, proving the other three started
		// nothing.
		for (int item : items)
			shadowOf(a).clickMenuItem(item);
		assertEquals(MyPreferencesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}
}
