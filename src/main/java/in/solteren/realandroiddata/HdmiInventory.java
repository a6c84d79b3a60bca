/*
 * Gathers a snapshot of the device's displays and of whatever HDMI and EDID data the kernel
 * exposes through sysfs. It returns a JSON record, a one-line summary and a multi-line text
 * report. collect first walks Android's display list, then reads fixed mode files and every
 * HDMI-named connector under /sys/class/drm, merging all mode lines into one ordered,
 * de-duplicated set. Every file read goes through readBytes, which caps the size and turns a
 * missing, unreadable or failing file into empty data, so absent sysfs nodes just drop their
 * entries instead of raising errors.
 */
package in.solteren.realandroiddata;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Read-only Android display inventory plus the HDMI/EDID evidence available to app code. */
final class HdmiInventory {

    private HdmiInventory() {
    }

    /**
     * Bundle returned by collect: the full JSON record, the short summary line and the trimmed
     * detail text, all fixed at construction.
     */
    static final class Result {
        final JSONObject json;
        final String summary;
        final String details;
        Result(JSONObject json, String summary, String details) {
            this.json = json; this.summary = summary; this.details = details;
        }
    }

    static Result collect(Context context) {
        JSONObject displayJson = new JSONObject();
        JSONArray displays = new JSONArray();
        StringBuilder details = new StringBuilder();
        int count = 0, modeTotal = 0;

        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) {
            for (Display display : dm.getDisplays()) {
                count++;
                JSONObject item = new JSONObject();
                DisplayMetrics realMetrics = new DisplayMetrics();
                display.getRealMetrics(realMetrics);
                Display.Mode active = display.getMode();
                put(item, "id", display.getDisplayId());
                put(item, "name", display.getName());
                put(item, "state", display.getState());
                put(item, "active_mode", mode(active));

                JSONArray modes = new JSONArray();
                // Mode strings are de-duplicated in first-seen order, so two modes that differ
                // only in id count once. modeTotal sums these per-display unique counts, not the
                // raw array lengths.
                LinkedHashSet<String> unique = new LinkedHashSet<>();
                for (Display.Mode mode : display.getSupportedModes()) {
                    modes.put(mode(mode));
                    unique.add(formatMode(mode));
                }
                modeTotal += unique.size();
                put(item, "supported_modes", modes);
                put(item, "real_width", realMetrics.widthPixels);
                put(item, "real_height", realMetrics.heightPixels);
                displays.put(item);

                // The default display is labelled Primary, and any other display shows its id, for
                // example External #2.
                details.append(display.getDisplayId() == Display.DEFAULT_DISPLAY ? "Primary" : "External #" + display.getDisplayId())
                        .append(" · ").append(display.getName()).append("\n")
                        .append("Active: ").append(formatMode(active)).append("\n")
                        .append("Negotiated modes: ").append(unique.isEmpty() ? "Unavailable" : String.join(", ", unique)).append("\n\n");
            }
        }
        put(displayJson, "android_displays", displays);

        JSONObject kernel = new JSONObject();
        LinkedHashSet<String> kernelModes = new LinkedHashSet<>();
        String[] modeFiles = {
                "/sys/class/graphics/fb0/modes",
                "/sys/class/amhdmitx/amhdmitx0/disp_cap",
                "/sys/class/display/HDMI/modes"
        };
        for (String path : modeFiles) {
            // Each mode file is capped at 64 KiB. A missing or empty file is skipped entirely, and
            // otherwise its path becomes the JSON key.
            String text = readText(path, 64 * 1024);
            if (!text.isEmpty()) {
                put(kernel, path, text);
                addLines(kernelModes, text);
            }
        }

