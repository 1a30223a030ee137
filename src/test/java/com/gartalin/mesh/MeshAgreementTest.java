/*
 * Exercises MeshAgreement's login handshake, colour command and mesh configuration without a
 * device. lightReply computes a light's answer to a login request on its own with the JDK's AES,
 * so checkLoginResult is tested against an independent result.
 */
package com.gartalin.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class MeshAgreementTest {

    private final MeshAgreement agreement = MeshAgreement.getInstance();

    /** What a light with this name and password answers to the login request. */
    private static byte[] lightReply(byte[] request, String name, String pwd) throws Exception {
        byte[] key = new byte[16];
        byte[] n = Arrays.copyOf(name.getBytes(), 16), p = Arrays.copyOf(pwd.getBytes(), 16);
        // The key is name XOR password, each padded with zero bytes to 16, so "light" and "123"
        // only differ from zero in their first five and three bytes.
        for (int i = 0; i < 16; i++) key[i] = (byte) (n[i] ^ p[i]);
        byte[] block = new byte[16];
        Arrays.fill(block, 0, 8, (byte) 7);
        // Eight bytes of 7 followed by request bytes 1–8 make exactly the 16-byte block that
        // AES-ECB without padding requires.
        System.arraycopy(request, 1, block, 8, 8);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] check = aes.doFinal(block);
        // The 17-byte reply is 0x0D, the block's first eight bytes, then the first eight bytes of
        // the encrypted block.
        byte[] reply = new byte[17];
        reply[0] = 0x0D;
        System.arraycopy(block, 0, reply, 1, 8);
        System.arraycopy(check, 0, reply, 9, 8);
        return reply;
    }

    @Test
    public void loginAcceptsOnlyTheLightThatKnowsThePassword() throws Exception {
        byte[] request = agreement.pktAccountInfo("A4:C1:38:00:00:01", "light", "123");
        assertEquals(17, request.length);
        assertTrue(agreement.checkLoginResult(lightReply(request, "light", "123")));

        // A new request precedes the wrong-password reply, so that reply is checked against a
        // fresh exchange rather than the one already accepted.
        request = agreement.pktAccountInfo("A4:C1:38:00:00:01", "light", "123");
        assertFalse(agreement.checkLoginResult(lightReply(request, "light", "456")));
        // A reply too short to hold both eight-byte halves must be refused without an exception.
        assertFalse(agreement.checkLoginResult(new byte[]{0x0D, 1, 2}));
    }

    @Test
    public void commandDecodesBackToItsAddressAndParameters() throws Exception {
        byte[] request = agreement.pktAccountInfo("A4:C1:38:00:00:01", "light", "123");
        // A successful login comes first so the command is built and decrypted after a completed
        // handshake.
        agreement.checkLoginResult(lightReply(request, "light", "123"));
        byte[] cmd = agreement.getColorCmd(0x0012, 0xFF336699);
        assertEquals(20, cmd.length);
        byte[] clear = agreement.decryptData(cmd);
        assertEquals(0x12, clear[5]);
        assertEquals(0xE2, clear[7] & 0xFF);
        // Bytes 8–9 read as a little-endian 16-bit value; bytes 10–12 must be the red, green and
        // blue of 0xFF336699, with its alpha byte left out.
        assertEquals(0x0211, (clear[9] << 8) | (clear[8] & 0xFF));
        assertArrayEquals(new byte[]{0x33, 0x66, (byte) 0x99}, Arrays.copyOfRange(clear, 10, 13));
        assertFalse(Arrays.equals(cmd, clear));
    }

    @Test
    public void configureMeshGivesThreeShortPackets() {
        List<byte[]> packets = agreement.configureMesh("newmesh", "pwd");
        assertEquals(3, packets.size());
        for (byte[] p : packets) assertTrue(p.length <= 20);
        // remove(0) throws on a fixed-size or unmodifiable list, so the test also requires a list
        // the caller may change.
        packets.remove(0);
    }
}
