/*
 * Pairs an operation string with an int value; the no-arg constructor leaves both at their
 * defaults.
 */
package com.BRIRARO.jishismart.model;

public class MqttOperation {
    public String operation;
    public int value;

    public MqttOperation(String operation, int value) {
        this.operation = operation;
        this.value = value;
    }

    public MqttOperation() {
    }
}
