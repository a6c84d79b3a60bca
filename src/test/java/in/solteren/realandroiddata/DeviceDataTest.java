/*
 * Checks what DeviceData.collect and the capture, HDMI and access inventories read from
 * Robolectric's shadows. It covers the Build identity fields, the model and SoC naming rules, byte
 * formatting, camera classification alongside a USB video device, the HDMI display mode, and the
 * adb setting. ShadowBuild values are reset between tests, so each test sets the ones it relies
 * on.
 */
package in.solteren.realandroiddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {
    @Test
    public void collectReadsTheBoxIdentity() {
        StandInDevice.setUp();
        // A model that does not start with the manufacturer gets the manufacturer in front of it:
        // "Foo" and "Box 4" become "Foo Box 4".
        ShadowBuild.setManufacturer("Foo");
        ShadowBuild.setModel("Box 4");
        // The SoC manufacturer and SoC model are joined with a space.
        ShadowBuild.setSystemOnChipManufacturer("Amlogic");
        ShadowBuild.setSystemOnChipModel("S905X4");
        ShadowBuild.setFingerprint("foo/box4/box4:15/AP3A/1:user/release-keys");
        DeviceData device = DeviceData.collect(StandInDevice.context());
        assertEquals("Foo Box 4", device.model);
        assertEquals("Amlogic S905X4", device.soc);
        // 2 GiB is the total memory set in StandInDevice.setUp.
        assertEquals(2L * 1024 * 1024 * 1024, device.ramBytes);
        assertEquals(35, device.androidApi);
        assertEquals("foo/box4/box4:15/AP3A/1:user/release-keys", device.buildFingerprint);
        // Only a positive storage size is required, since the host decides the actual value.
        assertTrue(device.emmcBytes > 0);
    }

    @Test
    public void modelAndSocRules() {
        ShadowBuild.setManufacturer("Foo");
        // The model already starts with the manufacturer, ignoring case, so it is kept as it is.
        ShadowBuild.setModel("foo Box 4");
        // No SoC manufacturer is set here, yet one is expected, so DeviceData derives it from the
        // other Build fields.
        ShadowBuild.setHardware("rk3328");
        ShadowBuild.setSystemOnChipModel("RK3328");
        DeviceData device = DeviceData.collect(StandInDevice.context());
        assertEquals("foo Box 4", device.model);
        assertEquals("Rockchip", device.socManufacturer);
        assertEquals("Rockchip RK3328", device.soc);

        // An SoC model that already starts with the manufacturer is not prefixed a second time.
        ShadowBuild.setSystemOnChipModel("Rockchip RK3328");
        assertEquals("Rockchip RK3328", DeviceData.collect(StandInDevice.context()).soc);

        assertEquals("Unavailable", DeviceData.formatBytes(0));
        // Zero bytes shows as "Unavailable". 8,000,000,000 bytes is 8.00 decimal GB and 8e9 /
        // 1,073,741,824 = 7.45 GiB.
        assertEquals("8.00 GB (7.45 GiB)", DeviceData.formatBytes(8_000_000_000L));
    }

    @Test
    public void captureCountsTheExternalCameraAsUvc() throws Exception {
        // setUp adds one external camera and one USB device with video interfaces, so the camera
        // is counted as UVC.
        StandInDevice.setUp();
        VideoCaptureInventory.Result capture = DeviceData.collect(StandInDevice.context()).videoCapture;
        JSONObject counts = capture.json.getJSONObject("counts");
        assertEquals(1, counts.getInt("camera2_uvc"));
        assertEquals(1, counts.getInt("uvc_usb_devices"));
        assertEquals("uvc", capture.cameras.getJSONObject(0).getString("classification"));
        JSONObject usb = capture.json.getJSONArray("uvc_usb_devices").getJSONObject(0);
        // Only one of the device's two video interfaces is a streaming interface; index 1 is that
        // one.
        assertEquals(1, usb.getInt("streaming_interface_count"));
        assertEquals("video_streaming",
                usb.getJSONArray("video_interfaces").getJSONObject(1).getString("role"));
        assertTrue(capture.summary, capture.summary.startsWith(
                "1 Camera2 (1 UVC, 0 non-UVC, 0 other) · 1 UVC USB · "));
        assertTrue(capture.text, capture.text.contains(
                "    30 fps: 3840×2160\n    60 fps: 1920×1080, 1280×720\n"));
        assertTrue(capture.text, capture.text.contains(
                "- usb:/dev/bus/usb/001/002 [uvc] 1234:5678 UVC Camera · streaming interfaces 1"));
    }

    @Test
    public void externalCameraWithoutUsbVideoIsUnknown() throws Exception {
        // Only the camera is added, with no USB video device, so the external camera cannot be
        // matched and counts as "other".
        StandInDevice.addCamera();
        // This goes through BoundedProbe.capture rather than DeviceData.collect.
        VideoCaptureInventory.Result capture = BoundedProbe.capture(StandInDevice.context());
        assertEquals("external_unknown", capture.cameras.getJSONObject(0).getString("classification"));
        assertEquals(1, capture.json.getJSONObject("counts").getInt("camera2_other"));
    }

    @Test
    public void hdmiDisplayShowsItsActiveMode() {
        StandInDevice.setUp();
        HdmiInventory.Result hdmi = DeviceData.collect(StandInDevice.context()).hdmi;
        assertTrue(hdmi.summary, hdmi.summary.startsWith("2 display(s) · "));
        // Two displays are reported: Robolectric's default display and the HDMI one added in
        // setUp, whose mode is 1920x1080 at 60 Hz.
        assertTrue(hdmi.details, hdmi.details.contains("External #1 · HDMI\nActive: 1920x1080@60.000\n"));
    }

    @Test
    public void accessFollowsAdbSetting() throws Exception {
        Settings.Global.putInt(StandInDevice.context().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        AccessInventory.Result enabled = AccessInventory.collect(StandInDevice.context());
        assertTrue(enabled.json.getBoolean("adb_enabled"));
        // No USB function advertises adb on this host, so neither setting gives a route.
        assertTrue(enabled.summary, enabled.summary.startsWith("USB ADB NO · TCP ADB NO · "));
        assertTrue(enabled.details.endsWith(
                "Access conclusion: No active USB/TCP ADB route is advertised by Android."));

        // With adb turned off, both the enabled flag and the TCP configuration flag are false.
        Settings.Global.putInt(StandInDevice.context().getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        AccessInventory.Result disabled = AccessInventory.collect(StandInDevice.context());
        assertFalse(disabled.json.getBoolean("adb_enabled"));
        assertFalse(disabled.json.getBoolean("tcp_adb_configured"));
    }
}
