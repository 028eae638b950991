/*
 * Robolectric tests of MyPreferencesActivity, checked through the default shared preferences and
 * the screens that read them. Folder preferences start FileChooserActivity: its request is checked
 * and rebuilt with a temporary root, and its result is fed back with receiveResult. The log-format
 * and colour-theme checkboxes are clicked in turn to check that exactly one stays ticked.
 * mirrorColours opens a ControlActivity on its own AnalyserRig and reads the colours the screen
 * mirror actually draws, so theme and colour choices are checked where they take effect.
 */
package valrodor.serinus.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void cleanUp() {
		AnalyserRig.cleanUp();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static Preference click(MyPreferencesActivity s, String key) {
		Preference p = s.findPreference(key);
		p.performClick(s.getPreferenceScreen());
		return p;
	}

	private static boolean checked(MyPreferencesActivity s, String key) {
		return ((CheckBoxPreference) s.findPreference(key)).isChecked();
	}

	/** Opens a folder chooser, with the host's storage standing in for the sdcard. */
	private FileChooserActivity chooser(Intent intent) {
		// The request must name /mnt/sdcard and selection mode 1; the root is then swapped for the
		// temporary folder so the chooser lists host files.
		assertEquals("/mnt/sdcard", intent.getStringExtra("rootpath"));
		assertEquals(1, intent.getIntExtra("selection_mode", 0));
		intent.putExtra("rootpath", folder.getRoot().getPath());
		return Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
	}

	private static void tap(FileChooserActivity c, String name) {
		ListView files = c.findViewById(R.id.listview_files);
		// Clicks every row whose file has that name, passing a null view.
		for (int i = 0; i < files.getAdapter().getCount(); i++)
			if (((File) files.getAdapter().getItem(i)).getName().equals(name))
				files.performItemClick(null, i, i);
	}

	@Test
	public void eachSaveFolderIsPickedThroughTheChooser() throws Exception {
		String[] keys = { "parameters_save_dir", "download_save_dir", "plot_save_dir" };
		MyPreferencesActivity s = Robolectric.setupActivity(MyPreferencesActivity.class);
		for (String key : keys) {
			// Each key gets a folder of the same name to pick.
			folder.newFolder(key);
			// A folder that is not yet set shows "Unknown" as its summary.
			assertEquals("Unknown", s.findPreference(key).getSummary());
			click(s, key);
			Intent request = shadowOf(s).getNextStartedActivity();
			FileChooserActivity c = chooser(request);
			tap(c, key);
			c.findViewById(R.id.button_ok).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
			Intent result = shadowOf(c).getResultIntent();
			assertEquals(new File(folder.getRoot(), key), ((List<?>) result.getSerializableExtra("results")).get(0));
			// Hands the chooser's result back to the preference screen as the result of that
			// request.
			shadowOf(s).receiveResult(request, Activity.RESULT_OK, result);
			String path = new File(folder.getRoot(), key).getAbsolutePath();
			// The preference stores the picked folder's absolute path.
			assertEquals(path, prefs().getString(key, null));
			// A newly built screen must show the stored path as the summary, so the choice
			// survives reopening.
			s = Robolectric.setupActivity(MyPreferencesActivity.class);
			assertEquals(path, s.findPreference(key).getSummary());
		}
	}

	@Test
	public void chooserRetracesTheFoldersVisitedAndCancelReturnsNothing() throws Exception {
		// Builds a/x, a/y and a plain file; only folder a is listed at the root, so plain files
		// are left out.
		new File(folder.newFolder("a"), "x").mkdir();
		new File(folder.getRoot(), "a/y").mkdir();
		folder.newFile("not-a-folder.txt");
		MyPreferencesActivity s = Robolectric.setupActivity(MyPreferencesActivity.class);
		click(s, "plot_save_dir");
		FileChooserActivity c = chooser(shadowOf(s).getNextStartedActivity());
		ListView files = c.findViewById(R.id.listview_files);
		assertEquals(1, files.getAdapter().getCount());
		tap(c, "a");
		tap(c, "x");
		// From a/x, two steps back reach the root, where back is disabled.
		c.findViewById(R.id.button_go_back).performClick();
		c.findViewById(R.id.button_go_back).performClick();
		assertFalse(c.findViewById(R.id.button_go_back).isEnabled());
		// Forward returns to a, which lists x and y.
		c.findViewById(R.id.button_go_forward).performClick();
		assertEquals(2, files.getAdapter().getCount());
		tap(c, "y");
		assertFalse("entering a folder drops the forward ones", c.findViewById(R.id.button_go_forward).isEnabled());
		// Goes back to a and forward to y again; OK then returns the folder in view, with no row
		// tapped.
		c.findViewById(R.id.button_go_back).performClick();
		c.findViewById(R.id.button_go_forward).performClick();
		c.findViewById(R.id.button_ok).performClick();
		assertEquals(new File(folder.getRoot(), "a/y"),
				((List<?>) shadowOf(c).getResultIntent().getSerializableExtra("results")).get(0));

		click(s, "plot_save_dir");
		c = chooser(shadowOf(s).getNextStartedActivity());
		// Cancel returns RESULT_CANCELED and no result intent.
		c.findViewById(R.id.button_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
		assertNull(shadowOf(c).getResultIntent());

		// A root that does not exist opens with a toast naming it.
		Intent unreadable = new Intent(RuntimeEnvironment.getApplication(), FileChooserActivity.class)
				.putExtra("rootpath", new File(folder.getRoot(), "missing").getPath());
		Robolectric.buildActivity(FileChooserActivity.class, unreadable).setup();
		assertEquals("Cannot access the folder " + new File(folder.getRoot(), "missing").getPath(),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logFormatBoxesActAsRadioButtons() throws Exception {
		MyPreferencesActivity s = Robolectric.setupActivity(MyPreferencesActivity.class);
		// The list format starts out checked.
		assertTrue(checked(s, "logs_format_list"));
		click(s, "logs_format_oneline");
		assertTrue(checked(s, "logs_format_oneline"));
		assertFalse(checked(s, "logs_format_list"));
		// The choice is stored as an int under logs_format.
		assertEquals(MyPreferencesActivity.ONE_LINE_FORMAT, prefs().getInt("logs_format", 0));
		// Clicking the ticked box again leaves it ticked rather than clearing both boxes.
		click(s, "logs_format_oneline");
		assertTrue(checked(s, "logs_format_oneline"));
		click(s, "logs_format_list");
		assertTrue(checked(s, "logs_format_list"));
		assertFalse(checked(s, "logs_format_oneline"));
		assertEquals(MyPreferencesActivity.LIST_FORMAT, prefs().getInt("logs_format", 0));
	}

	private static final String[] THEMES = { "color_theme_matrix", "color_theme_classic", "color_theme_emacs",
			"custom_color_theme" };

	private static void assertOnlyTheme(MyPreferencesActivity s, String theme) {
		// Each theme box must be ticked exactly when it is the given theme; the assertion message
		// names the box that fails.
		for (String t : THEMES)
			assertEquals(t, t.equals(theme), checked(s, t));
	}

	/** The mirror's colour at a pixel the analyser lights (the border) and at one it leaves dark. */
	private static int[] mirrorColours() throws Exception {
		// Each call builds its own rig and ControlActivity, so the mirror is drawn with the
		// preferences as they stand now.
		AnalyserRig rig = new AnalyserRig(true);
		ControlActivity a = rig.control().get();
		// Waits until (0, 127), a lit border pixel, is drawn non-zero while (5, 5) stays dark, so
		// index 0 holds the foreground colour and index 1 the background.
		AnalyserRig.await("mirror", () -> rig.analyser.pixel(0, 127) && !rig.analyser.pixel(5, 5)
				&& ControlTest.mirror(a, R.id.imageView_screen_portrait).getPixel(0, 127) != 0);
		Bitmap m = ControlTest.mirror(a, R.id.imageView_screen_portrait);
		int[] colours = { m.getPixel(0, 127), m.getPixel(5, 5) };
		// Cleans up and stops this rig before returning, so a later call in the same test builds a
		// fresh one.
		AnalyserRig.cleanUp();
		rig.analyser.stop();
		return colours;
	}

	@Test
	public void themeBoxesActAsRadioButtonsAndTheMirrorTakesTheTheme() throws Exception {
		MyPreferencesActivity s = Robolectric.setupActivity(MyPreferencesActivity.class);
		for (String theme : THEMES) {
			click(s, theme);
			assertOnlyTheme(s, theme);
		}
		// Clicking classic twice leaves it the only theme ticked.
		click(s, "color_theme_classic");
		click(s, "color_theme_classic");
		assertOnlyTheme(s, "color_theme_classic");
		// Classic stores blue as color_background and the mirror draws white on blue; matrix gives
		// green on black.
		assertEquals(Color.BLUE, prefs().getInt("color_background", 0));
		int[] mirror = mirrorColours();
		assertEquals(Color.WHITE, mirror[0]);
		assertEquals(Color.BLUE, mirror[1]);
		click(s, "color_theme_matrix");
		mirror = mirrorColours();
		assertEquals(Color.GREEN, mirror[0]);
		assertEquals(Color.BLACK, mirror[1]);
	}

	private static void pickColour(MyPreferencesActivity s, String key, String colour) {
		click(s, key);
		PlotTest.answer(colour);
	}

	@Test
	public void pickedColoursReachTheMirrorAndComeBackWithTheCustomTheme() throws Exception {
		MyPreferencesActivity s = Robolectric.setupActivity(MyPreferencesActivity.class);
		// Colours are typed as #AARRGGBB, here a magenta foreground and a cyan background.
		pickColour(s, "color_foreground", "#FFFF00FF");
		pickColour(s, "color_background", "#FF00FFFF");
		int[] mirror = mirrorColours();
		assertEquals(Color.MAGENTA, mirror[0]);
		assertEquals(Color.CYAN, mirror[1]);
		// Matrix overwrites color_foreground with green.
		click(s, "color_theme_matrix");
		assertEquals(Color.GREEN, prefs().getInt("color_foreground", 0));
		// Choosing custom brings the picked magenta and cyan back, even though matrix overwrote
		// them.
		click(s, "custom_color_theme");
		assertOnlyTheme(s, "custom_color_theme");
		mirror = mirrorColours();
		assertEquals(Color.MAGENTA, mirror[0]);
		assertEquals(Color.CYAN, mirror[1]);
	}
}
