package com.BRIRARO.jishismart.util.YKCenter.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class RemoteControl extends RcDevice implements Parcelable {
	@Expose
	@SerializedName("rc_command")
	private HashMap<String, KeyCode> rcCommand;

	public HashMap<String, KeyCode> getRcCommand() {
		return rcCommand;
	}

	public void setRcCommand(HashMap<String, KeyCode> rcCommand) {
		this.rcCommand = rcCommand;
	}

	@Override
	public String toString() {
		return "RemoteControl [rid=" + rid + ", name=" + name + ", tId=" + tId + ", beRmodel=" + beRmodel + ", rmodel=" + rmodel + ", rdesc=" + rdesc + ", orderNo=" + orderNo + ", zip=" + zip + ", version=" + version + ", codeset=" + codeset + ", rcCommand=" + rcCommand + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Values are written in a fixed order: four ints, eight strings, then the command map. The Parcel constructor
	 * must read them in exactly this order, or every later field gets the wrong value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(tId);
		dest.writeInt(zip);
		dest.writeInt(version);
		dest.writeInt(codeset);
		dest.writeString(rid);
		dest.writeString(name);
		dest.writeString(beRmodel);
		dest.writeString(rmodel);
		dest.writeString(rdesc);
		dest.writeString(orderNo);
		dest.writeString(one);
		dest.writeString(zero);
		dest.writeMap(rcCommand);

	}

	/**
	 * The Creator is typed to RcDevice, so unparcelled objects come back as RcDevice and callers
	 * have to cast them to RemoteControl.
	 */
	public static final Parcelable.Creator<RcDevice> CREATOR = new Parcelable.Creator<RcDevice>() {

		@Override
		public RcDevice createFromParcel(Parcel in) {
			return new RemoteControl(in);
		}

		@Override
		public RcDevice[] newArray(int size) {
			return new RemoteControl[size];
		}
	};

	/**
	 * Reads must mirror the order in writeToParcel, ints first, then the strings, one for one, then the map.
	 */
	private RemoteControl(Parcel in) {
		tId = in.readInt();
		zip = in.readInt();
		version = in.readInt();
		codeset = in.readInt();
		rid = in.readString();
		name = in.readString();
		beRmodel = in.readString();
		rmodel = in.readString();
		rdesc = in.readString();
		orderNo = in.readString();
		one = in.readString();
		zero = in.readString();
		rcCommand = in.readHashMap(KeyCode.class.getClassLoader());
	}
}
