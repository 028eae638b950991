/*
 * Shows the app's preference screen and keeps three kinds of settings in the default shared
 * preferences: save directories picked through a directory chooser activity, a logs format picked
 * with two checkboxes, and a color theme picked with four checkboxes or with color picker dialogs.
 * Every click arrives in onPreferenceClick. It either starts a chooser, whose result comes back
 * through onActivityResult, writes values straight through the shared editor, or opens a picker
 * whose onOk callback writes them. Directory summaries are refreshed in onResume and, while the
 * activity is resumed, by the shared-preference change listener.
 */
package valrodor.serinus.remote;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.Toast;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;

import java.io.File;
import java.util.List;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener;

/**
 * A {@link PreferenceActivity} driven by shared preferences for the save
 * directories, the logs format and the color theme.
 */
public class MyPreferencesActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener, OnPreferenceClickListener
{			
	
	/**
	 * Values written under the logs-format key when the list or the one-line checkbox is clicked.
	 */
	public static final int LIST_FORMAT=4;
	public static final int ONE_LINE_FORMAT=3;			
	
	/**
	 * Directory preferences; each summary shows the stored path, or "Unknown" when no path is
	 * stored.
	 */
	private Preference mParameterPreference;
	private Preference mPlotSavePreference;
	private Preference mDownloadDataPreference;
	/**
	 * Active color preferences; clicking one opens the matching picker dialog.
	 */
	private Preference mColorForeground;
	private Preference mColorBackground;
	private Preference mColorElse;
	/**
	 * These are removed from the screen in onCreate, and only their keys are used: they remember
	 * the picker colors for the custom theme.
	 */
	private Preference mColorForegroundCustom;
	private Preference mColorBackgroundCustom;
	private Preference mColorElseCustom;
	/**
	 * Log-format pair and color-theme group; after each click in a group, only the clicked box is
	 * left checked.
	 */
	private CheckBoxPreference mCheckBox_list;
	private CheckBoxPreference mCheckBox_oneline;
	private CheckBoxPreference mCheckbox_matrix;
	private CheckBoxPreference mCheckbox_classic;
	private CheckBoxPreference mCheckbox_emacs;
	private CheckBoxPreference mCheckbox_custom;
	/**
	 * Pickers are built once in onCreate and seeded with the custom colors stored at that moment.
	 */
	private AmbilWarnaDialog mColorPickerDialogForeground;
	private AmbilWarnaDialog mColorPickerDialogBackground;
	private AmbilWarnaDialog mColorPickerDialogElse;
	private PreferenceCategory mPreferenceCategoryColor;
	
