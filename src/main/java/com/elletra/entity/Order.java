/*
 * Carries one freight order as string properties: its ids, title and phone, route, state, cargo
 * and truck needs, price, pickup, delivery and signing times, ratings, a map position and the
 * assigned vehicle's user. Each method only reads or writes its one field. Nothing is checked or
 * converted, so weights, prices, times and coordinates all stay as text the caller must parse.
 */
package com.elletra.entity;

public class Order {

	/**
	 * Id and OrdersID are separate fields with their own setters; setting one never changes the
	 * other.
	 */
	private String Id;
	// 订单id
	private String OrdersID;
	// 订单标题
	private String orderTitle;
	/**
	 * The order's phone is held apart from CarTel, and the two are set independently.
	 */
	private String orderTel;
	// 起始地
	private String orderStartCity;
	// 目的地
	private String orderEndCity;
	// 状态
	private String orderState;
	// 备注
	private String orderRemark;
	// 添加时间
	private String orderAddtime;
	// 评价
	private String UserEvaluate;
	// 货物重量
	private String Weight;
	// 车类型
	private String TruckType;
	// 车长度
	private String TruckLenght;
	// 报价
	private String Price;
	private String UserName;
	// 提货时间
	private String Pickuptime;
	// 送货时间
	private String Sendtime;
	// 签收时间
	private String Signtime;
	/**
	 * Evaluate is a separate field from UserEvaluate, and each has its own accessors.
	 */
	private String Evaluate;

	/**
	 * Coordinates are text, so parse them before plotting or comparing positions.
	 */
	private String latitude;
	private String longitude;

	/**
	 * These three describe the vehicle side of the order and are filled independently of UserName
	 * and orderTel.
	 */
	private String CarUserId;
	private String CarUser;
	private String CarTel;

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		this.Id = id;
	}

	public String getOrdersID() {
		return OrdersID;
	}

	public void setOrdersID(String ordersID) {
		this.OrdersID = ordersID;
	}

	public String getOrderTitle() {
		return orderTitle;
	}

	public void setOrderTitle(String orderTitle) {
		this.orderTitle = orderTitle;
	}

	public String getOrderTel() {
		return orderTel;
	}

	public void setOrderTel(String orderTel) {
		this.orderTel = orderTel;
	}

	public String getOrderStartCity() {
		return orderStartCity;
	}

	public void setOrderStartCity(String orderStartCity) {
		this.orderStartCity = orderStartCity;
	}

	public String getOrderEndCity() {
		return orderEndCity;
	}

	public void setOrderEndCity(String orderEndCity) {
		this.orderEndCity = orderEndCity;
	}

	public String getOrderState() {
		return orderState;
	}

	public void setOrderState(String orderState) {
		this.orderState = orderState;
	}

	public String getOrderRemark() {
		return orderRemark;
	}

	public void setOrderRemark(String orderRemark) {
		this.orderRemark = orderRemark;
	}

	public String getOrderAddtime() {
		return orderAddtime;
	}

	public void setOrderAddtime(String orderAddtime) {
		this.orderAddtime = orderAddtime;
	}

	public String getUserEvaluate() {
		return UserEvaluate;
	}

	public void setUserEvaluate(String userEvaluate) {
		this.UserEvaluate = userEvaluate;
	}

	/**
	 * Weight is reached only through getOrderWeight and setOrderWeight, whose names differ from
	 * the field's.
	 */
	public String getOrderWeight() {
		return Weight;
	}

	public void setOrderWeight(String weight) {
		this.Weight = weight;
	}

	public String getTruckType() {
		return TruckType;
	}

	public void setTruckType(String truckType) {
		this.TruckType = truckType;
	}

	/**
	 * The spelling TruckLenght is used by both the field and its accessors, so callers must match
	 * it.
	 */
	public String getTruckLenght() {
		return TruckLenght;
	}

	public void setTruckLenght(String truckLenght) {
		this.TruckLenght = truckLenght;
	}

	public String getPrice() {
		return Price;
	}

	/**
	 * Price is stored as given text, with no currency or number check.
	 */
	public void setPrice(String price) {
		this.Price = price;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		this.UserName = userName;
	}

	public String getPickuptime() {
		return Pickuptime;
	}

	public void setPickuptime(String pickuptime) {
		this.Pickuptime = pickuptime;
	}

	public String getSendtime() {
		return Sendtime;
	}

	public void setSendtime(String sendtime) {
		this.Sendtime = sendtime;
	}

	public String getSigntime() {
		return Signtime;
	}

	public void setSigntime(String signtime) {
		this.Signtime = signtime;
	}

	public String getEvaluate() {
		return Evaluate;
	}

	public void setEvaluate(String evaluate) {
		this.Evaluate = evaluate;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getCarUserId() {
		return CarUserId;
	}

	public void setCarUserId(String carUserId) {
		this.CarUserId = carUserId;
	}

	public String getCarUser() {
		return CarUser;
	}

	public void setCarUser(String caruser) {
		this.CarUser = caruser;
	}

	public String getCarTel() {
		return CarTel;
	}

	/**
	 * Nothing links CarUserId, CarUser and CarTel; a caller changing the vehicle's user must set
	 * all three.
	 */
	public void setCarTel(String cartel) {
		this.CarTel = cartel;
	}

}
