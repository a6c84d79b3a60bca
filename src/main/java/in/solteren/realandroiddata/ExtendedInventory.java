/*
 * Builds the extended inventory as one JSON string from the camera list it is given, the
 * ActivityManager's device configuration, MediaCodecList and the PackageManager's system features.
 * Every field goes through put, which drops a value that JSONObject refuses instead of failing the
 * whole inventory.
 */
package in.solteren.realandroiddata;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The extended inventory (inventory_schema 2): GLES version, every media codec and the system
 * features. A failure inside is left to BoundedProbe, which reports it as state ERROR.
 */
final class ExtendedInventory {
    private ExtendedInventory() {}

    static String collect(Context context, JSONArray cameras) {
        JSONObject json = new JSONObject();
        put(json, "inventory_schema", 2);
        put(json, "state", "OK");
        // Only the number of camera entries is stored here; their details are reported in other
        // sections.
        put(json, "camera2_points", cameras.length());
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager the version is stored as an empty string rather than left
        // out.
        put(json, "gles_version", activityManager == null
                ? "" : activityManager.getDeviceConfigurationInfo().getGlEsVersion());

        JSONArray codecs = new JSONArray();
        // ALL_CODECS lists every codec on the device, not just the REGULAR_CODECS subset, and each
        // one is recorded whatever its types.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            JSONObject item = new JSONObject();
            put(item, "name", info.getName());
            put(item, "encoder", info.isEncoder());
            put(item, "hardware", DecoderBenchmark.isHardware(info));
            put(item, "types", new JSONArray(Arrays.asList(info.getSupportedTypes())));
            codecs.put(item);
        }
        put(json, "media_codecs", codecs);

        JSONArray features = new JSONArray();
        for (FeatureInfo feature : context.getPackageManager().getSystemAvailableFeatures()) {
            // Feature entries with a null name, such as the one that carries only the GLES
            // version, are skipped.
            if (feature.name != null) features.put(feature.name);
        }
        put(json, "system_features", features);
        return json.toString();
    }

    /**
     * JSONObject.put throws JSONException for a null key or a non-finite number; such a field is
     * silently left out.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignored) {}
    }
}
