/*
 * Robolectric tests of the real-time plot path. The control screen's menu opens
 * ParametersSelectionActivity, whose ticked list rows become the "paras" extra of the intent that
 * builds RealTimePlotActivity, which polls the analyser and fills one TimeSeries per parameter.
 * select, tick, start and plot chain these steps, so each test begins from a fresh AnalyserRig,
 * and cleanUp runs after every test. The plot's series and renderer are private and are read by
 * reflection, while the chart's drawing and touch handling come from GraphicalView. The saving
 * tests point plot_save_dir at a temporary folder through the default shared preferences.
 */
package valrodor.serinus.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlotTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void cleanUp() {
		AnalyserRig.cleanUp();
	}

	/** Opens the selection screen from the control screen's Real time plot item. */
	private ParametersSelectionActivity select() throws Exception {
		AnalyserRig rig = new AnalyserRig(true);
		ControlActivity control = rig.control().get();
		// Waits for the title to end with the rig's name before using the menu; the selection test
		// later expects this same name in the plot intent's device_name extra.
		AnalyserRig.await("name", () -> control.getTitle().toString().endsWith(AnalyserRig.NAME));
		shadowOf(control).clickMenuItem(R.id.menu_real_time_plot);
		// getNextStartedActivity hands back the intent the menu click started, so the selection
		// screen is built with whatever extras the control screen put in it.
		return Robolectric.buildActivity(ParametersSelectionActivity.class,
				shadowOf(control).getNextStartedActivity()).setup().get();
	}

	/**
	 * Positions are adapter positions, but getChildAt counts only laid-out rows, so the first
	 * visible position is subtracted: with row 45 at the top, position 50 is child 5. The position
	 * is passed as both the position and the id.
	 */
	private static void tick(ListView list, int... positions) {
		for (int p : positions)
			list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, p);
	}

	private static void start(ParametersSelectionActivity s) {
		s.findViewById(R.id.button_start_plot_parameters_list).performClick();
	}

	@Test
	public void selectionTakesOneToFourParametersAndClearUnticksAll() throws Exception {
		ParametersSelectionActivity s = select();
		ListView list = s.getListView();
		// With nothing ticked, start only shows the zero_parameter_selected toast.
		start(s);
		assertEquals(s.getString(R.string.zero_parameter_selected), ShadowToast.getTextOfLatestToast());
		// Five rows, one more than the limit of four that the next toast names.
		tick(list, 50, 51, 52, 53, 54);
		// Waits until row 50 shows as activated, so the ticks have reached the rows' look before
		// start is pressed.
		AnalyserRig.await("ticked look", () -> list.getChildAt(50 - list.getFirstVisiblePosition()).isActivated());
		start(s);
		assertEquals(s.getString(R.string.too_many_parameters_selected) + "4", ShadowToast.getTextOfLatestToast());
		// Too many ticks start no activity.
		assertEquals(null, shadowOf(s).getNextStartedActivity());
		s.findViewById(R.id.button_clear_selection_parameters_list).performClick();
		assertEquals(0, list.getCheckedItemCount());
		// Ticked as 52 then 50, yet the extra below holds 50, 52: the order follows list position,
		// not tick order.
		tick(list, 52, 50);
		start(s);
		Intent plot = shadowOf(s).getNextStartedActivity();
		assertArrayEquals(new int[] { 50, 52 }, plot.getIntArrayExtra("paras"));
		assertEquals(AnalyserRig.NAME, plot.getStringExtra("device_name"));
	}

	/** Picks the parameters and opens the plot, which starts polling at once. */
	private RealTimePlotActivity plot(int... positions) throws Exception {
		ParametersSelectionActivity s = select();
		tick(s.getListView(), positions);
		start(s);
		// The plot is built from the intent the selection screen started, so it gets the paras and
		// device_name extras checked in the selection test.
		return Robolectric.buildActivity(RealTimePlotActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
	}

	private static TimeSeries[] series(RealTimePlotActivity p) {
		// Reads the private field by name; renaming mSeries or mRenderer in RealTimePlotActivity
		// breaks these helpers at run time, not at compile time.
		return ReflectionHelpers.getField(p, "mSeries");
	}

	private static XYMultipleSeriesRenderer renderer(RealTimePlotActivity p) {
		return ReflectionHelpers.getField(p, "mRenderer");
	}

	private static GraphicalView chart(RealTimePlotActivity p) {
		// The chart is taken to be the first child of linearlayout_chart.
		return (GraphicalView) ((LinearLayout) p.findViewById(R.id.linearlayout_chart)).getChildAt(0);
	}

	private static void awaitPoints(RealTimePlotActivity p, int n) {
		// Counts only the first series; tests with several parameters check the others separately.
		AnalyserRig.await(n + " points", () -> series(p)[0].getItemCount() >= n);
	}

	@Test
	public void plotsEachParameterInItsColourWithTheNewestValue() throws Exception {
		RealTimePlotActivity p = plot(50, 51, 52, 53);
		awaitPoints(p, 1);
		TimeSeries[] s = series(p);
		// One series per ticked parameter, in the order of the paras extra.
		assertEquals(4, s.length);
		int[] colours = { Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW };
		for (int i = 0; i < 4; i++) {
			assertEquals(1, s[i].getItemCount());
			assertEquals(colours[i], renderer(p).getSeriesRenderers().get(i).getColor());
			// The title holds the parameter's name with its newest value on a second line;
			// GraphicalView splits titles on the newline, so each part gets its own legend line.
			assertEquals(ParametersActivity.PARAMETERS[50 + i] + "\n" + s[i].getY(0), s[i].getTitle());
			// Expects a value within 5.1 of the list position, so position 52 must read between
			// 46.9 and 57.1.
			assertEquals(50 + i, s[i].getY(0), 5.1);
		}
	}

	private static Menu menu(RealTimePlotActivity p) {
		// A fresh RoboMenu is run through both create and prepare, so the enabled states reflect
		// the activity's state at the time of the call.
		Menu menu = new RoboMenu(p);
		p.onCreateOptionsMenu(menu);
		p.onPrepareOptionsMenu(menu);
		return menu;
	}

	static void answer(String input) {
		// Types into the newest dialog, whose view is taken to be an EditText, and presses OK; it
		// is package-private so SettingsTest reuses it for its colour dialogs.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText(input);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AnalyserRig.await("answer", () -> true);
	}

	@Test
	public void stopStartClearAndTheIntervalRules() throws Exception {
		RealTimePlotActivity p = plot(50);
		awaitPoints(p, 1);
		// Item 4 is disabled while plotting and enabled once stopped.
		assertFalse(menu(p).getItem(4).isEnabled());
		shadowOf(p).clickMenuItem(R.id.menu_plot_stop);
		assertTrue(menu(p).getItem(4).isEnabled());
		// The point count is read only after a pause following stop, and it is expected unchanged
		// after the interval dialogs, so a stopped plot must add no points.
		Thread.sleep(600);
		AnalyserRig.await("idle", () -> true);
		int points = series(p)[0].getItemCount();
		// "2", "61" and an empty answer are each refused with text_illegal_input; "3" is accepted
		// below, so the accepted range starts at 3 and ends before 61.
		for (String bad : new String[] { "2", "61", "" }) {
			shadowOf(p).clickMenuItem(R.id.menu_plot_interval);
			answer(bad);
			assertEquals(p.getString(R.string.text_illegal_input), ShadowToast.getTextOfLatestToast());
		}
		shadowOf(p).clickMenuItem(R.id.menu_plot_interval);
		// Clearing the toasts lets the null check below show that the valid answer raised none.
		ShadowToast.reset();
		answer("3");
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals(points, series(p)[0].getItemCount());
		shadowOf(p).clickMenuItem(R.id.menu_plot_start);
		// After start, the title shows the new interval and the plotting status.
		assertTrue(p.getTitle().toString().contains("Interval: 3s Status: Plotting"));
		// Two more points at a 3 s interval show that polling resumed after start.
		awaitPoints(p, points + 2);
		shadowOf(p).clickMenuItem(R.id.menu_plot_clear);
		assertEquals(0, series(p)[0].getItemCount());
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are the same instant and meta state is 0; the event goes
		// straight to dispatchTouchEvent, so GraphicalView.onTouchEvent sees it without a real
		// touch source.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void panningOrZoomingWhilePlottingEntersObserverMode() throws Exception {
		RealTimePlotActivity p = plot(50);
		awaitPoints(p, 1);
		TextView mode = p.findViewById(R.id.textview_mode_plot);
		GraphicalView chart = chart(p);
		// A 60 px drag is past the chart's 8 px pan threshold, so it pans and notifies the pan
		// listeners; the mode label shows that the activity answers by entering observer mode.
		touch(chart, MotionEvent.ACTION_DOWN, 100, 200);
		touch(chart, MotionEvent.ACTION_MOVE, 160, 200);
		touch(chart, MotionEvent.ACTION_UP, 160, 200);
		assertEquals(p.getString(R.string.text_observer_plot_mode), mode.getText().toString());
		// The plot is restarted at a 3 s interval, so the next drag happens while plotting.
		shadowOf(p).clickMenuItem(R.id.menu_plot_interval);
		answer("3");
		shadowOf(p).clickMenuItem(R.id.menu_plot_start);
		touch(chart, MotionEvent.ACTION_DOWN, 100, 200);
		touch(chart, MotionEvent.ACTION_MOVE, 160, 200);
		touch(chart, MotionEvent.ACTION_UP, 160, 200);
		assertEquals(p.getString(R.string.text_observer_plot_mode), mode.getText().toString());
		// In observer mode, new points must not move the axes: the x maximum taken before a new
		// point is compared with the one after, with zero tolerance.
		double held = renderer(p).getXAxisMax();
		awaitPoints(p, series(p)[0].getItemCount() + 1);
		assertEquals("the axes stay put", held, renderer(p).getXAxisMax(), 0);
		// Tapping the mode label returns to normal mode.
		mode.performClick();
		assertEquals(p.getString(R.string.text_normal_plot_mode), mode.getText().toString());

		// the zoom buttons: "+" zooms in, "1:1" resets and leaves observer mode
		int w = chart.getWidth(), h = chart.getHeight();
		// The chart places button i from x = w - (3 - i) * 52 (48 wide plus a 4 px gap) and from y
		// = h - 52 to h - 4, so (w - 146, h - 20) falls inside "+" and w - 42 falls inside "1:1".
		touch(chart, MotionEvent.ACTION_DOWN, w - 3 * 52 + 10, h - 20);
		touch(chart, MotionEvent.ACTION_UP, w - 3 * 52 + 10, h - 20);
		// Zooming in also enters observer mode.
		assertEquals(p.getString(R.string.text_observer_plot_mode), mode.getText().toString());
		touch(chart, MotionEvent.ACTION_DOWN, w - 52 + 10, h - 20);
		touch(chart, MotionEvent.ACTION_UP, w - 52 + 10, h - 20);
		assertEquals(p.getString(R.string.text_normal_plot_mode), mode.getText().toString());
		// GraphicalView's "1:1" only calls zoomReset on its listeners, so this x maximum, 10 past
		// the largest x of the first series, comes from the activity's listener.
		assertEquals(series(p)[0].getMaxX() + 10, renderer(p).getXAxisMax(), 0);
	}

	@Test
	public void saveWritesCsvAndJpegToThePlotFolderThenOffersEmail() throws Exception {
		// Points plot_save_dir at the temporary folder before the plot opens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("plot_save_dir", folder.getRoot().getPath()).commit();
		// Reports external storage as mounted while saving.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RealTimePlotActivity p = plot(50, 51);
		awaitPoints(p, 1);
		shadowOf(p).clickMenuItem(R.id.menu_plot_save);
		// Save opens a dialog offering a custom save and a save of all points.
		Dialog choice = ShadowDialog.getLatestDialog();
		choice.findViewById(R.id.button_plot_save_custom).performClick();
		// A custom answer of 4 is refused and writes nothing, while 5 later writes both files.
		answer("4");
		assertEquals(p.getString(R.string.text_illegal_input), ShadowToast.getTextOfLatestToast());
		assertEquals(0, folder.getRoot().list().length);
		choice.findViewById(R.id.button_plot_save_all).performClick();
		List<String> names = new ArrayList<String>(Arrays.asList(folder.getRoot().list()));
		// Both files share a stem, so sorting puts the .csv before the .jpg.
		names.sort(null);
		assertEquals(2, names.size());
		assertTrue(names.get(0), names.get(0).startsWith("Serinus 50_") && names.get(0).endsWith(".csv"));
		assertEquals(names.get(0).replace(".csv", ".jpg"), names.get(1));
		List<String> csv = Files.readAllLines(new File(folder.getRoot(), names.get(0)).toPath());
		// The header is "time" followed by one column per parameter, and each name is followed by
		// a comma.
		assertEquals("time,Gas 1 Conc.,Gas 2 Conc.,", csv.get(0));
		// The file has one row per point of the first series, after the header.
		assertEquals(1 + series(p)[0].getItemCount(), csv.size());
		// split drops the empty field after the final comma, so 3 means the time plus two values.
		assertEquals(3, csv.get(1).split(",").length);

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AnalyserRig.await("answer", () -> true);
		// The started intent wraps the email intent in EXTRA_INTENT, whose EXTRA_STREAM lists the
		// csv and then the jpg.
		Intent email = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Uri.fromFile(new File(folder.getRoot(), names.get(0))), files.get(0));
		assertEquals(Uri.fromFile(new File(folder.getRoot(), names.get(1))), files.get(1));

		// Empties the folder, so the count below covers only the second save.
		for (File f : folder.getRoot().listFiles())
			f.delete();
		shadowOf(p).clickMenuItem(R.id.menu_plot_save);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_plot_save_custom).performClick();
		answer("5");
		assertEquals(2, folder.getRoot().list().length);
	}

	@Test
	@Config(qualifiers = "pt-rPT")
	public void savingBeforeTheFirstValueAndPlottingWhereDatesHaveSlashesAndDecimalsCommas() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("plot_save_dir", folder.getRoot().getPath()).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RealTimePlotActivity p = plot(50);
		// Stopping at once, before the first poll answer, leaves the series empty.
		shadowOf(p).clickMenuItem(R.id.menu_plot_stop);
		assertEquals(0, series(p)[0].getItemCount());
		shadowOf(p).clickMenuItem(R.id.menu_plot_save);
		// Saving all with no points still writes the csv and a second file.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_plot_save_all).performClick();
		String[] names = folder.getRoot().list();
		Arrays.sort(names);
		assertEquals(2, names.length);
		assertTrue(names[0], names[0].startsWith("Serinus 50_") && names[0].endsWith(".csv"));
		assertTrue(new File(folder.getRoot(), names[1]).isFile());

		shadowOf(p).clickMenuItem(R.id.menu_plot_start);
		awaitPoints(p, 1);
		// After restarting, the first value reads within 5.1 of 50.
		assertEquals(50, series(p)[0].getY(0), 5.1);
	}
}
