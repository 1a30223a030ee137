/*
 * Pairs a uuid with a timer ID to name one timer for deletion.
 */
package com.BRIRARO.jishismart.model;

public class DeleteTimerModel {
    public String uuid;
    public int timerId;

    public DeleteTimerModel(String uuid, int timerId) {
        this.uuid = uuid;
        this.timerId = timerId;
    }
}
