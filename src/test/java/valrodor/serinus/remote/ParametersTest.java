/*
 * Tests the parameters screen opened from the control screen's menu. Under a progress dialog it
 * fills mContent with header lines and 203 numbered parameter rows, and its menu reruns, saves or
 * emails that text. open builds the rig and control screen, pauses and stops the control screen,
 * and keeps it in control so the last test can bring it back. rows counts parameter rows by their
 * layout, and awaitRun waits for the dialog to close.
 */
package valrodor.serinus.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

@RunWith(RobolectricTestRunner.class)
public class ParametersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AnalyserRig rig;
	/**
	 * Kept so a test can restart and resume the control screen after the parameters screen closes.
	 */
	private ActivityController<ControlActivity> control;

	@After
	public void cleanUp() {
		AnalyserRig.cleanUp();
	}

	/** Opens the parameters screen from the control screen's menu. */
	private ParametersActivity open() throws Exception {
		return open(true);
	}

	private ParametersActivity open(boolean setup) throws Exception {
		rig = new AnalyserRig(true);
		control = rig.control();
		AnalyserRig.await("name", () -> control.get().getTitle().toString().endsWith(AnalyserRig.NAME));
		shadowOf(control.get()).clickMenuItem(R.id.menu_parameters_activity);
		Intent intent = shadowOf(control.get()).getNextStartedActivity();
		// Pausing and stopping before the next screen is built follows the order Android uses when
		// one activity covers another.
		control.pause().stop();
		ActivityController<ParametersActivity> c = Robolectric.buildActivity(ParametersActivity.class, intent);
		// With setup false only onCreate runs, which lets the cancel test cancel the run early.
		return setup ? c.setup().get() : c.create().get();
	}

	private static int rows(ParametersActivity a) {
		// A row is a line starting with optional spaces, one to three digits and exactly 16
		// spaces; (?m) anchors ^ at every line, so the header lines are not counted.
		Matcher m = Pattern.compile("(?m)^\\s*\\d{1,3} {16}").matcher(a.mContent.getText());
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	private static void awaitRun(ParametersActivity a) {
		AnalyserRig.await("the last answer", () -> !a.mProgressDialog.isShowing());
	}

	@Test
	public void fillsThePanelUnderAProgressDialog() throws Exception {
		ParametersActivity a = open();
		assertTrue(a.mProgressDialog.isShowing());
		awaitRun(a);
		String text = a.mContent.getText().toString();
		assertTrue(text, text.contains("FIRMWARE VERSION       :  3.02.0017"));
		assertTrue(text, text.contains("INSTRUMENT TYPE        :  SERINUS 50H INTERNAL PUMP"));
		// The created line must hold a dash followed by the current year.
		assertTrue(text, text.contains("CREATED                :  ") && text.contains("-" + Calendar.getInstance().get(Calendar.YEAR) + " "));
		assertEquals(203, rows(a));
		// Row 202 must be the H2S Conv Set Point with a value from 190 to 209 followed by a
		// decimal point.
		assertTrue(text, Pattern.compile("(?m)^202 {16}H2S Conv Set Point +202\\.|^202 {16}H2S Conv Set Point +19\\d\\.|^202 {16}H2S Conv Set Point +20\\d\\.").matcher(text).find());
	}

	@Test
	public void cancellingTheDialogStopsTheRun() throws Exception {
		ParametersActivity a = open(false);
		// Cancelled right after create. After the sleep and an idle wait, fewer than 203 rows
		// shows the run stopped rather than finishing late.
		a.mProgressDialog.cancel();
		AnalyserRig.await("cancelled", () -> true);
		Thread.sleep(1500);
		AnalyserRig.await("idle", () -> true);
		assertTrue(rows(a) < 203);
	}

	@Test
	public void getParametersRunsAgainFromACleanPanel() throws Exception {
		ParametersActivity a = open();
		awaitRun(a);
		shadowOf(a).clickMenuItem(R.id.menu_get_parameters);
		assertTrue(a.mProgressDialog.isShowing());
		// The rerun clears the panel down to its heading before any answer arrives, so the second
		// run ends at 203 rows, not 406.
		assertEquals("PARAMETER VALUES\n", a.mContent.getText().toString());
		awaitRun(a);
		assertEquals(203, rows(a));
	}

	@Test
	public void saveFileWritesToTheParametersFolderThenOffersEmail() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("parameters_save_dir", folder.getRoot().getPath()).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ParametersActivity a = open();
		awaitRun(a);
		shadowOf(a).clickMenuItem(R.id.menu_parameters_save_file);
		File[] saved = folder.getRoot().listFiles();
		assertEquals(1, saved.length);
		// The name is the instrument name and a space, then a three-letter word and two
		// dash-joined numbers, the last of four digits. An underscore and three dash-joined
		// numbers follow, then .txt.
		assertTrue(saved[0].getName(), saved[0].getName().matches("Serinus 50 \\w{3}-\\d+-\\d{4}_\\d+-\\d+-\\d+\\.txt"));
		String content = new String(Files.readAllBytes(saved[0].toPath()), "UTF-8");
		assertTrue(content.startsWith(a.mContent.getText().toString()));
		// The file must hold the panel text first and the generated_by string last.
		assertTrue(content.endsWith(a.getString(R.string.generated_by)));

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AnalyserRig.await("answer", () -> true);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(saved[0]), email.getParcelableExtra(Intent.EXTRA_STREAM));

		// With storage removed the save item must only show a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(a).clickMenuItem(R.id.menu_parameters_save_file);
		assertEquals("Unable to write to external storage", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendEmailCarriesThePanelText() throws Exception {
		ParametersActivity a = open();
		awaitRun(a);
		shadowOf(a).clickMenuItem(R.id.menu_parameters_send_email);
		Intent email = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The email text must begin with the full panel text.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith(a.mContent.getText().toString()));
	}

	@Test
	public void comingBackToTheControlScreenKeepsTheConnectionAndMirror() throws Exception {
		ParametersActivity a = open();
		awaitRun(a);
		a.finish();
		// The control screen was stopped, not destroyed, so restart, start and resume bring it
		// back, and the shared service state must read 3.
		control.restart().start().resume();
		assertEquals(3, ControlActivity.getService().getState());
		// Key 7 lights bars 0 to 6; bar 6 sits at x = 8 + 12 * 6 = 80 on row 120, so the mirror
		// turning white there shows the stream is live again.
		control.get().findViewById(R.id.button_numpad_7_portrait).performClick();
		AnalyserRig.await("mirror", () -> ControlTest.mirror(control.get(), R.id.imageView_screen_portrait)
				.getPixel(80, 120) == android.graphics.Color.WHITE);
	}
}
