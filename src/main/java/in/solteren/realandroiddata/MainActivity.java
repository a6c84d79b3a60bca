/*
 * Shows the report screen and keeps slow work off the main thread. onCreate starts collect on a
 * worker thread, which runs the device collection and the three benchmarks one after another, and
 * builds the ReportPayload. It then posts a single UI update that stores the payload, shows the
 * report and enables Upload. upload reads that payload on the UI thread and sends it on a second
 * worker thread. The button is re-enabled when the upload finishes, whatever its result.
 */
package in.solteren.realandroiddata;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

/**
 * The app's one screen. A background thread collects the device data and runs the three codec
 * tests, then the report is shown and Upload sends it to the portal.
 */
public final class MainActivity extends Activity {
    private TextView status;
    private TextView report;
    private Button upload;
    /**
     * Written and read only on the UI thread; it stays null until collect has posted a finished
     * report.
     */
    private ReportPayload payload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        report = findViewById(R.id.report);
        upload = findViewById(R.id.upload);
        upload.setOnClickListener(view -> upload());
        status.setText(R.string.collecting);
        // The benchmarks block for several seconds each, so they must not run on the main thread.
        new Thread(this::collect, "real-data-collect").start();
    }

    /**
     * The tests run strictly one after another so they never compete for the codecs; the progress
     * lambdas run on this thread and post through showStatus.
     */
    private void collect() {
        DeviceData device = DeviceData.collect(this);
        EncoderBenchmark.Result test30 = BoundedProbe.encoder(1920, 1080, 30, 5,
                (frames, expected) -> showStatus(getString(R.string.encoding, "1920x1080@30", frames, expected)));
        EncoderBenchmark.Result test60 = BoundedProbe.encoder(1920, 1080, 60, 5,
                (frames, expected) -> showStatus(getString(R.string.encoding, "1920x1080@60", frames, expected)));
        DecoderBenchmark.Result decode1080p60 = BoundedProbe.decoder1080p60(this,
                (frames, expected) -> showStatus(getString(R.string.decoding, frames, expected)));
        try {
            // Throws IllegalStateException when the encoded report is over the size limit; the
            // benchmark results are already finished by then.
            ReportPayload built = new ReportPayload(device, test30, test60, decode1080p60);
            String summaries = getString(R.string.summaries,
                    test30.summary(), test60.summary(), decode1080p60.summary());
            // One posted runnable sets the payload before enabling Upload, so a click can never
            // see a null payload.
            runOnUiThread(() -> {
                payload = built;
                report.setText(built.text);
                status.setText(summaries);
                upload.setEnabled(true);
            });
        } catch (IllegalStateException tooLarge) {
            // The report is over the 4 MiB limit, so Upload stays off.
            showStatus(tooLarge.getMessage());
        }
    }

    private void upload() {
        // The payload is captured on the UI thread before the worker starts. Disabling the button
        // prevents a second upload from starting while this one runs.
        ReportPayload sending = payload;
        upload.setEnabled(false);
        status.setText(R.string.uploading);
        new Thread(() -> {
            ReportUploader.Result result = ReportUploader.upload(sending);
            runOnUiThread(() -> {
                status.setText(result.success
                        ? getString(R.string.uploaded, result.resultId)
                        : getString(R.string.upload_failed, result.message));
                upload.setEnabled(true);
            });
        }, "real-data-upload").start();
    }

    private void showStatus(String text) {
        runOnUiThread(() -> status.setText(text));
    }
}
