/*
 * Runs one hardware H.264 encode test and returns its outcome as a Result, and it never throws.
 * run asks DecoderBenchmark for an encoder candidate, then configures and starts a MediaCodec. It
 * then loops: it queues the same frame until fps * seconds frames are in, follows them with an
 * end-of-stream buffer, and drains output on every pass until end of stream or a deadline. The
 * counters collected along the way become the rate, bitrate and pass verdict. In the finally block
 * the codec is stopped and released. The Result's state string moves from WAITING to UNSUPPORTED,
 * or to TESTING and then PASS, FAIL, CANCELLED or ERROR.
 */
package in.solteren.realandroiddata;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/**
 * Feeds one prepared YUV 4:2:0 frame, fps * seconds times, to the best hardware H.264 encoder
 * through ByteBuffers, and reports the encoded frame count, delivered rate and stream bitrate.
 */
final class EncoderBenchmark {
    /**
     * MediaCodec's MIME type for H.264/AVC, used both for the format and, through the candidate
     * search, for the codec choice.
     */
    private static final String MIME = "video/avc";

    private EncoderBenchmark() {
    }

    /**
     * Called on the thread that calls run, not the UI thread, so a listener that touches views
     * must post to the UI thread itself, as MainActivity's showStatus does.
     */
    interface ProgressListener {
        void onProgress(int encodedFrames, int expectedFrames);
    }

    /**
     * Mutable record filled in by run or by the two factories; only the mode fields are fixed at
     * construction.
     */
    static final class Result {
        final int width;
        final int height;
        final int fps;
        boolean activeAttempted;
        boolean declaredSupported;
        boolean hardware;
        boolean passed;
        /**
         * The state stays WAITING only for a Result made directly with the constructor and never
         * passed to run.
         */
        String state = "WAITING";
        String codec = "Unavailable";
        /**
         * An empty error means no message; summary and details both test isEmpty, so this must
         * never be null.
         */
        String error = "";
        int submittedFrames;
        int encodedFrames;
        long encodedBytes;
        double elapsedSeconds;
        double deliveredFps;
        double encodedMbps;

        Result(int width, int height, int fps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }

        /**
         * Both factory results mark an attempted test, unlike the default WAITING result.
         */
        static Result timedOut(int width, int height, int fps, String message) {
            Result result = new Result(width, height, fps);
            result.state = "TIMED_OUT";
            result.activeAttempted = true;
            result.error = message;
            return result;
        }

        static Result failed(int width, int height, int fps, String message) {
            Result result = new Result(width, height, fps);
            result.state = "ERROR";
            result.activeAttempted = true;
            result.error = message;
            return result;
        }

        /**
         * For example 1920, 1080 and 60 give "1920x1080@60", the mode string that appears in the
         * report.
         */
        String mode() {
            return width + "x" + height + "@" + fps;
        }

        String summary() {
            if (passed) {
                // A pass means every frame was submitted, so submittedFrames is the expected count.
                return String.format(Locale.US, "PASS · %.2f fps · %d/%d frames",
                        deliveredFps, encodedFrames, submittedFrames);
            }
            if ("UNSUPPORTED".equals(state)) {
                return "UNSUPPORTED · no hardware H.264 encoder";
            }
            // An empty error string shows the state alone.
            return error.isEmpty() ? state : state + " · " + error;
        }

        /**
         * The last line is blank when there is no error, so the text then ends with a newline.
         */
        String details() {
            return String.format(Locale.US,
                    "H.264 ENCODER TEST\n" +
                            "Mode: %s\n" +
                            "Declared support: %s\n" +
                            "Active test: %s\n" +
                            "Codec: %s\n" +
                            "Hardware encoder: %s\n" +
                            "Submitted/encoded: %d/%d\n" +
                            "Elapsed: %.3f s\n" +
                            "Delivered: %.2f fps\n" +
                            "Encoded: %d bytes · %.3f Mbps\n" +
                            "%s",
                    mode(),
                    declaredSupported ? "YES" : "NO",
                    state,
                    codec,
                    hardware ? "YES" : "NO",
                    submittedFrames,
                    encodedFrames,
                    elapsedSeconds,
                    deliveredFps,
                    encodedBytes,
                    encodedMbps,
                    error.isEmpty() ? "" : "Error: " + error);
        }
    }