	/**
	 * Default shared preferences and one editor reused for every write; each group of puts ends
	 * with commit.
	 */
	private SharedPreferences preferences;		
	private Editor editor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {				
		super.onCreate(savedInstanceState);
		// The preference XML must be inflated before the findPreference calls below, or the
		// lookups return null and the listener setup throws.
		addPreferencesFromResource(R.xml.preferences);
	
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor=preferences.edit();				
		
		mParameterPreference=findPreference(getString(R.string.key_parameters_save_dir));
		mDownloadDataPreference=findPreference(getString(R.string.key_download_save_dir));
		mPlotSavePreference=findPreference(getString(R.string.key_plot_save_dir));
		
		mCheckBox_list=(CheckBoxPreference) findPreference(getString(R.string.key_logs_format_list));
		mCheckBox_oneline=(CheckBoxPreference) findPreference(getString(R.string.key_logs_format_oneline));
		
		mCheckbox_matrix=(CheckBoxPreference) findPreference(getString(R.string.key_color_theme_matrix));
		mCheckbox_classic=(CheckBoxPreference) findPreference(getString(R.string.key_color_theme_classic));
		mCheckbox_emacs=(CheckBoxPreference) findPreference(getString(R.string.key_color_theme_emacs));
		mCheckbox_custom=(CheckBoxPreference) findPreference(getString(R.string.key_custom_color_theme));
		
		mColorForeground=findPreference(getString(R.string.key_color_foreground));
		mColorBackground=findPreference(getString(R.string.key_color_background));
		mColorElse=findPreference(getString(R.string.key_color_else));
		
		mColorForegroundCustom=findPreference(getString(R.string.key_color_foreground_custom));						
		mColorBackgroundCustom=findPreference(getString(R.string.key_color_background_custom));
		mColorElseCustom=findPreference(getString(R.string.key_color_else_custom));
		
		// The custom preferences were looked up before removal, so the fields still hold them;
		// removal only takes them out of the category shown on screen.
		mPreferenceCategoryColor=(PreferenceCategory)findPreference(getString(R.string.key_custom_colors));		
		mPreferenceCategoryColor.removePreference(mColorForegroundCustom);
		mPreferenceCategoryColor.removePreference(mColorBackgroundCustom);
		mPreferenceCategoryColor.removePreference(mColorElseCustom);
		
		// Every clickable preference routes to onPreferenceClick, which tells them apart by
		// comparing against these fields with equals.
		mParameterPreference.setOnPreferenceClickListener(this);
		mDownloadDataPreference.setOnPreferenceClickListener(this);
		mPlotSavePreference.setOnPreferenceClickListener(this);
		mCheckBox_list.setOnPreferenceClickListener(this);
		mCheckBox_oneline.setOnPreferenceClickListener(this);
		
		mCheckbox_matrix.setOnPreferenceClickListener(this);
		mCheckbox_classic.setOnPreferenceClickListener(this);
		mCheckbox_emacs.setOnPreferenceClickListener(this);
		mCheckbox_custom.setOnPreferenceClickListener(this);
		mColorBackground.setOnPreferenceClickListener(this);
		mColorForeground.setOnPreferenceClickListener(this);
		mColorElse.setOnPreferenceClickListener(this);
		
		// Each picker's onOk writes the chosen color to both its custom key and its active key.
		// The color is applied at once and is also restored when the custom theme is chosen later.
		// Cancel changes nothing. The foreground starts at opaque white when no custom color is
		// stored.
		mColorPickerDialogForeground=new AmbilWarnaDialog(this,preferences.getInt(getString(R.string.key_color_foreground_custom), 0xffffffff), new OnAmbilWarnaListener() {				     
				
			public void onOk(AmbilWarnaDialog dialog, int color) {
					editor.putInt(getString(R.string.key_color_foreground_custom), color);
					editor.putInt(getString(R.string.key_color_foreground), color);
					editor.commit();					
					}				     
			public void onCancel(AmbilWarnaDialog dialog) {}
			});
		
		// The background defaults to blue, the same default the custom-theme branch uses.
		mColorPickerDialogBackground=new AmbilWarnaDialog(this,preferences.getInt(getString(R.string.key_color_background_custom), Color.BLUE), new OnAmbilWarnaListener() {				     
			
			public void onOk(AmbilWarnaDialog dialog, int color) {
				
				editor.putInt(getString(R.string.key_color_background_custom), color);
				editor.putInt(getString(R.string.key_color_background), color);
				editor.commit();					
				}
			public void onCancel(AmbilWarnaDialog dialog) {}
			});
		
		// The else color defaults to red, again matching the custom-theme branch.
		mColorPickerDialogElse=new AmbilWarnaDialog(this,preferences.getInt(getString(R.string.key_color_else_custom), Color.RED), new OnAmbilWarnaListener() {				     
			
			public void onOk(AmbilWarnaDialog dialog, int color) {
				editor.putInt(getString(R.string.key_color_else_custom), color);
				editor.putInt(getString(R.string.key_color_else), color);
				editor.commit();					
				}

			public void onCancel(AmbilWarnaDialog dialog) {}
			});
		
		this.setTitle("Preferences");		
		}
	
