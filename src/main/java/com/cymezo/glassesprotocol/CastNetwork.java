/*
 * A local IPv4 network the tablet can be reached on: its address there and the prefix length.
 * choices lists the addresses of the networks the system reports as connected, falling back to
 * the interfaces that are up when the system reports none.
 */
package com.cymezo.glassesprotocol;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CastNetwork {
    public final InetAddress address;
    public final int prefixLength;

    CastNetwork(InetAddress address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
    }

    /** Usable networks; the one holding the preferred address, when given, comes first. */
    public static List<CastNetwork> choices(Context context, InetAddress preferred) {
        List<CastNetwork> found = new ArrayList<>();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            for (Network network : connectivity.getAllNetworks()) {
                LinkProperties properties = connectivity.getLinkProperties(network);
                if (properties == null) continue;
                for (LinkAddress link : properties.getLinkAddresses()) add(found, link.getAddress(), link.getPrefixLength());
            }
        }
        if (found.isEmpty()) {
            try {
                for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!face.isUp() || face.isLoopback()) continue;
                    for (InterfaceAddress link : face.getInterfaceAddresses()) {
                        add(found, link.getAddress(), link.getNetworkPrefixLength());
                    }
                }
            } catch (SocketException | NullPointerException none) {
                // No interfaces to list: the caller reports that no network is usable.
            }
        }
        for (int i = 0; i < found.size(); i++) {
            if (found.get(i).address.equals(preferred)) found.add(0, found.remove(i));
        }
        return found;
    }

    private static void add(List<CastNetwork> found, InetAddress address, int prefix) {
        if (address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isLinkLocalAddress()
                && prefix > 0 && prefix <= 32) {
            found.add(new CastNetwork(address, prefix));
        }
    }

    /** True when both IPv4 addresses share their first prefix bits. */
    public static boolean sameSubnet(InetAddress first, InetAddress second, int prefix) {
        if (!(first instanceof Inet4Address) || !(second instanceof Inet4Address) || prefix < 0 || prefix > 32) {
            return false;
        }
        int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
        return (bits(first) & mask) == (bits(second) & mask);
    }

    private static int bits(InetAddress address) {
        byte[] raw = address.getAddress();
        return (raw[0] & 0xff) << 24 | (raw[1] & 0xff) << 16 | (raw[2] & 0xff) << 8 | (raw[3] & 0xff);
    }
}
