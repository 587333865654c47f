package com.um.walking.util;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipUtil {
	/***
	 * 判断是否压缩文件中是否包含某条目
	 * @param path 压缩文件路径
	 * @param entrys 条目名称
	 * @return boolean 包含返回true, 否则false
	 */
	public static boolean ContainEntry(String path, String[] entrys) {
		boolean contains = false;

		try {
			File file = new File(path);
			if(file.exists()) {
				ZipFile zip = new ZipFile(file);
				try {
					if (null==entrys || 0 == entrys.length) {
						contains = true;
					} else {
						contains = true;
						// Every listed entry must be present; the first missing one ends the check
						// with false.
						for(String entry : entrys) {
							if(null==zip.getEntry(entry)) {
								contains = false;
								break;
							}
						}
					}
				} finally {
					// Close in finally so the zip handle is released even if an entry lookup
					// throws.
					zip.close();
				}
			}
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contains;
	}
	
	/***
	 * 判断是否压缩文件中是否包含某条目
	 * @param path 压缩文件路径
	 * @param entry 条目名称
	 * @return boolean 包含返回true, 否则false
	 */
	public static boolean ContainEntry(String path, String entry) {
		return ContainEntry(path, new String[]{entry});
	}
}
