// Stand-in for the partner's ECG/HRV calculation API, serving on this machine's loopback.
// It computes what can be computed from the posted RR intervals (rhythmogram, time-domain
// indicators, spectrum); the partner's own scoring is left out of the answer.
package partnerapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class EcgPartnerApiServer {
    private static final String CALCULATION_PATH = "/v3/partners/calculation";
    private static final String LIMITS_PATH = "/v1/partners/calculation/limits";
    private static final double SAMPLE_RATE_HZ = 4.0;
    private static final double HISTOGRAM_BIN_MS = 7.8125;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final AtomicInteger calculationsMade = new AtomicInteger();
    private final HttpServer server;

    private EcgPartnerApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static EcgPartnerApiServer start(int port) throws IOException {
        EcgPartnerApiServer api = new EcgPartnerApiServer(port);
        api.server.start();
        return api;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        EcgPartnerApiServer api = start(port);
        System.out.println(api.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String method = exchange.getRequestMethod();
            if (path.equals(CALCULATION_PATH)) {
                if (!method.equals("POST")) { send(exchange, 405, error("method not allowed")); return; }
                byte[] body = exchange.getRequestBody().readAllBytes();
                calculate(exchange, new String(body, StandardCharsets.UTF_8));
            } else if (path.equals(LIMITS_PATH)) {
                if (!method.equals("GET")) { send(exchange, 405, error("method not allowed")); return; }
                JsonObject limits = new JsonObject();
                limits.addProperty("calculations_made", calculationsMade.get());
                send(exchange, 200, limits);
            } else {
                send(exchange, 404, error("not found"));
            }
        }
    }

    private void calculate(HttpExchange exchange, String body) throws IOException {
        double[] rr;
        boolean filtration = true;
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            JsonElement list = request.get("rr_intervals");
            if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) {
                send(exchange, 400, error("rr_intervals is missing or empty"));
                return;
            }
            JsonArray array = list.getAsJsonArray();
            rr = new double[array.size()];
            for (int i = 0; i < rr.length; i++) rr[i] = array.get(i).getAsDouble();
            JsonElement flag = request.get("filtration");
            if (flag != null && !flag.isJsonNull()) filtration = flag.getAsBoolean();
        } catch (RuntimeException e) {
            send(exchange, 400, error("body is not a valid calculation request"));
            return;
        }

        List<Integer> kept = keptIndices(rr, filtration);
        if (kept.size() < 2) {
            send(exchange, 422, error("fewer than 2 usable RR intervals"));
            return;
        }
        double[] nn = new double[kept.size()];
        for (int i = 0; i < nn.length; i++) nn[i] = rr[kept.get(i)];

        JsonObject response = new JsonObject();
        response.add("rhythmogram", rhythmogram(nn, kept));
        double[] spectrum = spectrum(nn);
        response.add("additional_indicators", indicators(nn, spectrum));
        JsonObject waves = new JsonObject();
        waves.add("wave_spectrum", gson.toJsonTree(spectrum));
        response.add("nervous_wave_spectrum_system", waves);
        calculationsMade.incrementAndGet();
        send(exchange, 200, response);
    }

    /** Without filtration every interval is kept; with it, in-range intervals close to the previous kept one. */
    private static List<Integer> keptIndices(double[] rr, boolean filtration) {
        List<Integer> kept = new ArrayList<>();
        double previous = -1;
        for (int i = 0; i < rr.length; i++) {
            boolean keep = !filtration
                || (rr[i] >= 300 && rr[i] <= 2000
                    && (previous < 0 || Math.abs(rr[i] - previous) <= 0.2 * previous));
            if (keep) {
                kept.add(i);
                previous = rr[i];
            }
        }
        return kept;
    }

    private static JsonObject rhythmogram(double[] nn, List<Integer> kept) {
        double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double v : nn) { sum += v; min = Math.min(min, v); max = Math.max(max, v); }
        JsonObject r = new JsonObject();
        r.addProperty("rr_avg", sum / nn.length);
        r.addProperty("rr_min", min);
        r.addProperty("rr_max", max);
        r.addProperty("filtered_rr_intervals_number", nn.length);
        JsonArray indices = new JsonArray();
        for (int index : kept) indices.add(index);
        r.add("filtered_rr_interval_indeces", indices);
        return r;
    }

    private static JsonObject indicators(double[] nn, double[] spectrum) {
        int n = nn.length;
        double mean = 0;
        for (double v : nn) mean += v;
        mean /= n;
        double squares = 0;
        for (double v : nn) squares += (v - mean) * (v - mean);
        double successive = 0;
        for (int i = 1; i < n; i++) successive += (nn[i] - nn[i - 1]) * (nn[i] - nn[i - 1]);

        Map<Long, Integer> histogram = new HashMap<>();
        int tallest = 0;
        for (double v : nn) tallest = Math.max(tallest, histogram.merge((long) Math.floor(v / HISTOGRAM_BIN_MS), 1, Integer::sum));

        // Bin k of the spectrum is at frequency k * binWidth; bands are half-open [from, to).
        double binWidth = SAMPLE_RATE_HZ / resampledCount(nn);
        double lf = bandPower(spectrum, binWidth, 0.04, 0.15);
        double hf = bandPower(spectrum, binWidth, 0.15, 0.4);
        double tp = bandPower(spectrum, binWidth, 0.0, 0.4);

        JsonObject a = new JsonObject();
        a.addProperty("SDNN", Math.sqrt(squares / (n - 1)));
        a.addProperty("RMSSD", Math.sqrt(successive / (n - 1)));
        a.addProperty("HRV_index", (double) n / tallest);
        a.addProperty("LF", lf);
        a.addProperty("HF", hf);
        if (hf > 0) a.addProperty("LFHF", lf / hf);
        a.addProperty("TP", tp);
        return a;
    }

    private static double bandPower(double[] spectrum, double binWidth, double from, double to) {
        double total = 0;
        for (int k = 0; k < spectrum.length; k++) {
            double f = k * binWidth;
            if (f >= from && f < to) total += spectrum[k];
        }
        return total;
    }

    /** Number of 4 Hz samples between the first and the last beat of the tachogram. */
    private static int resampledCount(double[] nn) {
        double span = 0;
        for (int i = 1; i < nn.length; i++) span += nn[i];
        return (int) Math.floor(span / 1000.0 * SAMPLE_RATE_HZ) + 1;
    }

    /**
     * Power (ms²) of each frequency bin from 0 to 0.5 Hz: the tachogram (RR value at the cumulative
     * time of its beat) is resampled at 4 Hz by linear interpolation, the mean is removed, and a
     * plain DFT gives a one-sided periodogram whose bins sum to the variance of the resampled series.
     */
    private static double[] spectrum(double[] nn) {
        double[] times = new double[nn.length];
        double t = 0;
        for (int i = 0; i < nn.length; i++) { t += nn[i] / 1000.0; times[i] = t; }

        int count = resampledCount(nn);
        double[] x = new double[count];
        int segment = 0;
        double mean = 0;
        for (int s = 0; s < count; s++) {
            double at = times[0] + s / SAMPLE_RATE_HZ;
            while (segment < nn.length - 2 && times[segment + 1] < at) segment++;
            double fraction = (at - times[segment]) / (times[segment + 1] - times[segment]);
            x[s] = nn[segment] + Math.min(1.0, fraction) * (nn[segment + 1] - nn[segment]);
            mean += x[s];
        }
        mean /= count;
        for (int s = 0; s < count; s++) x[s] -= mean;

        int bins = (int) Math.floor(0.5 * count / SAMPLE_RATE_HZ) + 1;
        double[] power = new double[bins];
        for (int k = 0; k < bins; k++) {
            double re = 0, im = 0;
            for (int s = 0; s < count; s++) {
                double angle = 2 * Math.PI * k * s / count;
                re += x[s] * Math.cos(angle);
                im -= x[s] * Math.sin(angle);
            }
            boolean mirrored = k > 0 && 2 * k != count;
            power[k] = (re * re + im * im) / ((double) count * count) * (mirrored ? 2 : 1);
        }
        return power;
    }

    private static JsonObject error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("error", message);
        return e;
    }

    private void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
