/*
 * Builds a JSON and text inventory of the video capture points this app can see, from three
 * sources: Camera2 characteristics, attached USB devices with video-class interfaces, and the
 * /sys/class/video4linux directory. collect scans USB first, because whether any USB video device
 * exists decides how external Camera2 cameras are classified. It then counts classifications
 * across the three arrays and builds a summary line and a readable details text from the finished
 * JSON arrays. Every StreamConfigurationMap query is wrapped so that a failing query leaves an
 * empty, zero or null field instead of aborting the scan. All JSON writes go through put, and
 * Result carries the finished outputs, or a minimal error record from Result.failure.
 */
package in.solteren.realandroiddata;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Range;
import android.util.Size;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VideoCaptureInventory {
    /**
     * In the USB standard, class 14 is Video and video subclass 2 is video streaming;
     * collectUvcDevices labels every other video subclass as control.
     */
    private static final int USB_CLASS_VIDEO = 14;
    private static final int USB_VIDEO_SUBCLASS_STREAMING = 2;

    /** Width, height and frame rate of the modes checked against each camera. */
    private static final int[][] COMMON_MODES = {
            {1280, 720, 30}, {1920, 1080, 30}, {1920, 1080, 60},
            {3840, 2160, 25}, {3840, 2160, 30}, {3840, 2160, 60}
    };

    /**
     * Only static members are used, so no instance is ever created.
     */
    private VideoCaptureInventory() { }

    /**
     * collectUvcDevices must run before collectCamera2, since its non-empty result is what turns
     * an external Camera2 lens into "uvc" rather than "external_unknown".
     */
    static Result collect(Context context) {
        JSONArray usbDevices = collectUvcDevices(context);
        JSONArray v4l2Nodes = collectV4l2Nodes();
        boolean usbVideoPresent = usbDevices.length() > 0;

        JSONArray cameras = collectCamera2(context, usbVideoPresent);
        int camera2Uvc = countClassification(cameras, "uvc");
        int camera2NonUvc = countClassification(cameras, "non_uvc");
        int v4l2Uvc = countClassification(v4l2Nodes, "uvc");
        int v4l2NonUvc = countClassification(v4l2Nodes, "non_uvc");

        JSONObject counts = new JSONObject();
        put(counts, "camera2_points", cameras.length());
        put(counts, "camera2_uvc", camera2Uvc);
        put(counts, "camera2_non_uvc", camera2NonUvc);
        // Every item that is neither "uvc" nor "non_uvc" lands here, such as "unknown" or
        // "external_unknown". For example, three cameras with two non_uvc and one external with no
        // USB video device give other = 1.
        put(counts, "camera2_other", cameras.length() - camera2Uvc - camera2NonUvc);
        put(counts, "uvc_usb_devices", usbDevices.length());
        put(counts, "v4l2_nodes", v4l2Nodes.length());
        put(counts, "v4l2_uvc", v4l2Uvc);
        put(counts, "v4l2_non_uvc", v4l2NonUvc);

        JSONObject json = new JSONObject();
        put(json, "capture_schema", 1);
        put(json, "scope", "advertised Camera2 capabilities, USB Video Class interfaces, and readable video4linux sysfs evidence; no camera frames are recorded");
        put(json, "counts", counts);
        put(json, "camera2_points", cameras);
        put(json, "uvc_usb_devices", usbDevices);
        put(json, "video4linux_nodes", v4l2Nodes);
        put(json, "limitations", "A UVC device not published through Camera2 can be identified by USB class descriptors, but Android does not expose its format and frame-rate descriptors without USB permission. A visible /dev/video node may also be blocked by Android SELinux.");

        String summary = String.format(Locale.US, "%d Camera2 (%d UVC, %d non-UVC, %d other) · %d UVC USB · %d V4L2 (%d UVC, %d non-UVC)",
                cameras.length(), camera2Uvc, camera2NonUvc, cameras.length() - camera2Uvc - camera2NonUvc,
                usbDevices.length(), v4l2Nodes.length(), v4l2Uvc, v4l2NonUvc);
        // The details text is rebuilt from the same JSON arrays stored in json, so what is shown
        // always matches the recorded data.
        return new Result(json, cameras, summary, buildVisibleDetails(cameras, usbDevices, v4l2Nodes));
    }

    /**
     * Produces one item per Camera2 id. If the id list itself cannot be read, the result is a
     * single "camera2:unavailable" placeholder, which still counts as one Camera2 point and one
     * "other".
     */
    private static JSONArray collectCamera2(Context context, boolean usbVideoPresent) {
        JSONArray output = new JSONArray();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) return output;
        try {
            String[] ids = manager.getCameraIdList();
            // Ids are sorted as strings so the output order is stable; this makes "10" come before
            // "2".
            Arrays.sort(ids);
            for (String id : ids) {
                JSONObject item = new JSONObject();
                put(item, "point", "camera2:" + id);
                put(item, "api", "camera2");
                put(item, "id", id);
                // A failure here keeps the fields already written, overwrites classification with
                // "unknown", adds the error, and still appends the item, so one bad camera does
                // not hide the others.
                try {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    put(item, "classification", captureClassification(lensFacing, usbVideoPresent));
                    put(item, "classification_evidence", classificationEvidence(lensFacing, usbVideoPresent));
                    put(item, "lens_facing", lensFacing(lensFacing));
                    put(item, "lens_facing_value", lensFacing);
                    put(item, "hardware_level", hardwareLevel(characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)));
                    put(item, "sensor_orientation", characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
                    // String.valueOf turns a missing size into the text "null" rather than a JSON
                    // null.
                    put(item, "pixel_array_size", String.valueOf(characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)));
                    put(item, "active_array_size", String.valueOf(characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)));
                    // The same AE ranges are recorded here and reused by commonModes to check
                    // frame-rate coverage.
                    Range<Integer>[] aeRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    put(item, "ae_fps_ranges", ranges(aeRanges));
                    put(item, "request_capabilities", intArray(characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)));

                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map == null) {
                        put(item, "capability_error", "No stream configuration map");
                    } else {
                        // The SurfaceTexture class selects the sizes usable by preview and video
                        // surfaces; buildVisibleDetails reads this "private_output" array for its
                        // resolution listing.
                        put(item, "private_output", outputCapabilities(map, SurfaceTexture.class));
                        put(item, "yuv_output", outputCapabilities(map, ImageFormat.YUV_420_888));
                        put(item, "high_speed_video", highSpeedCapabilities(map));
                        put(item, "common_modes", commonModes(map, aeRanges));
                        put(item, "output_formats", outputFormats(map));
                    }
                } catch (Exception e) {
                    put(item, "classification", "unknown");
                    put(item, "error", safeError(e));
                }
                output.put(item);
            }
        } catch (Exception e) {
            JSONObject item = new JSONObject();
            put(item, "point", "camera2:unavailable");
            put(item, "classification", "unknown");
            put(item, "error", safeError(e));
            output.put(item);
        }
        return output;
    }

    /**
     * Uses the class-based query and passes format 0 so that sizeCapabilities chooses the
     * class-based duration calls. A query failure leaves sizes null and gives an empty array.
     */
    private static JSONArray outputCapabilities(StreamConfigurationMap map, Class<?> outputClass) {
        Size[] sizes = null;
        try { sizes = map.getOutputSizes(outputClass); } catch (RuntimeException ignored) { }
        return sizeCapabilities(map, outputClass, 0, sizes);
    }

    /**
     * Uses the format-based query and passes a null class so that sizeCapabilities chooses the
     * format-based duration calls.
     */
    private static JSONArray outputCapabilities(StreamConfigurationMap map, int format) {
        Size[] sizes = null;
        try { sizes = map.getOutputSizes(format); } catch (RuntimeException ignored) { }
        return sizeCapabilities(map, null, format, sizes);
    }

    /**
     * Either outputClass is non-null or format is used; the class takes precedence when both are
     * given.
     */
    private static JSONArray sizeCapabilities(StreamConfigurationMap map, Class<?> outputClass,
                                              int format, Size[] rawSizes) {
        JSONArray output = new JSONArray();
        if (rawSizes == null) return output;
        List<Size> sizes = new ArrayList<>(Arrays.asList(rawSizes));
        // Sorts largest pixel area first, multiplying in long so the product cannot overflow int.
        // For example, 3840×2160 (8,294,400) comes before 1920×1080 (2,073,600). Equal areas keep
        // their original order because List.sort is stable.
        sizes.sort((a, b) -> Long.compare((long) b.getWidth() * b.getHeight(),
                (long) a.getWidth() * a.getHeight()));
        for (Size size : sizes) {
            JSONObject item = new JSONObject();
            put(item, "width", size.getWidth());
            put(item, "height", size.getHeight());
            long minDuration = 0L;
            long stallDuration = 0L;
            // If either duration query throws, both values keep whatever was set so far (0 by
            // default), and the rate below becomes null.
            try {
                if (outputClass != null) {
                    minDuration = map.getOutputMinFrameDuration(outputClass, size);
                    stallDuration = map.getOutputStallDuration(outputClass, size);
                } else {
                    minDuration = map.getOutputMinFrameDuration(format, size);
                    stallDuration = map.getOutputStallDuration(format, size);
                }
            } catch (RuntimeException ignored) { }
            put(item, "min_frame_duration_ns", minDuration);
            // The rate is the reciprocal of the minimum frame duration: 33,333,333 ns gives 1e9 /
            // 33,333,333 ≈ 30.0 fps.
            put(item, "max_fps_from_min_duration", minDuration > 0L ? 1_000_000_000d / minDuration : JSONObject.NULL);
            put(item, "stall_duration_ns", stallDuration);
            output.put(item);
        }
        return output;
    }

    /**
     * Lists each output format in ascending numeric order, with its sizes from the format-based
     * overload; if the format list cannot be read, the result is an empty array.
     */
    private static JSONArray outputFormats(StreamConfigurationMap map) {
        JSONArray output = new JSONArray();
        int[] formats;
        try { formats = map.getOutputFormats(); } catch (RuntimeException e) { return output; }
        Arrays.sort(formats);
        for (int format : formats) {
            JSONObject item = new JSONObject();
            put(item, "format", format);
            put(item, "name", imageFormatName(format));
            put(item, "sizes", outputCapabilities(map, format));
            output.put(item);
        }
        return output;
    }

    /**
     * Returns an empty array when high-speed sizes are null or the query throws. A failure on one
     * size records an error on that size only.
     */
    private static JSONArray highSpeedCapabilities(StreamConfigurationMap map) {
        JSONArray output = new JSONArray();
        Size[] raw;
        try {
            raw = map.getHighSpeedVideoSizes();
            if (raw == null) return output;
        } catch (RuntimeException e) {
            return output;
        }
        List<Size> sizes = new ArrayList<>(Arrays.asList(raw));
        sizes.sort((a, b) -> Long.compare((long) b.getWidth() * b.getHeight(),
                (long) a.getWidth() * a.getHeight()));
        for (Size size : sizes) {
            JSONObject item = new JSONObject();
            put(item, "width", size.getWidth());
            put(item, "height", size.getHeight());
            try {
                put(item, "fps_ranges", ranges(map.getHighSpeedVideoFpsRangesFor(size)));
            } catch (RuntimeException e) {
                put(item, "error", safeError(e));
            }
            output.put(item);
        }
        return output;
    }

    /**
     * Checks each of the six COMMON_MODES against an exact surface size. A mode is advertised only
     * if the size exists and either the duration-derived rate or a high-speed range reaches the
     * target rate. AE coverage is recorded but does not affect "advertised".
     */
    private static JSONObject commonModes(StreamConfigurationMap map, Range<Integer>[] aeRanges) {
        JSONObject output = new JSONObject();
        Size[] sizes = null;
        try { sizes = map.getOutputSizes(SurfaceTexture.class); } catch (RuntimeException ignored) { }
        for (int[] mode : COMMON_MODES) {
            Size matched = findSize(sizes, mode[0], mode[1]);
            long minDuration = 0L;
            boolean highSpeedCovers = false;
            if (matched != null) {
                try { minDuration = map.getOutputMinFrameDuration(SurfaceTexture.class, matched); }
                catch (RuntimeException ignored) { }
                try { highSpeedCovers = rangeCovers(map.getHighSpeedVideoFpsRangesFor(matched), mode[2]); }
                catch (RuntimeException ignored) { }
            }
            // With no duration, maxFps stays 0, so durationCovers is false for every listed mode,
            // since 0.05 is below each target rate.
            double maxFps = minDuration > 0L ? 1_000_000_000d / minDuration : 0d;
            // Small tolerance for rounding in the duration-derived rate.
            boolean durationCovers = maxFps + 0.05d >= mode[2];
            boolean aeCovers = rangeCovers(aeRanges, mode[2]);
            JSONObject item = new JSONObject();
            boolean advertised = matched != null && (durationCovers || highSpeedCovers);
            put(item, "size_advertised", matched != null);
            put(item, "min_frame_duration_ns", minDuration);
            put(item, "max_fps_from_min_duration", minDuration > 0L ? maxFps : JSONObject.NULL);
            put(item, "ae_range_covers_rate", aeCovers);
            put(item, "high_speed_range_covers_rate", highSpeedCovers);
            put(item, "advertised", advertised);
            // This note marks the case where a size exists but neither source gives its rate, so
            // "advertised" is false only for lack of data.
            if (matched != null && minDuration == 0L && !highSpeedCovers) {
                put(item, "note", "size is exposed but its size-specific maximum rate is unknown");
            }
            // Keys read like "1920x1080@60".
            put(output, modeName(mode), item);
        }
        return output;
    }

    /**
     * Includes a device when its device class is Video or any of its interfaces is. Each included
     * device is labelled "uvc" without reading any descriptor, and permission is only reported,
     * never requested.
     */
    private static JSONArray collectUvcDevices(Context context) {
        JSONArray output = new JSONArray();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) return output;
        // Copying into a TreeMap orders the devices by their path key, so the output order is
        // repeatable.
        Map<String, UsbDevice> devices = new TreeMap<>(manager.getDeviceList());
        for (Map.Entry<String, UsbDevice> entry : devices.entrySet()) {
            UsbDevice device = entry.getValue();
            List<UsbInterface> videoInterfaces = new ArrayList<>();
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if (iface.getInterfaceClass() == USB_CLASS_VIDEO) videoInterfaces.add(iface);
            }
            // A device whose device class is Video but that lists no video interface is still
            // kept, with an empty interface list and a streaming count of 0.
            if (device.getDeviceClass() != USB_CLASS_VIDEO && videoInterfaces.isEmpty()) continue;

            JSONObject item = new JSONObject();
            put(item, "point", "usb:" + entry.getKey());
            put(item, "classification", "uvc");
            put(item, "path", entry.getKey());
            put(item, "vendor_id", String.format(Locale.US, "%04x", device.getVendorId()));
            put(item, "product_id", String.format(Locale.US, "%04x", device.getProductId()));
            put(item, "manufacturer", safeUsb(device::getManufacturerName));
            put(item, "product", safeUsb(device::getProductName));
            put(item, "version", device.getVersion());
            put(item, "permission_granted", manager.hasPermission(device));

            JSONArray interfaces = new JSONArray();
            int streamingCount = 0;
            for (UsbInterface iface : videoInterfaces) {
                JSONObject itemInterface = new JSONObject();
                put(itemInterface, "id", iface.getId());
                put(itemInterface, "alternate", iface.getAlternateSetting());
                put(itemInterface, "subclass", iface.getInterfaceSubclass());
                put(itemInterface, "protocol", iface.getInterfaceProtocol());
                put(itemInterface, "role", iface.getInterfaceSubclass() == USB_VIDEO_SUBCLASS_STREAMING ?
                        "video_streaming" : "video_control");
                // Counts interface entries, not distinct interface ids, so entries that share an
                // id are each counted.
                if (iface.getInterfaceSubclass() == USB_VIDEO_SUBCLASS_STREAMING) streamingCount++;
                JSONArray endpoints = new JSONArray();
                for (int i = 0; i < iface.getEndpointCount(); i++) {
                    UsbEndpoint endpoint = iface.getEndpoint(i);
                    JSONObject itemEndpoint = new JSONObject();
                    put(itemEndpoint, "address", endpoint.getAddress());
                    put(itemEndpoint, "direction", endpoint.getDirection());
                    put(itemEndpoint, "type", endpoint.getType());
                    put(itemEndpoint, "max_packet_size", endpoint.getMaxPacketSize());
                    put(itemEndpoint, "interval", endpoint.getInterval());
                    endpoints.put(itemEndpoint);
                }
                put(itemInterface, "endpoints", endpoints);
                interfaces.put(itemInterface);
            }
            put(item, "streaming_interface_count", streamingCount);
            put(item, "video_interfaces", interfaces);
            put(item, "capture_capability_source", "Use matching external Camera2 point when present; USB format descriptors require device permission");
            output.put(item);
        }
        return output;
    }

    /**
     * Returns nothing when the sysfs directory is missing or unreadable (listFiles gives null).
     * Names sort as strings, so "video10" precedes "video2".
     */
    private static JSONArray collectV4l2Nodes() {
        JSONArray output = new JSONArray();
        File classDirectory = new File("/sys/class/video4linux");
        File[] files = classDirectory.listFiles();
        if (files == null) return output;
        List<File> nodes = new ArrayList<>();
        Collections.addAll(nodes, files);
        nodes.sort(Comparator.comparing(File::getName));
        for (File node : nodes) {
            // Skips any entry in the directory whose name is not "video" followed by digits.
            if (!node.getName().matches("video[0-9]+")) continue;
            JSONObject item = new JSONObject();
            String realPath = "";
            try { realPath = node.getCanonicalPath(); } catch (Exception ignored) { }
            String driver = "";
            // Resolving the device/driver link to its canonical file gives the name of the bound
            // driver directory; if that fails, the driver is left as an empty string.
            try { driver = new File(node, "device/driver").getCanonicalFile().getName(); }
            catch (Exception ignored) { }
            String name = readOneLine(new File(node, "name"));
            String modalias = readOneLine(new File(node, "device/modalias"));
            String evidence = (realPath + " " + driver + " " + name + " " + modalias)
                    .toLowerCase(Locale.US);
            // A node counts as UVC if "uvcvideo" appears in any of the four clues. Clues that
            // could not be read are empty strings, so missing data can only lead to "non_uvc".
            boolean isUvc = evidence.contains("uvcvideo");

            // The /dev path is built from the sysfs name; it is only tested for existence and
            // readability, never opened.
            File fileNode = new File("/dev/" + node.getName());
            put(item, "point", fileNode.getAbsolutePath());
            put(item, "api", "video4linux2");
            put(item, "classification", isUvc ? "uvc" : "non_uvc");
            put(item, "classification_evidence", isUvc ? "uvcvideo kernel driver" :
                    "video4linux node is not bound to uvcvideo");
            put(item, "name", name);
            put(item, "index", readOneLine(new File(node, "index")));
            put(item, "device_numbers", readOneLine(new File(node, "dev")));
            put(item, "driver", driver);
            put(item, "modalias", modalias);
            put(item, "sysfs_path", realPath);
            put(item, "device_node_exists", fileNode.exists());
            put(item, "device_node_readable", fileNode.canRead());
            put(item, "capability_source", "Camera2 when exposed; direct V4L2 ioctls are not available to an ordinary Java application");
            output.put(item);
        }
        return output;
    }

    /**
     * Works from the JSON already produced, so a missing key falls back to the defaults written
     * here. Cameras are listed first, then USB devices, then V4L2 nodes. The final placeholder
     * line appears only when all three arrays are empty.
     */
    private static String buildVisibleDetails(JSONArray cameras, JSONArray usbDevices, JSONArray v4l2Nodes) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < cameras.length(); i++) {
            JSONObject item = cameras.optJSONObject(i); if (item == null) continue;
            output.append("- ").append(item.optString("point", "camera2:?"))
                    .append(" [").append(item.optString("classification", "unknown")).append("] ")
                    .append(item.optString("lens_facing", "unknown"))
                    .append(" · ").append(item.optString("hardware_level", "unknown"))
                    .append('\n');
            appendResolutionRates(output, item.optJSONArray("private_output"));
            JSONArray aeRates = item.optJSONArray("ae_fps_ranges");
            // joinJson shows "none advertised" when there are no AE ranges.
            output.append("  AE target FPS: ").append(joinJson(aeRates, ", ")).append('\n');
            JSONArray highSpeed = item.optJSONArray("high_speed_video");
            output.append("  High-speed modes: ").append(highSpeed == null || highSpeed.length() == 0 ?
                    "none advertised" : summarizeHighSpeed(highSpeed)).append('\n');
            if (item.has("error")) output.append("  Error: ").append(item.optString("error")).append('\n');
        }
        for (int i = 0; i < usbDevices.length(); i++) {
            JSONObject item = usbDevices.optJSONObject(i); if (item == null) continue;
            output.append("- ").append(item.optString("point", "usb:?"))
                    .append(" [uvc] ").append(item.optString("vendor_id")).append(':')
                    .append(item.optString("product_id")).append(' ')
                    .append(item.optString("product", "Unavailable"))
                    .append(" · streaming interfaces ").append(item.optInt("streaming_interface_count"))
                    .append('\n');
        }
        for (int i = 0; i < v4l2Nodes.length(); i++) {
            JSONObject item = v4l2Nodes.optJSONObject(i); if (item == null) continue;
            output.append("- ").append(item.optString("point", "/dev/video?"))
                    .append(" [").append(item.optString("classification", "unknown")).append("] ")
                    .append(item.optString("name", "Unavailable"))
                    .append(" · driver ").append(item.optString("driver", "Unavailable"))
                    .append(" · readable ").append(item.optBoolean("device_node_readable") ? "YES" : "NO")
                    .append('\n');
        }
        if (cameras.length() == 0 && usbDevices.length() == 0 && v4l2Nodes.length() == 0) {
            output.append("- No capture points were visible to this application\n");
        }
        return output.toString();
    }

    /**
     * Groups sizes under their formatted maximum rate. LinkedHashMap keeps groups in first-seen
     * order, which follows the largest-area-first order of the sizes. For example, 1920×1080 and
     * 1280×720 both at 30 fps give "30 fps: 1920×1080, 1280×720".
     */
    private static void appendResolutionRates(StringBuilder output, JSONArray privateModes) {
        if (privateModes == null || privateModes.length() == 0) {
            output.append("  Video resolutions/FPS: unavailable\n");
            return;
        }
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (int i = 0; i < privateModes.length(); i++) {
            JSONObject mode = privateModes.optJSONObject(i); if (mode == null) continue;
            // A JSON null rate falls back to 0, which puts the size under "FPS unknown".
            double fps = mode.optDouble("max_fps_from_min_duration", 0d);
            String key = fps > 0d ? formatFps(fps) + " fps" : "FPS unknown";
            List<String> sizes = groups.get(key);
            if (sizes == null) { sizes = new ArrayList<>(); groups.put(key, sizes); }
            sizes.add(mode.optInt("width") + "×" + mode.optInt("height"));
        }
        output.append("  Video resolutions by advertised maximum rate:\n");
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            output.append("    ").append(group.getKey()).append(": ")
                    .append(String.join(", ", group.getValue())).append('\n');
        }
    }

    /**
     * Each entry is a size followed by its ranges joined with "/"; a size without ranges shows
     * "none advertised" from joinJson.
     */
    private static String summarizeHighSpeed(JSONArray modes) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < modes.length(); i++) {
            JSONObject item = modes.optJSONObject(i); if (item == null) continue;
            parts.add(item.optInt("width") + "×" + item.optInt("height") + " " +
                    joinJson(item.optJSONArray("fps_ranges"), "/"));
        }
        return parts.isEmpty() ? "none advertised" : String.join(", ", parts);
    }

    /**
     * A null or empty array yields the phrase "none advertised" rather than an empty string; a
     * non-string element prints as its text form or "?".
     */
    private static String joinJson(JSONArray values, String separator) {
        if (values == null || values.length() == 0) return "none advertised";
        List<String> output = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) output.add(values.optString(i, "?"));
        return String.join(separator, output);
    }

    /**
     * Prints a whole number when within 0.01 of one, otherwise two decimals: 29.997 gives "30",
     * while 29.97 stays "29.97".
     */
    private static String formatFps(double fps) {
        long rounded = Math.round(fps);
        return Math.abs(fps - rounded) < 0.01d ? Long.toString(rounded) :
                String.format(Locale.US, "%.2f", fps);
    }

    /**
     * An external lens counts as UVC whenever any USB video device is attached, without matching
     * it to a particular device. Any other known lens value, front, back or unrecognised, is
     * "non_uvc".
     */
    private static String captureClassification(Integer lensFacing, boolean usbVideoPresent) {
        if (lensFacing == null) return "unknown";
        if (lensFacing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
            return usbVideoPresent ? "uvc" : "external_unknown";
        }
        return "non_uvc";
    }

    /**
     * The three non-null branches give the evidence for the matching branch in
     * captureClassification.
     */
    private static String classificationEvidence(Integer lensFacing, boolean usbVideoPresent) {
        if (lensFacing == null) return "Camera2 did not expose lens facing";
        if (lensFacing != CameraCharacteristics.LENS_FACING_EXTERNAL) return "Camera2 lens is built-in (front/back)";
        return usbVideoPresent ?
                "external Camera2 point and at least one attached USB Video Class device" :
                "external Camera2 point; no matching USB Video Class identity is exposed";
    }

    /**
     * optString gives "" for items without a classification, so those items are never counted.
     */
    private static int countClassification(JSONArray array, String classification) {
        int count = 0;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && classification.equals(item.optString("classification"))) count++;
        }
        return count;
    }

    /**
     * Only an exact width and height match counts; null sizes give null.
     */
    private static Size findSize(Size[] sizes, int width, int height) {
        if (sizes == null) return null;
        for (Size size : sizes) if (size.getWidth() == width && size.getHeight() == height) return size;
        return null;
    }

    /**
     * Range.contains includes both ends, so [15, 30] covers 30.
     */
    private static boolean rangeCovers(Range<Integer>[] ranges, int fps) {
        if (ranges == null) return false;
        for (Range<Integer> range : ranges) if (range.contains(fps)) return true;
        return false;
    }

    /**
     * Each range is stored as its text form, for example "[15, 30]".
     */
    private static JSONArray ranges(Range<Integer>[] ranges) {
        JSONArray output = new JSONArray();
        if (ranges != null) for (Range<Integer> range : ranges) output.put(range.toString());
        return output;
    }

    private static JSONArray intArray(int[] values) {
        JSONArray output = new JSONArray();
        if (values != null) for (int value : values) output.put(value);
        return output;
    }

    /**
     * A value outside the three known constants is kept visible as "unknown(n)".
     */
    private static String lensFacing(Integer value) {
        if (value == null) return "unknown";
        if (value == CameraCharacteristics.LENS_FACING_BACK) return "back";
        if (value == CameraCharacteristics.LENS_FACING_FRONT) return "front";
        if (value == CameraCharacteristics.LENS_FACING_EXTERNAL) return "external";
        return "unknown(" + value + ")";
    }

    /**
     * As with lensFacing, an unrecognised level is kept as "unknown(n)".
     */
    private static String hardwareLevel(Integer value) {
        if (value == null) return "unknown";
        if (value == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return "legacy";
        if (value == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) return "limited";
        if (value == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) return "full";
        if (value == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) return "level_3";
        if (value == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL) return "external";
        return "unknown(" + value + ")";
    }

    /**
     * Formats without a name here are shown as "format_" followed by their numeric value.
     */
    private static String imageFormatName(int format) {
        if (format == ImageFormat.PRIVATE) return "PRIVATE";
        if (format == ImageFormat.YUV_420_888) return "YUV_420_888";
        if (format == ImageFormat.JPEG) return "JPEG";
        if (format == ImageFormat.RAW_SENSOR) return "RAW_SENSOR";
        if (format == ImageFormat.RAW10) return "RAW10";
        if (format == ImageFormat.RAW12) return "RAW12";
        if (format == ImageFormat.DEPTH16) return "DEPTH16";
        if (format == ImageFormat.DEPTH_POINT_CLOUD) return "DEPTH_POINT_CLOUD";
        return "format_" + format;
    }

    private static String modeName(int[] mode) {
        return mode[0] + "x" + mode[1] + "@" + mode[2];
    }

    /**
     * Returns the first line, trimmed, or "" when the file is missing, unreadable or empty.
     */
    private static String readOneLine(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String value = reader.readLine();
            return value == null ? "" : value.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lets safeUsb wrap a getter call, such as a method reference, so that the call can be
     * guarded.
     */
    private interface ValueReader { String read(); }

    /**
     * Any exception, null result or blank text becomes "Unavailable".
     */
    private static String safeUsb(ValueReader reader) {
        try {
            String value = reader.read();
            if (value == null || value.trim().isEmpty()) return "Unavailable";
            return value;
        } catch (Exception e) {
            return "Unavailable";
        }
    }

    /**
     * Gives the simple class name plus the message on one line, for example "SecurityException:
     * text". With no message, only the class name is returned.
     */
    private static String safeError(Throwable throwable) {
        String message = throwable.getMessage();
        return throwable.getClass().getSimpleName() + (message == null ? "" : ": " +
                message.replace('\n', ' ').trim());
    }

    /**
     * A null value is stored as JSONObject.NULL, so the key is still present. A value that
     * JSONObject rejects leaves the key unset, without any error.
     */
    private static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value == null ? JSONObject.NULL : value); }
        catch (JSONException ignored) { }
    }

    /**
     * text joins a fixed heading, the summary and the details into one printable block.
     */
    static final class Result {
        final JSONObject json;
        final JSONArray cameras;
        final String summary;
        final String details;
        final String text;
        Result(JSONObject json, JSONArray cameras, String summary, String details) {
            this.json = json;
            this.cameras = cameras;
            this.summary = summary;
            this.details = details;
            this.text = "VIDEO CAPTURE POINTS\nSummary: " + summary + "\n" + details;
        }
        /**
         * Used when collection did not finish: the JSON holds only the schema, state and error,
         * with no counts, and the camera array is empty.
         */
        static Result failure(String state, String error) {
            JSONObject json = new JSONObject();
            put(json, "capture_schema", 1);
            put(json, "state", state);
            put(json, "error", error);
            return new Result(json, new JSONArray(), state + " · " + error,
                    "Capture capability collection did not complete.\n" + error);
        }
    }
}
