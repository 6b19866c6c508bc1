package com.elletra.entity;

/**
 * A common address: province (sheng), city (shi) and the county or street (detail).
 */
public class Address {

	private String sheng;
	private String shi;
	private String detail;

	public String getSheng() {
		return sheng;
	}

	public void setSheng(String sheng) {
		this.sheng = sheng;
	}

	public String getShi() {
		return shi;
	}

	public void setShi(String shi) {
		this.shi = shi;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
