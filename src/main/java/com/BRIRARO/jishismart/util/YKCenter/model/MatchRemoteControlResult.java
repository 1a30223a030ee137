package com.BRIRARO.jishismart.util.YKCenter.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the remote matching request: {"rs": [remote, ...]}.
 */
public class MatchRemoteControlResult {
	@Expose
	@SerializedName("rs")
	private List<MatchRemoteControl> rs;

	public List<MatchRemoteControl> getRs() {
		return rs;
	}
}
