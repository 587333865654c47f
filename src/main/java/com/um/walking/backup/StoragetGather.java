/*
 * Reports internal and external storage capacity as an XML string. exportStorage builds a storage
 * element with four children, each holding a byte count as decimal text. The first two give total
 * and available space of the data partition, the last two the same for the SD card. Each count is
 * block size times block count, taken from StatFs.
 */
package com.um.walking.backup;

import android.os.Environment;
import android.os.StatFs;

import com.um.walking.util.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class StoragetGather {
	
	private static final StoragetGather storageGather = new StoragetGather();
	
	public static StoragetGather getInstance() {
		return storageGather;
	}
	
	public String exportStorage() {
		StringWriter writer = new StringWriter();
		boolean ret = true;
		try {
			OutputFormat xmlFormat = new OutputFormat();
			xmlFormat.setEncoding("UTF-8");
			XMLWriter xmlWriter = new XMLWriter(writer, xmlFormat);
			
			Document document = DocumentHelper.createDocument();
		
			// Tag names are written as spelled here, including mobile_availale and sd_availale, so
			// any reader must use the same names.
			Element r = document.addElement("storage");

			Element eMobileAll = r.addElement("mobile_all");
			eMobileAll.addText(getAllMobileSize());

			Element eMobileAvailale = r.addElement("mobile_availale");
			eMobileAvailale.addText(getAvailaleMobileSize());
			
			Element eSDAll = r.addElement("sd_all");
			eSDAll.addText(getAllSDSize());
			
			Element eSDAvailale = r.addElement("sd_availale");
			eSDAvailale.addText(getAvailaleSDSize());

			xmlWriter.write(document);
			
			writer.flush();			
			xmlWriter.close();
						
		} catch (IOException e) {
			ret = false;
		}
		// An IOException from the writer yields null instead of partial XML.
		return ret == true ? writer.toString() : null;
	}
	
	private String getAllMobileSize(){
		File root = Environment.getDataDirectory();
		StatFs sf = new StatFs(root.getPath());
		long blockSize = sf.getBlockSize();
		long allCount = sf.getBlockCount();
		// For example, 4096-byte blocks times 2,000,000 blocks gives "8192000000"; both factors
		// are long, so sizes above 2 GB do not overflow.
		return String.valueOf(blockSize*allCount);
	}
	
	private String getAvailaleMobileSize(){
		File root = Environment.getDataDirectory();
        StatFs sf = new StatFs(root.getPath());  
        long blockSize = sf.getBlockSize();  
        long availCount = sf.getAvailableBlocks();  
        return String.valueOf(availCount*blockSize); 
	}
	
	/**
	 * Reports "0" when SDCardUtil says no card is present; otherwise it measures
	 * /mnt/sdcard/external_sd if that directory exists, else the standard external storage
	 * directory.
	 */
	private String getAllSDSize(){
		String allSize = "0";
		if (SDCardUtil.isSDCardExist()) {
			String path = "";
			File dir = new File("/mnt/sdcard/external_sd");
			if (dir.exists()) {
				path = "/mnt/sdcard/external_sd";
			} else {
				path = Environment.getExternalStorageDirectory().getPath();
			}

			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize(); 
			long blockCount = stat.getBlockCount();
			allSize = String.valueOf(blockCount*blockSize);
		} else {
			allSize = "0";
		}
		return allSize;
	}
	
	private String getAvailaleSDSize() {
		String availableSize = "0";
		if (SDCardUtil.isSDCardExist()) {
			String path = "";
			File dir = new File("/mnt/sdcard/external_sd");
			if (dir.exists()) {
				path = "/mnt/sdcard/external_sd";
			} else {
				path = Environment.getExternalStorageDirectory().getPath();
			}

			// Uses the same path choice as getAllSDSize, so total and available space describe the
			// same volume.
			StatFs stat = new StatFs(path);
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			availableSize = String.valueOf(availableBlocks*blockSize);
		} else {
			availableSize = "0";
		}
		return availableSize;
	}
}
