/*
 * Declares a presenter that adds a gateway from MAC, password, name and bind IP, with the IP given
 * either as int or String. The view declares nothing.
 */
package com.BRIRARO.jishismart.contract;

public interface AddGatewayContract {

    interface View {

    }

    interface Presenter {

        void addGateway(String mac, String password, int bindIp, String name);

        void addGateway(String mac, String password, String name, String bindIp);
    }
}
