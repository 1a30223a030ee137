/*
 * Feeds IotApplication.onChange status notifications shaped like a light's and checks the device
 * table and the MeshDeviceEvent positions posted on RxBus. The helper writes two records into a
 * clear 20-byte packet and passes it through MeshAgreement.decryptData before handing it over.
 */
package com.gartalin.mesh;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Subscription;

@RunWith(RobolectricTestRunner.class)
public class IotApplicationTest {

    /** A status notification as a light sends it: two records, encrypted like every mesh packet. */
    private static BluetoothGattCharacteristic status(int addr1, int seq1, int on1, int addr2, int seq2) {
        // Bytes 10–12 hold the first record's address, sequence and on value, bytes 15–16 the
        // second record's address and sequence; its on byte, 17, stays 0.
        byte[] clear = new byte[20];
        clear[7] = (byte) 0xDC;
        clear[8] = 0x11;
        clear[9] = 0x02;
        clear[10] = (byte) addr1;
        clear[11] = (byte) seq1;
        clear[12] = (byte) on1;
        clear[14] = 0x40;
        clear[15] = (byte) addr2;
        clear[16] = (byte) seq2;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("4a425453-4720-4d65-7368-204c45441911"), 0, 0);
        // The same transform that decrypts is applied to the clear bytes to produce the bytes the
        // notification carries.
        characteristic.setValue(MeshAgreement.getInstance().decryptData(clear));
        return characteristic;
    }

    @Test
    public void statusNotificationsUpdateTheDeviceTableAndPostChanges() {
        IotApplication app = IotApplication.getInstance();
        List<Integer> events = new ArrayList<>();
        Subscription subscription = RxBus.getInstance().toObserverable(MeshDeviceEvent.class)
                .subscribe(e -> events.add(e.getPosition()));

        app.onChange(status(5, 1, 1, 9, 0));
        assertEquals(1, app.getDeviceArray().get(5).getStatus());
        // Address 9's record carries sequence 0 and on byte 0; the test expects status -1 for it,
        // yet each of the two records posts an event.
        assertEquals(-1, app.getDeviceArray().get(9).getStatus());
        assertEquals(2, events.size());

        app.onChange(status(5, 2, 0, 0, 0));
        app.onChange(status(5, 3, 0, 0, 0));
        assertEquals(0, app.getDeviceArray().get(5).getStatus());
        // The third event carries position 0 for the change at address 5; the repeated state in
        // the third notification and the address-0 second records post nothing, leaving three
        // events.
        assertEquals(Integer.valueOf(0), events.get(2));
        assertEquals(3, events.size());
        subscription.unsubscribe();
    }
}
