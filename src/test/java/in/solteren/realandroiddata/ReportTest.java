/*
 * Tests ReportPayload and ReportUploader with a report built from the setUp device, a failed 30
 * fps encoder result, a 60 fps encoder result that was never run, and a default decoder result.
 * The tests check the JSON sections and the extended inventory contents, and that the form body
 * decodes back to its fields. They also check that an oversized report is refused and how the
 * upload result differs for acceptance, HTTP 400 and an unreachable portal.
 */
package in.solteren.realandroiddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * Calls setUp before collecting, so every test starts with the same device. The given text
     * becomes the 30 fps encoder's error.
     */
    private static ReportPayload payload(String encoderError) {
        StandInDevice.setUp();
        return new ReportPayload(DeviceData.collect(StandInDevice.context()),
                EncoderBenchmark.Result.failed(1920, 1080, 30, encoderError),
                new EncoderBenchmark.Result(1920, 1080, 60), new DecoderBenchmark.Result());
    }

    @Test
    public void reportJsonHoldsEverySection() throws Exception {
        JSONObject json = new JSONObject(payload("").json);
        for (String section : new String[] {"video_capture", "hdmi_negotiation", "device_access",
                "extended_inventory", "encoder_tests", "decoder_tests"}) {
            assertTrue(section, json.has(section));
        }
        // Index 1 of encoder_tests is the 60 fps result, which shows the array follows the
        // constructor's argument order.
        assertEquals("1920x1080@60", json.getJSONArray("encoder_tests").getJSONObject(1).getString("mode"));

        JSONObject extended = json.getJSONObject("extended_inventory");
        assertEquals(2, extended.getInt("inventory_schema"));
        assertEquals("OK", extended.getString("state"));
        // One camera was added in setUp.
        assertEquals(1, extended.getInt("camera2_points"));
        JSONArray codecs = extended.getJSONArray("media_codecs");
        // Only the two codecs from setUp are listed, in registration order, encoder first; both
        // are hardware AVC.
        assertEquals(2, codecs.length());
        for (int index = 0; index < codecs.length(); index++) {
            assertTrue(codecs.getJSONObject(index).getBoolean("hardware"));
            assertEquals("video/avc", codecs.getJSONObject(index).getJSONArray("types").getString(0));
        }
        assertEquals(StandInDevice.ENCODER, codecs.getJSONObject(0).getString("name"));
        // leanback is first because setUp adds it first.
        assertEquals("android.software.leanback", extended.getJSONArray("system_features").getString(0));
    }

    @Test
    public void formBodyDecodesToItsFields() throws Exception {
        // The quote and the & in the error check the URL encoding: splitting on & below works only
        // if an & inside a value is percent-encoded.
        ReportPayload payload = payload("Codec said: \"no\" & stopped");
        Map<String, String> fields = new HashMap<>();
        for (String field : payload.formBody.split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
        }
        assertEquals(payload.json, fields.get("report_json"));
        assertEquals(payload.text, fields.get("report_text"));
        // The field carries the state set by Result.failed.
        assertEquals("ERROR", fields.get("h264_1080p30_result"));
        assertEquals("Codec said: \"no\" & stopped", fields.get("h264_1080p30_error"));
        // The byte count is of the UTF-8 encoding, not the character count.
        assertEquals(Integer.toString(payload.device.extendedInventoryJson
                .getBytes(StandardCharsets.UTF_8).length), fields.get("extended_inventory_bytes"));
    }

    @Test
    public void reportOverFourMebibytesIsRefused() {
        try {
            // The error alone is MAX_POST_BYTES characters long, so the form body that carries it
            // is over the limit and the constructor throws.
            payload("x".repeat(ReportPayload.MAX_POST_BYTES));
            fail("a report over 4 MiB was built");
        } catch (IllegalStateException expected) {
            assertEquals("Encoded report exceeds 4 MiB payload limit", expected.getMessage());
        }
    }

    @Test
    public void uploadToThePortalStandIn() throws Exception {
        ReportPayload payload = payload("");
        Process portal = StandInDevice.startPortal();
        try {
            ReportUploader.Result accepted = ReportUploader.upload(payload);
            assertTrue(accepted.message, accepted.success);
            assertEquals("1", accepted.resultId);

            // Overwrites the final formBody with a body whose JSON cannot be parsed, and the
            // portal answers HTTP 400 with no result id.
            ReflectionHelpers.setField(payload, "formBody", "report_json=%7Bbroken");
            ReportUploader.Result refused = ReportUploader.upload(payload);
            assertFalse(refused.success);
            assertEquals("HTTP 400", refused.message);
            assertEquals("", refused.resultId);
        } finally {
            StandInDevice.stopPortal(portal);
        }
        // Once the portal has stopped, the connection fails before any HTTP exchange, so httpCode
        // is 0 and the message starts with the exception's name.
        ReportUploader.Result unreachable = ReportUploader.upload(payload);
        assertFalse(unreachable.success);
        assertEquals(0, unreachable.httpCode);
        assertTrue(unreachable.message, unreachable.message.startsWith("ConnectException"));
    }
}
