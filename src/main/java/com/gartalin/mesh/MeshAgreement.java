package com.gartalin.mesh;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds and reads the mesh packets. Every packet is at most 20 bytes and is written as returned.
 * <p>
 * Login (characteristic ..1914): request [0x0C][client random 8][check 8], where check is the first 8 bytes of
 * AES(name^password, client random + 8 zeros); the light answers [0x0D][light random 8][check 8] with
 * AES(name^password, light random + client random). The session key is AES(name^password, client random + light random).
 * <p>
 * Commands (..1912) and status notifications (..1911), 20 bytes: [0..2] sequence LE, [3..4] source, [5..6] destination
 * mesh address LE, [7] opcode, [8..9] vendor 0x0211 LE, [10..19] parameters; bytes 5..19 are encrypted by XOR with
 * AES(session key, MAC 6 + sequence 3 + source 2 + 5 zeros).
 */
public class MeshAgreement {
    public static final int OP_LOGIN_REQUEST = 0x0C;
    public static final int OP_LOGIN_REPLY = 0x0D;
    public static final int OP_CONFIG_NAME = 0x04;
    public static final int OP_CONFIG_PASSWORD = 0x05;
    public static final int OP_CONFIG_CONFIRM = 0x06;

    public static final int OP_POWER = 0xD0;
    public static final int OP_LIGHT = 0xD2;
    public static final int OP_GROUP = 0xD7;
    public static final int OP_STATUS = 0xDC;
    public static final int OP_MESH_ADDRESS = 0xE0;
    public static final int OP_COLOR = 0xE2;
    public static final int OP_RESET = 0xE3;
    public static final int OP_TIME = 0xE4;
    public static final int OP_TIMER = 0xE5;
    public static final int VENDOR = 0x0211;

    private static MeshAgreement instance;

    private final SecureRandom random = new SecureRandom();
    private byte[] mac = new byte[6];
    private byte[] loginKey = new byte[16];
    private byte[] clientRandom = new byte[8];
    private byte[] sessionKey = new byte[16];
    private int sequence;

    public static synchronized MeshAgreement getInstance() {
        if (instance == null) {
            instance = new MeshAgreement();
        }
        return instance;
    }

    public synchronized byte[] pktAccountInfo(String mac, String name, String pwd) {
        this.mac = macBytes(mac);
        loginKey = xor(pad16(name), pad16(pwd));
        random.nextBytes(clientRandom);
        sessionKey = new byte[16];
        sequence = 0;
        byte[] pkt = new byte[17];
        pkt[0] = OP_LOGIN_REQUEST;
        System.arraycopy(clientRandom, 0, pkt, 1, 8);
        System.arraycopy(aes(loginKey, concat(clientRandom, new byte[8])), 0, pkt, 9, 8);
        return pkt;
    }

    public synchronized boolean checkLoginResult(byte[] reply) {
        if (reply == null || reply.length < 17 || (reply[0] & 0xFF) != OP_LOGIN_REPLY) {
            return false;
        }
        byte[] lightRandom = Arrays.copyOfRange(reply, 1, 9);
        byte[] check = Arrays.copyOf(aes(loginKey, concat(lightRandom, clientRandom)), 8);
        if (!Arrays.equals(check, Arrays.copyOfRange(reply, 9, 17))) {
            return false;
        }
        sessionKey = aes(loginKey, concat(clientRandom, lightRandom));
        return true;
    }

    /**
     * The clear form of a 20-byte notification; other lengths come back unchanged (never null).
     */
    public synchronized byte[] decryptData(byte[] data) {
        if (data == null) {
            return new byte[0];
        }
        byte[] clear = data.clone();
        if (clear.length == 20) {
            crypt(clear);
        }
        return clear;
    }

    public byte[] getPowerCmd(int addr, boolean on) {
        return command(addr, OP_POWER, on ? 1 : 0);
    }

    /**
     * @param w cold white, 0..100
     * @param y warm white, 0..100
     */
    public byte[] getLightCmd(int addr, int w, int y) {
        return command(addr, OP_LIGHT, w, y);
    }

    public byte[] getColorCmd(int addr, int argb) {
        return command(addr, OP_COLOR, (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
    }

    public byte[] getGroupIdCmd(int addr, boolean isAdd, int groupId) {
        return command(addr, OP_GROUP, isAdd ? 1 : 0, groupId & 0xFF, (groupId >> 8) & 0xFF);
    }

    public byte[] getResetCmd(int addr) {
        return command(addr, OP_RESET);
    }

    public byte[] getUpdateDeviceTimeCmd(int addr) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        return command(addr, OP_TIME, year & 0xFF, (year >> 8) & 0xFF, now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND));
    }

    public byte[] getConfigureTimerCmd(int addr, int index, boolean active, int hour, int min, int repeat,
                                       boolean power, int color, int brightness) {
        return command(addr, OP_TIMER, index, active ? 1 : 0, hour, min, repeat, power ? 1 : 0,
                (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, brightness);
    }

    public byte[] getChangeMeshAddressCmd(int addr, int newAddr) {
        return command(addr, OP_MESH_ADDRESS, newAddr & 0xFF, (newAddr >> 8) & 0xFF);
    }

    /**
     * The three packets that give the logged-in light a new mesh name and password: the name, the password, and a
     * check of the pair, each encrypted with the session key.
     */
    public synchronized List<byte[]> configureMesh(String name, String pwd) {
        List<byte[]> packets = new ArrayList<>();
        packets.add(concat(new byte[]{OP_CONFIG_NAME}, aes(sessionKey, pad16(name))));
        packets.add(concat(new byte[]{OP_CONFIG_PASSWORD}, aes(sessionKey, pad16(pwd))));
        packets.add(concat(new byte[]{OP_CONFIG_CONFIRM},
                Arrays.copyOf(aes(sessionKey, xor(pad16(name), pad16(pwd))), 8)));
        return packets;
    }

    private synchronized byte[] command(int addr, int opcode, int... params) {
        byte[] pkt = new byte[20];
        sequence = (sequence + 1) & 0xFFFFFF;
        pkt[0] = (byte) sequence;
        pkt[1] = (byte) (sequence >> 8);
        pkt[2] = (byte) (sequence >> 16);
        pkt[5] = (byte) addr;
        pkt[6] = (byte) (addr >> 8);
        pkt[7] = (byte) opcode;
        pkt[8] = (byte) VENDOR;
        pkt[9] = (byte) (VENDOR >> 8);
        for (int i = 0; i < params.length; i++) {
            pkt[10 + i] = (byte) params[i];
        }
        crypt(pkt);
        return pkt;
    }

    /**
     * XORs bytes 5..19 with the key stream of the packet's sequence and source: encrypts and decrypts alike.
     */
    private void crypt(byte[] pkt) {
        byte[] iv = new byte[16];
        System.arraycopy(mac, 0, iv, 0, 6);
        System.arraycopy(pkt, 0, iv, 6, 5);
        byte[] stream = aes(sessionKey, iv);
        for (int i = 5; i < 20; i++) {
            pkt[i] ^= stream[i - 5];
        }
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

    private static byte[] pad16(String s) {
        return Arrays.copyOf(s == null ? new byte[0] : s.getBytes(), 16);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (byte) (a[i] ^ b[i]);
        }
        return r;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] macBytes(String mac) {
        byte[] r = new byte[6];
        String[] parts = mac == null ? new String[0] : mac.split(":");
        for (int i = 0; i < parts.length && i < 6; i++) {
            r[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return r;
    }
}
