package group.pals.android.lib.ui.filechooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import group.pals.android.lib.ui.filechooser.bean.FileContainer;
import group.pals.android.lib.ui.filechooser.utils.HistoryPath;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import valrodor.serinus.remote.R;

/**
 * Browses the folders under the "rootpath" extra. A tap on a folder enters it, back and forward
 * retrace the folders visited, and OK returns RESULT_OK with the extra "results", a List of File
 * holding the folder shown. With "selection_mode" 1 only folders are listed.
 */
public class FileChooserActivity extends Activity {

	public static final String ROOTPATH = "rootpath";
	public static final String SELECTION_MODE = "selection_mode";
	public static final String RESULTS = "results";
	public static final int DIRECTORIES_ONLY = 1;

	private final HistoryPath mHistory = new HistoryPath(0);
	private FileContainer mCurrent;
	private int mSelectionMode;
	private ArrayAdapter<File> mAdapter;
	private Button mGoBack;
	private Button mGoForward;
	private Button mLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_chooser);
		mSelectionMode = getIntent().getIntExtra(SELECTION_MODE, DIRECTORIES_ONLY);
		setTitle(mSelectionMode == DIRECTORIES_ONLY ? R.string.title_choose_directories
				: R.string.title_choose_files_and_directories);

		mGoBack = (Button) findViewById(R.id.button_go_back);
		mGoForward = (Button) findViewById(R.id.button_go_forward);
		mLocation = (Button) findViewById(R.id.button_location);
		mAdapter = new FileAdapter(this);
		ListView list = (ListView) findViewById(R.id.listview_files);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = mAdapter.getItem(position);
				if (file.isDirectory())
					enter(new FileContainer(file));
			}
		});
		mGoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileContainer prev = mHistory.getPrev(mCurrent);
				if (prev != null && show(prev))
					updateButtons();
			}
		});
		mGoForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileContainer next = mHistory.getNext(mCurrent);
				if (next != null && show(next))
					updateButtons();
			}
		});
		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<File> results = new ArrayList<File>();
				results.add(mCurrent.getFile());
				setResult(RESULT_OK, new Intent().putExtra(RESULTS, results));
				finish();
			}
		});
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		String root = getIntent().getStringExtra(ROOTPATH);
		enter(new FileContainer(new File(root == null ? "/" : root)));
	}

	/** Shows a folder and records it after the one shown, dropping any folders ahead. */
	private void enter(FileContainer folder) {
		FileContainer from = mCurrent;
		if (show(folder))
			mHistory.push(from, folder);
		updateButtons();
	}

	/** Lists a folder's content; a folder that can't be read says so and keeps the list. */
	private boolean show(FileContainer folder) {
		File[] files = folder.getFile().listFiles();
		if (files == null) {
			Toast.makeText(this, getString(R.string.pmsg_cannot_access_dir, folder.getFile().getPath()),
					Toast.LENGTH_SHORT).show();
			if (mCurrent != null)
				return false;
			files = new File[0];
		}
		Arrays.sort(files);
		mAdapter.clear();
		for (File f : files)
			if (f.isDirectory() || mSelectionMode != DIRECTORIES_ONLY)
				mAdapter.add(f);
		mCurrent = folder;
		mLocation.setText(folder.getFile().getAbsolutePath());
		return true;
	}

	private void updateButtons() {
		mGoBack.setEnabled(mHistory.getPrev(mCurrent) != null);
		mGoForward.setEnabled(mHistory.getNext(mCurrent) != null);
	}

	private static class FileAdapter extends ArrayAdapter<File> {
		private final LayoutInflater mInflater;

		FileAdapter(Context context) {
			super(context, 0);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView : mInflater.inflate(R.layout.file_item, parent, false);
			File file = getItem(position);
			((ImageView) v.findViewById(R.id.image_view_icon))
					.setImageResource(file.isDirectory() ? R.drawable.folder48 : R.drawable.file48);
			((TextView) v.findViewById(R.id.text_view_filename)).setText(file.getName());
			return v;
		}
	}
}
