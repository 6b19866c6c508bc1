/*
 * Holds one posted notice as seven string properties, each with a plain getter and setter and no
 * checks.
 */
package com.elletra.entity;

public class Pingtai {

	/**
	 * Id and PingtaiID carry the same description but are separate fields; setting one leaves the
	 * other unchanged.
	 */
	private String Id;// 公告编号
	private String PingtaiID;// 公告编号
	private String PingtaiTitle;// 公告标题
	private String PingtaiTel;// 公告发布人联系方式
	private String PingtaiStartCity;// 公告出发城市
	private String PingtaiEndCity;// 公告目的地
	/**
	 * PingtaiTime is text in whatever format the caller supplies; nothing here parses or validates
	 * it.
	 */
	private String PingtaiTime;// 公告时间

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		this.Id = id;
	}

	public String getPingtaiID() {
		return PingtaiID;
	}

	public void setPingtaiID(String pingtaiID) {
		this.PingtaiID = pingtaiID;
	}

	public String getPingtaiTitle() {
		return PingtaiTitle;
	}

	public void setPingtaiTitle(String pingtaiTitle) {
		this.PingtaiTitle = pingtaiTitle;
	}

	public String getPingtaiTel() {
		return PingtaiTel;
	}

	public void setPingtaiTel(String pingtaiTel) {
		this.PingtaiTel = pingtaiTel;
	}

	public String getPingtaiStartCity() {
		return PingtaiStartCity;
	}

	public void setPingtaiStartCity(String pingtaiStartCity) {
		this.PingtaiStartCity = pingtaiStartCity;
	}

	public String getPingtaiEndCity() {
		return PingtaiEndCity;
	}

	public void setPingtaiEndCity(String pingtaiEndCity) {
		this.PingtaiEndCity = pingtaiEndCity;
	}

	public String getPingtaiTime() {
		return PingtaiTime;
	}

	/**
	 * Like every setter here, this stores the argument as is, null included.
	 */
	public void setPingtaiTime(String pingtaiTime) {
		this.PingtaiTime = pingtaiTime;
	}

}
