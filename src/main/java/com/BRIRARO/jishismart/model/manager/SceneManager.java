/*
 * Maps a scene picture index to one of twelve drawable ids in three styles, holds the scene being
 * worked on, and finds a scene of the current family by exact name or by matching pinyin. Both
 * lookups return null when no family is selected or nothing matches, and the first match in list
 * order wins.
 */
package com.BRIRARO.jishismart.model.manager;

import com.BRIRARO.jishismart.R;
import com.BRIRARO.jishismart.model.FamilyModel;
import com.BRIRARO.jishismart.model.SceneModel;
import com.BRIRARO.jishismart.util.Tools;

public class SceneManager {

    /**
     * Set and read by callers; nothing in this class clears it.
     */
    private SceneModel currentSceneModel;

    public SceneModel getCurrentSceneModel() {
        return currentSceneModel;
    }

    public void setCurrentSceneModel(SceneModel currentSceneModel) {
        this.currentSceneModel = currentSceneModel;
    }

    private static volatile SceneManager sceneManager = null;
    /**
     * PICS, PPICS and UPICS are parallel arrays: the same index gives the selector, pressed and
     * unpressed picture of one scene image.
     */
    private final int[] PICS = new int[]{R.drawable.selector_scene_1, R.drawable.selector_scene_2, R.drawable.selector_scene_3, R.drawable.selector_scene_4, R.drawable.selector_scene_5, R.drawable.selector_scene_6, R.drawable.selector_scene_7, R.drawable.selector_scene_8, R.drawable.selector_scene_9, R.drawable.selector_scene_10, R.drawable.selector_scene_11, R.drawable.selector_scene_12};
    private final int[] PPICS = new int[]{R.mipmap.iv_scene_1_press, R.mipmap.iv_scene_2_press, R.mipmap.iv_scene_3_press, R.mipmap.iv_scene_4_press, R.mipmap.iv_scene_5_press, R.mipmap.iv_scene_6_press, R.mipmap.iv_scene_7_press, R.mipmap.iv_scene_8_press, R.mipmap.iv_scene_9_press, R.mipmap.iv_scene_10_press, R.mipmap.iv_scene_11_press, R.mipmap.iv_scene_12_press};
    private final int[] UPICS = new int[]{R.mipmap.iv_scene_1, R.mipmap.iv_scene_2, R.mipmap.iv_scene_3, R.mipmap.iv_scene_4, R.mipmap.iv_scene_5, R.mipmap.iv_scene_6, R.mipmap.iv_scene_7, R.mipmap.iv_scene_8, R.mipmap.iv_scene_9, R.mipmap.iv_scene_10, R.mipmap.iv_scene_11, R.mipmap.iv_scene_12};

    public SceneManager() {
    }

    public static SceneManager getSceneManager() {
        if (sceneManager == null) {
            synchronized (SceneManager.class) {
                if (sceneManager == null) {
                    sceneManager = new SceneManager();
                }
            }
        }
        return sceneManager;
    }

    public int getPicId(int pic) {
        // Indexes 1 to 11 map directly; 0, negatives and 12 or more all give entry 0, so 5 returns
        // PICS[5] and 12 returns PICS[0].
        return pic > 0 && pic < PICS.length ? PICS[pic] : PICS[0];
    }

    public int getUPicId(int pic) {
        // Same index rule as getPicId, applied to the unpressed pictures.
        return pic > 0 && pic < UPICS.length ? UPICS[pic] : UPICS[0];
    }

    public int getPressPicId(int pic) {
        // Same index rule as getPicId, applied to the pressed pictures.
        return pic > 0 && pic < PPICS.length ? PPICS[pic] : PPICS[0];
    }

    public int getLength() {
        // Twelve, one more than the highest index the picture getters map directly.
        return PICS.length;
    }

    public SceneModel getSceneByName(String name) {
        FamilyModel currentFamily = FamilyManager.getFamilyManager().getCurrentFamily();
        if (currentFamily != null) {
            for (SceneModel sceneModel : currentFamily.scenes) {
                // Case-sensitive exact match on the stored name.
                if (sceneModel.name.equals(name)) {
                    return sceneModel;
                }
            }
        }
        return null;
    }

    /**
     * 拼音相同的找到
     */
    public SceneModel getSceneBySimilarName(String name) {
        // Only the query is lowercased; scene names reach Tools.isSamePinYin as stored. name must
        // be non-null.
        name=name.toLowerCase();
        FamilyModel currentFamily = FamilyManager.getFamilyManager().getCurrentFamily();
        if (currentFamily != null) {
            Tools tools=new Tools();
            for (SceneModel sceneModel : currentFamily.scenes) {
                if (tools.isSamePinYin(sceneModel.name,name)) {
                    return sceneModel;
                }
            }
        }
        return null;
    }
}
