package com.evtarel.headtracker;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * This class is for networking the IP telemetry.
 */
public class Client {
    int port = 5550;
    private final String LOG_TAG = Client.class.getSimpleName();

    //keeps track of the UDP socket and the destination host
    DatagramSocket clientSocket;
    InetAddress host;
    public boolean transmitting = false;

    //Set when the socket could not be bound (port already in use)
    boolean inuse = false;

    //Head telemetry
    double x;
    double y;
    double z;
    double yaw;
    double pitch;
    double roll;

    //Array indexes for various things
    int posXChannel = 0;
    int posYChannel = 1;
    int posZChannel = 2;
    int yawChannel = 3;
    int pitchChannel = 4;
    int rollChannel = 5;
    int frame = 0;

    public Client(byte[] destIP, int port) {
        try {
            host = InetAddress.getByAddress(destIP);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        this.port = port;
        try {
            // Binds the local port equal to the destination port. If another socket already holds
            // it, the failure is recorded in inuse instead of being thrown, and clientSocket stays
            // null.
            clientSocket = new DatagramSocket(port);
            // Limits each receive to 200 ms; a timeout arrives as an IOException in
            // ReceivingThread.
            clientSocket.setSoTimeout(200);
        } catch (SocketException e) {
            inuse = true;
        }
    }

    //Pack the values into an array and send them.
    public void send(double[] data2send) {
        byte[] sendData = Helper.convertDoubleToByteSpecial(data2send);
        // A new task is created for every send because an AsyncTask instance can be executed only
        // once.
        new SendingThread(sendData).execute();
    }

    public void close() {
        if (clientSocket != null)
            clientSocket.close();
        transmitting = false;
    }

    //Build an array to send to the tracker software.
    double[] buildSendingArray() {
        //Define the array to send values over UDP
        double[] sendingArray = new double[7];

        //Convert all angles to degrees
        double radianConversion = 180 / Math.PI;
        // The fields are converted in place, so each call expects fresh radian values from the
        // setters. For example, 1.0 rad becomes 57.30.
        pitch *= radianConversion;
        yaw *= radianConversion;
        roll *= radianConversion;

        //Assign to array
        sendingArray[yawChannel] = yaw;
        sendingArray[pitchChannel] = pitch;
        sendingArray[rollChannel] = roll;
        sendingArray[posXChannel] = x;
        sendingArray[posYChannel] = y;
        sendingArray[posZChannel] = z;
        // Slot 6 carries a frame counter incremented after each build, so the first array carries
        // 0.
        sendingArray[6] = frame;
        frame++;

        return sendingArray;
    }

    void setRoll(double r) {
        roll = r;
    }

    void setYaw(double y) {
        yaw = y;
    }

    void setPitch(double p) {
        pitch = p;
    }

    class SendingThread extends AsyncTask<Void, Void, Void> {
        byte[] sendingData;

        SendingThread(byte[] sendData) {
            sendingData = sendData;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                DatagramPacket sendPacket = new DatagramPacket(sendingData, sendingData.length, host, port);
                // When binding failed the packet is dropped. Send errors are swallowed.
                if (clientSocket != null) clientSocket.send(sendPacket);
            } catch (IOException e) {
            }
            return null;
        }


    }

    /**
     * This class is to handle calling an async udp recv. Useful if we want to get responses from the
     * receiver program.
     */
    class ReceivingThread extends AsyncTask<Void, Void, DatagramPacket> {
        //Always return the datagram packet

        @Override
        protected DatagramPacket doInBackground(Void... params) {
            DatagramPacket receivePacket = null;
            byte[] receiveData = new byte[1024];
            try {
                //Init packet to receive as much data as receiveData can hold
                receivePacket = new DatagramPacket(receiveData, receiveData.length);
                //Wait for return packet
                clientSocket.receive(receivePacket);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error getting data" + e.toString());
            }

            // After a timeout the packet is still returned, holding no received data.
            return receivePacket;
        }


    }
}
