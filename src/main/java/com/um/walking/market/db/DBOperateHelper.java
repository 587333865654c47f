/*
 * Wraps the filedownload table of rom.db with one method per query or update that the download
 * code needs. Every method opens a database from the shared DatabaseOpenHelper, runs one statement
 * and closes it before returning, so no connection is kept between calls. The state column splits
 * rows into two groups: values below 3 count as downloading, and 3 counts as downloaded. Reads map
 * columns by position onto DownloadFileItem. Inserts are deduplicated by rom_id, while most
 * updates match rows by url.
 */
package com.um.walking.market.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.um.walking.market.DownloadFileItem;

import java.util.ArrayList;
import java.util.List;

public class DBOperateHelper {
	private DatabaseOpenHelper dbOpenHelper;
	
	public DBOperateHelper(Context context){
		dbOpenHelper = new DatabaseOpenHelper(context);
	}
	
	/**
	 * The column order in the select must match the cursor indexes read below. Reordering the
	 * select would silently assign values to the wrong fields. An empty result gives an empty
	 * list, not null.
	 */
	public List<DownloadFileItem> getDownLoadingData(){
		List<DownloadFileItem> dataList = new ArrayList<DownloadFileItem>();
		
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select name, size, load_size, os, state, url, path, rom_id from filedownload where state<3", null);
		DownloadFileItem item;
		while(cursor.moveToNext()){
			item =  new DownloadFileItem();
			item.setName(cursor.getString(0));
			item.setSize(cursor.getInt(1));
			item.setDownloadSize(cursor.getInt(2));
			item.setOsVersion(cursor.getString(3));
			item.setState(cursor.getInt(4));
			item.setUrl(cursor.getString(5));
			item.setSavePath(cursor.getString(6));
			item.setRomId(cursor.getInt(7));
			dataList.add(item);
		}
		cursor.close();
		db.close();
		return dataList;
	}
	
	/**
	 * Same mapping as getDownLoadingData, but it keeps only rows with state exactly 3.
	 */
	public List<DownloadFileItem> getDownLoadedData(){
		List<DownloadFileItem> dataList = new ArrayList<DownloadFileItem>();
		
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select name, size, load_size, os, state, url, path, rom_id from filedownload where state=3", null);
		DownloadFileItem item;
		while(cursor.moveToNext()){
			item =  new DownloadFileItem();
			item.setName(cursor.getString(0));
			item.setSize(cursor.getInt(1));
			item.setDownloadSize(cursor.getInt(2));
			item.setOsVersion(cursor.getString(3));
			item.setState(cursor.getInt(4));
			item.setUrl(cursor.getString(5));
			item.setSavePath(cursor.getString(6));
			item.setRomId(cursor.getInt(7));			
			dataList.add(item);
		}
		cursor.close();
		db.close();
		return dataList;
	}
	
	/**
	 * Returns the first row whose url matches, or null if none does. The source column is not
	 * selected, so the returned item's source is never set here.
	 */
	public DownloadFileItem getDownloadFileItem(String url){
		DownloadFileItem item = null;
		
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "select name, size, load_size, os, state, url, path, rom_id from filedownload where url=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(url)});
		while(cursor.moveToNext()){
			item =  new DownloadFileItem();
			item.setName(cursor.getString(0));
			item.setSize(cursor.getInt(1));
			item.setDownloadSize(cursor.getInt(2));
			item.setOsVersion(cursor.getString(3));
			item.setState(cursor.getInt(4));
			item.setUrl(cursor.getString(5));
			item.setSavePath(cursor.getString(6));
			item.setRomId(cursor.getInt(7));
			break;
		}
		cursor.close();
		db.close();
		return item;
	}
	
	/**
	 * Same as getDownloadFileItem, but it also selects source at position 8. The completion report
	 * needs that value.
	 */
	public DownloadFileItem getDownloadFileItemInfo(String url){
		DownloadFileItem item = null;
		
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "select name, size, load_size, os, state, url, path, rom_id,source from filedownload where url=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(url)});
		while(cursor.moveToNext()){
			item =  new DownloadFileItem();
			item.setName(cursor.getString(0));
			item.setSize(cursor.getInt(1));
			item.setDownloadSize(cursor.getInt(2));
			item.setOsVersion(cursor.getString(3));
			item.setState(cursor.getInt(4));
			item.setUrl(cursor.getString(5));
			item.setSavePath(cursor.getString(6));
			item.setRomId(cursor.getInt(7));
			item.setSource(cursor.getString(8));
			break;
		}
		cursor.close();
		db.close();
		return item;
	}
	/**
	 * 插入数据
	 * @param item 需要插入的DB项
	 * @return 返回1表示DB中不存在该项，插入成功,0表示DB中已存在该项
	 */
	public int insertData(DownloadFileItem item){
		// Duplicates are detected by rom_id, not url. An item with a new url but an existing
		// rom_id returns 0 and writes nothing. The check opens and closes its own database before
		// the writable one is opened.
		if(checkDataIsExist(item.getRomId())) return 0;
		
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String name = item.getName();
		int size = item.getSize();
		int loadSize = item.getDownloadSize();
		int romId = item.getRomId();
		String os = item.getOsVersion();
		int state = item.getState();
		String url = item.getUrl();
		String path = item.getSavePath();
		String source = item.getSource();
		
		String sql = "insert into filedownload(name, size, load_size, rom_id, os, state, url, path,source) values(?,?,?,?,?,?,?,?,?)";
		// The value order must follow the insert column list, where rom_id is fourth, not the
		// order used in the select queries, where it is last.
		db.execSQL(sql, new Object[]{name, size, loadSize, romId, String.valueOf(os), state, String.valueOf(url), String.valueOf(path), String.valueOf(source)});
		db.close();
		return 1;
	}
	
	/**
	 * Matches by rom_id, so every row with that id gets the new load_size and state.
	 */
	public void updateData(DownloadFileItem item){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "update filedownload set load_size=" + item.getDownloadSize() + ",state=" + item.getState() + " where rom_id=" + item.getRomId();
		db.execSQL(sql);
		db.close();
	}
	
	/**
	 * The numeric values are concatenated into the SQL, and only the url is bound as a parameter.
	 */
	public void updateData(String url, int loadSize, int state){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "update filedownload set load_size=" + loadSize + ",state=" + state + " where url=?";
		db.execSQL(sql, new Object[]{String.valueOf(url)});
		db.close();
	}
	
	public void updateData(String url, int state){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "update filedownload set state=" + state + " where url=?";
		db.execSQL(sql, new Object[]{String.valueOf(url)});
		db.close();
	}
	
	/**
	 * Removes every row that carries this rom_id.
	 */
	public void deleteData(int romId){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "delete from filedownload where rom_id=" + romId;
		
		db.execSQL(sql);
		db.close();
	}
	
	/**
	 * 根据RomId检查数据是否存在了
	 * @return true表示数据存在了
	 */
	public boolean checkDataIsExist(int romId){
		// Only the row count matters. For example, one row with rom_id 42 gives a count of 1, so
		// the method returns true.
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "select _id from filedownload where rom_id=" + romId;
		Cursor cursor = db.rawQuery(sql, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count > 0;
	}
	
	/**
	 * Uses the same state<3 filter as getDownLoadingData, so the count equals the size of that
	 * list.
	 */
	public int getDownloadingCount(){
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "select _id from filedownload where state<3";
		Cursor cursor = db.rawQuery(sql, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}
}
