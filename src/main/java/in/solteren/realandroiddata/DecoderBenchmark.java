/*
 * Measures whether a hardware H.264 decoder can decode a bundled 1080p60 clip at full rate.
 * findBestHardwareCodec scans the codec list, keeps hardware AVC codecs of the requested direction
 * and scores them. run1080p60 feeds the asset's video track through the chosen codec into an
 * ImageReader surface. It counts queued samples and decoded output buffers, and a separate handler
 * thread counts the images that reach the reader. After the timed loop it derives elapsed time,
 * delivered rate and pass or fail, and a finally block releases the extractor, codec, reader,
 * thread and asset descriptor on every path.
 */
package in.solteren.realandroiddata;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Uses the APK's bundled 1920x1080 @ 60fps H.264 asset as input data.
 *
 * Decoded frames are sent to an ImageReader Surface and counted; the result reports
 * the observed frame counts and delivered rate.
 */
final class DecoderBenchmark {
    /**
     * Matched case-insensitively against each codec's supported types and also used to query that
     * codec's capabilities.
     */
    private static final String MIME = "video/avc";
    private static final String ASSET = "decoder_1080p60.mp4";
    private static final int WIDTH = 1920;
    private static final int HEIGHT = 1080;
    private static final int FPS = 60;
    /**
     * Used as the progress denominator, in the summary text and in the pass test, where floor(300
     * * 0.95) = 285 frames is the minimum.
     */
    private static final int EXPECTED_FRAMES = 300;

    private DecoderBenchmark() {
    }

    /**
     * Invoked synchronously on the thread running run1080p60, not on the image thread, so a slow
     * listener adds to the measured decode time.
     */
    interface ProgressListener {
        void onProgress(int decodedFrames, int expectedFrames);
    }

    /**
     * Filled in by run1080p60. The state goes from WAITING to UNSUPPORTED, or through TESTING to
     * PASS or FAIL, or ends as CANCELLED or ERROR when an exception stops the run.
     */
    static final class Result {
        boolean activeAttempted;
        boolean declaredSupported;
        boolean hardware;
        boolean passed;
        String state = "WAITING";
        String codec = "Unavailable";
        String error = "";
        int inputFrames;
        int decodedFrames;
        int renderedImages;
        long inputBytes;
        double elapsedSeconds;
        double deliveredFps;

        /**
         * Builds an attempted run in TIMED_OUT state carrying only the message; counts and timings
         * keep their zero defaults.
         */
        static Result timedOut(String message) {
            Result result = new Result();
            result.state = "TIMED_OUT";
            result.activeAttempted = true;
            result.error = message;
            return result;
        }

        /**
         * Same as timedOut but with ERROR state.
         */
        static Result failed(String message) {
            Result result = new Result();
            result.state = "ERROR";
            result.activeAttempted = true;
            result.error = message;
            return result;
        }

        /**
         * Checks passed first, then UNSUPPORTED, then falls back to the state with the error
         * appended when one is set; for example 300 frames at 58.3 fps reads "PASS · 58.30 fps ·
         * 300/300 frames".
         */
        String summary() {
            if (passed) {
                return String.format(Locale.US, "PASS · %.2f fps · %d/%d frames",
                        deliveredFps, decodedFrames, EXPECTED_FRAMES);
            }
            if ("UNSUPPORTED".equals(state)) {
                return "UNSUPPORTED · no hardware H.264 decoder";
            }
            return error.isEmpty() ? state : state + " · " + error;
        }

