package com.BRIRARO.jishismart.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventMessage {

    private String action;
    private List<HashMap<String, Object>> list = new ArrayList<>();

    public EventMessage(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Every put adds its own one-entry map, so putting the same key twice keeps both values.
     */
    public void put(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        list.add(map);
    }

    /**
     * Returns the value from the earliest put for key, or defValue if no put used that key,
     * typed as the caller takes it.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Object defValue) {
        for (HashMap<String, Object> map : list) {
            if (map.containsKey(key)) {
                defValue = map.get(key);
                break;
            }
        }
        return (T) defValue;
    }
}
