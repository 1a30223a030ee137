package com.BRIRARO.jishismart.util.YKCenter.http;

import com.BRIRARO.jishismart.util.YKCenter.model.BrandResult;
import com.BRIRARO.jishismart.util.YKCenter.model.MatchRemoteControlResult;

import org.json.JSONObject;

/**
 * Requests to the IR code library. All calls block, so run them off the UI thread; each returns
 * null when the request fails.
 */
public interface YkanIRInterface {

    BrandResult getBrandsByType(int tid);

    MatchRemoteControlResult getRemoteMatched(int bid, int tid, int version);

    JSONObject getRemoteDetails(String rid);
}
