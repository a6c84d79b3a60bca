package in.solteren.realandroiddata;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Immutable snapshot of one device report, rendered three ways: JSON, plain text, and a
 * URL-encoded form body that also carries the other two.
 */
final class ReportPayload {
    /**
     * Upper bound on the UTF-8 size of the encoded form body (4 * 1024 * 1024 = 4,194,304 bytes).
     * buildForm throws instead of returning anything larger.
     */
    static final int MAX_POST_BYTES = 4 * 1024 * 1024;
    static final String APP_VERSION = "1.4.0";

    final DeviceData device;
    final EncoderBenchmark.Result test30;
    final EncoderBenchmark.Result test60;
    final DecoderBenchmark.Result decode1080p60;
    final String json;
    final String formBody;
    final String text;

    ReportPayload(DeviceData device,
                  EncoderBenchmark.Result test30,
                  EncoderBenchmark.Result test60,
                  DecoderBenchmark.Result decode1080p60) {
        this.device = device;
        this.test30 = test30;
        this.test60 = test60;
        this.decode1080p60 = decode1080p60;
        // Order matters here. buildForm reads json and text as form fields, so both must be
        // assigned first, or report_json and report_text would go out empty.
        this.json = buildJson();
        this.text = buildText();
        // Throws IllegalStateException when the encoded body is over MAX_POST_BYTES, so the whole
        // construction fails.
        this.formBody = buildForm();
    }

    private String buildText() {
        StringBuilder event = new StringBuilder();
        event.append("REAL ANDROID DATA REPORT\n");
        event.append("Designed by Jordan Reyes <jordan.reyes@mail.example>\n");
        event.append("Generated UTC: ").append(device.generatedAt).append("\n\n");
        event.append("Model: ").append(device.model).append('\n');
        event.append("SoC: ").append(device.soc).append('\n');
        event.append("SoC serial: ").append(device.socSerial).append('\n');
        event.append("MAC address: ").append(device.macAddress).append('\n');
        // The full list is printed only when there are two or more addresses, because a single one
        // is already shown on the line above.
        if (device.macAddresses.size() > 1) {
            event.append("All MAC addresses: ").append(String.join(", ", device.macAddresses)).append('\n');
        }
        event.append("RAM: ").append(DeviceData.formatBytes(device.ramBytes)).append('\n');
        event.append("eMMC/internal storage: ").append(DeviceData.formatBytes(device.emmcBytes));
        event.append(" [").append(device.emmcSource).append("]\n");
        event.append("Android: ").append(device.androidVersion).append(" (API ").append(device.androidApi).append(")\n");
        event.append("Board/hardware: ").append(device.board).append(" / ").append(device.hardware).append("\n\n");
        event.append(device.videoCapture.text).append('\n');
        event.append("HDMI OUTPUT / EDID NEGOTIATION\n");
        event.append(device.hdmi.summary).append('\n').append(device.hdmi.details).append("\n\n");
        event.append("USB TETHERING / ADB ACCESS\n");
        event.append(device.access.summary).append('\n').append(device.access.details).append("\n\n");
        event.append(test30.details()).append('\n');
        event.append(test60.details()).append('\n');
        event.append("H.264 DECODER TEST\n");
        event.append(decode1080p60.details());
        return event.toString();
    }

    private String buildJson() {
        StringBuilder event = new StringBuilder(4096);
        event.append('{');
        jsonField(event, "schema_version", "3");
        jsonField(event, "app_version", APP_VERSION);
        jsonField(event, "generated_at", device.generatedAt);
        jsonField(event, "designer", "Jordan Reyes");
        jsonField(event, "contact_email", "jordan.reyes@mail.example");
        jsonField(event, "model", device.model);
        jsonField(event, "manufacturer", device.manufacturer);
        jsonField(event, "board", device.board);
        jsonField(event, "hardware", device.hardware);
        jsonField(event, "soc", device.soc);
        jsonField(event, "soc_manufacturer", device.socManufacturer);
        jsonField(event, "soc_model", device.socModel);
        jsonField(event, "soc_serial_number", device.socSerial);
        jsonField(event, "mac_address", device.macAddress);
        // The array is written by hand with commas only between elements, so an empty list yields
        // [].
        event.append("\"mac_addresses\":[");
        for (int index = 0; index < device.macAddresses.size(); index++) {
            if (index > 0) event.append(',');
            quote(event, device.macAddresses.get(index));
        }
        // The closing bracket carries its own comma because more fields follow.
        event.append("],");
        jsonNumber(event, "ram_bytes", device.ramBytes);
        jsonField(event, "ram_display", DeviceData.formatBytes(device.ramBytes));
        jsonNumber(event, "emmc_bytes", device.emmcBytes);
        jsonField(event, "emmc_display", DeviceData.formatBytes(device.emmcBytes));
        jsonField(event, "emmc_source", device.emmcSource);
        jsonField(event, "android_version", device.androidVersion);
        jsonNumber(event, "android_api", device.androidApi);
        jsonField(event, "build_fingerprint", device.buildFingerprint);
        // These values are appended raw, without quoting or escaping, so each must already be
        // valid JSON text.
        event.append("\"video_capture\":").append(device.videoCapture.json).append(',');
        event.append("\"hdmi_negotiation\":").append(device.hdmi.json).append(',');
        event.append("\"device_access\":").append(device.access.json).append(',');
        event.append("\"extended_inventory\":").append(device.extendedInventoryJson).append(',');
        event.append("\"encoder_tests\":[");
        appendTestJson(event, test30);
        event.append(',');
        appendTestJson(event, test60);
        event.append("],\"decoder_tests\":[");
        appendDecoderJson(event, decode1080p60);
        event.append("]}");
        return event.toString();
    }

