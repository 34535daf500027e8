// Stand-in for the ring vendor's SDK: a simulated ring for running the app; the real device is not rebuilt.
package com.yucheng.ycbtsdk;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.yucheng.ycbtsdk.bean.ScanDeviceBean;
import com.yucheng.ycbtsdk.response.BleConnectResponse;
import com.yucheng.ycbtsdk.response.BleDataResponse;
import com.yucheng.ycbtsdk.response.BleDeviceToAppDataResponse;
import com.yucheng.ycbtsdk.response.BleRealDataResponse;
import com.yucheng.ycbtsdk.response.BleScanResponse;
import com.yucheng.ycbtsdk.sim.RingSimulator;
import com.yucheng.ycbtsdk.sim.RingSimulator.Ring;
import com.yucheng.ycbtsdk.utils.SPUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The simulated ring behind the SDK calls. Every callback is posted on the main looper with a
 * small delay; state codes: 1 TimeOut, 2 Bluetooth off, 3 Disconnect, 5..9 handshake, 10 ReadWriteOK.
 */
public class YCBTClient {
    /** Code answered to every data command while no ring is connected (the map is then null). */
    public static final int NOT_CONNECTED = -1;

    private static final int READY = 10;
    private static final int BLUETOOTH_OFF = 2;
    private static final int DISCONNECTED = 3;
    private static final long CMD_MS = 50;
    private static final long STEP_MS = 150;
    private static final long TIMEOUT_MS = 3000;
    private static final long SCAN_FIRST_MS = 300;
    private static final long SCAN_GAP_MS = 200;
    private static final long SPORT_FIRST_MS = 200;
    private static final long FRAME_MS = 1000;
    private static final long RESULT_MS = 3500;
    private static final long ECG_STATUS_FIRST_MS = 300;
    private static final long ECG_BATCH_MS = 250;
    private static final long ECG_SAMPLE_MS = 5;
    private static final long HRV_MS = 5000;

    private static final Object CMD = new Object();
    private static final Object LINK = new Object();
    private static final Object NOTE = new Object();
    private static final Object SCAN = new Object();
    private static final Object SPORT = new Object();
    private static final Object MEASURE = new Object();
    private static final Object ECG = new Object();

    private static final List<BleConnectResponse> stateListeners = new CopyOnWriteArrayList<>();
    private static Handler handler;
    private static volatile Context appContext;
    private static volatile int state = DISCONNECTED;
    private static volatile BleDeviceToAppDataResponse deviceToApp;
    private static volatile BleRealDataResponse realData;
    private static volatile BleRealDataResponse ecgData;
    private static volatile boolean sportOn;
    private static volatile boolean measuring;
    private static volatile boolean ecgOn;
    private static long ecgSample;
    private static int rrIndex;

    // ---- connection ----

    public static void initClient(Context context, boolean reconnect) {
        // The reconnect flag is ignored in this stub, so the simulated ring is never reconnected
        // on its own; the vendor SDK takes this flag as the switch for reconnecting to the bound
        // ring.
        appContext = context.getApplicationContext();
        SPUtil.init(context);
    }

    /** The phone's Bluetooth adapter: with it off, scans find nothing and connects end in state 2. */
    private static boolean bluetoothOn() {
        BluetoothManager manager = appContext == null ? null : appContext.getSystemService(BluetoothManager.class);
        return manager != null && manager.getAdapter() != null && manager.getAdapter().isEnabled();
    }

