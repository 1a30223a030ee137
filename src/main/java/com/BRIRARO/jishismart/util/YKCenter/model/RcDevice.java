/*
 * Gson fills these fields by their @SerializedName keys, so a key missing from a reply leaves its
 * field at 0 or null. Only rid, name and beRmodel have getters; the other fields are protected and
 * can be read only from the same package or from subclasses.
 */
package com.BRIRARO.jishismart.util.YKCenter.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Fields shared by the remote-control records the IR code library returns (matched remotes and
 * remote details).
 */
public class RcDevice {
	@Expose
	@SerializedName("t_id")
	protected int tId;
	@Expose
	@SerializedName("zip")
	protected int zip;
	@Expose
	@SerializedName("version")
	protected int version;
	@Expose
	@SerializedName("codeset")
	protected int codeset;
	@Expose
	@SerializedName("rid")
	protected String rid;
	@Expose
	@SerializedName("name")
	protected String name;
	@Expose
	@SerializedName("be_rmodel")
	protected String beRmodel;
	@Expose
	@SerializedName("rmodel")
	protected String rmodel;
	@Expose
	@SerializedName("rdesc")
	protected String rdesc;
	@Expose
	@SerializedName("order_no")
	protected String orderNo;
	@Expose
	@SerializedName("one")
	protected String one;
	@Expose
	@SerializedName("zero")
	protected String zero;

	public String getRid() {
		return rid;
	}

	public String getName() {
		return name;
	}

	public String getBeRmodel() {
		return beRmodel;
	}
}