        String edidPath = "";
        String edidSha = "";
        int edidBytes = 0;
        File[] drmEntries = new File("/sys/class/drm").listFiles();
        if (drmEntries != null) {
            for (File connector : drmEntries) {
                // Only entries whose upper-cased name contains HDMI are examined, for example
                // card0-HDMI-A-1.
                if (!connector.getName().toUpperCase(Locale.US).contains("HDMI")) continue;
                String status = readText(new File(connector, "status").getPath(), 256);
                String modes = readText(new File(connector, "modes").getPath(), 64 * 1024);
                if (!status.isEmpty()) put(kernel, connector.getName() + ".status", status);
                if (!modes.isEmpty()) {
                    put(kernel, connector.getName() + ".modes", modes);
                    addLines(kernelModes, modes);
                }
                byte[] edid = readBytes(new File(connector, "edid"), 64 * 1024);
                // When several connectors expose an EDID, the longest one is kept and ties keep
                // the first seen. An unreadable EDID has length 0 and never replaces anything, so
                // edidBytes stays 0 when no EDID is readable.
                if (edid.length > edidBytes) {
                    edidBytes = edid.length;
                    edidPath = new File(connector, "edid").getPath();
                    edidSha = sha256(edid);
                }
            }
        }
        put(kernel, "modes", new JSONArray(kernelModes));
        put(kernel, "edid_readable", edidBytes > 0);
        put(kernel, "edid_bytes", edidBytes);
        put(kernel, "edid_source", edidPath);
        put(kernel, "edid_sha256", edidSha);
        put(displayJson, "kernel_hdmi", kernel);

        if (!kernelModes.isEmpty()) {
            details.append("Kernel/EDID modes: ").append(String.join(", ", kernelModes)).append('\n');
        }
        details.append("Raw EDID: ")
                .append(edidBytes > 0 ? edidBytes + " bytes · SHA-256 " + edidSha : "not readable by this app");

        // With two displays having 3 and 1 unique modes and no readable EDID, this reads "2
        // display(s) · 4 Android mode(s) · EDID restricted".
        String summary = count + " display(s) · " + modeTotal + " Android mode(s) · EDID "
                + (edidBytes > 0 ? "readable" : "restricted");
        return new Result(displayJson, summary, details.toString().trim());
    }

    private static JSONObject mode(Display.Mode mode) {
        JSONObject value = new JSONObject();
        put(value, "id", mode.getModeId());
        put(value, "width", mode.getPhysicalWidth());
        put(value, "height", mode.getPhysicalHeight());
        put(value, "refresh_rate", mode.getRefreshRate());
        return value;
    }

    private static String formatMode(Display.Mode mode) {
        return mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight()
                + "@" + String.format(Locale.US, "%.3f", mode.getRefreshRate());
    }

    private static void addLines(Set<String> target, String text) {
        // Splitting on runs of CR/LF drops blank lines. The same mode reported by several files
        // enters the set once.
        for (String line : text.split("[\\r\\n]+")) {
            String clean = line.trim();
            if (!clean.isEmpty()) target.add(clean);
        }
    }

    private static String readText(String path, int limit) {
        // NUL bytes become spaces, so leading and trailing ones are removed by trim.
        return new String(readBytes(new File(path), limit), StandardCharsets.UTF_8).replace('\0', ' ').trim();
    }

    private static byte[] readBytes(File file, int limit) {
        // Non-regular or unreadable files yield an empty array instead of throwing.
        if (!file.isFile() || !file.canRead()) return new byte[0];
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0, read;
            // Each read requests at most the bytes left under limit, so the result never exceeds
            // limit. For example, with limit 256, one 256-byte read fills it and the loop stops. A
            // read returning 0 or -1 also ends the loop.
            while (total < limit && (read = in.read(buffer, 0, Math.min(buffer.length, limit - total))) > 0) {
                out.write(buffer, 0, read);
                total += read;
            }
            return out.toByteArray();
        } catch (Exception ignored) {
            return new byte[0];
        }
    }

    private static String sha256(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder(hash.length * 2);
            // Masking with 0xff prevents negative bytes from being sign-extended, so each byte
            // yields exactly two lowercase hex digits, 64 characters in total.
            for (byte b : hash) hex.append(String.format(Locale.US, "%02x", b & 0xff));
            return hex.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        // JSONObject.put declares a checked JSONException, for instance for non-finite numbers. It
        // is swallowed so that one bad value does not abort the whole collection.
        try { object.put(key, value); } catch (Exception ignored) {}
    }
}
