package com.draralor.automap.gpsservice;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.draralor.automap.gpsservice.config.Provider;
import com.draralor.automap.gpsservice.db.PacketsDB;
import com.draralor.automap.gpsservice.db.PacketsLevelDB;
import com.draralor.automap.gpsservice.models.GaugesContainer;
import com.draralor.automap.gpsservice.protobuf.AutomapGS;
import com.draralor.automap.gpsservice.receivers.SendReceiver;
import com.draralor.automap.gpsservice.transport.Header;
import com.draralor.automap.gpsservice.transport.Packet;
import com.draralor.automap.gpsservice.utils.Preferences;
import com.draralor.automap.gpsservice.utils.log.ConditionLogger;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Takes fixes from the configured providers, saves the ones that pass the filters as point and
 * gauges packets, and at the send interval hands the oldest packets to the daemon over TCP.
 * Settings come from Preferences (GpsManager.init).
 */
public class GpsService extends Service implements LocationListener, SendListener, SensorEventListener {
    public static final String ACTION_LOCATION = "com.draralor.automap.gpsservice.LOCATION";
    public static final String ACTION_SEND = "com.draralor.automap.gpsservice.SEND";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";

    public static boolean LOGGING = false;

    private static final String LOG_TAG = "GpsService";
    private static final ConditionLogger log = new ConditionLogger(LOG_TAG);
    private static final long LOCATION_MIN_TIME = 1000;
    private static final int MAX_PACKETS_PER_SEND = 100;
    private static final int CONNECT_TIMEOUT = 15000;
    private static final long SOCKET_TIMEOUT = 30000;

    // The store is shared with GpsManager.clearDB; every use of it holds DB_LOCK.
    private static final Object DB_LOCK = new Object();
    private static PacketsDB sDb;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final float[] accelerometer = new float[3];
    private ExecutorService sender;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private AlarmManager alarmManager;
    private PendingIntent sendIntent;
    private SendReceiver sendReceiver;

    private String host;
    private int port;
    private long glonassId;
    private Set<Provider> providers;
    private int maxAccuracy;
    private int minDistance;
    private int minBearingDif;
    private long saveTimeRunning;
    private long saveTimeStopped;
    private long sendTimeRunning;
    private long sendTimeStopped;

    private Location lastSaved;
    private long lastKey;
    private boolean moving = true;

    @Override
    public void onCreate() {
        super.onCreate();
        LOGGING = Preferences.isLogging(this);
        host = Preferences.getDaemonHost(this);
        port = Preferences.getDaemonPort(this);
        glonassId = Preferences.getGlonassId(this);
        providers = Preferences.getProviders(this);
        maxAccuracy = Preferences.getAccuracy(this);
        minDistance = Preferences.getMinDistance(this);
        minBearingDif = Preferences.getMinBearingDif(this);
        saveTimeRunning = Preferences.getSaveTimeRunning(this);
        saveTimeStopped = Preferences.getSaveTimeStopped(this);
        sendTimeRunning = Preferences.getSendTimeRunning(this);
        sendTimeStopped = Preferences.getSendTimeStopped(this);

        synchronized (DB_LOCK) {
            sDb = new PacketsLevelDB(new File(Preferences.getDatabasePath(this)));
            sDb.setMaxSize(Preferences.getDatabaseMaxSize(this));
        }
        sender = Executors.newSingleThreadExecutor();

        // WIFI and CELL share the network provider, so each provider name is requested once.
        Set<String> names = new LinkedHashSet<String>();
        for (Provider provider : providers) {
            names.add(provider.getProviderName());
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String name : names) {
            try {
                locationManager.requestLocationUpdates(name, LOCATION_MIN_TIME, 0, this);
            } catch (IllegalArgumentException | SecurityException e) {
                log.e(LOGGING, "no updates from " + name + ": " + e);
            }
        }

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        sendReceiver = new SendReceiver(this);
        registerReceiver(sendReceiver, new IntentFilter(ACTION_SEND));
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        sendIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(ACTION_SEND).setPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        scheduleSend();
        log.d(LOGGING, "started, providers " + names + ", daemon " + host + ":" + port);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        alarmManager.cancel(sendIntent);
        unregisterReceiver(sendReceiver);
        locationManager.removeUpdates(this);
        sensorManager.unregisterListener(this);
        sender.shutdown();
        synchronized (DB_LOCK) {
            sDb.close();
            sDb = null;
        }
        log.d(LOGGING, "stopped");
        super.onDestroy();
    }