	/**
	 * Request codes passed to startActivityForResult, so onActivityResult knows which directory
	 * key to update.
	 */
	protected static final int ReqChooseParaDir=0;
	protected static final int ReqChooseLogDir=1;
	protected static final int ReqChoosePlotDir=2;
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Only a successful pick stores anything; a cancelled chooser leaves the settings
		// unchanged, and super is called in every case.
		if (resultCode == RESULT_OK) { 
			if (requestCode == ReqChooseParaDir) { 
	            // The first entry of the returned list is stored; in directories-only mode that is
	            // the chosen directory. This commit fires no listener callback, because onPause
	            // unregistered the listener, so onResume rereads the summaries.
	            final List<File> files = chosenFiles(data);		            
	            final File dir = files.get(0);			            
	            editor.putString(getString(R.string.key_parameters_save_dir), dir.getAbsolutePath());
	            editor.commit();
	            Toast.makeText(this, "Parameters will be saved in " + dir.getAbsolutePath(), Toast.LENGTH_LONG).show();
			}
			else if(requestCode == ReqChooseLogDir){
	            // Same steps as above, for the logs directory key.
	            final List<File> files = chosenFiles(data);		            
	            final File dir = files.get(0);			            
	            editor.putString(getString(R.string.key_download_save_dir), dir.getAbsolutePath());
	            editor.commit();
	            Toast.makeText(this, "Logs will be saved in " + dir.getAbsolutePath(), Toast.LENGTH_LONG).show();
			}
			else if(requestCode==ReqChoosePlotDir){
	            // Same steps again, for the plot directory key.
	            final List<File> files = chosenFiles(data);		            
	            final File dir = files.get(0);			            
	            editor.putString(getString(R.string.key_plot_save_dir), dir.getAbsolutePath());
	            editor.commit();
	            Toast.makeText(this, "Real time plot csv and image files will be saved in " + dir.getAbsolutePath(), Toast.LENGTH_LONG).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the list of File objects that the chooser returns under its RESULTS extra; the cast is
	 * unchecked.
	 */
	private List<File> chosenFiles(final Intent data) {
		return (List<File>)data.getSerializableExtra(FileChooserActivity.RESULTS);
	}	
		
	protected void onDestroy() {		
		super.onDestroy();				
	}	
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {		
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
	}
	
	protected void onPause() {		
		super.onPause();
		// The listener is registered only between onResume and onPause, so it updates summaries
		// only while this screen is in front.
		getPreferenceScreen().getSharedPreferences(). unregisterOnSharedPreferenceChangeListener(this);			
	}
			
	protected void onStop() {		
		super.onStop();		
	}								
	
	protected void onResume() {
		super.onResume();
		// Small screens are locked to landscape each time the screen resumes.
		if(SerinusDownloaderActivity.IS_SMALL_SCREEN)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Summaries are set here as well as in the listener, to pick up paths stored while the
		// listener was unregistered, such as those written in onActivityResult, which runs before
		// onResume.
		mParameterPreference.setSummary(preferences.getString(getString(R.string.key_parameters_save_dir), "Unknown"));
		mDownloadDataPreference.setSummary(preferences.getString(getString(R.string.key_download_save_dir), "Unknown"));
		mPlotSavePreference.setSummary(preferences.getString(getString(R.string.key_plot_save_dir), "Unknown"));
		
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {									
		
		// Only the three directory keys update a summary; theme, format and color keys change
		// nothing on screen.
		if(key.equals(getString(R.string.key_parameters_save_dir)))			
			mParameterPreference.setSummary(sharedPreferences.getString(key, "Unknown"));		
		else if(key.equals(getString(R.string.key_download_save_dir)))					
			mDownloadDataPreference.setSummary(sharedPreferences.getString(key, "Unknown"));
		else if(key.equals(getString(R.string.key_plot_save_dir)))												
			mPlotSavePreference.setSummary(sharedPreferences.getString(key, "Unknown"));		
		
		}
	
	/**
	 * The result follows the framework contract, where true marks the click as handled. It is true
	 * for the directory, format and three preset theme preferences, and false for the custom
	 * theme, the color pickers and any other preference.
	 */
	public boolean onPreferenceClick(Preference preference) {
		boolean ret=true;
		
		if (preference.equals(mParameterPreference)) {		
			// Starts the chooser in directories-only mode, rooted at the given path; the result
			// arrives in onActivityResult under ReqChooseParaDir.
			final Intent parametersDirectoryChooserIntent = new Intent(this, FileChooserActivity.class);
			parametersDirectoryChooserIntent.putExtra(FileChooserActivity.ROOTPATH, "/mnt/sdcard");
			parametersDirectoryChooserIntent.putExtra(FileChooserActivity.SELECTION_MODE, FileChooserActivity.DIRECTORIES_ONLY);
			startActivityForResult(parametersDirectoryChooserIntent, ReqChooseParaDir);
			}						
		else if(preference.equals(mDownloadDataPreference)){
			final Intent logDirectoryChooserIntent = new Intent(this, FileChooserActivity.class);
			logDirectoryChooserIntent.putExtra(FileChooserActivity.ROOTPATH, "/mnt/sdcard");
			logDirectoryChooserIntent.putExtra(FileChooserActivity.SELECTION_MODE, FileChooserActivity.DIRECTORIES_ONLY);
			startActivityForResult(logDirectoryChooserIntent, ReqChooseLogDir);						
			}
				
		else if(preference.equals(mPlotSavePreference)){
			final Intent plotDirectoryChooserIntent = new Intent(this, FileChooserActivity.class);
			plotDirectoryChooserIntent.putExtra(FileChooserActivity.ROOTPATH, "/mnt/sdcard");
			plotDirectoryChooserIntent.putExtra(FileChooserActivity.SELECTION_MODE, FileChooserActivity.DIRECTORIES_ONLY);
			startActivityForResult(plotDirectoryChooserIntent, ReqChoosePlotDir);						
			}
		
		else if(preference.equals(mCheckBox_oneline)){
			// Both boxes are set explicitly instead of toggled, so after any click in the pair
			// only the clicked one is checked and the stored format matches it.
			mCheckBox_list.setChecked(false);
			mCheckBox_oneline.setChecked(true);						
			editor.putInt(getString(R.string.key_logs_format),ONE_LINE_FORMAT);
			editor.commit();
			}
		
		else if(preference.equals(mCheckBox_list)){
			mCheckBox_oneline.setChecked(false);
			mCheckBox_list.setChecked(true);
			editor.putInt(getString(R.string.key_logs_format),LIST_FORMAT);
			editor.commit();
			}
		
		else if(preference.equals(mCheckbox_matrix)){
			// resetColorTheme clears all four theme boxes before the clicked one is checked, which
			// gives radio-button behavior. The three active colors are then overwritten from color
			// resources in one commit.
			resetColorTheme();
			mCheckbox_matrix.setChecked(true);
			editor.putInt(getString(R.string.key_color_background), getResources().getColor(R.color.black));
			editor.putInt(getString(R.string.key_color_foreground), getResources().getColor(R.color.green));
			editor.putInt(getString(R.string.key_color_else), getResources().getColor(R.color.red));
			editor.commit();
			}
		
		else if(preference.equals(mCheckbox_classic)){
			resetColorTheme();
			mCheckbox_classic.setChecked(true);
			editor.putInt(getString(R.string.key_color_background), getResources().getColor(R.color.blue));
			editor.putInt(getString(R.string.key_color_foreground), getResources().getColor(R.color.white));
			editor.putInt(getString(R.string.key_color_else), getResources().getColor(R.color.red));
			editor.commit();
			}
		
		else if(preference.equals(mCheckbox_emacs)){
			resetColorTheme();
			mCheckbox_emacs.setChecked(true);
			editor.putInt(getString(R.string.key_color_background), getResources().getColor(R.color.dark_green));
			editor.putInt(getString(R.string.key_color_foreground), getResources().getColor(R.color.gold));
			editor.putInt(getString(R.string.key_color_else), getResources().getColor(R.color.indian_red));
			editor.commit();
			}
		
		else if(preference.equals(mCheckbox_custom)){
			resetColorTheme();
			// Restores the custom colors last saved by the pickers. With none saved, it writes a
			// blue background, white foreground and red else color, the same defaults the pickers
			// use.
			mCheckbox_custom.setChecked(true);
			editor.putInt(getString(R.string.key_color_background), preferences.getInt(getString(R.string.key_color_background_custom), Color.BLUE));
			editor.putInt(getString(R.string.key_color_foreground), preferences.getInt(getString(R.string.key_color_foreground_custom), Color.WHITE));
			editor.putInt(getString(R.string.key_color_else), preferences.getInt(getString(R.string.key_color_else_custom), Color.RED));
			editor.commit();			
			ret=false;
			}
		
		else if(preference.equals(mColorBackground)){
			// The picker writes colors only when the choice is confirmed, in its onOk callback.
			mColorPickerDialogBackground.show();
			ret=false;
		}
		
		else if(preference.equals(mColorForeground)){
			mColorPickerDialogForeground.show();
			ret=false;
		}
		
		else if(preference.equals(mColorElse)){
			mColorPickerDialogElse.show();
			ret=false;
		}
		
		
		
		else ret=false;
		
		return ret;
	}

	/**
	 * Unchecks all four theme boxes; each caller then checks exactly one.
	 */
	private void resetColorTheme() {
		mCheckbox_matrix.setChecked(false);
		mCheckbox_classic.setChecked(false);
		mCheckbox_emacs.setChecked(false);
		mCheckbox_custom.setChecked(false);					
	}	
}
