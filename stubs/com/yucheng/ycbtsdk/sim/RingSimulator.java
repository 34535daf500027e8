// Stand-in for the ring vendor's SDK: a simulated ring for running the app; the real device is not rebuilt.
package com.yucheng.ycbtsdk.sim;

import com.yucheng.ycbtsdk.YCBTClient;
import com.yucheng.ycbtsdk.utils.SPUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Control surface of the simulated ring. Settings are read each time the ring sends something. */
public final class RingSimulator {
    /** Ring time counts seconds from 2000-01-01 UTC; add this to get Unix seconds. */
    public static final long EPOCH_2000 = 946684800L;
    /** Measurement result setting: the ring sends no result at all. */
    public static final int NO_RESULT = -1;
    public static final int BATTERY = 86;
    public static final int STEPS = 4321;
    public static final int BLOOD_OXYGEN = 97;
    public static final double SKIN_TEMP = 36.5;
    public static final double AMBIENT_TEMP = 22.5;
    public static final int HUMIDITY = 45;
    public static final int LIGHT = 120;

    public static final class Ring {
        public final String mac;
        public final String name;
        public final int rssi;
        public final String version;

        public Ring(String mac, String name, int rssi, String version) {
            this.mac = mac;
            this.name = name;
            this.rssi = rssi;
            this.version = version;
        }
    }

    private static volatile List<Ring> rings;
    private static volatile int heartRate;
    private static volatile int[] rrIntervals;
    private static volatile boolean ecgContact;
    private static volatile boolean ecgSignal;
    private static volatile boolean sportStreamDelivers;
    private static volatile int measurementResult;
    private static volatile boolean measurementFrames;
    private static final List<long[]> heartHistory = Collections.synchronizedList(new ArrayList<>());

    static { defaults(); }

    private RingSimulator() { }

    /**
     * Restores all defaults, forgets the bound ring, disconnects and drops the app's callbacks, as
     * a freshly started process sees the ring.
     */
    public static void reset() {
        defaults();
        YCBTClient.clearCallbacks();
        YCBTClient.resetQueue();
        YCBTClient.stopScanBle();
        YCBTClient.disconnectBle();
        SPUtil.saveBindedDeviceMac("");
        SPUtil.saveBindedDeviceName("");
    }

    private static void defaults() {
        rings = Collections.singletonList(new Ring("C0:FF:EE:12:34:56", "HealthRing R1", -58, "1.0.7"));
        heartRate = 72;
        rrIntervals = new int[] {820, 845, 833, 810, 856, 828, 840, 815};
        ecgContact = true;
        ecgSignal = true;
        sportStreamDelivers = true;
        measurementResult = 1;
        measurementFrames = true;
        heartHistory.clear();
        long start = System.currentTimeMillis() / 1000 - 3600;
        int[] bpm = {68, 71, 75, 73, 70, 69};
        for (int i = 0; i < bpm.length; i++) addHeartRecord(start + i * 600L, bpm[i]);
    }

    public static void setRings(Ring... inRange) { rings = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(inRange))); }

    public static List<Ring> getRings() { return rings; }

    public static Ring findRing(String mac) {
        for (Ring r : rings) if (r.mac.equalsIgnoreCase(mac == null ? "" : mac)) return r;
        return null;
    }

    public static void setHeartRate(int bpm) { heartRate = bpm; }

    public static int getHeartRate() { return heartRate; }

    /** RR intervals in ms, sent cyclically during the ECG test; must be non-empty and positive. */
    public static void setRrIntervals(int... ms) {
        if (ms.length == 0) throw new IllegalArgumentException("no RR intervals");
        for (int v : ms) if (v <= 0) throw new IllegalArgumentException("RR must be positive: " + v);
        rrIntervals = ms.clone();
    }

    public static int[] getRrIntervals() { return rrIntervals.clone(); }

    /** false: contact status frames report PPGStatus/EcgStatus 1 (contact lost). */
    public static void setEcgContact(boolean good) { ecgContact = good; }

    public static boolean isEcgContact() { return ecgContact; }

    /** false: the ECG test sends no samples, RR or HRV (status frames go on). */
    public static void setEcgSignal(boolean on) { ecgSignal = on; }

    public static boolean isEcgSignal() { return ecgSignal; }

    /** false: the sport stream is acknowledged but sends no heart frames. */
    public static void setSportStreamDelivers(boolean on) { sportStreamDelivers = on; }

    public static boolean isSportStreamDelivers() { return sportStreamDelivers; }

    /** Status in the measurement result: 1 success, 2 fail, 0 cancel, or NO_RESULT. */
    public static void setMeasurementResult(int status) { measurementResult = status; }

    public static int getMeasurementResult() { return measurementResult; }

    /** false: a heart measurement sends no heart frames before its result. */
    public static void setMeasurementFrames(boolean on) { measurementFrames = on; }

    public static boolean isMeasurementFrames() { return measurementFrames; }

    public static void addHeartRecord(long unixSeconds, int bpm) { heartHistory.add(new long[] {unixSeconds - EPOCH_2000, bpm}); }

    public static void clearHeartHistory() { heartHistory.clear(); }

    /** Heart history records as {seconds since 2000-01-01 UTC, bpm}. */
    public static List<long[]> getHeartHistory() {
        synchronized (heartHistory) {
            return new ArrayList<>(heartHistory);
        }
    }
}