    /**
     * Empties the store, through the running service's instance when there is one.
     */
    static void clearDB(Context context) {
        synchronized (DB_LOCK) {
            if (sDb != null) {
                sDb.clear();
                return;
            }
            File path = new File(Preferences.getDatabasePath(context));
            if (!path.exists()) {
                return;
            }
            PacketsDB db = new PacketsLevelDB(path);
            db.clear();
            db.close();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (accept(location)) {
            save(location);
        }
    }

    private boolean accept(Location location) {
        if (!fromConfiguredProvider(location)) {
            log.d(LOGGING, "skip: provider " + location.getProvider() + " " + Provider.getType(location));
            return false;
        }
        if (location.getAccuracy() > maxAccuracy) {
            log.d(LOGGING, "skip: accuracy " + location.getAccuracy());
            return false;
        }
        boolean nowMoving = location.hasSpeed() && location.getSpeed() > 0;
        if (nowMoving != moving) {
            moving = nowMoving;
            scheduleSend();
        }
        if (lastSaved == null || location.distanceTo(lastSaved) >= minDistance) {
            return true;
        }
        if (location.hasBearing() && lastSaved.hasBearing()
                && bearingDif(location.getBearing(), lastSaved.getBearing()) > minBearingDif) {
            return true;
        }
        return location.getTime() - lastSaved.getTime() >= (moving ? saveTimeRunning : saveTimeStopped);
    }

    private boolean fromConfiguredProvider(Location location) {
        for (Provider provider : providers) {
            if (provider.getProviderName().equals(location.getProvider()) && provider.valid(location.getExtras())) {
                return true;
            }
        }
        return false;
    }

    private static float bearingDif(float first, float second) {
        float dif = Math.abs(first - second) % 360;
        return dif > 180 ? 360 - dif : dif;
    }

    private void save(Location location) {
        // Keys must grow so that the oldest packets stay first in the store.
        long key = Math.max(location.getTime(), lastKey + 1);
        lastKey = key;
        AutomapGS.Packet point = pointPacket(location);
        AutomapGS.Packet gauges = gaugesPacket(location.getTime(), readGauges(location));
        synchronized (DB_LOCK) {
            if (sDb == null) {
                return;
            }
            sDb.savePointPacket(key, point);
            sDb.saveGaugesPacket(key, gauges);
        }
        lastSaved = location;
        Preferences.setLastSaveTime(System.currentTimeMillis(), this);
        log.d(LOGGING, "saved " + location.getLatitude() + ", " + location.getLongitude());

        Intent intent = new Intent(ACTION_LOCATION).setPackage(getPackageName());
        intent.putExtra(EXTRA_LATITUDE, location.getLatitude());
        intent.putExtra(EXTRA_LONGITUDE, location.getLongitude());
        sendBroadcast(intent);
    }

    private static AutomapGS.Packet pointPacket(Location location) {
        AutomapGS.Point.Builder point = AutomapGS.Point.newBuilder()
                .setTime(location.getTime())
                .setLatitude(location.getLatitude())
                .setLongitude(location.getLongitude())
                .setProvider(Provider.getTypeIndex(location));
        if (location.hasAltitude()) {
            point.setAltitude(location.getAltitude());
        }
        if (location.hasSpeed()) {
            point.setSpeed(location.getSpeed());
        }
        if (location.hasBearing()) {
            point.setBearing(location.getBearing());
        }
        if (location.hasAccuracy()) {
            point.setAccuracy(location.getAccuracy());
        }
        return AutomapGS.Packet.newBuilder().setPoint(point).build();
    }

    private static AutomapGS.Packet gaugesPacket(long time, GaugesContainer gauges) {
        return AutomapGS.Packet.newBuilder().setGauges(AutomapGS.Gauges.newBuilder()
                .setTime(time)
                .setLocationTypeProvider(gauges.getLocationTypeProvider())
                .setScreenBrightness(gauges.getScreenBrightness())
                .setCharging(gauges.isCharging())
                .setBatteryPercent(gauges.getBatteryPercent())
                .setMemoryAvailable(gauges.getMemoryAvailable())
                .setAccelerometerX(gauges.getAccelerometerX())
                .setAccelerometerY(gauges.getAccelerometerY())
                .setAccelerometerZ(gauges.getAccelerometerZ()))
                .build();
    }

    private GaugesContainer readGauges(Location location) {
        int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
        boolean charging = false;
        int percent = -1;
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                percent = level * 100 / scale;
            }
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return new GaugesContainer(Provider.getTypeIndex(location), brightness, charging, percent,
                memoryInfo.availMem, accelerometer[0], accelerometer[1], accelerometer[2]);
    }

