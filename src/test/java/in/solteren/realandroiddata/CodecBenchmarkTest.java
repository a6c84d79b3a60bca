/*
 * Tests the encoder and decoder benchmarks against codecs registered in Robolectric's
 * ShadowMediaCodecList and ShadowMediaCodec. Each test sets up only what it needs: a working
 * hardware encoder, one that drops every other frame, a software-only encoder, and a decoder with
 * and without its sample track. Most tests go through BoundedProbe; one calls EncoderBenchmark.run
 * directly.
 */
package in.solteren.realandroiddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class CodecBenchmarkTest {
    @Test
    public void encoderPassesWithEveryFrameEncoded() {
        // Registers the hardware encoder whose output is a hundredth of each input frame.
        StandInDevice.addCodec(StandInDevice.ENCODER, true);
        int[] progress = new int[2];
        // 60 fps for 5 s means 300 frames are expected.
        EncoderBenchmark.Result result = BoundedProbe.encoder(1920, 1080, 60, 5,
                (frames, expected) -> { progress[0] = frames; progress[1] = expected; });
        assertEquals("PASS", result.state);
        assertEquals(300, result.submittedFrames);
        assertEquals(300, result.encodedFrames);
        assertTrue(result.encodedBytes > 0);
        // The last progress call is at 300, because 300 is both a multiple of 12 and the expected
        // count.
        assertEquals(300, progress[0]);
        assertEquals(300, progress[1]);
        assertTrue(result.summary().startsWith("PASS · "));
        assertTrue(result.summary().endsWith(" fps · 300/300 frames"));
    }

    @Test
    public void encoderThatDropsFramesFails() {
        StandInDevice.addCodec(StandInDevice.ENCODER, true);
        // Every other frame comes out empty.
        boolean[] odd = new boolean[1];
        // Replaces the processing for the same codec name: odd toggles on each input that has
        // data, so only every other one produces a byte, and the empty outputs are not counted.
        ShadowMediaCodec.addEncoder(StandInDevice.ENCODER, new ShadowMediaCodec.CodecConfig(
                1920 * 1080 * 3 / 2, 1024, (in, out) -> {
                    if (in.hasRemaining() && (odd[0] = !odd[0])) out.put((byte) 1);
                }));
        // Calls run directly with a null listener, which run accepts.
        EncoderBenchmark.Result result = EncoderBenchmark.run(1920, 1080, 30, 5, null);
        assertEquals("FAIL", result.state);
        // 75 of 150 frames is below floor(142.5) = 142, so the count threshold fails.
        assertEquals(75, result.encodedFrames);
        assertEquals("FAIL · Encoded frame count/rate below threshold", result.summary());
    }

    @Test
    public void softwareOnlyEncoderIsUnsupported() {
        // The only AVC encoder registered is software-only, so no hardware candidate is found and
        // the run stops before it is marked as attempted.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.avc.encoder").setIsEncoder(true).setIsSoftwareOnly(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setIsEncoder(true)
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());
        EncoderBenchmark.Result result = BoundedProbe.encoder(1920, 1080, 30, 5, null);
        assertEquals("UNSUPPORTED", result.state);
        assertFalse(result.activeAttempted);
        assertEquals("UNSUPPORTED · no hardware H.264 encoder", result.summary());
    }

    @Test
    public void decoderPassesOnTheBundledSample() {
        // The decoder configuration renders on its Surface, and the sample track holds 300
        // samples.
        StandInDevice.addCodec(StandInDevice.DECODER, false);
        StandInDevice.addSampleTrack();
        DecoderBenchmark.Result result =
                BoundedProbe.decoder1080p60(StandInDevice.context(), null);
        assertEquals("PASS", result.state);
        assertEquals(300, result.inputFrames);
        assertEquals(300, result.decodedFrames);
        assertTrue(result.renderedImages > 0);
    }

    @Test
    public void decoderWithoutHardwareIsUnsupported() {
        // A sample track with no decoder registered.
        StandInDevice.addSampleTrack();
        DecoderBenchmark.Result result =
                BoundedProbe.decoder1080p60(StandInDevice.context(), null);
        assertEquals("UNSUPPORTED", result.state);
        assertEquals("UNSUPPORTED · no hardware H.264 decoder", result.summary());
    }

    @Test
    public void sampleWithoutVideoTrackIsAnError() {
        // A decoder with no sample track. The message is checked with endsWith because it may
        // arrive with a prefix.
        StandInDevice.addCodec(StandInDevice.DECODER, false);
        DecoderBenchmark.Result result =
                BoundedProbe.decoder1080p60(StandInDevice.context(), null);
        assertEquals("ERROR", result.state);
        assertTrue(result.error, result.error.endsWith("Bundled sample has no video track"));
    }
}
