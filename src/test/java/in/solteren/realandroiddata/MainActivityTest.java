/*
 * Runs the whole app under Robolectric: the setUp device, the python portal process, then
 * MainActivity until Upload is enabled. It checks that the report contains every section and that
 * the three status lines say PASS, then taps Upload and expects the portal's result id. The portal
 * is stopped in finally even when an assertion fails.
 */
package in.solteren.realandroiddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheReportAndUploadShowsTheResultId() throws Exception {
        StandInDevice.setUp();
        Process portal = StandInDevice.startPortal();
        try {
            MainActivity activity = StandInDevice.startApp();
            String report = StandInDevice.shown(activity, R.id.report);
            // Each of these headings must appear somewhere in the shown report text.
            for (String section : new String[] {"REAL ANDROID DATA REPORT", "VIDEO CAPTURE POINTS",
                    "HDMI OUTPUT / EDID NEGOTIATION", "USB TETHERING / ADB ACCESS",
                    "Mode: 1920x1080@30", "Mode: 1920x1080@60", "H.264 DECODER TEST"}) {
                assertTrue(section, report.contains(section));
            }
            // The status has one line per test, in the order encoder 30, encoder 60, decoder.
            assertEquals("Encoder 1920x1080@30: PASS", firstWords(activity, 0));
            assertEquals("Encoder 1920x1080@60: PASS", firstWords(activity, 1));
            assertEquals("Decoder 1920x1080@60: PASS", firstWords(activity, 2));

            StandInDevice.tapUpload(activity);
            // A freshly started portal gives its first accepted report the id 1.
            assertEquals("Uploaded · result id 1", StandInDevice.shown(activity, R.id.status));
        } finally {
            StandInDevice.stopPortal(portal);
        }
    }

    /**
     * Returns the part of the given status line before its first " · ".
     */
    private static String firstWords(MainActivity activity, int line) {
        return StandInDevice.shown(activity, R.id.status).split("\n")[line].split(" · ")[0];
    }
}
