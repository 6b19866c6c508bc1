/*
 * Holds app-wide flags and the server endpoints, each built by appending a page path and a leading
 * query fragment to the base url. The URL constants are static finals computed once from url when
 * the class initializes, so reassigning url afterwards leaves them unchanged.
 */
package com.elletra.tools;

import android.os.Environment;

/**
 * This class maintains static properties for the entire application.
 */
public class Consts {

	public static final boolean DEBUG = false;

	static public class Config {

		public static final boolean DEVELOPER_MODE = false;

	}
	
	// The system property "elletra.url" points the app at another server (the stand-in in stubs/server).
	public static String url = System.getProperty("elletra.url", "http://service.example/");
	
//	运行时存储数据的目录
	public static final String ROOT_SDCARD = Environment
	.getExternalStorageDirectory() + "";
	
	/**
	 * Fragments ending in "?" or "&" expect callers to append more key=value pairs, while those
	 * ending in "=" expect just the value, e.g. URL_CarDetail + 5 gives
	 * ".../AppUser/UserInfo.aspx?Id=5".
	 */
	public static final String URL_LOGIN = url + "AppUser/UserLogin.aspx?Type=2&";
	public static final String URL_UserToken = url + "AppUser/UserToken.aspx?";
	public static final String URL_REGIST = url + "AppUser/UserReg.aspx?Usertype=2&";
	
	public static final String URL_SourceAdd = url + "AppSource/SourceAdd.aspx?";

	/**
	 * These two requests differ only in the State value, 0 or 1.
	 */
	public static final String URL_OrderList0 = url + "AppSource/SourceState.aspx?State=0";
	public static final String URL_OrderList1 = url + "AppSource/SourceState.aspx?State=1";
	public static final String URL_OrderList2 = url + "AppSource/MySourceList.aspx?Type=2&";
	public static final String URL_SourceOK = url + "AppSource/SourceOK.aspx?UserId=";	

	public static final String URL_CarList = url + "AppUser/UserList.aspx?City=";
	/**
	 * Distance is fixed at 200 and there is no trailing separator, so any further parameter must
	 * begin with "&".
	 */
	public static final String URL_CarMapList = url + "AppUser/UserListMap.aspx?Distance=200";
	public static final String URL_CarDetail = url + "AppUser/UserInfo.aspx?Id=";
	
	public static final String URL_Tuisong = url + "AppUserMessage/AddUserMessage.aspx?SourceID=";
	public static final String URL_Opinion = url + "AppOpinion/AddOpinion.aspx?";

	public static final String URL_AddEvaluate = url + "AppEvaluate/AddEvaluate.aspx?Type=1";
	public static final String URL_AddCollect = url + "AppCollect/AddCollect.aspx?Type=2";
	public static final String URL_Collect = url + "AppCollect/MyCollect.aspx?Type=2&";
	public static final String URL_CollectID = url + "AppCollect/CollectList.aspx?Type=2&UserID=";
	public static final String URL_ORDERDETAIL = url + "AppSource/SourceInfo.aspx?Id=";
	/**
	 * The type is fixed at 1, so only the source id is appended.
	 */
	public static final String URL_ORDERDELETE = url + "AppSource/CancelSource.aspx?type=1&SourceID=";
	
	/**
	 * This endpoint carries no query string at all, unlike its neighbours.
	 */
	public static final String URL_HeadImg = url + "AppUser/HeadImg.aspx";
	public static final String URL_UpdateName = url + "AppUser/UpdateName.aspx?";
	public static final String URL_UpdateCompanyName = url + "AppUser/UpdateCompany.aspx?";
	public static final String URL_UpdateHeadImg = url + "AppUser/UpdateHeadImg.aspx?";
			
	public static final String URL_ModifyPSWD = url + "AppUser/UpdatePassWord.aspx?Type=2&";
	/**
	 * The phone number is appended straight after "Tel=".
	 */
	public static final String URL_GetMSN = url + "AppUser/GetMSN.aspx?Tel=";
	public static final String URL_UpdatePwd = url + "AppUser/UpdatePwd.aspx?Type=2&";
	


}
