/*
 * Holds one door's data as plain fields, each with a getter and a setter. No setter checks its
 * value or the length of a byte array, so the sizes in the field comments hold only if callers
 * keep to them. Nine of the fields match the DoorTable columns that DBHelper creates; opened has
 * no column there.
 */
package com.huicheng.bean;

/* 门信息：对应服务器门信息应答中的一条记录，以及 DoorTable 中的一行 */
public class DoorInfo {
	private int doorImageType;//图片类型：0 大门，1 单元门，2 车库门
	private String cellName;//小区名
	private String doorName;//门名字
	private byte[] deviceId;//设备号 16 字节
	private byte[] doorValidTime;//有效期 20 字节
	private int ownerType;//用户类型
	private int cellId;//小区号
	private long lastVisit;//最近一次开门时间
	private int online;//0 在线，1 离线
	private int opened;//1 正在开门

	public int getDoorImageType() {
		return doorImageType;
	}

	public void setDoorImageType(int doorImageType) {
		this.doorImageType = doorImageType;
	}

	public String getCellName() {
		return cellName;
	}

	public void setCellName(String cellName) {
		this.cellName = cellName;
	}

	public String getDoorName() {
		return doorName;
	}

	public void setDoorName(String doorName) {
		this.doorName = doorName;
	}

	/**
	 * Returns the stored array itself, so a caller that changes it also changes this object.
	 * setDeviceId likewise keeps the array it is given instead of copying it.
	 */
	public byte[] getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(byte[] deviceId) {
		this.deviceId = deviceId;
	}

	public byte[] getDoorValidTime() {
		return doorValidTime;
	}

	public void setDoorValidTime(byte[] doorValidTime) {
		this.doorValidTime = doorValidTime;
	}

	public int getOwnerType() {
		return ownerType;
	}

	public void setOwnerType(int ownerType) {
		this.ownerType = ownerType;
	}

	public int getCellId() {
		return cellId;
	}

	public void setCellId(int cellId) {
		this.cellId = cellId;
	}

	public long getLastVisit() {
		return lastVisit;
	}

	public void setLastVisit(long lastVisit) {
		this.lastVisit = lastVisit;
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	public int getOpened() {
		return opened;
	}

	public void setOpened(int opened) {
		this.opened = opened;
	}
}
