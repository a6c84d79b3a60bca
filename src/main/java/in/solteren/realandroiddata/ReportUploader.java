/*
 * Sends a ReportPayload's form body to a fixed HTTPS endpoint in one POST and condenses the
 * outcome into a Result. Exceptions along the way are caught and turned into a failed Result with
 * code 0, so callers check fields rather than catching. On a 2xx reply, up to 8 KiB of the body is
 * read and searched for a numeric result id.
 */
package in.solteren.realandroiddata;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ReportUploader {
    static final String ENDPOINT = "https://portal.reports.example/android.test.results.php";

    private ReportUploader() {}

    static Result upload(ReportPayload payload) {
        HttpsURLConnection connection = null;
        try {
            byte[] bytes = payload.formBody.getBytes(StandardCharsets.UTF_8);
            connection = (HttpsURLConnection) new URL(ENDPOINT).openConnection();
            connection.setRequestMethod("POST");
            // Waits up to 15 s to connect and 20 s per read; a timeout raises an exception and so
            // gives a failed Result with httpCode 0.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply is reported under its own code and counts
            // as a failure.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json, text/plain, */*");
            connection.setRequestProperty("User-Agent", "RealAndroidData/" + ReportPayload.APP_VERSION + " Android");
            // Fixed-length streaming sends Content-Length up front and writes the bytes without
            // buffering the whole body inside the connection.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
                output.flush();
            }

            int code = connection.getResponseCode();
            // Codes 200–399 are read from the normal stream and the rest from the error stream,
            // which may be null and then reads as empty.
            String response = readLimited(code >= 200 && code < 400
                    ? connection.getInputStream() : connection.getErrorStream(), 8192).trim();
            // Only a 2xx reply counts as success, and only then is a result id looked for.
            boolean success = code >= 200 && code < 300;
            String resultId = success ? extractResultId(response) : "";
            return new Result(success, code, "HTTP " + code, resultId);
        } catch (Exception failure) {
            String reason = failure.getClass().getSimpleName();
            if (failure.getMessage() != null && !failure.getMessage().trim().isEmpty()) {
                // For example, a timeout gives "SocketTimeoutException · " followed by its message
                // flattened to one line.
                reason += " · " + oneLine(failure.getMessage());
            }
            return new Result(false, 0, reason, "");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String extractResultId(String response) {
        if (response.isEmpty()) return "";
        try {
            // Accepts only a JSON object carrying resultsid as 1 to 20 digits: {"resultsid":42}
            // yields "42", while a non-JSON body, a missing key or a value like "4a" yields "".
            // Parse errors are swallowed.
            Object value = new JSONObject(response).opt("resultsid");
            if (value == null || value == JSONObject.NULL) return "";
            String id = String.valueOf(value).trim();
            return id.matches("[0-9]{1,20}") ? id : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    // Reads at most maxBytes from the stream as UTF-8, then closes it.
    private static String readLimited(InputStream input, int maxBytes) throws Exception {
        if (input == null) return "";
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int total = 0;
            int count;
            // Each read asks for no more than the bytes still allowed, so total stops exactly at
            // maxBytes. A multi-byte character cut at the limit decodes as a replacement
            // character.
            while (total < maxBytes && (count = stream.read(buffer, 0, Math.min(buffer.length, maxBytes - total))) >= 0) {
                output.write(buffer, 0, count);
                total += count;
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String oneLine(String value) {
        String compact = value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        // Collapses whitespace runs to single spaces and keeps at most 300 characters, adding an
        // ellipsis when cut.
        return compact.length() > 300 ? compact.substring(0, 300) + "…" : compact;
    }

    /**
     * httpCode is 0 when no HTTP status was obtained, and resultId stays empty unless a 2xx reply
     * held a valid id.
     */
    static final class Result {
        final boolean success;
        final int httpCode;
        final String message;
        final String resultId;
        Result(boolean success, int httpCode, String message, String resultId) {
            this.success = success;
            this.httpCode = httpCode;
            this.message = message;
            this.resultId = resultId;
        }
    }
}
