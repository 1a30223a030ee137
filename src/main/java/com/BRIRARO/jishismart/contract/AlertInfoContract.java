/*
 * Shows one alert's details through view setters: title, time, room, gateway name and version,
 * device name, type and image. The presenter loads these, moves on to the related device, room or
 * gateway, or deletes the alert.
 */
package com.BRIRARO.jishismart.contract;

public interface AlertInfoContract {

    interface View {

        void setTitle(String type);

        void setTime(String time);

        void setRoomName(String position);

        void setGatewayName(String name);

        void setDevName(String name);

        void setGatewayVer(String version);

        void setDevType(String type);

        void setDevImage(int resId);
    }

    interface Presenter {
        void getData();

        void toDevice();

        void toRoom();

        void toGateway();

        void deleteAlert();
    }
}
