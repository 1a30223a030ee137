/*
 * Covers a gateway detail screen. The view sets the name, both MACs, software and hardware
 * versions, uuid and an int bind IP. It also shows or hides name editing, starts and ends a
 * refresh, shows online or offline, and shows a guide. The presenter loads, renames, updates,
 * restarts and deletes the gateway, and checks its software after a delay. It also watches network
 * changes, checks for updates and clears its listeners.
 */
package com.BRIRARO.jishismart.contract;

public interface GatewayInfoContract {

    interface View {
        void setGatewayName(String gatewayName);

        void setGatewayMac(String gatewayMac);

        void setGatewayRouterMac(String gatewayMac);

        void setGatewaySoftwareVer(String system);

        void setGatewayHardwareVer(String hardware);

        void setGatewayUuid(String gatewayid);

        void setBindIp(int ip);

        void showEditName();

        void hideEditName();

        void startRefresh();

        void gatewayOnline();

        void gatewayOffline();

        void endRefresh();

        void showGuide();

    }

    interface Presenter {

        void editName();

        void getGateway();

        void setOnGatewayNetChangeListener();

        void getGatewaySoftware(int delay);

        void notifyGatewayNetChanged();

        void autoCheckUpdate();

        void btnRemoveGateway();

        void clearListener();

        void refreshGatewayInfo();

        void updateGateway(String mac ,String name);

        void restartGateway();

        void setDeleteListener();

        void deleteGateway();
    }
}
