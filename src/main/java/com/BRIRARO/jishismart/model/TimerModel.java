/*
 * Describes a timer by id, execute time, repeat string and gateway uuid, with an optional device
 * and switch value. The scene constructor also registers the timer on each matching base scene in
 * the current family, so FamilyManager must be loaded before it runs.
 */
package com.BRIRARO.jishismart.model;

import com.BRIRARO.jishismart.model.manager.FamilyManager;

public class TimerModel {
    public int id;

    public String executeTime;

    public String repeat;

    public SceneModel sceneModel;

    public String uuid;//网关ID

    public DeviceModel deviceModel;
    public int value;//开关值

    public TimerModel(int id, String executeTime, String repeat,int sceneId,String uuid) {
        this.id = id;
        this.executeTime = executeTime;
        this.repeat = repeat;

        for (SceneModel sceneModelLc : FamilyManager.getFamilyManager().getCurrentFamily().scenes) {
            for (BaseSceneModel baseSceneModel : sceneModelLc.listBase) {
                // A base scene matches only when both its gateway uuid and its id are equal to the
                // given uuid and sceneId.
                if(uuid.equals(baseSceneModel.uuid)&&sceneId == baseSceneModel.id){
                    this.sceneModel = sceneModelLc;
                    boolean isexit = false;
                    // The timer counts as already present only when id, executeTime and repeat all
                    // match, which stops repeated construction from adding duplicates.
                    for (BaseTimerModel baseTimerModel : baseSceneModel.timerId) {
                        if(baseTimerModel.timerID == id && executeTime.equals(baseTimerModel.executeTime) && repeat.equals(baseTimerModel.repeat)){
                            isexit  = true;
                        }
                    }
                    if(!isexit){
                        BaseTimerModel baseTimerModel1 = new BaseTimerModel(id, executeTime, repeat);
                        baseSceneModel.timerId.add(baseTimerModel1);
                    }
                    // Exits only the inner listBase loop, so later scenes with a match are also
                    // processed; sceneModel ends up as the last matching scene.
                    break;
                }
            }
        }
        this.uuid = uuid;
    }

    /**
     * Leaves sceneModel null and registers the timer on no scene.
     */
    public TimerModel(int id, String executeTime, String repeat,String uuid) {
        this.id = id;
        this.executeTime = executeTime;
        this.repeat = repeat;
        this.uuid = uuid;
    }
}
