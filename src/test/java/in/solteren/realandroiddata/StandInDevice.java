/*
 * Registers a TV-box-like device through Robolectric shadows. The codecs and their processing go
 * in through ShadowMediaCodecList and ShadowMediaCodec, the sample track through
 * ShadowMediaExtractor, and the camera and USB video device through the camera and USB shadows;
 * setUp calls every adder and also sets memory, features and an HDMI display. The app's work runs
 * on its own threads and posts back to the main looper, and Robolectric runs those posts only when
 * the test idles the looper. That is why startApp and tapUpload poll through waitFor, and why
 * startPortal must run before any upload.
 */
package in.solteren.realandroiddata;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.FeatureInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the TV box that the app inventories and tests, which Robolectric lacks: a hardware
 * AVC encoder and decoder, the decoder sample's track, one external camera with a USB Video Class
 * device, and an HDMI display, all through Robolectric's own shadows. It also starts the report
 * portal's stand-in from stubs/ and waits for the app's background work.
 */
final class StandInDevice {
    /**
     * Tests use these names to register a codec and to override its processing.
     */
    static final String ENCODER = "c2.vendor.avc.encoder";
    static final String DECODER = "c2.vendor.avc.decoder";
    /**
     * The data source key that every asset file descriptor is mapped to.
     */
    private static final String SAMPLE = "decoder_1080p60.mp4";
    /**
     * Input and output buffer size for the decoder. The track holds 300 times this, which the
     * decoder test counts as 300 input frames.
     */
    private static final int SAMPLE_BYTES = 1024;
    private static final int PRIVATE_FORMAT = 0x22;

    private StandInDevice() {}

    /**
     * Adds everything a full report needs; single tests may call just the adders they need.
     */
    static void setUp() {
        addCodec(ENCODER, true);
        addCodec(DECODER, false);
        addSampleTrack();
        addCamera();
        addUvcDevice();
        // Adds a second display, 1920x1080 dp, named HDMI.
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp", "HDMI");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2 GiB of total memory, which DeviceDataTest expects to read back.
        memory.totalMem = 2L * 1024 * 1024 * 1024;
        shadowOf(context().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // The order matters: ReportTest expects leanback at index 0.
        for (String name : new String[] {"android.software.leanback", "android.hardware.usb.host"}) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            shadowOf(context().getPackageManager()).addSystemAvailableFeature(feature);
        }
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers one vendor, hardware-accelerated AVC codec with High profile at level 5.2 and both
     * flexible YUV and Surface color formats, then attaches its processing.
     */
    static void addCodec(String name, boolean encoder) {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name).setIsEncoder(encoder).setIsVendor(true)
                .setIsSoftwareOnly(false).setIsHardwareAccelerated(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setIsEncoder(encoder)
                        .setProfileLevels(new CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible,
                                CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        // The input buffer fits exactly one 1080p frame of 3,110,400 bytes, which comes out as
        // 31,104 bytes and fits in the 64 KiB output buffer.
        if (encoder) {
            // Each raw frame in gives a "compressed" frame of a hundredth of its size out.
            ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(
                    1920 * 1080 * 3 / 2, 64 * 1024,
                    (in, out) -> out.put(new byte[in.remaining() / 100])));
        } else {
            // The decoder copies samples through and draws a frame, using buffers of the sample
            // size.
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(
                    SAMPLE_BYTES, SAMPLE_BYTES, new DrawingDecoder()));
        }
    }

