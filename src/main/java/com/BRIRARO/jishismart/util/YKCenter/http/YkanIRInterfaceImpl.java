/*
 * Turns each IR-library call into a blocking form POST and parses the text that comes back. post
 * adds the hub's device_id from YkanSDKManager, runs the call synchronously and yields the body or
 * null. The typed methods then map that body through Gson (brands, matched remotes) or org.json
 * (remote details). A failure at any step, whether an HTTP error, an exception or a body that
 * won't parse, comes back to the caller as null.
 */
package com.BRIRARO.jishismart.util.YKCenter.http;

import android.content.Context;
import android.util.Log;

import com.BRIRARO.jishismart.util.JSProjectAPI;
import com.BRIRARO.jishismart.util.YKCenter.model.BrandResult;
import com.BRIRARO.jishismart.util.YKCenter.model.MatchRemoteControlResult;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * HTTP client of the IR code library, base address from the "jishismart.ykan" property. Every
 * request is a form POST carrying device_id (the current hub, YkanSDKManager):
 * registerDevice(device_id), getBrands(device_id, tid) -> {"rs":[{bid, name, common}]},
 * getRemoteMatched(device_id, bid, tid, version) -> {"rs":[{rid, name, be_rmodel, rmodel, t_id,
 * version, zip, rc_command:{key:{kn, src, short, order}}}]}, getRemoteDetails(device_id, rid) ->
 * {rid, name, version, rc_command:{...}}.
 */
public class YkanIRInterfaceImpl implements YkanIRInterface {

    private static final String TAG = "YkanIRInterfaceImpl";

    private Context context;
    private JSProjectAPI api;
    private Gson gson = new Gson();

    /**
     * The scalars converter makes each call yield the raw reply text, which the methods below
     * parse themselves; Retrofit rejects a base address that doesn't end in '/', so the property
     * must keep that slash.
     */
    public YkanIRInterfaceImpl(Context context) {
        this.context = context;
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        api = retrofit.create(JSProjectAPI.class);
    }

    private static String baseUrl() {
        // Read again on every call, so a property set later changes the request address but not
        // the base address fixed in the constructor.
        return System.getProperty("jishismart.ykan", "http://ykan.example/");
    }

    /**
     * Returns the reply body, or null when the request fails.
     */
    private String post(String path, Map<String, String> map) {
        // The hub id is read at each request, so YkanSDKManager.setDeviceId must run before any
        // call.
        String deviceId = YkanSDKManager.getInstance().getDeviceId();
        // With no id set the field is sent as an empty string; the entry is written into the
        // caller's map.
        map.put("device_id", deviceId == null ? "" : deviceId);
        try {
            // execute blocks the calling thread until the reply arrives.
            Response<String> response = api.post(baseUrl() + path, map).execute();
            if (response.isSuccessful()) {
                return response.body();
            }
            // A non-2xx reply is logged with its status and yields null, as a thrown exception
            // does below.
            Log.e(TAG, path + ": HTTP " + response.code());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Registers the current hub with the IR code library.
     */
    public String registeDeviceID() {
        // Returns the raw reply text, or null on failure; nothing is parsed.
        return post("registerDevice", new HashMap<String, String>());
    }

    @Override
    public BrandResult getBrandsByType(int tid) {
        Map<String, String> map = new HashMap<>();
        map.put("tid", String.valueOf(tid));
        String result = post("getBrands", map);
        if (result == null) {
            return null;
        }
        try {
            // A body that isn't the expected JSON yields null; keys absent from it leave fields at
            // 0 or null.
            return gson.fromJson(result, BrandResult.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public MatchRemoteControlResult getRemoteMatched(int bid, int tid, int version) {
        Map<String, String> map = new HashMap<>();
        map.put("bid", String.valueOf(bid));
        map.put("tid", String.valueOf(tid));
        map.put("version", String.valueOf(version));
        String result = post("getRemoteMatched", map);
        if (result == null) {
            return null;
        }
        try {
            return gson.fromJson(result, MatchRemoteControlResult.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public JSONObject getRemoteDetails(String rid) {
        Map<String, String> map = new HashMap<>();
        map.put("rid", rid);
        String result = post("getRemoteDetails", map);
        if (result == null) {
            return null;
        }
        try {
            // Details come back as an untyped JSONObject; text that isn't a JSON object gives
            // null.
            return new JSONObject(result);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
