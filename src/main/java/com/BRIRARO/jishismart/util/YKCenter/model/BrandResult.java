package com.BRIRARO.jishismart.util.YKCenter.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the brand list request: {"rs": [brand, ...]}.
 */
public class BrandResult {
	@Expose
	@SerializedName("rs")
	private List<Brand> rs;

	public List<Brand> getRs() {
		return rs;
	}
}
