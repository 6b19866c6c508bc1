/*
 * Holds one vehicle and its driver as plain string properties with no constructor or logic, so
 * every field is null until its setter runs.
 */
package com.elletra.entity;

public class Car {

	private String userid;
	private String username;
	private String tel;
	private String headimg;
	private String trucknumber;
	private String trucktypeid;
	private String trucklengthid;
	private String truckloadid;
	private String address;
	/**
	 * lat and lng are kept as text, so a caller must parse them before any arithmetic such as a
	 * distance check.
	 */
	private String lat;
	private String lng;
	private String evaluate;
	/**
	 * distance is stored as given; nothing here computes it from lat and lng.
	 */
	private String distance;
	private String truckimg;
	/**
	 * These three flags are strings, so any test on them is a string comparison made by the
	 * caller.
	 */
	private String isdriver;
	private String isdriving;
	private String istruck;

	public String getUserId() {
		return userid;
	}

	public void setUserId(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getHeadImg() {
		return headimg;
	}

	public void setHeadImg(String headimg) {
		this.headimg = headimg;
	}

	public String getTruckNumber() {
		return trucknumber;
	}

	public void setTruckNumber(String trucknumber) {
		this.trucknumber = trucknumber;
	}

	public String getTruckTypeId() {
		return trucktypeid;
	}

	public void setTruckTypeId(String trucktypeid) {
		this.trucktypeid = trucktypeid;
	}

	public String getTruckLengthId() {
		return trucklengthid;
	}

	public void setTruckLengthId(String trucklengthid) {
		this.trucklengthid = trucklengthid;
	}

	/**
	 * These accessors are spelled getTruckloadid and setTruckloadid, unlike the capitalised
	 * getTruckLengthId beside them, and callers must use that spelling.
	 */
	public String getTruckloadid() {
		return truckloadid;
	}

	public void setTruckloadid(String truckloadid) {
		this.truckloadid = truckloadid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getEvaluate() {
		return evaluate;
	}

	public void setEvaluate(String evaluate) {
		this.evaluate = evaluate;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getTruckImg() {
		return truckimg;
	}

	public void setTruckImg(String truckimg) {
		this.truckimg = truckimg;
	}

	/**
	 * Car spells these getIsdriver, getIsdriving and getIstruck, while User uses getIsDriver and
	 * similar, so code copying between the two must use each class's names.
	 */
	public String getIsdriver() {
		return isdriver;
	}

	public void setIsdriver(String isdriver) {
		this.isdriver = isdriver;
	}

	public String getIsdriving() {
		return isdriving;
	}

	public void setIsdriving(String isdriving) {
		this.isdriving = isdriving;
	}

	public String getIstruck() {
		return istruck;
	}

	public void setIstruck(String istruck) {
		this.istruck = istruck;
	}

}
