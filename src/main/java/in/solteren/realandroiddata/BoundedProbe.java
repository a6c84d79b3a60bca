/*
 * Runs each hardware or inventory probe on its own short-lived thread under a fixed deadline, so a
 * stalled codec or camera call cannot block the caller forever. Each public method passes its work
 * to run, then turns a timeout or thrown exception into that probe's own failure result instead of
 * propagating it. The extended inventory returns JSON text, so its failures are built as JSON
 * strings with an escaped error message.
 */
package in.solteren.realandroiddata;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;

final class BoundedProbe {
    private BoundedProbe() {}

    static EncoderBenchmark.Result encoder(int width, int height, int fps, int seconds,
                                           EncoderBenchmark.ProgressListener listener) {
        try {
            // The deadline grows with the benchmark length: a 5 s encode gets 15 s before it is
            // reported as timed out.
            return run(() -> EncoderBenchmark.run(width, height, fps, seconds, listener),
                    seconds + 10L, "encoder-" + width + "x" + height + "-" + fps);
        } catch (TimeoutException ignored) {
            return EncoderBenchmark.Result.timedOut(width, height, fps,
                    "Hardware codec did not return before the " + (seconds + 10) + " s deadline");
        } catch (Exception failure) {
            return EncoderBenchmark.Result.failed(width, height, fps, safeError(failure));
        }
    }

    static DecoderBenchmark.Result decoder1080p60(Context context,
                                                  DecoderBenchmark.ProgressListener listener) {
        try {
            return run(() -> DecoderBenchmark.run1080p60(context, listener),
                    20L, "decoder-1920x1080-60");
        } catch (TimeoutException ignored) {
            return DecoderBenchmark.Result.timedOut(
                    "Hardware decoder did not return before the 20 s deadline");
        } catch (Exception failure) {
            return DecoderBenchmark.Result.failed(safeError(failure));
        }
    }

    static VideoCaptureInventory.Result capture(Context context) {
        try {
            return run(() -> VideoCaptureInventory.collect(context), 15L, "camera-inventory");
        } catch (TimeoutException ignored) {
            return VideoCaptureInventory.Result.failure("TIMED_OUT",
                    "Camera/UVC inventory exceeded the 15 s deadline");
        } catch (Exception failure) {
            return VideoCaptureInventory.Result.failure("ERROR", safeError(failure));
        }
    }

    static String extendedInventory(Context context, JSONArray cameras) {
        try {
            return run(() -> ExtendedInventory.collect(context, cameras), 25L,
                    "extended-inventory");
        } catch (TimeoutException ignored) {
            // The fixed text needs no escaping, unlike the exception message in the error case
            // below, which goes through jsonEscape.
            return "{\"inventory_schema\":2,\"state\":\"TIMED_OUT\","
                    + "\"error\":\"Extended inventory exceeded the 25 s deadline\"}";
        } catch (Exception failure) {
            return "{\"inventory_schema\":2,\"state\":\"ERROR\",\"error\":\""
                    + jsonEscape(safeError(failure)) + "\"}";
        }
    }

    /**
     * A new executor is created per call, so probes never queue behind each other, and the work's
     * own exception is rethrown unchanged.
     */
    private static <T> T run(Callable<T> work, long timeoutSeconds,
                             String name) throws Exception {
        // A daemon thread keeps a probe that never finishes from holding the process open.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "real-data-" + name);
            thread.setDaemon(true);
            return thread;
        });
        Future<T> future = executor.submit(work);
        try {
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException timeout) {
            // Cancelling only interrupts the worker; a probe that ignores interrupts keeps running
            // in the background after the timeout is thrown.
            future.cancel(true);
            throw timeout;
        } catch (ExecutionException execution) {
            // Unwrapping lets callers catch the probe's real exception, with its class name kept
            // for safeError; checked exceptions pass through as they are and other throwables are
            // wrapped.
            Throwable cause = execution.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } finally {
            // Runs on success, timeout and failure alike, so no executor is left behind by any
            // call.
            executor.shutdownNow();
        }
    }

    private static String safeError(Throwable throwable) {
        String message = throwable.getMessage();
        // Gives a one-line message: an IOException with message "bad\nread" becomes "IOException:
        // bad read", and one with a null or blank message becomes just "IOException".
        return throwable.getClass().getSimpleName()
                + (message == null || message.trim().isEmpty()
                        ? "" : ": " + message.replace('\n', ' ').trim());
    }

    /**
     * Backslashes must be escaped first, or the backslashes added for quotes and newlines would be
     * doubled. Any other control character, such as a tab, becomes a Unicode escape.
     */
    private static String jsonEscape(String value) {
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
        for (char control = 0; control < 0x20; control++) {
            escaped = escaped.replace(String.valueOf(control),
                    String.format("\\u%04x", (int) control));
        }
        return escaped;
    }
}
