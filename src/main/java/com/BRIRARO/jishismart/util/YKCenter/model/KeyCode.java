package com.BRIRARO.jishismart.util.YKCenter.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One key of a remote: its name and infrared code. toString gives the
 * "KeyCode [kn=, srcCode=..., shortCode=, order=]" text that YKOperator parses.
 */
public class KeyCode implements Serializable {
	@Expose
	@SerializedName("kn")
	private String kn;
	@Expose
	@SerializedName("src")
	private String srcCode;
	@Expose
	@SerializedName("short")
	private String shortCode;
	@Expose
	@SerializedName("order")
	private String order;

	public String getSrcCode() {
		return srcCode;
	}

	@Override
	public String toString() {
		return "KeyCode [kn=" + kn + ", srcCode=" + srcCode + ", shortCode=" + shortCode + ", order=" + order + "]";
	}
}
