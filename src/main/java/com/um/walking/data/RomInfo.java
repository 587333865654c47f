/*
 * Plain holder for one ROM listing: text metadata, download counters, a cover image and a lazily
 * created gallery of ThumbImage. The total size is kept as a string of bytes and is converted to
 * whole megabytes only on demand.
 */
package com.um.walking.data;

import java.util.ArrayList;

public class RomInfo {

	private String source; // 下载来源
	private String name; // rom 名称
	private int id; // rom id
	private ThumbImage coverImage; // 缩略图封面
	private String updateDate; // 更新日期
	private int downedSize; // 已下载大小
	/**
	 * Must hold a decimal byte count for getSizeOfMb to work.
	 */
	private String totalSize; // 总大小
	private String targetOS; // 适配的操作系统
	private String targetDevice; // 适配的机型
	private String productTeam; // 出品团队
	private String downUrl; // 下载地址
	private int downedNum; // 已下载数量
	private String desc; // 描述
	/**
	 * Stays null until the first addImages, so getImages returns null rather than an empty list
	 * for a ROM without images.
	 */
	private ArrayList<ThumbImage> images = null; // 图像

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ThumbImage getCoverImage() {
		return coverImage;
	}

	public void setCoverImage(ThumbImage coverImage) {
		this.coverImage = coverImage;
	}

	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}

	public int getDownedSize() {
		return downedSize;
	}

	public void setDownedSize(int size) {
		this.downedSize = size;
	}

	public String getSize() {
		return totalSize;
	}

	/**
	 * Parses totalSize as an int and divides by 1048576 with truncation: "5242880" gives 5 and
	 * "1572864" gives 1. A null, non-numeric or larger-than-int value throws
	 * NumberFormatException.
	 */
	public int getSizeOfMb() {
		return Integer.parseInt(getSize()) / (1024 * 1024);
	}

	public void setSize(String size) {
		this.totalSize = size;
	}

	public String getTargetOS() {
		return targetOS;
	}

	public void setTargetOS(String targetOS) {
		this.targetOS = targetOS;
	}

	public String getTargetDevice() {
		return targetDevice;
	}

	public void setTargetDevice(String targetDevice) {
		this.targetDevice = targetDevice;
	}

	public String getProductTeam() {
		return productTeam;
	}

	public void setProductTeam(String productTeam) {
		this.productTeam = productTeam;
	}

	public String getDownUrl() {
		return downUrl;
	}

	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}

	public int getDownedNum() {
		return downedNum;
	}

	public void setDownedNum(int downedNum) {
		this.downedNum = downedNum;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Returns the live list, so changes made by the caller affect this object.
	 */
	public ArrayList<ThumbImage> getImages() {
		return images;
	}

	/**
	 * Creates the list on the first call. Duplicates and null entries are accepted.
	 */
	public void addImages(ThumbImage image) {
		if (images == null) {
			images = new ArrayList<ThumbImage>();
		}
		images.add(image);
	}
}
