/*
 * Stand-in for a BLE mesh light (a device), for runs and tests: it advertises as a mesh light, answers the login on
 * ..1914 with the packets com.gartalin.mesh.MeshAgreement reads and writes, takes the commands written to ..1912,
 * keeps its state (mesh address, power, colour, cold/warm white, name and password) and reports its status as
 * encrypted notifications on ..1911. Put it in range with SimulatedLight.add(light).
 */
package standin;

import android.bluetooth.BluetoothAdapter;

import com.clj.fastble.SimulatedLight;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MeshLight extends SimulatedLight {
    static final String SERVICE = "4a425453-4720-4d65-7368-204c45441910";
    static final String STATUS = "4a425453-4720-4d65-7368-204c45441911";
    static final String COMMAND = "4a425453-4720-4d65-7368-204c45441912";
    static final String PAIR = "4a425453-4720-4d65-7368-204c45441914";

    public volatile String name, password;
    public volatile int meshAddress;
    public volatile boolean on;
    public volatile int color, cold, warm;
    public volatile boolean loggedIn;

    private final SecureRandom random = new SecureRandom();
    private final byte[] mac;
    private byte[] clientRandom = new byte[8];
    private byte[] session = new byte[16];
    private String newName, newPassword;
    private int sequence;

    /** The light's mesh name is its Bluetooth name (none: ""). */
    public MeshLight(String address, int rssi, String password, int meshAddress) {
        super(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), rssi, advert(meshAddress));
        this.name = getDevice().getName() == null ? "" : getDevice().getName();
        this.password = password;
        this.meshAddress = meshAddress;
        mac = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
    }

    /** Manufacturer data: company 0x0211, pid 0x4000 (encrypted mesh), mesh address at 11..12. */
    private static byte[] advert(int meshAddress) {
        byte[] data = new byte[13];
        data[0] = 0x11;
        data[1] = 0x02;
        data[9] = 0x40;
        data[11] = (byte) meshAddress;
        data[12] = (byte) (meshAddress >> 8);
        byte[] record = new byte[2 + data.length];
        record[0] = (byte) (data.length + 1);
        record[1] = (byte) 0xFF;
        System.arraycopy(data, 0, record, 2, data.length);
        return record;
    }

    @Override
    protected synchronized void onWrite(String service, String characteristic, byte[] value) {
        switch (characteristic.toLowerCase()) {
            case PAIR:
                pair(value);
                break;
            case COMMAND:
                command(value);
                break;
            case STATUS:
                reportStatus();
                break;
        }
    }

    private void pair(byte[] value) {
        byte[] key = loginKey(name, password);
        switch (value[0]) {
            case 0x0C: {
                clientRandom = Arrays.copyOfRange(value, 1, 9);
                byte[] check = Arrays.copyOf(aes(key, concat(clientRandom, new byte[8])), 8);
                loggedIn = Arrays.equals(check, Arrays.copyOfRange(value, 9, 17));
                if (!loggedIn) {
                    setValue(PAIR, new byte[]{0x0E});
                    return;
                }
                byte[] lightRandom = new byte[8];
                random.nextBytes(lightRandom);
                session = aes(key, concat(clientRandom, lightRandom));
                setValue(PAIR, concat(concat(new byte[]{0x0D}, lightRandom),
                        Arrays.copyOf(aes(key, concat(lightRandom, clientRandom)), 8)));
                break;
            }
            case 0x04:
                newName = text(decrypt(Arrays.copyOfRange(value, 1, 17)));
                break;
            case 0x05:
                newPassword = text(decrypt(Arrays.copyOfRange(value, 1, 17)));
                break;
            case 0x06:
                if (newName != null && newPassword != null && Arrays.equals(Arrays.copyOfRange(value, 1, 9),
                        Arrays.copyOf(aes(session, loginKey(newName, newPassword)), 8))) {
                    name = newName;
                    password = newPassword;
                }
                break;
        }
    }

    private void command(byte[] value) {
        if (!loggedIn || value.length != 20) {
            return;
        }
        byte[] p = value.clone();
        crypt(p);
        int dst = (p[5] & 0xFF) | (p[6] & 0xFF) << 8;
        if (dst != 0xFFFF && dst != 0 && dst != meshAddress) {
            return;
        }
        switch (p[7] & 0xFF) {
            case 0xD0:
                on = p[10] != 0;
                break;
            case 0xD2:
                cold = p[10];
                warm = p[11];
                break;
            case 0xE2:
                color = 0xFF000000 | (p[10] & 0xFF) << 16 | (p[11] & 0xFF) << 8 | (p[12] & 0xFF);
                break;
            case 0xE0:
                meshAddress = (p[10] & 0xFF) | (p[11] & 0xFF) << 8;
                break;
        }
        reportStatus();
    }

    /** Sends this light's status record (address, online, power, pid) as a 0xDC notification. */
    public synchronized void reportStatus() {
        byte[] p = new byte[20];
        sequence++;
        p[0] = (byte) sequence;
        p[1] = (byte) (sequence >> 8);
        p[7] = (byte) 0xDC;
        p[8] = 0x11;
        p[9] = 0x02;
        p[10] = (byte) meshAddress;
        p[11] = 1;
        p[12] = (byte) (on ? 1 : 0);
        p[14] = 0x40;
        crypt(p);
        notifyApp(SERVICE, STATUS, p);
    }

    private void crypt(byte[] p) {
        byte[] iv = new byte[16];
        System.arraycopy(mac, 0, iv, 0, 6);
        System.arraycopy(p, 0, iv, 6, 5);
        byte[] stream = aes(session, iv);
        for (int i = 5; i < 20; i++) {
            p[i] ^= stream[i - 5];
        }
    }

    private byte[] decrypt(byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(session, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] loginKey(String name, String password) {
        byte[] n = Arrays.copyOf(name.getBytes(), 16), p = Arrays.copyOf(password.getBytes(), 16);
        for (int i = 0; i < 16; i++) {
            n[i] ^= p[i];
        }
        return n;
    }

    private static String text(byte[] padded) {
        int end = 0;
        while (end < padded.length && padded[end] != 0) {
            end++;
        }
        return new String(padded, 0, end);
    }

    private static byte[] aes(byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
