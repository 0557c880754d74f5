// Stand-in for the tracker program on the computer, which this project doesn't rebuild: it binds a
// UDP port and prints each datagram that arrives as its little-endian doubles (the app sends seven:
// six channel slots, then the frame counter). Run: java stubs/Receiver.java [port, 5550]
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Receiver {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5550;
        try (DatagramSocket socket = new DatagramSocket(port)) {
            byte[] data = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                socket.receive(packet);
                ByteBuffer buffer = ByteBuffer.wrap(data, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
                StringBuilder line = new StringBuilder(packet.getAddress().getHostAddress() + ":" + packet.getPort());
                while (buffer.remaining() >= 8)
                    line.append(String.format(" %8.2f", buffer.getDouble()));
                System.out.println(line);
            }
        }
    }
}
