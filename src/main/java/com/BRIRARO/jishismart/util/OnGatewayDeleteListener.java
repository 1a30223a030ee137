/*
 * Callback reporting whether deleting the gateway with a given ID succeeded.
 */
package com.BRIRARO.jishismart.util;

public interface OnGatewayDeleteListener {
    void onGatewayDeleteSucceed(String gatewayId);
    void onGatewayDeleteFail(String gatewayId);
}
