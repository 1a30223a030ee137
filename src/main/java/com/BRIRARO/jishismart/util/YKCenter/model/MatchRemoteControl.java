/*
 * Holds a remote-control device: the RcDevice fields plus a map from command key to KeyCode, which
 * Gson fills from the "rc_command" JSON field.
 */
package com.BRIRARO.jishismart.util.YKCenter.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class MatchRemoteControl extends RcDevice {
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

}
