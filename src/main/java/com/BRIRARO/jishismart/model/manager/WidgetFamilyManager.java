/*
 * Keeps the families the widget can show and which of them is current. resolveGetFamilyResult
 * rebuilds widgetFamilyList from a server answer, with the user's own families first and then the
 * others. WidgetDeviceManager later fills those same objects with devices. nextFamily and
 * beforeFamily step cyclically through the list by family id, starting from the current family.
 * That family must first be chosen through setWidgetCurrentFamily or getWidgetCurrentFamily.
 */
package com.BRIRARO.jishismart.model.manager;

import com.BRIRARO.jishismart.model.WidgetFamilyModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：家庭管理类，单例模式
 */
public class WidgetFamilyManager {

    /**
     * Public and mutable; WidgetDeviceManager reads it directly to find a family by id.
     */
    public List<WidgetFamilyModel> widgetFamilyList =new ArrayList<>();
    private static volatile WidgetFamilyManager widgetFamilyManager;
    private WidgetFamilyModel widgetCurrentFamily;

    public static WidgetFamilyManager getWidgetFamilyManager(){
        if(widgetFamilyManager ==null){
            synchronized (FamilyManager.class){
                if(widgetFamilyManager ==null){
                    widgetFamilyManager =new WidgetFamilyManager();
                }
            }
        }
        return widgetFamilyManager;
    }

    /**
     * 功能：设置当前家庭
     *
     * @param familyId 当前家庭ID
     */
    public void setWidgetCurrentFamily(int familyId) {
        // The last match wins, and an unknown id leaves the current family as it was.
        for (WidgetFamilyModel widgetFamily : widgetFamilyList) {
            if (familyId == widgetFamily.getFamilyId()) {
                widgetCurrentFamily = widgetFamily;
            }
        }
    }

    /**
     * 功能：获取当前家庭
     *
     * @return 当前家庭模型
     */
    public WidgetFamilyModel getWidgetCurrentFamily() {
        // Falls back to the first family when none has been chosen yet. This needs a non-empty
        // list, since get(0) on an empty list throws.
        if (widgetCurrentFamily == null) {
            widgetCurrentFamily = widgetFamilyList.get(0);
        }
        return widgetCurrentFamily;
    }

    /**
     * 功能：获取下一个家庭
     */
    public WidgetFamilyModel nextFamily() {
        if (widgetFamilyList != null && widgetCurrentFamily != null) {
            // Matching by id rather than by object keeps navigation working after
            // resolveGetFamilyResult replaces the list with new objects.
            for (int i = 0;i< widgetFamilyList.size();i++) {
                //遍历查找当前家庭ID对应的位置
                if (widgetCurrentFamily.getFamilyId() == widgetFamilyList.get(i).getFamilyId()) {
                    // Wraps around: with three families and the current one at index 2, the next
                    // is index 0. If the current id is no longer in the list, nothing changes and
                    // the old family is returned.
                    if (i == widgetFamilyList.size() - 1) {//已经是最后一个了
                        widgetCurrentFamily = widgetFamilyList.get(0);
                    } else {
                        widgetCurrentFamily = widgetFamilyList.get(i + 1);
                    }
                    break;
                }
            }
            return widgetCurrentFamily;
        }
        // Returns null when no current family has been set or fetched yet.
        return null;
    }

    /**
     * 功能：获取前一个家庭
     */
    public WidgetFamilyModel beforeFamily() {
        if (widgetFamilyList != null && widgetCurrentFamily != null) {
            for (int i = 0;i< widgetFamilyList.size();i++) {
                //遍历查找当前家庭ID对应的位置
                if (widgetCurrentFamily.getFamilyId() == widgetFamilyList.get(i).getFamilyId()) {
                    // With three families, going back from index 0 lands on index 2.
                    if (i == 0) {//已经是第一个了
                        widgetCurrentFamily = widgetFamilyList.get(widgetFamilyList.size()-1);
                    } else {
                        widgetCurrentFamily = widgetFamilyList.get(i - 1);
                    }
                    break;
                }
            }
            return widgetCurrentFamily;
        }
        return null;
    }

    /**
     * 功能：解析获取家庭的json数据
     *
     * @param familyJSON json格式的家庭信息
     */
    public void resolveGetFamilyResult(JSONObject familyJSON) throws JSONException {

        JSONArray myFamily = familyJSON.getJSONArray("my_family_list");//我的家庭列表
        if (widgetFamilyList != null) {
            // Clearing does not reset widgetCurrentFamily, so it may still refer to an old object
            // until navigation or setWidgetCurrentFamily picks one from the new list.
            widgetFamilyList.clear();
        }
        for (int i = 0; i < myFamily.length(); i++) {
            JSONObject family = myFamily.getJSONObject(i);
           WidgetFamilyModel familyModel = new WidgetFamilyModel(family.getInt("id"), family.getString("name"));
            widgetFamilyList.add(familyModel);
        }
        JSONArray othersFamily = familyJSON.getJSONArray("other_family_list");//其他家庭列表
        for (int j = 0; j < othersFamily.length(); j++) {
            JSONObject family = othersFamily.getJSONObject(j);
            WidgetFamilyModel familyModel = new WidgetFamilyModel(family.getInt("id"), family.getString("name"));
            widgetFamilyList.add(familyModel);
        }
    }
}
