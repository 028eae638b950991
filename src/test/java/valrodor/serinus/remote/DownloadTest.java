/*
 * Exercises logged-data download end to end. The control screen's menu opens TimePickActivity, its
 * date and time pickers set a span, and its download button starts DownloadDataActivity. That
 * activity fills a log list from the analyser's records. Tests check the log in both formats, the
 * CSV save and email intents, and the plot dialog. They also check how a lost link, an error
 * answer or a silent analyser end the run. picker and rig are shared within one test so a second
 * download reuses the same connection, while record builds raw records fed straight to
 * addLoggedData.
 */
package valrodor.serinus.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.analyser.StandInAnalyser;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Each test gets a fresh folder, used as the save directory so written files can be listed and
	 * read back.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AnalyserRig rig;
	/**
	 * Null until the first download of a test; later downloads in the same test reuse it, so no
	 * test builds a second rig.
	 */
	private TimePickActivity picker;

	@After
	public void cleanUp() {
		AnalyserRig.cleanUp();
	}

	/** Opens the time picker from the control screen's Download data item. */
	private TimePickActivity pickTime() throws Exception {
		// The wait for the analyser's name in the title matters because the control menu opens
		// other screens only while connected.
		rig = new AnalyserRig(true);
		ControlActivity control = rig.control().get();
		AnalyserRig.await("name", () -> control.getTitle().toString().endsWith(AnalyserRig.NAME));
		shadowOf(control).clickMenuItem(R.id.menu_download_data);
		return Robolectric.buildActivity(TimePickActivity.class, shadowOf(control).getNextStartedActivity()).setup().get();
	}

	/** Sets a date and a time button through their pickers. */
	private static void pick(TimePickActivity t, int dateButton, int timeButton, Calendar c) {
		t.findViewById(dateButton).performClick();
		// Each picker is a dialog fetched as the latest one shown; confirming with the positive
		// button sets the value on the button, as the asserts in download check.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH and updateDate both count months from 0, so the month passes through
		// unchanged.
		date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		t.findViewById(timeButton).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AnalyserRig.await("picked", () -> true);
	}

	/** A whole hour at least two hours back, within the analyser's last day. */
	private static Calendar hoursAgo(int hours) {
		// Subtracts the hours from now, then clears minutes and smaller, so at 14:37 hoursAgo(1)
		// gives 13:00 and hoursAgo(3) gives 11:00; a span between two results is always whole
		// hours.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, -hours);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private DownloadDataActivity download(Calendar begin, Calendar end, boolean setup) throws Exception {
		// pickTime runs only on a test's first download; later ones pick new times on the same
		// screen.
		if (picker == null)
			picker = pickTime();
		TimePickActivity t = picker;
		pick(t, R.id.button_begin_date_download, R.id.button_begin_time_download, begin);
		pick(t, R.id.button_end_date_download, R.id.button_end_time_download, end);
		// The end time button shows a zero-padded 24-hour clock such as 09:00. The begin date
		// button shows month-day-year with a one-based month and a trailing space, so January 5
		// starts with 1-5-.
		assertEquals(String.format("%02d:%02d", end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE)),
				((Button) t.findViewById(R.id.button_end_time_download)).getText().toString());
		assertEquals((begin.get(Calendar.MONTH) + 1) + "-" + begin.get(Calendar.DAY_OF_MONTH) + "-" + begin.get(Calendar.YEAR) + " ",
				((Button) t.findViewById(R.id.button_begin_date_download)).getText().toString());
		t.findViewById(R.id.button_download_data).performClick();
		ActivityController<DownloadDataActivity> c = Robolectric.buildActivity(DownloadDataActivity.class,
				shadowOf(t).getNextStartedActivity());
		// setup runs the lifecycle through resume, while create runs only onCreate; the lost-link
		// and error tests pass false.
		return setup ? c.setup().get() : c.create().get();
	}

	private static void awaitEnd(DownloadDataActivity d) {
		// Waits until the run's progress dialog has closed, which the tests take as the end of the
		// download.
		AnalyserRig.await("the empty end block", () -> !d.mProgressDialog.isShowing());
	}

	private static List<String> log(DownloadDataActivity d) {
		// Reads the adapter behind the list, so it sees every line, not only the rows laid out on
		// screen.
		ListView list = d.findViewById(R.id.list_log);
		List<String> lines = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			lines.add(list.getAdapter().getItem(i).toString());
		return lines;
	}

	private static String time(Calendar c) {
		// Date.toLocaleString with commas turned into spaces; the log's time lines must appear in
		// exactly this form.
		return c.getTime().toLocaleString().replace(",", " ");
	}

	@Test
	public void downloadsTheRecordsOfTheSpanIntoTheLogAndRefreshDoesItAgain() throws Exception {
		Calendar begin = hoursAgo(3), end = hoursAgo(1);
		DownloadDataActivity d = download(begin, end, true);
		awaitEnd(d);
		List<String> log = log(d);
		// a record every 10 minutes, both ends included: 13 records of 5 lines each
		assertEquals(13 * 5, log.size());
		assertEquals("", log.get(0));
		assertEquals(time(begin), log.get(1));
		assertEquals(time(end), log.get(61));
		assertTrue(log.get(2), log.get(2).startsWith("Gas 1 Conc. : "));
		float value = Float.parseFloat(log.get(2).substring("Gas 1 Conc. : ".length()));
		// The first gas value must equal StandInAnalyser.value(50, begin time) within 0.01.
		assertEquals(StandInAnalyser.value(50, begin.getTimeInMillis()), value, 0.01);
		assertTrue(log.get(4).startsWith("Gas 3 Conc. : "));

		d.findViewById(R.id.button_download_refresh).performClick();
		// Refresh must show the progress dialog again at once, before any answer arrives.
		assertTrue(d.mProgressDialog.isShowing());
		awaitEnd(d);
		assertEquals(log, log(d));
	}

	@Test
	public void oneLineFormatAndAnEmptySpan() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("logs_format", MyPreferencesActivity.ONE_LINE_FORMAT).commit();
		// Three to two hours back holds 7 records, 10 minutes apart, both ends included. Each
		// record is one line with the time and three values, so splitting on the separator gives 4
		// parts.
		Calendar begin = hoursAgo(3), end = hoursAgo(2);
		DownloadDataActivity d = download(begin, end, true);
		awaitEnd(d);
		List<String> log = log(d);
		assertEquals(7, log.size());
		assertTrue(log.get(0), log.get(0).startsWith(time(begin) + " | Gas 1 Conc. : "));
		assertEquals(3, log.get(0).split(" \\| ").length - 1);

		// Three minutes past the hour with begin equal to end falls between records, so the log
		// must stay empty; this second download reuses picker.
		begin.add(Calendar.MINUTE, 3);
		end = (Calendar) begin.clone();
		d = download(begin, end, true);
		awaitEnd(d);
		assertEquals(0, log(d).size());
	}

	@Test
	public void saveFileWritesTheCsvToTheLogsFolderAndEmailSendsTheLog() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("download_save_dir", folder.getRoot().getPath())
				.putInt("logs_format", MyPreferencesActivity.ONE_LINE_FORMAT).commit();
		// External storage must read as mounted for the save to be attempted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DownloadDataActivity d = download(hoursAgo(3), hoursAgo(2), true);
		awaitEnd(d);
		shadowOf(d).clickMenuItem(R.id.menu_download_save_file);
		File[] saved = folder.getRoot().listFiles();
		assertEquals(1, saved.length);
		// The name must start with the instrument name and _logs_ and end in .csv; the middle is
		// not checked.
		assertTrue(saved[0].getName(), saved[0].getName().startsWith("Serinus 50_logs_") && saved[0].getName().endsWith(".csv"));
		List<String> csv = Files.readAllLines(saved[0].toPath());
		assertEquals("Time,Gas 1 Conc.,Gas 2 Conc.,Gas 3 Conc.", csv.get(0));
		// A header of Time and the three gases, then one row of 4 fields per record: 7 rows here.
		assertEquals(1 + 7, csv.size());
		assertEquals(4, csv.get(1).split(",").length);

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the dialog that follows the save opens a chooser whose inner EXTRA_INTENT
		// carries the saved file as EXTRA_STREAM.
		AnalyserRig.await("answer", () -> true);
		Intent email = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(saved[0]), email.getParcelableExtra(Intent.EXTRA_STREAM));

		// Email puts the log lines, joined by newlines and ending in one, at the start of
		// EXTRA_TEXT.
		shadowOf(d).clickMenuItem(R.id.menu_download_send_email);
		email = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith(String.join("\n", log(d)) + "\n"));
	}

	@Test
	public void plotDrawsTheTickedParameters() throws Exception {
		DownloadDataActivity d = download(hoursAgo(3), hoursAgo(1), true);
		awaitEnd(d);
		shadowOf(d).clickMenuItem(R.id.menu_download_data_plot);
		AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
		// The pick dialog lists the three gases in record order. Ticking rows 0 and 2 must give
		// two series, Gas 1 and Gas 3, each with one point per record: 13 here.
		assertEquals(3, pick.getListView().getAdapter().getCount());
		assertEquals("Gas 2 Conc.", pick.getListView().getAdapter().getItem(1).toString());
		pick.getListView().performItemClick(null, 0, 0);
		pick.getListView().performItemClick(null, 2, 2);
		pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The chart opens as a new dialog, so waiting until the latest dialog is no longer the
		// pick dialog catches it.
		AnalyserRig.await("chart", () -> ShadowDialog.getLatestDialog() != pick);
		GraphicalView chart = (GraphicalView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		XYMultipleSeriesDataset data = ReflectionHelpers.getField(chart, "mDataset");
		assertEquals(2, data.getSeries().size());
		assertEquals("Gas 1 Conc.", data.getSeries().get(0).getTitle());
		assertEquals("Gas 3 Conc.", data.getSeries().get(1).getTitle());
		assertEquals(13, data.getSeries().get(1).getItemCount());
	}

	@Test
	public void aLostConnectionEndsTheDownload() throws Exception {
		// A 22-hour span keeps the run going long enough to cut it off by stopping the analyser.
		DownloadDataActivity d = download(hoursAgo(23), hoursAgo(1), false);
		rig.analyser.stop();
		AnalyserRig.await("lost", () -> log(d).contains("Stopped due to connection loss."));
		assertFalse(d.mProgressDialog.isShowing());
	}

	@Test
	public void theErrorAnswerEndsTheDownload() throws Exception {
		DownloadDataActivity d = download(hoursAgo(23), hoursAgo(1), false);
		// a garbled frame on the line: the analyser answers it with its error answer
		rig.device.createRfcommSocketToServiceRecord(UUID.randomUUID()).getOutputStream()
				.write(new byte[] { 2, 1, 1, 3, 0, 7, 4 });
		// The toast marks the error answer. The line count taken next must not grow over the
		// following half second, showing the download stopped.
		AnalyserRig.await("error", () -> "DownloadData Error".equals(ShadowToast.getTextOfLatestToast()));
		int lines = log(d).size();
		Thread.sleep(500);
		AnalyserRig.await("idle", () -> true);
		assertEquals(lines, log(d).size());
	}

	@Test
	public void anUnansweredRequestTimesOut() throws Exception {
		TimePickActivity t = pickTime();
		// The analyser is silenced after the picker opens, so the link exists but the download
		// request gets no answer.
		rig.silence();
		t.findViewById(R.id.button_download_data).performClick();
		Robolectric.buildActivity(DownloadDataActivity.class, shadowOf(t).getNextStartedActivity()).setup();
		AnalyserRig.await("timeout", () -> "Time Out, try again.".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Builds one raw record as addLoggedData takes it. Byte 0 counts the parameters and bytes 1 to
	 * 4 hold the stamp, high byte first. Each parameter then takes 4 bytes, its id and its value,
	 * so three ids give 5 + 12 = 17 bytes.
	 */
	private static byte[] record(Calendar c, int... ids) {
		long s = StandInAnalyser.stamp(c);
		byte[] r = new byte[5 + 4 * ids.length];
		r[0] = (byte) ids.length;
		r[1] = (byte) (s >> 24);
		r[2] = (byte) (s >> 16);
		r[3] = (byte) (s >> 8);
		r[4] = (byte) s;
		for (int i = 0; i < ids.length; i++) {
			r[5 + 4 * i] = (byte) ids[i];
			r[6 + 4 * i] = 0x41; // 8.0f's high bytes: 41 00 00
		}
		return r;
	}

	@Test
	public void recordsCutShortAndMoreThanTwelveParameters() throws Exception {
		// c falls between records, so download(c, c) leaves an empty log and the lines checked
		// below come only from addLoggedData.
		Calendar c = hoursAgo(2);
		c.add(Calendar.MINUTE, 3);
		DownloadDataActivity d = download(c, c, true);
		awaitEnd(d);
		byte[] cut = record(c, 1, 2, 3);
		// Dropping the last 4 bytes removes parameter 3 whole, cutting 17 bytes to 13. Only
		// parameters 1 and 2 reach the log, after the empty line and the time.
		d.addLoggedData(java.util.Arrays.copyOf(cut, cut.length - 4));
		assertEquals(java.util.Arrays.asList("", time(c), "Cal/Zero Valve : 8.0", "Internal Span Valve : 8.0"), log(d));

		// Fourteen parameters, ids 10 to 23, raise the toast, yet all 14 values still reach the
		// log: the 4 earlier lines plus an empty line, the time and 14 values make 20.
		d.addLoggedData(record(c, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23));
		assertEquals("Too many parameters recorded", ShadowToast.getTextOfLatestToast());
		assertEquals(4 + 2 + 14, log(d).size());
		// mDataArray and mCSVList are read by reflection; slot 11 must hold parameter 19, and the
		// second CSV row must hold the time plus 14 values.
		LoggedRecord[] slots = ReflectionHelpers.getField(d, "mDataArray");
		assertEquals(19, slots[11].getParaNO());
		List<String> rows = ReflectionHelpers.getField(d, "mCSVList");
		assertEquals(1 + 14, rows.get(2).split(",").length);

		// the chart has four colours: of six ticked parameters it plots the first four
		shadowOf(d).clickMenuItem(R.id.menu_download_data_plot);
		AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < 6; i++)
			pick.getListView().performItemClick(null, i, i);
		pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AnalyserRig.await("chart", () -> ShadowDialog.getLatestDialog() != pick);
		GraphicalView chart = (GraphicalView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		XYMultipleSeriesDataset data = ReflectionHelpers.getField(chart, "mDataset");
		assertEquals(4, data.getSeries().size());
		assertEquals(slots[3].getName(), data.getSeries().get(3).getTitle());
	}
}