    public static void registerBleStateChange(BleConnectResponse listener) {
        if (listener != null && !stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public static void deviceToApp(BleDeviceToAppDataResponse listener) { deviceToApp = listener; }

    public static void appRegisterRealDataCallBack(BleRealDataResponse callback) { realData = callback; }

    public static int connectState() { return state; }

    public static String getBindDeviceMac() { return SPUtil.getBindedDeviceMac(); }

    public static String getBindDeviceName() { return SPUtil.getBindedDeviceName(); }

    public static String getBindDeviceVersion() { return SPUtil.getBindedDeviceVersion(); }

    public static int getChipScheme() { return 1; }

    public static boolean getAuthPass() { return state == READY; }

    public static void setAuthPass(BleDataResponse callback) { answer(callback, map()); }

    public static void startScanBle(BleScanResponse callback, int seconds) {
        stopScanBle();
        if (callback == null) return;
        List<Ring> rings = bluetoothOn() ? RingSimulator.getRings() : new ArrayList<>();
        for (int i = 0; i < rings.size(); i++) {
            Ring r = rings.get(i);
            post(SCAN, SCAN_FIRST_MS + i * SCAN_GAP_MS, () -> callback.onScanResponse(0, new ScanDeviceBean(r.mac, r.name, r.rssi)));
        }
        post(SCAN, seconds * 1000L, YCBTClient::stopScanBle);
    }

    public static void stopScanBle() { cancel(SCAN); }

    /** Walks 5..10 every 150 ms; a ring not in range ends in 1 then 3 after 3000 ms. */
    public static void connectBle(String mac, BleConnectResponse callback) {
        dropLink();
        if (!bluetoothOn()) {
            post(LINK, 0, () -> {
                setState(BLUETOOTH_OFF);
                if (callback != null) callback.onConnectResponse(BLUETOOTH_OFF);
            });
            return;
        }
        Ring ring = RingSimulator.findRing(mac);
        post(LINK, 0, () -> setState(5));
        if (ring == null) {
            post(LINK, TIMEOUT_MS, () -> {
                setState(1);
                setState(DISCONNECTED);
                if (callback != null) callback.onConnectResponse(1);
            });
            return;
        }
        for (int code = 6; code < READY; code++) {
            int c = code;
            post(LINK, (c - 5) * STEP_MS, () -> setState(c));
        }
        post(LINK, (READY - 5) * STEP_MS, () -> {
            SPUtil.saveBindedDeviceMac(ring.mac);
            SPUtil.saveBindedDeviceName(ring.name);
            SPUtil.saveBindedDeviceVersion(ring.version);
            setState(READY);
            if (callback != null) callback.onConnectResponse(READY);
        });
    }

    public static void disconnectBle() {
        dropLink();
        if (state == DISCONNECTED) return;
        state = DISCONNECTED;
        post(NOTE, 0, () -> tell(DISCONNECTED));
    }

    public static void reconnectBle(BleConnectResponse callback) {
        String mac = SPUtil.getBindedDeviceMac();
        if (mac != null) {
            connectBle(mac, callback);
        } else if (callback != null) {
            post(NOTE, CMD_MS, () -> callback.onConnectResponse(1));
        }
    }

    /** Stand-in control (RingSimulator.reset): forgets every registered callback, as a fresh process has none. */
    public static void clearCallbacks() {
        stateListeners.clear();
        deviceToApp = null;
        realData = null;
        ecgData = null;
    }

    /** Drops commands whose answer has not been delivered yet. */
    public static void resetQueue() { cancel(CMD); }

    // ---- streams and measurements ----

    /** 1: heart frames (1537) to the real-data callback 200 ms after the call, then every 1000 ms; 0: stop. */
    public static void appRealSportFromDevice(int onOff, BleDataResponse callback) {
        if (state == READY) {
            cancel(SPORT);
            sportOn = onOff == 1;
            if (sportOn) post(SPORT, SPORT_FIRST_MS, YCBTClient::sportTick);
        }
        answer(callback, map());
    }

    /** 1: heart frames at 1, 2 and 3 s (type 0), result 1038 via deviceToApp at 3.5 s; 0: stop. */
    public static void appStartMeasurement(int onOff, int type, BleDataResponse callback) {
        if (state == READY) {
            cancel(MEASURE);
            measuring = onOff == 1;
            if (measuring) {
                if (type == 0 && RingSimulator.isMeasurementFrames()) {
                    for (int i = 1; i <= 3; i++) post(MEASURE, i * FRAME_MS, () -> real(realData, 1537, heartFrame()));
                }
                post(MEASURE, RESULT_MS, () -> measurementResult(type));
            }
        }
        answer(callback, map());
    }

    /**
     * Mode and interval are ignored in this stub. Nothing reaches a ring and only an empty answer
     * comes back, while the vendor call configures the ring's heart-rate monitoring.
     */
    public static void settingHeartMonitor(int mode, int intervalMinutes, BleDataResponse callback) { answer(callback, map()); }

    /** Status (1544) at 300 ms then every 1000 ms, samples (1541) every 250 ms, RR (1542) per beat, HRV (1543) every 5 s. */
    public static void appEcgTestStart(BleDataResponse callback, BleRealDataResponse realtime) {
        if (state == READY) {
            stopEcg();
            ecgData = realtime;
            ecgOn = true;
            ecgSample = 0;
            rrIndex = 0;
            post(ECG, ECG_STATUS_FIRST_MS, YCBTClient::ecgStatusTick);
            post(ECG, ECG_BATCH_MS, YCBTClient::ecgBatchTick);
            post(ECG, HRV_MS, YCBTClient::ecgHrvTick);
            scheduleRr();
        }
        answer(callback, map());
    }

    public static void appEcgTestEnd(BleDataResponse callback) {
        if (state == READY) stopEcg();
        answer(callback, map());
    }

    // ---- data commands ----

    public static void getAllRealDataFromDevice(BleDataResponse callback) {
        answer(callback, map("heartValue", RingSimulator.getHeartRate(), "bloodOxygen", RingSimulator.BLOOD_OXYGEN,
                "temperature", RingSimulator.SKIN_TEMP, "steps", RingSimulator.STEPS, "battery", RingSimulator.BATTERY));
    }

    /**
     * Nothing is set in this stub, only an empty answer is posted; the vendor call sends the
     * phone's time to the ring.
     */
    public static void settingTime(BleDataResponse callback) { answer(callback, map()); }

    /**
     * This stub answers success but resets nothing, and the bound ring's MAC, name and version
     * stay saved; the vendor call restores the ring to its factory settings.
     */
    public static void settingRestoreFactory(BleDataResponse callback) { answer(callback, map()); }

    public static void getDeviceInfo(BleDataResponse callback) {
        answer(callback, map("version", SPUtil.getBindedDeviceVersion(), "battery", RingSimulator.BATTERY,
                "mac", SPUtil.getBindedDeviceMac()));
    }

    public static void getDeviceName(BleDataResponse callback) { answer(callback, map("name", SPUtil.getBindedDeviceName())); }

    public static void getDeviceUserConfig(BleDataResponse callback) {
        answer(callback, map("stepGoal", 8000, "heightCm", 175, "weightKg", 70));
    }

    public static void getChipScheme(BleDataResponse callback) { answer(callback, map("chipScheme", getChipScheme())); }

    public static void getThemeInfo(BleDataResponse callback) { answer(callback, map("themeCount", 1, "themeIndex", 0)); }

    public static void getDeviceScreenInfo(BleDataResponse callback) { answer(callback, noScreen()); }

    public static void getScreenParameters(BleDataResponse callback) { answer(callback, noScreen()); }

    public static void getScreenInfo(BleDataResponse callback) { answer(callback, noScreen()); }

    public static void getRealTemp(BleDataResponse callback) { answer(callback, map("temperature", RingSimulator.SKIN_TEMP)); }

    public static void getRealBloodOxygen(BleDataResponse callback) { answer(callback, map("bloodOxygen", RingSimulator.BLOOD_OXYGEN)); }

    public static void getCurrentAmbientLightIntensity(BleDataResponse callback) { answer(callback, map("light", RingSimulator.LIGHT)); }

    public static void getCurrentAmbientTempAndHumidity(BleDataResponse callback) {
        answer(callback, map("ambientTemp", RingSimulator.AMBIENT_TEMP, "humidity", RingSimulator.HUMIDITY));
    }

    public static void getCurrentSystemWorkingMode(BleDataResponse callback) {
        answer(callback, map("workingMode", ecgOn ? 2 : measuring ? 1 : 0));
    }

    public static void getNowStep(BleDataResponse callback) {
        int steps = RingSimulator.STEPS;
        answer(callback, map("steps", steps, "distance", steps * 7 / 10, "calories", steps / 25));
    }

    public static void getElectrodeLocationInfo(BleDataResponse callback) { answer(callback, map("electrodeLocation", 0)); }

    public static void getEventReminderInfo(BleDataResponse callback) { answer(callback, map("data", new ArrayList<>())); }

    public static void getScheduleInfo(BleDataResponse callback) { answer(callback, map("data", new ArrayList<>())); }

    public static void getUploadConfigurationInfoOfReminder(BleDataResponse callback) { answer(callback, map("data", new ArrayList<>())); }

    public static void getDeviceContacts(Context context, BleDataResponse callback) { answer(callback, map("data", new ArrayList<>())); }

    public static void getStatusOfManualMode(BleDataResponse callback) {
        answer(callback, map("measuring", measuring ? 1 : 0, "ecg", ecgOn ? 1 : 0, "sport", sportOn ? 1 : 0));
    }

    public static void getHistoryOutline(BleDataResponse callback) {
        answer(callback, map("heartCount", RingSimulator.getHeartHistory().size(), "sportCount", 2, "sleepCount", 2, "bloodCount", 2));
    }

    /** Records of one health history type (0x0502 sport ... 0x052F comprehensive) under "data". */
    public static void healthHistoryData(int type, BleDataResponse callback) {
        List<HashMap<String, Object>> out = new ArrayList<>();
        if (type == 0x0506) {
            for (long[] r : RingSimulator.getHeartHistory()) out.add(map("heartStartTime", r[0], "heartValue", (int) r[1]));
        }
        long now = ringNow();
        for (int i = 2; i >= 1; i--) {
            long t = now - i * 3600L;
            if (type == 0x0502) out.add(map("sportStartTime", t, "sportEndTime", t + 1800, "sportStep", 1500 * i, "sportCalorie", 60 * i));
            if (type == 0x0504) out.add(map("sleepStartTime", t - i * 86400L, "sleepEndTime", t - i * 86400L + 25200, "deepSleepMinutes", 80 + 10 * i));
            if (type == 0x0508) out.add(map("bloodStartTime", t, "bloodSBP", 116 + i, "bloodDBP", 75 + i));
            if (type == 0x0509 || type == 0x052F) {
                out.add(map("startTime", t, "heartValue", RingSimulator.getHeartRate() - i, "bloodOxygen", RingSimulator.BLOOD_OXYGEN,
                        "temperature", RingSimulator.SKIN_TEMP, "steps", RingSimulator.STEPS / (i + 1)));
            }
        }
        answer(callback, map("data", out));
    }

    /** Two entries under "data": type 1 with "collectSN", other types with "collectSendTime". */
    public static void collectHistoryListData(int type, BleDataResponse callback) {
        List<HashMap<String, Object>> out = new ArrayList<>();
        long now = ringNow();
        for (int i = 1; i <= 2; i++) out.add(type == 1 ? map("collectSN", i) : map("collectSendTime", now - i * 3600L));
        answer(callback, map("data", out));
    }

    public static void collectEcgList(BleDataResponse callback) { collectHistoryListData(0, callback); }

    public static void collectPpgList(BleDataResponse callback) { collectHistoryListData(1, callback); }

    public static void collectHistoryDataWithIndex(int type, int index, BleDataResponse callback) {
        answer(callback, map("data", blob(type, index)));
    }

    public static void collectHistoryDataWithTimestamp(int type, long timestamp, BleDataResponse callback) {
        answer(callback, map("data", blob(type, timestamp)));
    }

    // ---- simulation ----

    private static void setState(int code) {
        state = code;
        tell(code);
    }

    private static void tell(int code) {
        for (BleConnectResponse l : stateListeners) l.onConnectResponse(code);
    }

    private static void dropLink() {
        cancel(LINK);
        cancel(SPORT);
        cancel(MEASURE);
        stopEcg();
        sportOn = false;
        measuring = false;
    }

    private static void stopEcg() {
        cancel(ECG);
        ecgOn = false;
    }

    private static void answer(BleDataResponse callback, HashMap<String, Object> data) {
        if (callback == null) return;
        boolean ok = state == READY;
        post(CMD, CMD_MS, () -> callback.onDataResponse(ok ? 0 : NOT_CONNECTED, 0f, ok ? data : null));
    }

    private static void real(BleRealDataResponse callback, int dataType, HashMap<String, Object> data) {
        if (callback != null) callback.onRealDataResponse(dataType, data);
    }

    private static HashMap<String, Object> heartFrame() { return map("heartValue", RingSimulator.getHeartRate()); }

    private static void sportTick() {
        if (RingSimulator.isSportStreamDelivers()) real(realData, 1537, heartFrame());
        post(SPORT, FRAME_MS, YCBTClient::sportTick);
    }

    private static void measurementResult(int type) {
        measuring = false;
        int status = RingSimulator.getMeasurementResult();
        BleDeviceToAppDataResponse listener = deviceToApp;
        if (status != RingSimulator.NO_RESULT && listener != null) {
            listener.onDataResponse(1038, map("datas", new byte[] {(byte) type, (byte) status}));
        }
    }

    private static void ecgStatusTick() {
        int status = RingSimulator.isEcgContact() ? 0 : 1;
        real(ecgData, 1544, map("EcgStatus", status, "PPGStatus", status));
        post(ECG, FRAME_MS, YCBTClient::ecgStatusTick);
    }

    /** 50 samples at 200 Hz: P wave, QRS and T wave repeating at the heart rate. */
    private static void ecgBatchTick() {
        List<Integer> samples = new ArrayList<>();
        long period = 60000L / Math.max(30, RingSimulator.getHeartRate());
        for (int i = 0; i < ECG_BATCH_MS / ECG_SAMPLE_MS; i++) {
            long ms = (ecgSample++ * ECG_SAMPLE_MS) % period;
            samples.add(ms < 80 ? 60 : ms < 120 ? 0 : ms < 140 ? -80 : ms < 170 ? 1000 : ms < 190 ? -200 : ms >= 300 && ms < 420 ? 180 : 0);
        }
        if (RingSimulator.isEcgSignal()) real(ecgData, 1541, map("data", samples));
        post(ECG, ECG_BATCH_MS, YCBTClient::ecgBatchTick);
    }

    /** Each RR value is sent after a delay equal to itself, cycling through the configured list. */
    private static void scheduleRr() {
        int[] rr = RingSimulator.getRrIntervals();
        int value = rr[rrIndex++ % rr.length];
        post(ECG, value, () -> {
            if (RingSimulator.isEcgSignal()) real(ecgData, 1542, map("data", value));
            scheduleRr();
        });
    }

    /** HRV as the RMSSD of the configured RR list, in ms. */
    private static void ecgHrvTick() {
        int[] rr = RingSimulator.getRrIntervals();
        double sum = 0;
        for (int i = 1; i < rr.length; i++) sum += Math.pow(rr[i] - rr[i - 1], 2);
        int hrv = rr.length < 2 ? 0 : (int) Math.round(Math.sqrt(sum / (rr.length - 1)));
        if (RingSimulator.isEcgSignal()) real(ecgData, 1543, map("data", hrv));
        post(ECG, HRV_MS, YCBTClient::ecgHrvTick);
    }

    private static HashMap<String, Object> noScreen() { return map("width", 0, "height", 0); }

    private static long ringNow() { return System.currentTimeMillis() / 1000 - RingSimulator.EPOCH_2000; }

    private static byte[] blob(int type, long key) {
        byte[] b = new byte[32];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (type * 31 + key * 7 + i);
        return b;
    }

    private static HashMap<String, Object> map(Object... keyValues) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private static synchronized void post(Object token, long delayMs, Runnable r) {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) handler = new Handler(main);
        handler.postAtTime(r, token, SystemClock.uptimeMillis() + delayMs);
    }

    private static synchronized void cancel(Object token) {
        if (handler != null) handler.removeCallbacksAndMessages(token);
    }
}
