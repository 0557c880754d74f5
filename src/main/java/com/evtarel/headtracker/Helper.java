package com.evtarel.headtracker;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

public class Helper {

    //Packs each double as 8 little-endian bytes, in array order, as the tracker program reads them
    public static byte[] convertDoubleToByteSpecial(double[] values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (double value : values)
            buffer.putDouble(value);
        return buffer.array();
    }

    //The USB tethering interface (rndis… or usb…) if one is up, else null
    private static NetworkInterface getTetherInterface() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if ((ni.getName().startsWith("rndis") || ni.getName().startsWith("usb")) && ni.isUp())
                    return ni;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    //The phone's own IPv4 address on the USB tethering interface, or null
    public static byte[] getIPAddress() {
        NetworkInterface ni = getTetherInterface();
        if (ni != null) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address)
                    return address.getAddress();
            }
        }
        return null;
    }

    //The computer on the USB tethering interface: a complete entry of the ARP table, or null
    public static byte[] getConnectedClients(Context context) {
        NetworkInterface ni = getTetherInterface();
        if (ni == null)
            return null;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            //Columns: IP address, HW type, Flags, HW address, Mask, Device; the first line heads them
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 6 && fields[5].equals(ni.getName())
                        && (Integer.decode(fields[2]) & 0x2) != 0) //ATF_COM: the entry is complete
                    return InetAddress.getByName(fields[0]).getAddress();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] reverseBytes(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            reversed[i] = bytes[bytes.length - 1 - i];
        return reversed;
    }
}
