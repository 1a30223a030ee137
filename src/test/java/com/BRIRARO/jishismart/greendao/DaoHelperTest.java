/*
 * Checks DaoHelper's local tables under Robolectric. JSON shaped like the server's answers goes in
 * through the insert and update methods and is read back through the query methods. The last test
 * reaches UserInfoDao directly through GreenDaoManager. The tests use different gateway uuids and
 * family ids from each other, except for room 9 and remote 31, which appear in one test each.
 */
package com.BRIRARO.jishismart.greendao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.BRIRARO.jishismart.greendao.model.GatewayInfo;
import com.BRIRARO.jishismart.greendao.model.IRInfo;
import com.BRIRARO.jishismart.greendao.model.RoomInfo;
import com.BRIRARO.jishismart.model.UserInfo;
import com.BRIRARO.jishismart.util.Manager.GreenDaoManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DaoHelper helper = DaoHelper.getHelper();

    @Test
    public void gatewaysAreStoredPerFamilyAndReplacedByTheNextList() throws Exception {
        // org.json parses leniently, so the unquoted keys and single-quoted values are accepted.
        // The one device is stored flattened into equipment as its name, type, mac and pass joined
        // by _jshouse_ and ended by &&, matching the expected string below.
        helper.insertGatewayData(context, new JSONObject("{gateway_list:[{id:5,name:'客厅网关',uuid:'GW1',"
                + "equipment:[{type:'door',name:'门磁',mac:'M1',pass:'p'}]}]}"), "7");
        GatewayInfo gateway = helper.queryGatewayfromUuid(context, "GW1");
        assertEquals("5", gateway.getGid());
        assertEquals("7", gateway.getFamily_id());
        assertEquals("门磁_jshouse_door_jshouse_M1_jshouse_p&&", gateway.getEquipment());

        // An empty list for the same family 7 leaves that family with no gateways, so an insert
        // replaces the family's earlier list instead of adding to it.
        helper.insertGatewayData(context, new JSONObject("{gateway_list:[]}"), "7");
        assertTrue(helper.queryGateway(context, "7").isEmpty());
    }

    @Test
    public void aGatewayIsDeletedByItsId() throws Exception {
        helper.insertGatewayData(context, new JSONObject("{gateway_list:[{id:6,name:'网关',uuid:'GW2',equipment:[]}]}"), "8");
        helper.delete(context, helper.queryGatewayfromUuid(context, "GW2"), helper.GATEWAY_VERSION);
        assertNull(helper.queryGatewayfromUuid(context, "GW2"));
    }

    @Test
    public void aRoomUpdateKeepsUnplacedDevicesAndRemotesWithoutAPosition() throws Exception {
        // Traced against the expected values: AA with index 2 and position 3 becomes AA_2-3; BB
        // with position -1 keeps only BB_0; remote 31 with position -1 is still listed. Each entry
        // ends with a comma.
        helper.updateRoom(context, "9", "7", new JSONObject("{equipment:[{mac:'AA',index:'2',position:'3'},"
                + "{mac:'BB',index:'0',position:'-1'}],ir:[{id:'31',position:'-1'}]}"));
        RoomInfo room = helper.queryRoomfromRid(context, "9");
        assertEquals("AA_2-3,BB_0,", room.getMac());
        assertEquals("31,", room.getIr_id());
    }

    @Test
    public void remoteKeysAreStoredUnderTheirCentre() throws Exception {
        // The last argument is the remote centre's uuid. It is stored on each key as yid, and
        // queryIr finds the key again by that uuid.
        helper.insertYKIRData(context, new JSONArray("[{id:31,code:'C0DE',name:'电视',type:1,version:2}]"), "YK-UUID");
        IRInfo ir = helper.queryIrinfofromIid(context, "31");
        assertEquals("YK-UUID", ir.getYid());
        assertEquals("C0DE", ir.getCode());
        assertEquals(1, helper.queryIr(context, "YK-UUID").size());
    }

    @Test
    public void aRoomPictureIsStoredBySaveAndReplacedByTheNext() {
        // Two saves under id 12 leave one row holding the second value, so save overwrites a row
        // with the same key. A new session is taken for each call.
        GreenDaoManager.getInstance().getNewSession().getUserInfoDao().save(new UserInfo(12, "QUJD"));
        assertEquals("QUJD", GreenDaoManager.getInstance().getNewSession().getUserInfoDao().load(12L).getRoom_img());
        GreenDaoManager.getInstance().getNewSession().getUserInfoDao().save(new UserInfo(12, "REVG"));
        assertEquals("REVG", GreenDaoManager.getInstance().getNewSession().getUserInfoDao().load(12L).getRoom_img());
    }
}
