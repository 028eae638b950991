package group.pals.android.lib.ui.filechooser.bean;

import java.io.File;
import java.io.Serializable;

/**
 * A file or folder as the chooser shows it; two containers of the same file are equal, so
 * HistoryPath finds a folder visited again.
 */
public class FileContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final File file;

	public FileContainer(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FileContainer && ((FileContainer) o).file.equals(file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}
}
