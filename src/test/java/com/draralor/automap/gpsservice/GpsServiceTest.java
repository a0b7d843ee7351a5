/*
 * Robolectric tests of the GPS pipeline: fixes fed through the shadow LocationManager are filtered
 * by GpsService, saved to its packet store and broadcast, then sent to a local socket server when
 * an alarm or onSend fires, and the server's acknowledgement lets the sent packets be deleted.
 * Each test sets up its own receiver, either GpsDaemon or a ServerSocket thread, and points the
 * service at it through Prefs or a Config before the service is created. fix builds a Location,
 * and feed delivers it and drains the main looper, so fixes are handled one at a time in feed
 * order. storeCount has to come last in a test because it destroys the service.
 */
package com.draralor.automap.gpsservice;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.draralor.automap.gpsservice.config.Config;
import com.draralor.automap.gpsservice.config.Provider;
import com.draralor.automap.gpsservice.db.PacketsLevelDB;
import com.draralor.automap.gpsservice.protobuf.AutomapGS;
import com.draralor.automap.gpsservice.transport.Header;
import com.draralor.automap.gpsservice.transport.Packet;
import com.draralor.automap.gpsservice.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ru.draralor.automap.driver.managers.AutomapService;
import ru.draralor.automap.driver.preferences.Prefs;
import standin.GpsDaemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.draralor.automap.driver.FleetSignedIn.waitFor;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {
    /**
     * Base time in milliseconds for every fix; the tests rely only on offsets from it, so T +
     * 124000 is 124 seconds after the first fix.
     */
    private static final long T = 1500000000000L;
    private Application app;
    private ServiceController<GpsService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // storeCount destroys the service and nulls this field, so this check keeps tearDown from
        // destroying it a second time.
        if (service != null) {
            service.destroy();
        }
        // Runs even when a test fails before its end, so a daemon started by that test does not
        // stay up.
        GpsDaemon.stop();
    }

    @Test
    public void filtersSavesSendsAndDeletesAcknowledged() throws Exception {
        // Port 0 lets GpsDaemon pick a free port and return it, and the prefs hand that port to
        // the service.
        int port = GpsDaemon.start(0);
        Prefs.setDaemonHost("127.0.0.1");
        Prefs.setDaemonPort(port);
        Prefs.setGlonassId(77L);
        assertTrue(AutomapService.initialization());
        GpsManager.start(app);
        // GpsManager.start only asks the app to start GpsService, and Robolectric records that
        // intent instead of running it, so the test builds the service from the same intent and
        // runs startCommand itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GpsService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(GpsService.class, started).create().startCommand(0, 1);

        feed(fix(LocationManager.GPS_PROVIDER, 55.75, 5, T, null, -1));             // first fix: saved
        feed(fix(LocationManager.GPS_PROVIDER, 55.75, 5, T + 1000, null, -1));      // no move, too soon
        feed(fix(LocationManager.GPS_PROVIDER, 55.76, 500, T + 2000, null, -1));    // too inaccurate
        feed(fix(LocationManager.NETWORK_PROVIDER, 55.76, 20, T + 3000, "cell", -1)); // cell not configured
        feed(fix(LocationManager.NETWORK_PROVIDER, 55.76, 20, T + 4000, "wifi", -1)); // moved: saved
        // This fix comes 120000 ms after the saved wifi fix at T + 4000 and is at the same spot,
        // so only the elapsed time lets it through.
        feed(fix(LocationManager.GPS_PROVIDER, 55.76, 5, T + 124000, null, 0));    // stopped interval passed: saved
        feed(fix(LocationManager.GPS_PROVIDER, 55.76, 5, T + 125000, null, 5));    // turned 5 degrees, too soon
        feed(fix(LocationManager.GPS_PROVIDER, 55.76, 5, T + 126000, null, 45));   // turned 45 degrees: saved

        // Only ACTION_LOCATION broadcasts are counted, one per saved fix, so the expected 4
        // matches the four fixes marked saved.
        List<Double> broadcast = new ArrayList<Double>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (GpsService.ACTION_LOCATION.equals(intent.getAction())) {
                broadcast.add(intent.getDoubleExtra("latitude", 0));
            }
        }
        assertEquals(4, broadcast.size());
        assertEquals(55.75, broadcast.get(0), 1e-9);
        assertNotEquals(0, GpsManager.getLastSaveTime(app));
        // A send time still at 0 shows that saving alone sends nothing; the send waits for the
        // alarm fired below.
        assertEquals(0, GpsManager.getLastSendTime(app));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the next scheduled alarm starts the send. waitFor keeps running the main looper
        // until the send time is recorded, because the send finishes asynchronously.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> GpsManager.getLastSendTime(app) != 0);
        List<AutomapGS.Point> points = GpsDaemon.points();
        assertEquals(4, points.size());
        assertEquals(55.75, points.get(0).getLatitude(), 1e-9);
        // Points arrive in fix order. The first came from the GPS fix and carries provider code 3;
        // the second came from the wifi network fix and carries code 1.
        assertEquals(3, points.get(0).getProvider());
        assertEquals(1, points.get(1).getProvider());
        // Nothing is left after the daemon's acknowledgement, which shows that every sent point
        // was deleted from the store.
        assertEquals(0, storeCount());
    }

    @Test
    public void badCrcOrShortReplyDeletesNothing() throws Exception {
        // A valid reply frame that acknowledges one packet; the other two replies are derived from
        // it or built by hand so that each fails in a different way.
        byte[] ackOne = new Packet(AutomapGS.Container.newBuilder().setAccepted(1).build().toByteArray())
                .getBytes().array();
        byte[] badCrc = ackOne.clone();
        // Flipping bits in byte 5, inside the 7-byte header but past the length bytes, keeps the
        // frame's length intact while breaking its check.
        badCrc[5] ^= 0x55;
        // Only three bytes, fewer than the 7-byte header the reader needs.
        byte[] shortRead = new byte[]{0x40, 0x40, 1};
        final byte[][] replies = {badCrc, shortRead, ackOne};
        final ServerSocket server = new ServerSocket(0);
        // Stays at -1 until the server thread records the send time just before it writes the good
        // acknowledgement.
        final AtomicLong sendTimeBeforeAck = new AtomicLong(-1);
        Thread daemon = new Thread(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; i < replies.length; i++) {
                        // One connection is accepted per reply, in array order, to match the three
                        // onSend calls below.
                        Socket socket = server.accept();
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        byte[] header = new byte[7];
                        in.readFully(header);
                        // The body length is header bytes 3 and 4 read as a little-endian 16-bit
                        // value; for example 0x2A, 0x01 gives 42 + 256 = 298. The whole request is
                        // read before any reply is written.
                        in.readFully(new byte[(header[3] & 0xFF) | (header[4] & 0xFF) << 8]);
                        if (i == replies.length - 1) {
                            // Captured before the good reply goes out, so it shows whether either
                            // failed reply had already set a send time.
                            sendTimeBeforeAck.set(GpsManager.getLastSendTime(app));
                        }
                        socket.getOutputStream().write(replies[i]);
                        socket.close();
                    }
                    server.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        daemon.start();
        // Here the Config goes straight to GpsManager.init instead of through Prefs, and points
        // the service at this thread's ServerSocket.
        GpsManager.init(app, Config.newBuilder(app).setHost("127.0.0.1").setPort(server.getLocalPort()).build());
        // No start command is run; the test drives sending directly through onSend.
        service = Robolectric.buildService(GpsService.class).create();
        feed(fix(LocationManager.GPS_PROVIDER, 55.75, 5, T, null, -1));
        for (int i = 0; i < replies.length; i++) {
            // One call per prepared reply, consumed in the order bad CRC, short read, good
            // acknowledgement.
            service.get().onSend();
        }
        waitFor(() -> GpsManager.getLastSendTime(app) != 0);
        // A value of 0 proves that neither bad reply was treated as a successful send.
        assertEquals(0, sendTimeBeforeAck.get());
        assertEquals(1, storeCount());
    }

    @Test
    public void removeProviderByAlias() {
        // removeProvider is given the string alias "gps" rather than a Provider value, and the
        // resulting set must be exactly WIFI.
        assertEquals(Collections.singleton(Provider.WIFI), Config.newBuilder(app)
                .addProvider(Provider.WIFI).removeProvider("gps").getProviders());
    }

    @Test
    public void frameSplitAcrossSegmentsIsRead() throws Exception {
        int port = GpsDaemon.start(0);
        byte[] frame = new Packet(AutomapGS.Container.newBuilder().setGlonassId(77L)
                .addPackets(AutomapGS.Packet.newBuilder().setPoint(AutomapGS.Point.newBuilder().setTime(T)))
                .build().toByteArray()).getBytes().array();
        try (SocketChannel channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", port))) {
            // The daemon reads with Header.read and Packet.read: first 3 header bytes, then the
            // rest of the header with part of the body, then the rest of the body.
            for (int[] part : new int[][]{{0, 3}, {3, 9}, {9, frame.length}}) {
                channel.write(ByteBuffer.wrap(frame, part[0], part[1] - part[0]));
                // The pause makes each write arrive as a separate segment, so the daemon has to
                // reassemble the frame across several reads.
                Thread.sleep(200);
            }
            Header header = Header.read(channel);
            assertTrue(header.isValid());
            // The daemon's reply is read with the same Header and Packet readers, and it must
            // acknowledge the one packet sent.
            assertEquals(1, Packet.read(header, channel).getContainer().getAccepted());
        }
        assertEquals(1, GpsDaemon.points().size());
    }

    /**
     * Longitude is fixed. A negative bearing leaves the bearing unset, and a non-null type goes
     * into the extras under networkLocationType. Elapsed realtime is the time converted from
     * milliseconds to nanoseconds, so fixes 1000 ms apart are 1000000000 ns apart.
     */
    private static Location fix(String provider, double latitude, float accuracy, long time, String type, float bearing) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(37.61);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        if (bearing >= 0) {
            location.setBearing(bearing);
        }
        if (type != null) {
            Bundle extras = new Bundle();
            extras.putString("networkLocationType", type);
            location.setExtras(extras);
        }
        return location;
    }

    private void feed(Location location) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper delivers this fix to the service before the next one is
        // simulated, which keeps the fixes in order.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stops the service and counts what is left in its store.
     */
    private long storeCount() {
        // The service is destroyed first so that no running service still uses the store while a
        // second PacketsLevelDB opens the same path. The field is nulled so that tearDown skips
        // it.
        service.destroy();
        service = null;
        PacketsLevelDB db = new PacketsLevelDB(new File(Preferences.getDatabasePath(app)));
        long count = db.count();
        db.close();
        return count;
    }
}
