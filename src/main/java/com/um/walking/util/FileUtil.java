package com.um.walking.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileUtil {

	/**
	 * Creates the folder that the file at fileName will live in.
	 */
	public static void makeDir(String fileName) {
		File parent = new File(fileName).getParentFile();
		// The result of mkdirs is not checked. A folder that can't be made shows up only when the
		// file is written.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	public static void makeFile(String fileName) throws IOException {
		File file = new File(fileName);
		if (!file.exists()) {
			// An existing file is left as it is, not emptied.
			file.createNewFile();
		}
	}

	/**
	 * Deletes the file or the folder with all it holds; true when it is gone.
	 */
	public static boolean delDir(File dir) {
		// Null for a plain file or an unreadable folder, so the recursion stops there.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				delDir(child);
			}
		}
		// Also true when the path never existed.
		return dir.delete() || !dir.exists();
	}

	/**
	 * The files of dir whose names end with suffix, and its folders when withDirs; folders first,
	 * each group by name.
	 */
	public static List<File> listFilesBySuffix(String dir, boolean withDirs, String suffix) {
		List<File> result = new ArrayList<File>();
		File[] files = dir == null ? null : new File(dir).listFiles();
		if (files == null) {
			return result;
		}
		// File compares by path, so within one folder this orders by name.
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory() && withDirs) {
				result.add(f);
			}
		}
		for (File f : files) {
			// Only the name is lowercased, so suffix must be given in lowercase, e.g. ".apk".
			if (f.isFile() && f.getName().toLowerCase(Locale.US).endsWith(suffix)) {
				result.add(f);
			}
		}
		return result;
	}

	public static int getFilesBySuffixCount(String dir, boolean withDirs, String suffix) {
		return listFilesBySuffix(dir, withDirs, suffix).size();
	}

	/**
	 * The file's size with two decimals, in bytes (unit 1), KB (2) or MB (3).
	 */
	public static String getFileSize(String path, int unit) {
		// length() is 0 for a missing file, which gives "0.00".
		double size = new File(path).length();
		// Unit 3 divides twice: 5,242,880 bytes gives "5.00". A unit of 1 or less divides nothing.
		for (int i = 1; i < unit; i++) {
			size /= 1024;
		}
		return String.format(Locale.US, "%.2f", size);
	}
}