    /**
     * fps must be positive, because it divides the presentation time and the bitrate. Every
     * failure, including an interrupt, ends up in the returned Result and is never thrown.
     */
    static Result run(int width, int height, int fps, int seconds, ProgressListener listener) {
        Result result = new Result(width, height, fps);
        // For example, 60 fps for 5 s gives 300 frames to submit, and 30 fps for 5 s gives 150.
        int expectedFrames = fps * seconds;
        MediaCodec codec = null;
        // Zero means the timed loop never started; the finally block uses this to decide whether
        // to fill in the elapsed time.
        long startNanos = 0L;

        try {
            // When no candidate exists, the result returns with activeAttempted still false.
            DecoderBenchmark.Candidate candidate =
                    DecoderBenchmark.findBestHardwareCodec(true, width, height, fps);
            if (candidate == null) {
                result.state = "UNSUPPORTED";
                result.error = "No hardware H.264 encoder is exposed";
                return result;
            }
            result.codec = candidate.info.getName();
            result.hardware = candidate.hardware;
            result.declaredSupported = candidate.declared;
            // activeAttempted becomes true only once a candidate exists, which separates "not
            // supported" from "tried and failed".
            result.activeAttempted = true;
            result.state = "TESTING";

            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            // Flexible YUV 4:2:0 matches the frame below: a full luma plane plus two quarter-size
            // chroma planes, width * height * 3 / 2 bytes.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // A tenth of a bit per pixel and frame: about 6.2 Mbps at 1920x1080@30, 12.4 at @60.
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * fps / 10);
            // A key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createByCodecName(result.codec);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            // One mid-grey frame is queued again and again; the content does not matter here.
            byte[] frame = new byte[width * height * 3 / 2];
            Arrays.fill(frame, (byte) 128);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The clock starts after configure and start, so setup time does not count against the
            // delivered frame rate.
            startNanos = System.nanoTime();
            // The run has its length plus 5 s, inside BoundedProbe's length plus 10 s.
            long deadline = startNanos + (seconds + 5) * 1_000_000_000L;
            boolean inputDone = false;
            boolean outputDone = false;

            // Running out of time leaves the loop quietly with outputDone false; the code after
            // the loop reports that as FAIL with its own message.
            while (!outputDone && System.nanoTime() < deadline) {
                // Checked once per pass; the InterruptedException is caught below and becomes
                // CANCELLED.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Test interrupted");
                }

                if (!inputDone) {
                    // Input and output each wait at most 10 ms, so one pass takes about 20 ms at
                    // worst when the codec has nothing ready.
                    int index = codec.dequeueInputBuffer(10_000L);
                    if (index >= 0) {
                        ByteBuffer input = codec.getInputBuffer(index);
                        if (input == null) {
                            throw new IllegalStateException("Null encoder input");
                        }
                        // The end-of-stream buffer goes only into the first free buffer after all
                        // frames are in; with 300 expected frames, the 301st buffer dequeued
                        // carries it with size 0.
                        if (result.submittedFrames >= expectedFrames) {
                            codec.queueInputBuffer(index, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            input.clear();
                            // Throws if the codec's input buffer is smaller than the frame
                            // (3,110,400 bytes at 1080p), and the catch below turns that into
                            // ERROR.
                            input.put(frame);
                            // Presentation time is in microseconds: frame 30 at 30 fps is at
                            // 1,000,000 µs. The long constant keeps the product from overflowing
                            // int.
                            long time = result.submittedFrames * 1_000_000L / fps;
                            codec.queueInputBuffer(index, 0, frame.length, time, 0);
                            result.submittedFrames++;
                        }
                    }
                }

                // Output is drained on every pass, even while input is still going, so a full
                // output queue cannot stall the encoder; negative return codes such as try-again
                // are ignored.
                int output = codec.dequeueOutputBuffer(info, 10_000L);
                if (output >= 0) {
                    // Codec-config buffers (SPS/PPS) and empty buffers carry no picture.
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (!config && info.size > 0) {
                        result.encodedFrames++;
                        result.encodedBytes += info.size;
                        // Progress is reported on every 12th encoded frame and on the last
                        // expected one. With 150 expected that is 12, 24, …, 144 and then 150,
                        // which makes 13 calls.
                        if (listener != null && (result.encodedFrames % 12 == 0
                                || result.encodedFrames == expectedFrames)) {
                            listener.onProgress(result.encodedFrames, expectedFrames);
                        }
                    }
                    // Each buffer is handed back before its end-of-stream flag is read; a final
                    // buffer that has data still counts as a frame.
                    codec.releaseOutputBuffer(output, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }

            result.elapsedSeconds = (System.nanoTime() - startNanos) / 1_000_000_000.0;
            // The 1 ms floor prevents a division by zero. For example, 300 frames in 4.8 s gives
            // 62.5 fps.
            result.deliveredFps = result.encodedFrames / Math.max(0.001, result.elapsedSeconds);
            // The stream's bitrate over its media duration, encodedFrames / fps seconds.
            result.encodedMbps = result.encodedFrames == 0 ? 0.0
                    : result.encodedBytes * 8 / 1e6 / ((double) result.encodedFrames / fps);
            // A pass needs three things: end of stream, at least floor(95%) of the frames, and 90%
            // of the rate. At 1080p60 for 5 s that means 285 of 300 frames and 54 fps.
            result.passed = outputDone
                    && result.encodedFrames >= Math.floor(expectedFrames * 0.95)
                    && result.deliveredFps >= fps * 0.90;
            result.state = result.passed ? "PASS" : "FAIL";
            // A timeout message takes priority over the threshold message, and a pass leaves error
            // empty.
            if (!outputDone) {
                result.error = "Encoder did not reach end of stream within " + (seconds + 5) + " s";
            } else if (!result.passed) {
                result.error = "Encoded frame count/rate below threshold";
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag so the caller can still see the cancellation.
            Thread.currentThread().interrupt();
            result.state = "CANCELLED";
            result.error = "Test interrupted";
        } catch (Throwable error) {
            result.state = "ERROR";
            result.error = DecoderBenchmark.safeError(error);
        } finally {
            // Elapsed time is still zero when an exception came after the clock started, so it is
            // measured here from the same start.
            if (startNanos != 0L && result.elapsedSeconds == 0.0) {
                result.elapsedSeconds = (System.nanoTime() - startNanos) / 1_000_000_000.0;
            }
            // stop and release are guarded separately, so a failing stop does not prevent the
            // release.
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
        }
        return result;
    }
}