    /** Draws one picture on the configured Surface for each sample, as a real decoder renders. */
    private static final class DrawingDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * Null when the codec is configured without a Surface; nothing is drawn then.
         */
        private Surface surface;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            this.surface = surface;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // An empty input, such as an end-of-stream buffer, produces no output and draws
            // nothing.
            if (!in.hasRemaining()) return;
            out.put(in);
            // Each lock and post on the Surface shows up as one rendered image.
            if (surface != null) surface.unlockCanvasAndPost(surface.lockCanvas(null));
        }
    }

    /** The app opens its own fd of the asset, so every fd is mapped to the sample's key. */
    static void addSampleTrack() {
        // Every descriptor and offset maps to the same key, so the track below is found whatever
        // file descriptor the app opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> SAMPLE);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(SAMPLE),
                MediaFormat.createVideoFormat("video/avc", 1920, 1080), new byte[300 * SAMPLE_BYTES]);
    }

    static void addCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        // External facing together with the external hardware level is what the capture inventory
        // classifies; with a matching USB video device the camera becomes "uvc".
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 60)});
        StreamConfigurationMap map = StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(3840, 2160))
                .addOutputSize(new Size(1920, 1080))
                .addOutputSize(new Size(1280, 720))
                .build();
        // The builder sets no frame durations: 2160p gets 30 fps, 1080p and 720p 60 fps.
        ReflectionHelpers.setField(map, "mMinFrameDurations", new StreamConfigurationDuration[] {
                new StreamConfigurationDuration(PRIVATE_FORMAT, 3840, 2160, 33_333_333L),
                new StreamConfigurationDuration(PRIVATE_FORMAT, 1920, 1080, 16_666_667L),
                new StreamConfigurationDuration(PRIVATE_FORMAT, 1280, 720, 16_666_667L)});
        // Stores the map with its frame durations filled in.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        // Registers the camera under id "0".
        shadowOf(context().getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /** A webcam: a video control interface and a video streaming interface with one endpoint. */
    static void addUvcDevice() {
        // USB class 14 is video; subclass 1 is video control and subclass 2 is video streaming.
        UsbInterface control = new UsbInterface(0, 0, "Video Control", 14, 1, 0);
        control.setEndpoints(new UsbEndpoint[0]);
        UsbInterface streaming = new UsbInterface(1, 0, "Video Streaming", 14, 2, 0);
        streaming.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_ISOC, 3072, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "UVC", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[] {control, streaming});
        // Vendor 0x1234 and product 0x5678 appear in the capture text as "1234:5678".
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678,
                0xef, 2, 1, "Stand-in", "UVC Camera", "1.00",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        // The second argument also gives the app permission for the device.
        shadowOf(context().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    /** Starts stubs/report_portal.py and waits for its first line; its output goes on to stdout. */
    static Process startPortal() throws Exception {
        // stderr is merged into stdout so a single reader sees every line; the script path is
        // relative to the working directory.
        Process portal = new ProcessBuilder("python3", "stubs/report_portal.py")
                .redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(portal.getInputStream()));
        // Blocks until the process prints its first line. A process that exits first yields null
        // and fails the start.
        String first = output.readLine();
        if (first == null || !first.contains("listening")) {
            portal.destroy();
            throw new IllegalStateException("Portal stand-in did not start: " + first);
        }
        // Keeps draining the output so a full pipe cannot block the portal; as a daemon thread it
        // does not keep the JVM alive.
        Thread echo = new Thread(() -> output.lines().forEach(System.out::println));
        echo.setDaemon(true);
        echo.start();
        return portal;
    }

    static void stopPortal(Process portal) throws InterruptedException {
        // Waiting for the process to end makes sure the next test's portal does not run while this
        // one is still shutting down.
        portal.destroy();
        portal.waitFor();
    }

    /** Builds MainActivity and waits until its background work is done and Upload is on. */
    static MainActivity startApp() throws InterruptedException {
        // setup() runs the activity through create, start and resume, and onCreate starts the
        // collect thread.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button upload = activity.findViewById(R.id.upload);
        // Upload is enabled only by the runnable that collect posts at the end.
        waitFor(upload::isEnabled);
        return activity;
    }

    /** Taps Upload and waits until the upload has ended and Upload is on again. */
    static void tapUpload(MainActivity activity) throws InterruptedException {
        Button upload = activity.findViewById(R.id.upload);
        // The click disables the button at once, so the wait ends only when the upload thread's
        // posted runnable turns it back on.
        upload.performClick();
        waitFor(upload::isEnabled);
    }

    static String shown(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until done holds, for at most 60 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The looper is idled and the condition checked at least once, even if the 60 s deadline
        // has already passed. The 20 ms sleep gives the app's worker threads time to post.
        long deadline = System.nanoTime() + 60_000_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.nanoTime() < deadline);
        throw new AssertionError("Timed out waiting for the app");
    }
}