        /**
         * When error is empty the last format argument is blank, so the text ends with a trailing
         * newline.
         */
        String details() {
            return String.format(Locale.US,
                    "Mode: 1920x1080@60\n" +
                            "Declared support: %s\n" +
                            "Active test: %s\n" +
                            "Codec: %s\n" +
                            "Hardware decoder: %s\n" +
                            "Input/decoded/rendered: %d/%d/%d\n" +
                            "Elapsed: %.3f s\n" +
                            "Delivered: %.2f fps\n" +
                            "Input: %d bytes\n" +
                            "%s",
                    declaredSupported ? "YES" : "NO",
                    state,
                    codec,
                    hardware ? "YES" : "NO",
                    inputFrames,
                    decodedFrames,
                    renderedImages,
                    elapsedSeconds,
                    deliveredFps,
                    inputBytes,
                    error.isEmpty() ? "" : "Error: " + error);
        }
    }

    /**
     * Blocks the caller for up to about 13 s: 12 s of decoding plus up to 1 s waiting for images.
     * Exceptions from setup or decoding are caught and recorded in the returned result.
     */
    static Result run1080p60(Context context, ProgressListener listener) {
        Result result = new Result();
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        HandlerThread imageThread = null;
        ImageReader imageReader = null;
        AssetFileDescriptor afd = null;
        // Stays zero until decoding starts; the finally block uses this to tell whether a timing
        // exists to record.
        long startNanos = 0L;

        try {
            // Requests a decoder by passing false as the encoder flag. If no codec is found, the
            // early return still goes through the finally block, which releases the extractor.
            Candidate candidate = findBestHardwareCodec(false, WIDTH, HEIGHT, FPS);
            if (candidate == null) {
                result.state = "UNSUPPORTED";
                result.error = "No hardware H.264 decoder is exposed";
                return result;
            }
            result.codec = candidate.info.getName();
            result.hardware = candidate.hardware;
            result.declaredSupported = candidate.declared;
            result.activeAttempted = true;
            result.state = "TESTING";

            // openFd needs the asset stored uncompressed in the APK; the offset and length locate
            // the clip inside the package file.
            afd = context.getAssets().openFd(ASSET);
            extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            int trackIndex = findVideoTrack(extractor);
            if (trackIndex < 0) {
                throw new IllegalStateException("Bundled sample has no video track");
            }
            extractor.selectTrack(trackIndex);
            // Configuring the codec with the container's own track format gives it the stream's
            // dimensions and parameter data.
            MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
            // The listener lambda runs on the image thread and bumps a count that this thread reads
            // after the loop, so the count is atomic.
            final AtomicInteger rendered = new AtomicInteger();
            imageThread = new HandlerThread("real-data-decoder-images");
            imageThread.start();
            // Each image is closed as soon as it is counted, which frees slots among the six so
            // the decoder can keep producing frames.
            imageReader = ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.YUV_420_888, 6);
            // Registered with the image thread's handler, so callbacks never run on the decoding
            // thread.
            imageReader.setOnImageAvailableListener(reader -> {
                Image image = null;
                try {
                    image = reader.acquireNextImage();
                    if (image != null) {
                        rendered.incrementAndGet();
                    }
                } catch (RuntimeException ignored) {
                    // An image that cannot be acquired is simply not counted.
                } finally {
                    if (image != null) {
                        image.close();
                    }
                }
            }, new Handler(imageThread.getLooper()));

            codec = MediaCodec.createByCodecName(candidate.info.getName());
            // Because output goes to the reader's surface, frames are delivered by releasing
            // buffers with render set to true, not by reading their bytes.
            codec.configure(inputFormat, imageReader.getSurface(), null, 0);
            codec.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            startNanos = System.nanoTime();
            // A single 12 s budget covers the whole stream; the loop also ends as soon as an
            // end-of-stream output arrives.
            long deadline = startNanos + 12_000_000_000L;
            boolean inputDone = false;
            boolean outputDone = false;

            while (!outputDone && System.nanoTime() < deadline) {
                // Checked on each pass and rethrown as InterruptedException, which the CANCELLED
                // branch handles.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Test interrupted");
                }

                if (!inputDone) {
                    // The 10 ms timeouts on both dequeue calls bound each pass, so input feeding
                    // and output draining take turns without either blocking the other.
                    int index = codec.dequeueInputBuffer(10_000L);
                    if (index >= 0) {
                        ByteBuffer input = codec.getInputBuffer(index);
                        if (input == null) {
                            throw new IllegalStateException("Null decoder input");
                        }
                        input.clear();
                        int size = extractor.readSampleData(input, 0);
                        // readSampleData returns a negative size when samples run out. An empty
                        // buffer flagged end-of-stream tells the codec to flush, and inputDone
                        // stops further input dequeues.
                        if (size < 0) {
                            codec.queueInputBuffer(index, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // A negative sample time is clamped to zero before queuing.
                            long time = Math.max(0L, extractor.getSampleTime());
                            codec.queueInputBuffer(index, 0, size, time, 0);
                            result.inputFrames++;
                            result.inputBytes += size;
                            extractor.advance();
                        }
                    }
                }

                int output = codec.dequeueOutputBuffer(info, 10_000L);
                if (output >= 0) {
                    // Codec-config buffers carry setup data, not pictures, so they are never
                    // counted.
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    // Counting stops at the number of queued samples, so decodedFrames can never
                    // exceed inputFrames; any extra output is released without rendering.
                    boolean countableFrame = !config && result.decodedFrames < result.inputFrames;
                    if (countableFrame) {
                        result.decodedFrames++;
                        codec.releaseOutputBuffer(output, true);
                        // Fires at 12, 24 and so on up to 300; since 300 is a multiple of 12, a
                        // full run gives 25 callbacks.
                        if (listener != null && (result.decodedFrames % 12 == 0
                                || result.decodedFrames == EXPECTED_FRAMES)) {
                            listener.onProgress(result.decodedFrames, EXPECTED_FRAMES);
                        }
                    } else {
                        codec.releaseOutputBuffer(output, false);
                    }
                    // Tested after the buffer is released, because the end-of-stream flag can
                    // arrive on a buffer that also holds a frame.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }

            result.elapsedSeconds = (System.nanoTime() - startNanos) / 1_000_000_000.0;
            // The 1 ms floor avoids division by zero; for example, 300 frames in 5.0 s gives 60.00
            // fps.
            result.deliveredFps = result.decodedFrames / Math.max(0.001, result.elapsedSeconds);
            // Images released for rendering may still be on their way to the reader, so the image
            // thread gets up to 1 s, outside the timed run, to count them.
            long renderDeadline = System.nanoTime() + 1_000_000_000L;
            // Polls every 10 ms after the timing is taken, so this wait does not lower the
            // delivered rate.
            while (rendered.get() < result.decodedFrames && System.nanoTime() < renderDeadline) {
                Thread.sleep(10L);
            }
            result.renderedImages = rendered.get();
            // Passing needs end of stream, at least 285 decoded frames and at least 54.0 fps; the
            // rendered image count is reported but not tested.
            result.passed = outputDone
                    && result.decodedFrames >= Math.floor(EXPECTED_FRAMES * 0.95)
                    && result.deliveredFps >= FPS * 0.90;
            result.state = result.passed ? "PASS" : "FAIL";
            if (!outputDone) {
                result.error = "Decoder did not reach end of stream within 12 s";
            } else if (!result.passed) {
                result.error = "Decoded frame count/rate below threshold";
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag that the exception cleared, so the caller can still see
            // the cancellation.
            Thread.currentThread().interrupt();
            result.state = "CANCELLED";
            result.error = "Test interrupted";
        } catch (Throwable error) {
            result.state = "ERROR";
            result.error = safeError(error);
        } finally {
            // Fills in the elapsed time when an exception stopped the run after decoding began; on
            // a normal finish the value is already set.
            if (startNanos != 0L && result.elapsedSeconds == 0.0) {
                result.elapsedSeconds = (System.nanoTime() - startNanos) / 1_000_000_000.0;
            }
            try {
                // Each release is wrapped separately, so a failure in one step does not skip the
                // later ones.
                extractor.release();
            } catch (RuntimeException ignored) {
            }
            if (codec != null) {
                try {
                    codec.stop();
                } catch (RuntimeException ignored) {
                }
                try {
                    codec.release();
                } catch (RuntimeException ignored) {
                }
            }
            // Closed after the codec is released, so the codec is no longer writing to the
            // reader's surface.
            if (imageReader != null) {
                imageReader.close();
            }
            if (imageThread != null) {
                // quitSafely lets messages already due on the looper finish before the thread
                // stops.
                imageThread.quitSafely();
            }
            if (afd != null) {
                try {
                    afd.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Returns the first track whose MIME type starts with video/, or -1 when the file has none.
     */
    private static int findVideoTrack(MediaExtractor extractor) {
        for (int index = 0; index < extractor.getTrackCount(); index++) {
            String mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return index;
            }
        }
        return -1;
    }

    /**
     * In the shown code it is built only by findBestHardwareCodec, always with hardware set to
     * true.
     */
    static final class Candidate {
        final MediaCodecInfo info;
        final boolean hardware;
        final boolean declared;

        Candidate(MediaCodecInfo info, boolean hardware, boolean declared) {
            this.info = info;
            this.hardware = hardware;
            this.declared = declared;
        }
    }

    /**
     * Declared support for the size and rate adds 1000 points, so a codec declaring support beats
     * any codec that does not. The name tier of 10 to 90 decides between the rest, and on equal
     * scores the earlier codec in the list wins because the comparison is strict.
     */
    static Candidate findBestHardwareCodec(boolean encoder, int width, int height, int fps) {
        // ALL_CODECS lists every codec on the device, not only the regular playback set.
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        Candidate best = null;
        int bestScore = Integer.MIN_VALUE;
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (info.isEncoder() != encoder || !supportsAvc(info) || !isHardware(info)) {
                continue;
            }
            boolean declared = false;
            // If a capability query throws, declared stays false but the codec remains a
            // candidate.
            try {
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(MIME);
                MediaCodecInfo.VideoCapabilities video = caps.getVideoCapabilities();
                declared = video != null
                        && video.areSizeAndRateSupported(width, height, fps);
            } catch (RuntimeException ignored) {
            }
            int score = (declared ? 1000 : 0) + codecPreference(info.getName());
            if (score > bestScore) {
                bestScore = score;
                best = new Candidate(info, true, declared);
            }
        }
        return best;
    }

    private static boolean supportsAvc(MediaCodecInfo info) {
        for (String type : info.getSupportedTypes()) {
            if (MIME.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * From Android Q onward the platform's hardware and software-only flags decide; older releases
     * fall back to name prefixes and substrings.
     */
    static boolean isHardware(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated() && !info.isSoftwareOnly();
        }
        String name = info.getName().toLowerCase(Locale.US);
        return !(name.startsWith("omx.google.")
                || name.startsWith("c2.android.")
                || name.contains("software")
                || name.contains("sw.decoder"));
    }

    /**
     * Returns the tier of the first test that matches, checked in order from 90 down to the
     * default of 10.
     */
    private static int codecPreference(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.contains("allwinner") || lower.contains("cedar")
                || lower.contains("hivendor")) {
            return 90;
        }
        if (lower.contains("qcom") || lower.contains("exynos")
                || lower.contains("mediatek")) {
            return 80;
        }
        if (lower.startsWith("omx.") || lower.startsWith("c2.")) {
            return 50;
        }
        return 10;
    }

    /**
     * Produces the simple class name, plus the message with newlines flattened to spaces when it
     * is not blank; for example "IOException: read failed".
     */
    static String safeError(Throwable error) {
        String message = error.getMessage();
        return error.getClass().getSimpleName()
                + (message == null || message.trim().isEmpty() ? "" : ": " + message.replace('\n', ' ').trim());
    }
}
