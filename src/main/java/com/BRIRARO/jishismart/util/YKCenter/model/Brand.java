package com.BRIRARO.jishismart.util.YKCenter.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A brand of one device type. common is 1 for the brands listed under "常用".
 */
public class Brand {
	@Expose
	@SerializedName("bid")
	private int bid;
	@Expose
	@SerializedName("name")
	private String name;
	@Expose
	@SerializedName("common")
	private int common;

	public int getBid() {
		return bid;
	}

	public String getName() {
		return name;
	}

	public int getCommon() {
		return common;
	}
}
