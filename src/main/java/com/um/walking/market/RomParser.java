/*
 * Decodes server responses that describe ROM packages into RomInfo objects. parseRomList reads
 * seven tag-length-value records from a raw byte array and maps them by position onto one RomInfo.
 * parseRomInfo takes a list of byte arrays that is already split and maps fields from index 2
 * onward. Text fields use the platform default charset, and integer fields go through
 * NumConverter.bytesToInt.
 */
package com.um.walking.market;

import android.util.Log;

import com.um.walking.data.RomInfo;
import com.um.walking.data.ThumbImage;
import com.um.walking.protocol.ServerPackage;
import com.um.walking.util.NumConverter;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RomParser {
	
	/**
	 * Each record is read in order: a 4-byte tag, a 4-byte big-endian length, then that many value
	 * bytes. The tag is never checked, so a field's meaning comes only from its position. For
	 * example, a length of 12 with only 8 bytes remaining throws BufferUnderflowException before
	 * anything is allocated.
	 */
	public static RomInfo parseRomList(byte[] bs){
		ByteBuffer buffer = ByteBuffer.wrap(bs);
		ServerPackage item = new ServerPackage();
		List<byte[]> list = new ArrayList<byte[]>();
		for (int i = 0; i < 7; i++) {
			item.tag = buffer.getInt();
			item.length = buffer.getInt();
			// Catching negative or oversized lengths here turns both into the same
			// BufferUnderflowException. Without the check, a negative length would fail at array
			// creation and an oversized one would attempt a large allocation.
			if (item.length < 0 || item.length > buffer.remaining()) {
				throw new BufferUnderflowException();
			}
			item.value = new byte[item.length];
			buffer.get(item.value);
			// The ServerPackage holder is reused on every pass, but each value array is newly
			// allocated, so the seven list entries stay distinct.
			list.add(item.value);
		}
		
		RomInfo info = new RomInfo();
		int id = NumConverter.bytesToInt(list.get(0));
		info.setId(id);
		
		String url = new String(list.get(1));
		ThumbImage image = new ThumbImage();
		image.setSmallUrl(url);
		info.setCoverImage(image);
		
		String romName, osVers, size, downUrl, source;
		romName = new String(list.get(2));
		info.setName(romName);
		
		osVers = new String(list.get(3));
		info.setTargetOS(osVers);
		
		size = new String(list.get(4));
		info.setSize(size);
		
		downUrl = new String(list.get(5));
		info.setDownUrl(downUrl);
		
		source = new String(list.get(6));
		info.setSource(source);
					
        Log.d("RomParser", "id=" + id
        		+ "url=" + url
        		+ "romName=" + romName
        		+ "targetOS=" + osVers
        		+ "size=" + size
        		+ "downUrl=" + downUrl
        		+ "s=" + source);
		return info;
	}
	
	/**
	 * Indexes 0 and 1 are never read, and index 17 is the last read. The list must therefore hold
	 * at least 18 entries, or get throws IndexOutOfBoundsException.
	 */
	public static RomInfo parseRomInfo(List<byte[]> list){
		
		RomInfo info = new RomInfo();
		String romName, updateDate, produceTeam, osVers, size, desc;
		String brand, model;
		
		romName = new String(list.get(2));					//名称
		info.setName(romName);
		
		size = new String(list.get(3));						//大小
		info.setSize(size);						
		
		updateDate = new String(list.get(4));				//上传日期
		info.setUpdateDate(updateDate);
		
		osVers = new String(list.get(5));					//OS
		info.setTargetOS(osVers);
		
		brand = new String(list.get(6));					//型号
		model = new String(list.get(7));
		// Brand and model are joined with no separator.
		info.setTargetDevice(brand + model);
		
		int downedNum = NumConverter.bytesToInt(list.get(8));	//下载数
		info.setDownedNum(downedNum);
		
		produceTeam = new String(list.get(9));				//制作团队
		info.setProductTeam(produceTeam);
		
		desc = new String(list.get(10));					//描述
		info.setDesc(desc);
		
		// Indexes 11 through 17 become seven large-image URLs, added in order.
		for (int i = 0; i < 7; i++) {
			//解析7张大图路径
			String url = new String(list.get(11+i));
			ThumbImage image = new ThumbImage();
			image.setLargeUrl(url);
			info.addImages(image);
		}
		
		Log.d("bin", "name=" + romName
				+ "updateDate=" + updateDate 
				+ "productTeam=" + produceTeam
				+ "targetOS=" + osVers
				+ "size=" + size 
				+ "desc=" + desc
				+ "downedNum=" + downedNum);
						
		return info;
	}
	
}
