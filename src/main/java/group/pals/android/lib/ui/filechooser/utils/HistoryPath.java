package group.pals.android.lib.ui.filechooser.utils;

import group.pals.android.lib.ui.filechooser.bean.FileContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for browsing path's history.
 */
public class HistoryPath {

	private List<FileContainer> list = new ArrayList<FileContainer>();
	private final int MaxSize;
	
	/**
	 * Constructor. Construct a history path instance. 
	 * @param maxSize Maximum value is 100. If larger, or not positive, 11 (default) will be used.
	 */
	public HistoryPath(int maxSize) {
		// Values of 0 or less, or above 100, fall back to 11.
		this.MaxSize = maxSize<=0 || maxSize>100?11:maxSize;
	}
	
	/**
	 * Called to record a new path to history path. 
	 * @param currentPath Current (old) path. If it's not in history list, pass {@code null} or {@link #indexOf(FileContainer)} returns -1.
	 * @param newPath New path.
	 */
	public void push(FileContainer currentPath, FileContainer newPath) {
		int idx = currentPath==null?-1:list.indexOf(currentPath);
		// Pushing from an earlier entry drops every entry after it before appending. For example,
		// [A,B,C] with currentPath A becomes [A,new].
		if (idx>=0 && idx!=size()-1) {
			list = new ArrayList<FileContainer>(list.subList(0, idx+1));
			list.add(newPath);
		} else 
			list.add(newPath);
		// Each push adds exactly one entry, so removing the single oldest one keeps the size at
		// most MaxSize.
		if (list.size()>MaxSize)
			list.remove(0);
	}
	
	/**
	 * Get size of this history path list. 
	 */
	public int size() {
		return list.size();
	}
	
	/**
	 * Get index of a specific path. 
	 * @param path The path to get.
	 */
	public int indexOf(FileContainer path) {
		return list.indexOf(path);
	}
	
	/**
	 * Get previous path of the specified path 
	 * @param path The path to get. 
	 * @return Previous path of {@code path}, {@code null} if not found.
	 */
	public FileContainer getPrev(FileContainer path) {
		int idx = list.indexOf(path);
		// Returns null for the first entry or an unknown path.
		return idx>0?list.get(idx-1):null;
	}
	
	/**
	 * Get next path of the specified path 
	 * @param path The path to get.
	 * @return Next path of {@code path}, {@code null} if not found.
	 */
	public FileContainer getNext(FileContainer path) {
		int idx = list.indexOf(path);
		// Returns null for the last entry or an unknown path.
		return idx>=0 && idx<list.size()-1?list.get(idx+1):null;
	}
}
