package com.um.walking.backup;

import com.um.walking.data.App;
import com.um.walking.data.BackupCount;
import com.um.walking.data.Storages;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Singleton that turns backup XML strings into data lists, one SAX parse per call with a fresh
 * handler.
 */
public class DataParseXml {
	
	private static final DataParseXml mParseXml = new DataParseXml();
	
	public static DataParseXml getInstance(){
		return mParseXml;
	}
	
	/**
	 * Returns null, not an empty list, when parsing fails; the failure is only printed. A null str
	 * throws inside the try and also yields null.
	 */
	public List<App> getApp(String str) {
		
		// 由 SAXParserFactory 建立 SAXParser
		List<App> app = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			// 取得 parser 的 XMLReader 物件
			XMLReader reader = parser.getXMLReader();
			AppParse handler = new AppParse();
			// 設定 XMLReader的 事件處理程式 
			reader.setContentHandler(handler);
	
			// 設定 XMLReader．指定分析來源
			InputStream input = new ByteArrayInputStream(str.getBytes());  
			reader.parse(new InputSource(input));
			
			// 取得 事件處理程式 中儲存的資料
			app = handler.getList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return app;
	}
	
	public List<Storages> getStorages(String str) {
		
		// 由 SAXParserFactory 建立 SAXParser
		List<Storages> storage = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			// 取得 parser 的 XMLReader 物件
			XMLReader reader = parser.getXMLReader();
			StoragesParse handler = new StoragesParse();
			// 設定 XMLReader的 事件處理程式
			reader.setContentHandler(handler);
	
			// 設定 XMLReader．指定分析來源

			InputStream input = new ByteArrayInputStream(str.getBytes());
			reader.parse(new InputSource(input));

			// 取得 事件處理程式 中儲存的資料
			storage = handler.getList();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return storage;
	}
	
	/**
	 * Same pattern as getApp: null on any parse error, list from BackupCountParse otherwise.
	 */
	public List<BackupCount> getBackupCount(String str) {
		
		List<BackupCount> backCount = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// 由 SAXParserFactory 建立 SAXParser
			SAXParser parser = factory.newSAXParser();
			// 取得 parser 的 XMLReader 物件
			XMLReader reader = parser.getXMLReader();
			BackupCountParse handler = new BackupCountParse();
			// 設定 XMLReader的 事件處理程式
			reader.setContentHandler(handler);
	
			// 設定 XMLReader．指定分析來源

			InputStream input = new ByteArrayInputStream(str.getBytes());  
			reader.parse(new InputSource(input));

			// 取得 事件處理程式 中儲存的資料
			backCount = handler.getList();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return backCount;
	}
	
}
