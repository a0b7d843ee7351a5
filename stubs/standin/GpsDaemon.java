// Stand-in for the fleet server's GPS daemon (not available): a TCP server on this machine that
// takes the framed AutomapGS.Container packets GpsService sends, keeps and prints their points and
// acknowledges every packet it parsed.
package standin;

import com.draralor.automap.gpsservice.protobuf.AutomapGS;
import com.draralor.automap.gpsservice.transport.Header;
import com.draralor.automap.gpsservice.transport.Packet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class GpsDaemon {
    private static final List<AutomapGS.Point> points = new ArrayList<AutomapGS.Point>();
    private static ServerSocketChannel server;

    public static void main(String[] args) throws IOException, InterruptedException {
        start(Integer.getInteger("standin.daemon.port", 8090));
        Thread.currentThread().join();
    }

    /**
     * Forgets the points received so far and listens on 127.0.0.1; port 0 takes a free port.
     * Returns the port bound.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        synchronized (points) {
            points.clear();
        }
        final ServerSocketChannel channel = ServerSocketChannel.open();
        channel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server = channel;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept(channel);
            }
        }, "GpsDaemon");
        acceptor.setDaemon(true);
        acceptor.start();
        int bound = channel.socket().getLocalPort();
        System.out.println("GpsDaemon: listening on 127.0.0.1:" + bound);
        return bound;
    }

    public static synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            server = null;
        }
    }

    public static List<AutomapGS.Point> points() {
        synchronized (points) {
            return new ArrayList<AutomapGS.Point>(points);
        }
    }

    private static void accept(ServerSocketChannel channel) {
        while (channel.isOpen()) {
            final SocketChannel client;
            try {
                client = channel.accept();
            } catch (IOException e) {
                return;
            }
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(client);
                }
            }, "GpsDaemon-client");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Answers each frame of a connection until the client closes it or sends a bad frame.
     */
    private static void serve(SocketChannel client) {
        try {
            while (true) {
                Header header = Header.read(client);
                if (!header.isValid()) {
                    System.out.println("GpsDaemon: connection closed or invalid header");
                    return;
                }
                AutomapGS.Container container = Packet.read(header, client).getContainer();
                int accepted = 0;
                for (AutomapGS.Packet packet : container.getPacketsList()) {
                    if (packet.hasPoint()) {
                        AutomapGS.Point point = packet.getPoint();
                        synchronized (points) {
                            points.add(point);
                        }
                        System.out.println("GpsDaemon: glonass " + container.getGlonassId() + " point "
                                + point.getLatitude() + ", " + point.getLongitude() + " at " + point.getTime());
                    }
                    accepted++;
                }
                AutomapGS.Container reply = AutomapGS.Container.newBuilder()
                        .setGlonassId(container.getGlonassId())
                        .setAccepted(accepted)
                        .build();
                ByteBuffer out = new Packet(reply.toByteArray()).getBytes();
                while (out.hasRemaining()) {
                    client.write(out);
                }
            }
        } catch (IOException e) {
            System.out.println("GpsDaemon: rejected frame: " + e.getMessage());
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
