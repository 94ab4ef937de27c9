/*
 * Tests AdbSession against FakeGlasses and the other classes against hand-built inputs. The cases
 * are a connect that asks for the key once and then carries a shell command and a file push, and
 * connects that fail for a wrong relay key or a stop check. Also covered are the pairing-code
 * parser and address rules, sealing of the tablet pairing request and acknowledgement, the subnet
 * rule and the scrcpy AAC stream reader. The fourth argument to AdbSession.connect is a stop
 * check: passing true ends connect with the closed message. Every FakeGlasses binds the same
 * loopback relay port, so only one can be open at a time.
 */
package com.cymezo.glassesprotocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * Version tag, comma-separated addresses, 64 hex digits of key and 32 of session, joined by |;
     * key and session equal FakeGlasses' fills.
     */
    private static final String CODE = "glasses-relay/1|192.168.1.20,10.0.0.5|"
            + "0707070707070707070707070707070707070707070707070707070707070707|09090909090909090909090909090909";

    @Test
    public void connectAsksForTheKeyOnceThenCarriesShellAndPush() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String[] path = new String[1];
        byte[][] pushed = new byte[1][];
        // Serves two names and refuses every other by returning null.
        try (FakeGlasses glasses = new FakeGlasses(name -> {
            if (name.equals("shell:echo hi")) return (in, out) -> out.write("hi\n".getBytes(StandardCharsets.UTF_8));
            if (name.equals("sync:")) return (in, out) -> pushed[0] = FakeGlasses.receivePush(in, out, path);
            return null;
        })) {
            List<String> asked = new ArrayList<>();
            // No key is known yet, so FakeGlasses asks for one and connect reports a single prompt
            // through its third argument.
            AdbSession first = AdbSession.connect(context, glasses.pairing(), asked::add, () -> false);
            assertEquals(Arrays.asList("请在眼镜上允许 USB 调试"), asked);
            try (AdbSession.Channel shell = first.open("shell:echo hi")) {
                // The shell handler writes and returns, after which FakeGlasses closes the stream,
                // so readAllBytes ends.
                assertEquals("hi\n", new String(shell.input().readAllBytes(), StandardCharsets.UTF_8));
            }
            // The whole 200,000 bytes must arrive unchanged; this stays under the 1 MiB pipe
            // buffer FakeGlasses gives each service.
            byte[] jar = new byte[200_000];
            Arrays.fill(jar, (byte) 5);
            first.push(new ByteArrayInputStream(jar), "/data/local/tmp/server.jar");
            // The SEND chunk holds the destination path followed by ",420".
            assertEquals("/data/local/tmp/server.jar,420", path[0]);
            assertArrayEquals(jar, pushed[0]);
            // A name no handler serves is closed at once, which open turns into the refusal
            // message.
            IOException refused = assertThrows(IOException.class, () -> first.open("shell:unknown"));
            assertEquals("眼镜拒绝了服务", refused.getMessage());
            first.close();
            assertTrue(first.isClosed());

            // FakeGlasses keeps the key from the first connection, so this connect signs
            // successfully without a new prompt or a second key message.
            AdbSession second = AdbSession.connect(context, glasses.pairing(), asked::add, () -> false);
            assertEquals(1, asked.size());
            assertEquals(1, glasses.keyRequests);
            second.close();
        }
    }

    @Test
    public void connectRejectsARelayWithAnotherKeyAndStopsWhenClosed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FakeGlasses glasses = new FakeGlasses(name -> null)) {
            // A key other than the fill of 7s makes the relay MACs disagree; FakeGlasses drops the
            // socket and connect fails with the same-Wi-Fi message.
            byte[] otherKey = new byte[32];
            AdbSession.Pairing wrong = new AdbSession.Pairing(new String[] {"127.0.0.1"}, otherKey, glasses.session);
            IOException failed = assertThrows(IOException.class,
                    () -> AdbSession.connect(context, wrong, text -> { }, () -> false));
            assertEquals("无法连接手机，请确认两台设备在同一 Wi-Fi。", failed.getMessage());
            // With the stop check already true, connect gives up with the closed message even
            // though the pairing is right.
            IOException closed = assertThrows(IOException.class,
                    () -> AdbSession.connect(context, glasses.pairing(), text -> { }, () -> true));
            assertEquals("连接已关闭", closed.getMessage());
        }
    }

    @Test
    public void phoneCodeRules() throws Exception {
        AdbSession.Pairing pairing = AdbSession.Pairing.parse(CODE);
        assertArrayEquals(new String[] {"192.168.1.20", "10.0.0.5"}, pairing.addresses);
        assertEquals(32, pairing.key.length);
        assertEquals(16, pairing.session.length);
        // withPreferredAddress moves the given address to the front; an empty string leaves the
        // order unchanged.
        assertArrayEquals(new String[] {"10.0.0.5", "192.168.1.20"}, pairing.withPreferredAddress("10.0.0.5").addresses);
        assertArrayEquals(pairing.addresses, pairing.withPreferredAddress("").addresses);
        // Rejected in turn: not the format at all, an unknown version, an octet of 256, a session
        // two hex digits short, and a fifth field.
        for (String bad : new String[] {"hello", CODE.replace("relay/1", "relay/2"), CODE.replace("10.0.0.5", "10.0.0.256"),
                CODE.substring(0, CODE.length() - 2), CODE + "|extra"}) {
            IOException error = assertThrows(IOException.class, () -> AdbSession.Pairing.parse(bad));
            assertEquals("投屏码无效，请扫描手机上显示的眼镜投屏码。", error.getMessage());
        }
        // A four-part dotted decimal address passes; three parts, a host name and an IPv6 address
        // fail.
        assertTrue(AdbSession.Pairing.validAddress("192.168.0.1"));
        assertFalse(AdbSession.Pairing.validAddress("192.168.0"));
        assertFalse(AdbSession.Pairing.validAddress("phone.local"));
        assertFalse(AdbSession.Pairing.validAddress("::1"));
    }

    @Test
    public void tabletInvitationRequestOpensOnlyWhenWholeAndGenuine() throws Exception {
        // Request layout: a 12-byte nonce (all zero here, as freshly allocated), then 64 bytes
        // holding 48 bytes of ciphertext and the 16-byte tag, sealed with the request label as
        // associated data.
        SecretKeySpec key = new SecretKeySpec(new byte[32], "AES");
        byte[] identity = new byte[48];
        Arrays.fill(identity, (byte) 4);
        byte[] nonce = new byte[12];
        Cipher seal = Cipher.getInstance("AES/GCM/NoPadding");
        seal.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
        seal.updateAAD("tablet-pairing-request".getBytes(StandardCharsets.US_ASCII));
        byte[] sealed = seal.doFinal(identity);
        byte[] request = new byte[76];
        System.arraycopy(sealed, 0, request, 12, 64);
        assertArrayEquals(identity, ReceiverPairing.openRequest(request, key));

        byte[] forged = request.clone();
        // A flipped bit inside the ciphertext, a request one byte short, or a 16-byte key must
        // each make openRequest throw rather than return bytes.
        forged[30] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> ReceiverPairing.openRequest(forged, key));
        assertThrows(GeneralSecurityException.class, () -> ReceiverPairing.openRequest(Arrays.copyOf(request, 75), key));
        assertThrows(GeneralSecurityException.class,
                () -> ReceiverPairing.openRequest(request, new SecretKeySpec(new byte[32], 0, 16, "AES")));

        // The acknowledgement is a 12-byte nonce and a sealing of no bytes under the ack label, so
        // only the tag follows the nonce.
        byte[] ack = ReceiverPairing.acknowledgement(key);
        Cipher open = Cipher.getInstance("AES/GCM/NoPadding");
        open.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, ack, 0, 12));
        open.updateAAD("tablet-pairing-ack".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, open.doFinal(ack, 12, ack.length - 12).length);
    }

    @Test
    public void subnetRule() throws Exception {
        InetAddress tablet = InetAddress.getByName("192.168.1.20");
        assertTrue(CastNetwork.sameSubnet(tablet, InetAddress.getByName("192.168.1.200"), 24));
        assertFalse(CastNetwork.sameSubnet(tablet, InetAddress.getByName("192.168.2.20"), 24));
        assertTrue(CastNetwork.sameSubnet(tablet, InetAddress.getByName("192.168.2.20"), 16));
        assertFalse(CastNetwork.sameSubnet(tablet, InetAddress.getByName("192.168.1.21"), 32));
        assertFalse(CastNetwork.sameSubnet(tablet, InetAddress.getByName("::1"), 24));
    }

    @Test
    public void audioStreamGivesPacketsWithTheirConfigAndEndsOnTruncation() throws Exception {
        // Layout: a 4-byte codec id, then frames of an 8-byte header, a 4-byte length and the
        // data.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(ScrcpyAac.CODEC_AAC);
        // Bit 63 marks a config frame; its bytes are passed along with later packets rather than
        // reported as a packet.
        frame(out, 1L << 63, new byte[] {0x12, 0x10});
        // The bit 62 flag is cleared from the time, so this packet is reported at 1000.
        frame(out, 1000 | 1L << 62, new byte[] {1, 2, 3});
        // A second config is reported as configChanged before the next packet, which then carries
        // the new config.
        frame(out, 1L << 63, new byte[] {0x11, (byte) 0x90});
        frame(out, 3000, new byte[] {4});
        // The last frame claims 10 bytes but holds 3, so read ends with EOFException and reports
        // nothing for it.
        out.writeLong(4000);
        out.writeInt(10);
        out.write(new byte[3]);
        List<String> seen = new ArrayList<>();
        ScrcpyAac.Listener listener = new ScrcpyAac.Listener() {
            @Override public void packet(byte[] config, byte[] encoded, long presentationUs, long clockOffsetUs) {
                seen.add(Arrays.toString(config) + Arrays.toString(encoded) + presentationUs);
            }

            @Override public void configChanged() {
                seen.add("changed");
            }
        };
        assertThrows(EOFException.class,
                () -> ScrcpyAac.read(new ByteArrayInputStream(bytes.toByteArray()), () -> false, listener));
        assertEquals(Arrays.asList("[18, 16][1, 2, 3]1000", "changed", "[17, -112][4]3000"), seen);

        // A codec id of 0 makes read fail with the no-audio message before any frame is read.
        IOException none = assertThrows(IOException.class,
                () -> ScrcpyAac.read(new ByteArrayInputStream(new byte[4]), () -> false, listener));
        assertEquals("眼镜没有可用的音频", none.getMessage());
    }

    /**
     * Big-endian header and length from DataOutputStream, then the data.
     */
    private static void frame(DataOutputStream out, long header, byte[] data) throws IOException {
        out.writeLong(header);
        out.writeInt(data.length);
        out.write(data);
    }
}
