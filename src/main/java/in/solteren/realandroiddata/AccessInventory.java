package in.solteren.realandroiddata;

import android.content.Context;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccessInventory {
    private AccessInventory() {}

    static Result collect(Context context) {
        Map<String, String> properties = properties();
        String functions = first(
                properties.get("sys.usb.state"),
                properties.get("sys.usb.config"),
                properties.get("persist.sys.usb.config"));
        int adbPort = positivePort(
                properties.get("service.adb.tcp.port"),
                properties.get("persist.adb.tcp.port"),
                properties.get("persist.sys.adb.port"));

        boolean adbEnabled = false;
        try {
            adbEnabled = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.ADB_ENABLED, 0) == 1;
        } catch (RuntimeException ignored) {}
        boolean usbAdb = containsToken(functions, "adb");
        boolean usbNetwork =
                containsToken(functions, "rndis") || containsToken(functions, "ncm");
        JSONArray interfaces = new JSONArray();
        List<String> addressText = new ArrayList<>();
        boolean hasUsbNetworkInterface = false;
        try {
            List<NetworkInterface> sorted = new ArrayList<>();
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            while (all != null && all.hasMoreElements()) sorted.add(all.nextElement());
            Collections.sort(sorted,
                    (first, second) -> first.getName().compareTo(second.getName()));
            for (NetworkInterface network : sorted) {
                if (network.isLoopback()) continue;
                JSONObject item = new JSONObject();
                put(item, "name", network.getName());
                put(item, "up", network.isUp());
                JSONArray addresses = new JSONArray();
                Enumeration<InetAddress> inetAddresses = network.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    String address = inetAddresses.nextElement().getHostAddress();
                    if (address == null) continue;
                    int zone = address.indexOf('%');
                    if (zone >= 0) address = address.substring(0, zone);
                    addresses.put(address);
                    addressText.add(network.getName() + "=" + address);
                }
                put(item, "addresses", addresses);
                interfaces.put(item);
                String name = network.getName().toLowerCase(Locale.US);
                if (name.startsWith("rndis") || name.startsWith("usb")) {
                    hasUsbNetworkInterface = true;
                }
            }
        } catch (Exception ignored) {}

        boolean usbTether = usbNetwork || hasUsbNetworkInterface;
        JSONObject json = new JSONObject();
        put(json, "adb_enabled", adbEnabled);
        put(json, "usb_functions", functions);
        put(json, "usb_adb_available", usbAdb);
        put(json, "usb_tethering_or_rndis_present", usbTether);
        put(json, "tcp_adb_port", adbPort);
        put(json, "tcp_adb_configured", adbEnabled && adbPort > 0);
        put(json, "interfaces", interfaces);

        String summary = "USB ADB " + yesNo(adbEnabled && usbAdb)
                + " · TCP ADB " + (adbEnabled && adbPort > 0 ? "YES :" + adbPort : "NO")
                + " · USB tether/RNDIS " + yesNo(usbTether);
        String details = "USB functions: " + (functions.isEmpty() ? "Unavailable" : functions)
                + "\nInterface addresses: "
                + (addressText.isEmpty() ? "Unavailable" : String.join(", ", addressText))
                + "\nAccess conclusion: " + accessConclusion(adbEnabled, usbAdb, adbPort, usbTether);
        return new Result(json, summary, details);
    }

    private static Map<String, String> properties() {
        Map<String, String> values = new LinkedHashMap<>();
        Process process = null;
        try {
            process = new ProcessBuilder("/system/bin/getprop").redirectErrorStream(true).start();
            String output = read(process.getInputStream(), 256 * 1024);
            if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroyForcibly();
            for (String line : output.split("[\\r\\n]+")) {
                int separator = line.indexOf("]: [");
                if (line.startsWith("[") && separator >= 0 && line.endsWith("]")) {
                    values.put(line.substring(1, separator),
                            line.substring(separator + 4, line.length() - 1));
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Destroying the process also closes its pipes, after a normal run as after a failure.
            if (process != null) process.destroy();
        }
        String sysFunctions = readFile("/sys/class/android_usb/android0/functions", 4096);
        if (!sysFunctions.isEmpty() && !values.containsKey("sys.usb.state")) {
            values.put("sys.usb.state", sysFunctions);
        }
        return values;
    }

    private static String readFile(String path, int limit) {
        File file = new File(path);
        if (!file.isFile() || !file.canRead()) return "";
        try (FileInputStream input = new FileInputStream(file)) {
            return read(input, limit).replace('\u0000', ' ').trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String read(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int total = 0;
        while (total < limit) {
            int read = input.read(chunk, 0, Math.min(chunk.length, limit - total));
            if (read <= 0) break;
            buffer.write(chunk, 0, read);
            total += read;
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String first(String... values) {
        for (String value : values) if (value != null && !value.trim().isEmpty()) return value.trim();
        return "";
    }

    private static boolean containsToken(String values, String expected) {
        for (String token : values.split(",")) {
            if (expected.equalsIgnoreCase(token.trim())) return true;
        }
        return false;
    }

    private static int integer(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static int positivePort(String... values) {
        for (String value : values) {
            int parsed = integer(value);
            if (parsed > 0 && parsed <= 65_535) return parsed;
        }
        return 0;
    }

    private static String accessConclusion(boolean adbEnabled, boolean usbAdb, int port,
                                           boolean usbNetwork) {
        if (adbEnabled && port > 0) {
            return "adb connect <device-ip>:" + port + " is configured; use an address listed above.";
        }
        if (adbEnabled && usbAdb) {
            return "ADB is available on USB. TCP ADB is not configured.";
        }
        if (usbNetwork) return "A USB network function is present, but TCP ADB is not configured.";
        return "No active USB/TCP ADB route is advertised by Android.";
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignored) {}
    }

    private static String yesNo(boolean value) { return value ? "YES" : "NO"; }

    static final class Result {
        final JSONObject json;
        final String summary;
        final String details;

        Result(JSONObject json, String summary, String details) {
            this.json = json;
            this.summary = summary;
            this.details = details;
        }
    }
}