    private String buildForm() {
        // LinkedHashMap keeps the body fields in insertion order. A repeated key would replace the
        // earlier value but keep its original position.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("schema_version", "3");
        fields.put("app_version", APP_VERSION);
        fields.put("generated_at", device.generatedAt);
        fields.put("model", device.model);
        fields.put("manufacturer", device.manufacturer);
        fields.put("soc", device.soc);
        fields.put("soc_serial_number", device.socSerial);
        fields.put("mac_address", device.macAddress);
        fields.put("mac_addresses", String.join(", ", device.macAddresses));
        fields.put("ram_bytes", Long.toString(device.ramBytes));
        fields.put("ram", DeviceData.formatBytes(device.ramBytes));
        fields.put("emmc_bytes", Long.toString(device.emmcBytes));
        fields.put("emmc", DeviceData.formatBytes(device.emmcBytes));
        fields.put("emmc_source", device.emmcSource);
        // Only the UTF-8 byte length of the extended inventory is sent as a field; its content
        // travels inside report_json.
        fields.put("extended_inventory_bytes", Integer.toString(device.extendedInventoryJson.getBytes(StandardCharsets.UTF_8).length));
        fields.put("video_capture_summary", device.videoCapture.summary);
        fields.put("video_capture_json", device.videoCapture.json.toString());
        fields.put("hdmi_summary", device.hdmi.summary);
        fields.put("hdmi_json", device.hdmi.json.toString());
        fields.put("device_access_summary", device.access.summary);
        fields.put("device_access_json", device.access.json.toString());
        addTestFields(fields, "h264_1080p30", test30);
        addTestFields(fields, "h264_1080p60", test60);
        addDecoderFields(fields, "h264_decode_1080p60", decode1080p60);
        fields.put("report_json", json);
        fields.put("report_text", text);
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (encoded.length() > 0) encoded.append('&');
            encoded.append(url(field.getKey())).append('=').append(url(field.getValue()));
        }
        String body = encoded.toString();
        // Size is counted in UTF-8 bytes, the same encoding the uploader uses for the bytes it
        // sends.
        if (body.getBytes(StandardCharsets.UTF_8).length > MAX_POST_BYTES) {
            throw new IllegalStateException("Encoded report exceeds 4 MiB payload limit");
        }
        return body;
    }

    private static void addDecoderFields(Map<String, String> fields, String prefix, DecoderBenchmark.Result result) {
        fields.put(prefix + "_declared", result.declaredSupported ? "yes" : "no");
        fields.put(prefix + "_result", result.state);
        fields.put(prefix + "_codec", result.codec);
        fields.put(prefix + "_hardware", result.hardware ? "yes" : "no");
        fields.put(prefix + "_input_frames", Integer.toString(result.inputFrames));
        fields.put(prefix + "_decoded_frames", Integer.toString(result.decodedFrames));
        fields.put(prefix + "_rendered_images", Integer.toString(result.renderedImages));
        // Locale.US forces a dot as the decimal separator whatever the device locale, e.g. 59.94
        // becomes "59.940".
        fields.put(prefix + "_delivered_fps", String.format(Locale.US, "%.3f", result.deliveredFps));
        fields.put(prefix + "_elapsed_seconds", String.format(Locale.US, "%.3f", result.elapsedSeconds));
        fields.put(prefix + "_error", result.error);
    }

    private static void addTestFields(Map<String, String> fields, String prefix, EncoderBenchmark.Result result) {
        fields.put(prefix + "_declared", result.declaredSupported ? "yes" : "no");
        fields.put(prefix + "_result", result.state);
        fields.put(prefix + "_codec", result.codec);
        fields.put(prefix + "_hardware", result.hardware ? "yes" : "no");
        fields.put(prefix + "_submitted_frames", Integer.toString(result.submittedFrames));
        fields.put(prefix + "_encoded_frames", Integer.toString(result.encodedFrames));
        fields.put(prefix + "_delivered_fps", String.format(Locale.US, "%.3f", result.deliveredFps));
        fields.put(prefix + "_elapsed_seconds", String.format(Locale.US, "%.3f", result.elapsedSeconds));
        fields.put(prefix + "_encoded_bytes", Long.toString(result.encodedBytes));
        fields.put(prefix + "_encoded_mbps", String.format(Locale.US, "%.3f", result.encodedMbps));
        fields.put(prefix + "_error", result.error);
    }

    private static void appendTestJson(StringBuilder event, EncoderBenchmark.Result result) {
        event.append('{');
        jsonField(event, "mode", result.mode());
        jsonBoolean(event, "declared_supported", result.declaredSupported);
        jsonBoolean(event, "active_attempted", result.activeAttempted);
        jsonBoolean(event, "passed", result.passed);
        jsonField(event, "state", result.state);
        jsonField(event, "codec", result.codec);
        jsonBoolean(event, "hardware", result.hardware);
        jsonNumber(event, "submitted_frames", result.submittedFrames);
        jsonNumber(event, "encoded_frames", result.encodedFrames);
        jsonDecimal(event, "elapsed_seconds", result.elapsedSeconds);
        jsonDecimal(event, "delivered_fps", result.deliveredFps);
        jsonNumber(event, "encoded_bytes", result.encodedBytes);
        jsonDecimal(event, "encoded_mbps", result.encodedMbps);
        // Every other field helper appends a trailing comma. The last field of each object uses
        // jsonLastField so no comma comes before the closing brace.
        jsonLastField(event, "error", result.error);
        event.append('}');
    }

    private static void appendDecoderJson(StringBuilder event, DecoderBenchmark.Result result) {
        event.append('{');
        // The mode text is fixed to the 1080p60 case this decoder test covers.
        jsonField(event, "mode", "1920x1080@60");
        jsonBoolean(event, "declared_supported", result.declaredSupported);
        jsonBoolean(event, "active_attempted", result.activeAttempted);
        jsonBoolean(event, "passed", result.passed);
        jsonField(event, "state", result.state);
        jsonField(event, "codec", result.codec);
        jsonBoolean(event, "hardware", result.hardware);
        jsonNumber(event, "input_frames", result.inputFrames);
        jsonNumber(event, "decoded_frames", result.decodedFrames);
        jsonNumber(event, "rendered_images", result.renderedImages);
        jsonNumber(event, "input_bytes", result.inputBytes);
        jsonDecimal(event, "elapsed_seconds", result.elapsedSeconds);
        jsonDecimal(event, "delivered_fps", result.deliveredFps);
        jsonLastField(event, "error", result.error);
        event.append('}');
    }

    private static void jsonField(StringBuilder event, String name, String value) {
        quote(event, name); event.append(':'); quote(event, value); event.append(',');
    }

    private static void jsonLastField(StringBuilder event, String name, String value) {
        quote(event, name); event.append(':'); quote(event, value);
    }

    private static void jsonNumber(StringBuilder event, String name, long value) {
        quote(event, name); event.append(':').append(value).append(',');
    }

    private static void jsonDecimal(StringBuilder event, String name, double value) {
        // Six decimals with Locale.US, e.g. 0.5 becomes 0.500000, keeping a dot separator in the
        // JSON.
        quote(event, name); event.append(':').append(String.format(Locale.US, "%.6f", value)).append(',');
    }

    private static void jsonBoolean(StringBuilder event, String name, boolean value) {
        quote(event, name); event.append(':').append(value).append(',');
    }

    private static void quote(StringBuilder event, String value) {
        event.append('"');
        String text = value == null ? "" : value;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            switch (character) {
                case '"': event.append("\\\""); break;
                case '\\': event.append("\\\\"); break;
                case '\b': event.append("\\b"); break;
                case '\f': event.append("\\f"); break;
                case '\n': event.append("\\n"); break;
                case '\r': event.append("\\r"); break;
                case '\t': event.append("\\t"); break;
                default:
                    if (character < 0x20) event.append(String.format(Locale.US, "\\u%04x", (int) character));
                    else event.append(character);
                    break;
            }
        }
        event.append('"');
    }

    private static String url(String value) {
        try {
            // Null is sent as an empty value. Form encoding turns a space into '+'.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            // UTF-8 is always supported by the Java platform, so this branch is not expected to
            // run.
            throw new AssertionError(impossible);
        }
    }
}
