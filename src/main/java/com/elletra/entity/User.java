/*
 * Holds one account and, for drivers, their truck details as string properties with plain
 * accessors and no logic. DBManager.checkUser fills only userid, username, password, usertype,
 * tel, headimg, company and updatetime from the local user_table row, and updateUser writes back
 * those same eight. Every other field stays null unless set elsewhere.
 */
package com.elletra.entity;

public class User {

	private String userid;
	private String username;
	private String password;
	private String usertype;
	private String tel;
	private String headimg;
	private String driverimg;
	/**
	 * isdriver, isdriving and istruck are strings, so any flag test on them is a string comparison
	 * done by the caller.
	 */
	private String isdriver;
	private String company;
	private String trucknumber;
	/**
	 * trucktypeid and trucktype, trucklengthid and trucklength, and truckloadid and truckload are
	 * stored separately; setting one of a pair does not update its partner.
	 */
	private String trucktypeid;
	private String trucktype;
	private String trucklengthid;
	private String trucklength;
	private String truckloadid;
	private String truckload;
	private String drivingimg;
	private String isdriving;
	private String truckimg;
	private String istruck;
	private String truckstate;
	/**
	 * score is text; convert it before any arithmetic or ordering, since "10" sorts before "9" as
	 * a string.
	 */
	private String score;
	private String state;
	/**
	 * truckimgname and truckimg are set independently, so keeping them in step is the caller's
	 * job.
	 */
	private String truckimgname;
	/**
	 * DBManager writes this into a varchar(5) column, and SQLite does not enforce that length, so
	 * longer values are kept whole.
	 */
	private String updatetime;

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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserType() {
		return usertype;
	}

	public void setUserType(String usertype) {
		this.usertype = usertype;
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

	public String getDriverImg() {
		return driverimg;
	}

	public void setDriverImg(String driverimg) {
		this.driverimg = driverimg;
	}

	/**
	 * These accessors are spelled getIsDriver and setIsDriver, unlike Car's getIsdriver.
	 */
	public String getIsDriver() {
		return isdriver;
	}

	public void setIsDriver(String isdriver) {
		this.isdriver = isdriver;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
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

	public String getTruckType() {
		return trucktype;
	}

	public void setTruckType(String trucktype) {
		this.trucktype = trucktype;
	}

	public String getTruckLengthId() {
		return trucklengthid;
	}

	public void setTruckLengthId(String trucklengthid) {
		this.trucklengthid = trucklengthid;
	}

	public String getTruckLength() {
		return trucklength;
	}

	public void setTruckLength(String trucklength) {
		this.trucklength = trucklength;
	}

	public String getTruckLoadId() {
		return truckloadid;
	}

	public void setTruckLoadId(String truckloadid) {
		this.truckloadid = truckloadid;
	}

	public String getTruckLoad() {
		return truckload;
	}

	public void setTruckLoad(String truckload) {
		this.truckload = truckload;
	}

	public String getDrivingImg() {
		return drivingimg;
	}

	public void setDrivingImg(String drivingimg) {
		this.drivingimg = drivingimg;
	}

	public String getIsDriving() {
		return isdriving;
	}

	public void setIsDriving(String isdriving) {
		this.isdriving = isdriving;
	}

	public String getTruckImg() {
		return truckimg;
	}

	public void setTruckImg(String truckimg) {
		this.truckimg = truckimg;
	}

	public String getIsTruck() {
		return istruck;
	}

	public void setIsTruck(String istruck) {
		this.istruck = istruck;
	}

	public String getTruckState() {
		return truckstate;
	}

	public void setTruckState(String truckstate) {
		this.truckstate = truckstate;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getTruckimgname() {
		return truckimgname;
	}

	public void setTruckimgname(String truckimgname) {
		this.truckimgname = truckimgname;
	}

	/**
	 * DBManager reads and writes this value through the updatetime column of row 0.
	 */
	public String getUpdateTime() {
		return updatetime;
	}

	public void setUpdateTime(String updatetime) {
		this.updatetime = updatetime;
	}

}