    private void scheduleSend() {
        long interval = moving ? sendTimeRunning : sendTimeStopped;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, sendIntent);
    }

    @Override
    public void onSend() {
        scheduleSend();
        sender.execute(new Runnable() {
            @Override
            public void run() {
                send();
            }
        });
    }

    private void send() {
        List<AutomapGS.Packet> packets = new ArrayList<AutomapGS.Packet>();
        synchronized (DB_LOCK) {
            if (sDb == null) {
                return;
            }
            PacketsDB.Iterator iterator = sDb.iterator();
            try {
                iterator.seekToFirst();
                while (iterator.isValid() && packets.size() < MAX_PACKETS_PER_SEND) {
                    if (!iterator.isCount()) {
                        packets.add(iterator.getPacket());
                    }
                    iterator.next();
                }
            } catch (IOException e) {
                log.e(LOGGING, "read failed: " + e);
                return;
            } finally {
                iterator.close();
            }
        }
        if (packets.isEmpty()) {
            return;
        }
        AutomapGS.Container container = AutomapGS.Container.newBuilder()
                .setGlonassId(glonassId)
                .addAllPackets(packets)
                .build();

        SocketChannel channel = null;
        Runnable closer = null;
        try {
            channel = SocketChannel.open();
            // A daemon that stops answering would hold the sender for good, so the socket is
            // closed after a while, which ends a blocked read.
            final SocketChannel timed = channel;
            closer = new Runnable() {
                @Override
                public void run() {
                    close(timed);
                }
            };
            handler.postDelayed(closer, SOCKET_TIMEOUT);
            channel.socket().connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            ByteBuffer out = new Packet(container.toByteArray()).getBytes();
            while (out.hasRemaining()) {
                channel.write(out);
            }
            Header header = Header.read(channel);
            if (!header.isValid()) {
                throw new IOException("Invalid or short header");
            }
            AutomapGS.Container reply = Packet.read(header, channel).getContainer();
            long deleted;
            synchronized (DB_LOCK) {
                if (sDb == null) {
                    return;
                }
                deleted = sDb.deleteFirstPackets(Math.min(reply.getAccepted(), packets.size()));
            }
            Preferences.setLastSendTime(System.currentTimeMillis(), this);
            log.d(LOGGING, "sent " + packets.size() + ", accepted " + deleted);
        } catch (IOException e) {
            log.e(LOGGING, "send failed: " + e);
        } finally {
            if (closer != null) {
                handler.removeCallbacks(closer);
            }
            close(channel);
        }
    }

    private static void close(SocketChannel channel) {
        if (channel == null) {
            return;
        }
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        System.arraycopy(event.values, 0, accelerometer, 0, 3);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
