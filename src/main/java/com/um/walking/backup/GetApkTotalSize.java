/*
 * Sums the on-disk byte size of the package files of the apps marked with tag "1". The app list is
 * exported as XML by AppBackup and parsed back into App objects by DataParseXml.
 */
package com.um.walking.backup;

import com.um.walking.data.App;

import java.io.File;
import java.util.List;

public class GetApkTotalSize {
	
	public long getSizeToByApkName() throws Exception {
		long apkSizeTo=0;
		List<App> apps =  DataParseXml.getInstance().getApp(AppBackup.getInstance().exportApp());
		int mSize = apps.size();
		
		for (int i = 0; i < mSize; i++) {
			if (apps.get(i).getTag().equals("1")) {
				String[] s = apps.get(i).getSour().split("/");
                for (int n=0;n<s.length;n++)
                {
                    // A package file that no longer exists has length 0, so it adds nothing to the
                    // total.
                    if (s[n].endsWith(".apk"))
                    {
                    	File source = new File(apps.get(i).getSour());
                        apkSizeTo += source.length();
                    }
                }
            } 
		}
		return apkSizeTo;
	}
}
