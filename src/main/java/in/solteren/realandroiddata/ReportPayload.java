/*
 * Turns collected device data and three benchmark results into three renderings of one report:
 * human-readable text, a JSON document and a URL-encoded form body. The constructor builds all
 * three once and holds them as final strings. The form body repeats selected device and benchmark
 * fields as flat keys and also carries the whole JSON and the whole text as two fields, which is
 * why it is built last. JSON is assembled by hand with small helpers that each write a quoted
 * name, a value and usually a trailing comma.
 */
package in.solteren.realandroiddata;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class ReportPayload {
    /**
     * Limit on the encoded form body in bytes: 4 × 1024 × 1024 = 4,194,304. buildForm checks it
     * after URL encoding, so a two-byte UTF-8 character such as é counts as the six bytes of
     * %C3%A9.
     */
    static final int MAX_POST_BYTES = 4 * 1024 * 1024;
    /**
     * Sent as app_version in both the JSON and the form, and used by ReportUploader in the
     * User-Agent header.
     */
    static final String APP_VERSION = "1.4.0";

    final DeviceData device;
    final EncoderBenchmark.Result test30;
    final EncoderBenchmark.Result test60;
    final DecoderBenchmark.Result decode1080p60;
    /**
     * Rendered outputs, each computed once by the constructor and not rebuilt afterwards.
     */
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
        // json and text must exist before buildForm runs, because the form embeds both; built in
        // another order, those fields would still be null and url() would send them as empty
        // values. buildForm may throw IllegalStateException, which then escapes this constructor.
        this.json = buildJson();
        this.text = buildText();
        this.formBody = buildForm();
    }

    private String buildText() {
        StringBuilder builder = new StringBuilder();
        builder.append("REAL ANDROID DATA REPORT\n");
        builder.append("Designed by Jordan Reyes <jordan.reyes@mail.example>\n");
        builder.append("Generated UTC: ").append(device.generatedAt).append("\n\n");
        builder.append("Model: ").append(device.model).append('\n');
        builder.append("SoC: ").append(device.soc).append('\n');
        builder.append("SoC serial: ").append(device.socSerial).append('\n');
        builder.append("MAC address: ").append(device.macAddress).append('\n');
        // The combined list is shown only when there is more than one address; with one or none
        // only the primary line appears, while the JSON always writes the array, even as [].
        if (device.macAddresses.size() > 1) {
            builder.append("All MAC addresses: ").append(String.join(", ", device.macAddresses)).append('\n');
        }
        builder.append("RAM: ").append(DeviceData.formatBytes(device.ramBytes)).append('\n');
        builder.append("eMMC/internal storage: ").append(DeviceData.formatBytes(device.emmcBytes));
        builder.append(" [").append(device.emmcSource).append("]\n");
        builder.append("Android: ").append(device.androidVersion).append(" (API ").append(device.androidApi).append(")\n");
        builder.append("Board/hardware: ").append(device.board).append(" / ").append(device.hardware).append("\n\n");
        // The capture, HDMI and access sections supply their own prepared text, and each test
        // result renders itself through details().
        builder.append(device.videoCapture.text).append('\n');
        builder.append("HDMI OUTPUT / EDID NEGOTIATION\n");
        builder.append(device.hdmi.summary).append('\n').append(device.hdmi.details).append("\n\n");
        builder.append("USB TETHERING / ADB ACCESS\n");
        builder.append(device.access.summary).append('\n').append(device.access.details).append("\n\n");
        builder.append(test30.details()).append('\n');
        builder.append(test60.details()).append('\n');
        builder.append("H.264 DECODER TEST\n");
        builder.append(decode1080p60.details());
        return builder.toString();
    }

    private String buildJson() {
        // The capacity of 4096 only presizes the buffer; larger reports simply grow it.
        StringBuilder builder = new StringBuilder(4096);
        builder.append('{');
        // schema_version is written as the quoted string "3", not as a JSON number, unlike the
        // numeric fields below.
        jsonField(builder, "schema_version", "3");
        jsonField(builder, "app_version", APP_VERSION);
        jsonField(builder, "generated_at", device.generatedAt);
        jsonField(builder, "designer", "Jordan Reyes");
        jsonField(builder, "contact_email", "jordan.reyes@mail.example");
        jsonField(builder, "model", device.model);
        jsonField(builder, "manufacturer", device.manufacturer);
        jsonField(builder, "board", device.board);
        jsonField(builder, "hardware", device.hardware);
        jsonField(builder, "soc", device.soc);
        jsonField(builder, "soc_manufacturer", device.socManufacturer);
        jsonField(builder, "soc_model", device.socModel);
        jsonField(builder, "soc_serial_number", device.socSerial);
        jsonField(builder, "mac_address", device.macAddress);
        // The array is written by hand: a comma precedes every element but the first, and
        // jsonField's trailing comma above means none is needed before this key.
        builder.append("\"mac_addresses\":[");
        for (int index = 0; index < device.macAddresses.size(); index++) {
            if (index > 0) builder.append(',');
            quote(builder, device.macAddresses.get(index));
        }
        builder.append("],");
        jsonNumber(builder, "ram_bytes", device.ramBytes);
        jsonField(builder, "ram_display", DeviceData.formatBytes(device.ramBytes));
        jsonNumber(builder, "emmc_bytes", device.emmcBytes);
        jsonField(builder, "emmc_display", DeviceData.formatBytes(device.emmcBytes));
        jsonField(builder, "emmc_source", device.emmcSource);
        jsonField(builder, "android_version", device.androidVersion);
        jsonNumber(builder, "android_api", device.androidApi);
        jsonField(builder, "build_fingerprint", device.buildFingerprint);
        // These four values are inserted without quoting or escaping, so each must already be
        // valid JSON text; a plain string here would break the document.
        builder.append("\"video_capture\":").append(device.videoCapture.json).append(',');
        builder.append("\"hdmi_negotiation\":").append(device.hdmi.json).append(',');
        builder.append("\"device_access\":").append(device.access.json).append(',');
        builder.append("\"extended_inventory\":").append(device.extendedInventoryJson).append(',');
        builder.append("\"encoder_tests\":[");
        appendTestJson(builder, test30);
        builder.append(',');
        appendTestJson(builder, test60);
        // Closes the encoder array and opens the decoder array in one append. Both object writers
        // end with jsonLastField, so no stray comma is left before ] or }.
        builder.append("],\"decoder_tests\":[");
        appendDecoderJson(builder, decode1080p60);
        builder.append("]}");
        return builder.toString();
    }

    private String buildForm() {
        // LinkedHashMap keeps keys in insertion order, so the encoded body lists fields in the
        // order they are put here. Putting an existing key again would replace its value but keep
        // its first position.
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
        // Only the UTF-8 byte length of the inventory goes into a flat field; the inventory itself
        // reaches the server inside report_json.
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
        // Full JSON and text are sent here on top of the flat fields above, so much of the report
        // travels twice in different forms.
        fields.put("report_json", json);
        fields.put("report_text", text);
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // '&' goes only between pairs, never before the first, giving key1=value1&key2=value2.
            if (encoded.length() > 0) encoded.append('&');
            encoded.append(url(field.getKey())).append('=').append(url(field.getValue()));
        }
        String body = encoded.toString();
        // URLEncoder output is ASCII only, so this UTF-8 byte count equals the body's character
        // count. Going over the limit throws instead of returning a truncated body.
        if (body.getBytes(StandardCharsets.UTF_8).length > MAX_POST_BYTES) {
            throw new IllegalStateException("Encoded report exceeds 4 MiB payload limit");
        }
        return body;
    }

    /**
     * Flat form version of a decoder result. Booleans become yes/no and decimals keep three
     * places, so 59.94 fps becomes "59.940". input_bytes is in the JSON but is not among these
     * fields.
     */
    private static void addDecoderFields(Map<String, String> fields, String prefix, DecoderBenchmark.Result result) {
        fields.put(prefix + "_declared", result.declaredSupported ? "yes" : "no");
        fields.put(prefix + "_result", result.state);
        fields.put(prefix + "_codec", result.codec);
        fields.put(prefix + "_hardware", result.hardware ? "yes" : "no");
        fields.put(prefix + "_input_frames", Integer.toString(result.inputFrames));
        fields.put(prefix + "_decoded_frames", Integer.toString(result.decodedFrames));
        fields.put(prefix + "_rendered_images", Integer.toString(result.renderedImages));
        fields.put(prefix + "_delivered_fps", String.format(Locale.US, "%.3f", result.deliveredFps));
        fields.put(prefix + "_elapsed_seconds", String.format(Locale.US, "%.3f", result.elapsedSeconds));
        fields.put(prefix + "_error", result.error);
    }

    /**
     * Flat form version of an encoder result, keyed prefix_name such as h264_1080p30_encoded_mbps.
     * Locale.US keeps '.' as the decimal mark whatever the device locale is.
     */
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

    /**
     * Writes one encoder result as a JSON object. Every field but the last uses a comma-appending
     * helper, and error closes with jsonLastField so the object ends without a trailing comma.
     */
    private static void appendTestJson(StringBuilder builder, EncoderBenchmark.Result result) {
        builder.append('{');
        jsonField(builder, "mode", result.mode());
        jsonBoolean(builder, "declared_supported", result.declaredSupported);
        jsonBoolean(builder, "active_attempted", result.activeAttempted);
        jsonBoolean(builder, "passed", result.passed);
        jsonField(builder, "state", result.state);
        jsonField(builder, "codec", result.codec);
        jsonBoolean(builder, "hardware", result.hardware);
        jsonNumber(builder, "submitted_frames", result.submittedFrames);
        jsonNumber(builder, "encoded_frames", result.encodedFrames);
        jsonDecimal(builder, "elapsed_seconds", result.elapsedSeconds);
        jsonDecimal(builder, "delivered_fps", result.deliveredFps);
        jsonNumber(builder, "encoded_bytes", result.encodedBytes);
        jsonDecimal(builder, "encoded_mbps", result.encodedMbps);
        jsonLastField(builder, "error", result.error);
        builder.append('}');
    }

    private static void appendDecoderJson(StringBuilder builder, DecoderBenchmark.Result result) {
        builder.append('{');
        // The decoder mode is fixed text rather than taken from the result, unlike appendTestJson,
        // which asks result.mode().
        jsonField(builder, "mode", "1920x1080@60");
        jsonBoolean(builder, "declared_supported", result.declaredSupported);
        jsonBoolean(builder, "active_attempted", result.activeAttempted);
        jsonBoolean(builder, "passed", result.passed);
        jsonField(builder, "state", result.state);
        jsonField(builder, "codec", result.codec);
        jsonBoolean(builder, "hardware", result.hardware);
        jsonNumber(builder, "input_frames", result.inputFrames);
        jsonNumber(builder, "decoded_frames", result.decodedFrames);
        jsonNumber(builder, "rendered_images", result.renderedImages);
        jsonNumber(builder, "input_bytes", result.inputBytes);
        jsonDecimal(builder, "elapsed_seconds", result.elapsedSeconds);
        jsonDecimal(builder, "delivered_fps", result.deliveredFps);
        jsonLastField(builder, "error", result.error);
        builder.append('}');
    }

    /**
     * Emits "name":"value" including the trailing comma; the caller must finish each object or
     * array with something that adds no comma.
     */
    private static void jsonField(StringBuilder builder, String name, String value) {
        quote(builder, name); builder.append(':'); quote(builder, value); builder.append(',');
    }

    private static void jsonLastField(StringBuilder builder, String name, String value) {
        quote(builder, name); builder.append(':'); quote(builder, value);
    }

    /**
     * Writes the value unquoted; int counts widen to long, so one helper covers both.
     */
    private static void jsonNumber(StringBuilder builder, String name, long value) {
        quote(builder, name); builder.append(':').append(value).append(',');
    }

    private static void jsonDecimal(StringBuilder builder, String name, double value) {
        // Six fixed decimal places with Locale.US, so 2.5 is written as 2.500000 and a locale with
        // comma decimals cannot swap in a comma.
        quote(builder, name); builder.append(':').append(String.format(Locale.US, "%.6f", value)).append(',');
    }

    private static void jsonBoolean(StringBuilder builder, String name, boolean value) {
        quote(builder, name); builder.append(':').append(value).append(',');
    }

    /**
     * Writes the value as a JSON string literal; null is written as "" rather than as JSON null,
     * so absent values look empty.
     */
    private static void quote(StringBuilder builder, String value) {
        builder.append('"');
        String text = value == null ? "" : value;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            switch (character) {
                case '"': builder.append("\\\""); break;
                case '\\': builder.append("\\\\"); break;
                case '\b': builder.append("\\b"); break;
                case '\f': builder.append("\\f"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                default:
                    if (character < 0x20) builder.append(String.format(Locale.US, "\\u%04x", (int) character));
                    else builder.append(character);
                    break;
            }
        }
        builder.append('"');
    }

    /**
     * Form-encodes with UTF-8, turning spaces into + and other reserved or non-ASCII bytes into
     * %XX, so "a b&c" becomes "a+b%26c". null becomes an empty value.
     */
    private static String url(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new AssertionError(impossible);
        }
    }
}
