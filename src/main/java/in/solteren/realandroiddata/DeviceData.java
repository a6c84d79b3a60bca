/*
 * Builds a one-time hardware and OS snapshot of the running Android device. Callers use collect,
 * the only way to get an instance, because the constructor is private. It reads Build constants,
 * /proc/cpuinfo, the device tree, sysfs, network interfaces and the memory and storage services,
 * and leaves video capture, HDMI, access and extended inventory to other classes. The small read
 * helpers turn failures into "" or 0, so collect can chain fallbacks and finish with "Unknown" or
 * "Unavailable" instead of an exception.
 */
package in.solteren.realandroiddata;

import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Value holder whose fields are set once in the constructor; only macAddresses is wrapped as
 * unmodifiable, and the nested result objects are stored as given.
 */
final class DeviceData {
    /**
     * UTC timestamp in the form yyyy-MM-ddTHH:mm:ssZ, produced by utcNow at collection time.
     */
    final String generatedAt;
    final String manufacturer;
    final String model;
    final String board;
    final String hardware;
    final String socManufacturer;
    final String socModel;
    final String soc;
    final String socSerial;
    /**
     * First entry of macAddresses in "name: MAC" form, or "Unavailable" when no usable address was
     * found.
     */
    final String macAddress;
    final List<String> macAddresses;
    /**
     * Zero when the ActivityManager service could not be obtained.
     */
    final long ramBytes;
    final long emmcBytes;
    /**
     * Label naming which of the three storage strategies produced emmcBytes.
     */
    final String emmcSource;
    final String androidVersion;
    final int androidApi;
    final String buildFingerprint;
    final VideoCaptureInventory.Result videoCapture;
    final HdmiInventory.Result hdmi;
    final AccessInventory.Result access;
    final String extendedInventoryJson;

    private DeviceData(
        String generatedAt,
        String manufacturer,
        String model,
        String board,
        String hardware,
        String socManufacturer,
        String socModel,
        String soc,
        String socSerial,
        String macAddress,
        List<String> macAddresses,
        long ramBytes,
        long emmcBytes,
        String emmcSource,
        String androidVersion,
        int androidApi,
        String buildFingerprint,
        VideoCaptureInventory.Result videoCapture,
        HdmiInventory.Result hdmi,
        AccessInventory.Result access,
        String extendedInventoryJson
    ) {
        this.generatedAt = generatedAt;
        this.manufacturer = manufacturer;
        this.model = model;
        this.board = board;
        this.hardware = hardware;
        this.socManufacturer = socManufacturer;
        this.socModel = socModel;
        this.soc = soc;
        this.socSerial = socSerial;
        this.macAddress = macAddress;
        // Copies before wrapping, so later changes to the caller's list don't show through; a null
        // list would throw here.
        this.macAddresses = Collections.unmodifiableList(new ArrayList<>(macAddresses));
        this.ramBytes = ramBytes;
        this.emmcBytes = emmcBytes;
        this.emmcSource = emmcSource;
        this.androidVersion = androidVersion;
        this.androidApi = androidApi;
        this.buildFingerprint = buildFingerprint;
        this.videoCapture = videoCapture;
        this.hdmi = hdmi;
        this.access = access;
        this.extendedInventoryJson = extendedInventoryJson;
    }

    static DeviceData collect(Context context) {
        String manufacturer = useful(Build.MANUFACTURER, "Unknown");
        String modelName = useful(Build.MODEL, "Unknown");
        // The model is compared to the manufacturer as a case-insensitive prefix. With maker
        // "Acme", model "acme X1" stays as is, while "X1" becomes "Acme X1".
        String deviceModel = modelName.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))
            ? modelName
            : manufacturer + " " + modelName;

        String socManufacturer = "";
        String socModel = "";
        // SOC_MANUFACTURER and SOC_MODEL exist only from API 31; on older releases both stay empty
        // and the inference below runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            socManufacturer = useful(Build.SOC_MANUFACTURER, "");
            socModel = useful(Build.SOC_MODEL, "");
        }

        String cpuHardware = cpuInfoValue("Hardware");
        String cpuModel = cpuInfoValue("model name");
        // The compatible property is a NUL-separated list; cleanBinary turns it into readable
        // comma-separated text for keyword matching.
        String dtCompatible = cleanBinary(readBytes("/proc/device-tree/compatible", 4096));
        if (socManufacturer.isEmpty()) {
            socManufacturer = inferSocManufacturer(socModel, Build.HARDWARE, Build.BOARD, cpuHardware, dtCompatible);
        }
        if (socModel.isEmpty()) {
            // Order of preference: cpuinfo Hardware, Build.HARDWARE, Build.BOARD, the device-tree
            // string, then the cpuinfo model name.
            socModel = firstUseful(cpuHardware, Build.HARDWARE, Build.BOARD, dtCompatible, cpuModel, "Unknown");
        }

        // Avoids output such as "Acme Acme M1" when the model already contains the manufacturer.
        String soc = joinNonDuplicate(socManufacturer, socModel);
        String socSerial = collectSocSerial();
        List<String> allMacs = collectMacAddresses();
        String displayMac = allMacs.isEmpty() ? "Unavailable" : allMacs.get(0);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        long ramBytes = 0;
        // getSystemService may return null, in which case RAM is reported as 0.
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            ramBytes = memoryInfo.totalMem;
        }
        StorageResult emmc = collectEmmcSize(context);
        // The cameras field of this result is passed to extendedInventory in the last constructor
        // argument, so this call has to come first.
        VideoCaptureInventory.Result videoCapture = BoundedProbe.capture(context);
        HdmiInventory.Result hdmi = HdmiInventory.collect(context);
        AccessInventory.Result access = AccessInventory.collect(context);
        return new DeviceData(
            utcNow(),
            manufacturer,
            deviceModel,
            useful(Build.BOARD, "Unknown"),
            useful(Build.HARDWARE, "Unknown"),
            useful(socManufacturer, "Unknown"),
            useful(socModel, "Unknown"),
            useful(soc, "Unknown"),
            socSerial,
            displayMac,
            allMacs,
            ramBytes,
            emmc.bytes,
            emmc.source,
            useful(Build.VERSION.RELEASE, "Unknown"),
            Build.VERSION.SDK_INT,
            useful(Build.FINGERPRINT, "Unknown"),
            videoCapture,
            hdmi,
            access,
            BoundedProbe.extendedInventory(context, videoCapture.cameras)
        );
    }

    /**
     * Pairs a byte count with the label of the method that produced it, so collectEmmcSize can
     * return both from any of its branches.
     */
    private static final class StorageResult {
        final long bytes;
        final String source;
        StorageResult(long bytes, String source) {
            this.bytes = bytes;
            this.source = source;
        }
    }

    /**
     * Uses decimal and binary units. For example, 32,000,000,000 bytes gives "32.00 GB (29.80
     * GiB)"; zero or negative gives "Unavailable".
     */
    static String formatBytes(long bytes) {
        if (bytes <= 0) return "Unavailable";
        return String.format(Locale.US, "%.2f GB (%.2f GiB)", bytes / 1_000_000_000d, bytes / 1_073_741_824d);
    }

    private static String collectSocSerial() {
        String[] sysfsSerialCandidates = new String[] {
            "/sys/devices/soc0/serial_number",
            "/sys/devices/system/soc/soc0/serial_number",
            "/proc/device-tree/serial-number",
            "/sys/firmware/devicetree/base/serial-number",
        };
        // Paths are tried in order and the first useful value wins; after that come the cpuinfo
        // Serial line and then Build.getSerial.
        for (String path : sysfsSerialCandidates) {
            String value = cleanBinary(readBytes(path, 4096));
            if (isUseful(value)) return value;
        }
        String cpuSerial = cpuInfoValue("Serial");
        if (isUseful(cpuSerial)) return cpuSerial;
        String androidSerial = androidSerial();
        return isUseful(androidSerial) ? androidSerial : "Unavailable";
    }

    private static String androidSerial() {
        try {
            // Build.getSerial throws SecurityException, a RuntimeException, when the app lacks the
            // required permission; the empty result then makes the caller report "Unavailable".
            return Build.getSerial();
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static List<String> collectMacAddresses() {
        // Insertion order keeps the priority ordering, and the set drops an entry when both passes
        // report the same "name: MAC" string.
        Set<String> unique = new LinkedHashSet<>();
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            List<NetworkInterface> interfaces = new ArrayList<>();
            while (enumeration != null && enumeration.hasMoreElements()) {
                interfaces.add(enumeration.nextElement());
            }
            // List.sort is stable, so interfaces with equal priority keep their enumeration order.
            interfaces.sort(Comparator.comparingInt(networkInterface -> interfacePriority(networkInterface.getName())));
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.isLoopback()) continue;
                String mac = formatMac(networkInterface.getHardwareAddress());
                if (isRealMac(mac)) unique.add(networkInterface.getName() + ": " + mac);
            }
        } catch (Exception ignored) {
        }
        // The second pass reads each interface's sysfs address file, which can add interfaces that
        // the first pass skipped or could not read.
        File netDir = new File("/sys/class/net");
        File[] names = netDir.listFiles();
        if (names != null) {
            List<File> sorted = new ArrayList<>();
            Collections.addAll(sorted, names);
            sorted.sort(Comparator.comparingInt(file -> interfacePriority(file.getName())));
            for (File interfaceDir : sorted) {
                if ("lo".equals(interfaceDir.getName())) continue;
                // The value is upper-cased to match formatMac's hex case, so the same address from
                // both passes collapses in the set; an unreadable file gives "", which isRealMac
                // rejects.
                String mac = readOneLine(new File(interfaceDir, "address").getAbsolutePath()).toUpperCase(Locale.US);
                if (isRealMac(mac)) unique.add(interfaceDir.getName() + ": " + mac);
            }
        }
        return new ArrayList<>(unique);
    }

    private static StorageResult collectEmmcSize(Context context) {
        File blockDir = new File("/sys/block");
        File[] blockDevices = blockDir.listFiles();
        long bestBytes = 0;
        String bestSource = "";
        if (blockDevices != null) {
            for (File block : blockDevices) {
                String name = block.getName();
                // matches needs the whole name, so only whole disks such as mmcblk0 count, not
                // partitions like mmcblk0p1.
                if (!name.matches("mmcblk[0-9]+")) continue;
                // Skips devices that sysfs marks as removable, such as SD cards.
                if ("1".equals(readOneLine(new File(block, "removable").getAbsolutePath()))) continue;
                long sectors = parseLong(readOneLine(new File(block, "size").getAbsolutePath()));
                // sysfs reports size in 512-byte sectors; skip values that would overflow
                if (sectors <= 0 || sectors > (Long.MAX_VALUE / 512L)) continue;
                // For example, 61,071,360 sectors times 512 gives 31,268,536,320 bytes.
                long bytes = sectors * 512L;
                // The largest non-removable device wins, and on a tie the first one found is kept.
                if (bytes > bestBytes) {
                    String deviceName = readOneLine(new File(block, "device/name").getAbsolutePath());
                    bestBytes = bytes;
                    bestSource = name + (isUseful(deviceName) ? " (" + deviceName + ")" : "") + " via sysfs";
                }
            }
        }
        // Fallbacks apply only when sysfs gave nothing: first the primary-volume total from
        // StorageStatsManager, then the size of the filesystem holding the data directory.
        if (bestBytes > 0) return new StorageResult(bestBytes, bestSource);
        try {
            StorageStatsManager statsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            if (statsManager != null) {
                long bytes = statsManager.getTotalBytes(StorageManager.UUID_DEFAULT);
                if (bytes > 0) return new StorageResult(bytes, "Android primary storage estimate");
            }
        } catch (Exception ignored) {
        }
        try {
            // A StatFs failure surfaces as a RuntimeException, which gives 0 bytes labelled
            // "Unavailable".
            StatFs statFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            return new StorageResult(statFs.getTotalBytes(), "Data filesystem estimate");
        } catch (RuntimeException e) {
            return new StorageResult(0, "Unavailable");
        }
    }

    /**
     * All sources are joined, lower-cased and checked in a fixed order, and the first match wins.
     * For example, text containing "rk3328" matches the Rockchip pattern; with no match the result
     * is empty.
     */
    private static String inferSocManufacturer(String... sources) {
        String combined = String.join(" ", sources).toLowerCase(Locale.US);
        if (combined.contains("hisilicon") || combined.contains("hi37")) return "HiSilicon";
        if (combined.contains("amlogic") || combined.contains("meson")) return "Amlogic";
        if (combined.contains("rockchip") || combined.matches(".*rk[0-9]{4}.*")) return "Rockchip";
        if (combined.contains("allwinner") || combined.contains("sunxi")) return "Allwinner";
        if (combined.contains("mediatek") || combined.contains("mtk")) return "MediaTek";
        if (combined.contains("qualcomm") || combined.contains("qcom") || combined.contains("sm")) return "Qualcomm";
        if (combined.contains("broadcom")) return "Broadcom";
        if (combined.contains("samsung") || combined.contains("exynos")) return "Samsung";
        return "";
    }

    /**
     * Lower numbers sort first: eth, then wlan, then usb/rndis, then rmnet/wwan, then any other
     * name, with null last.
     */
    private static int interfacePriority(String name) {
        if (name == null) return 100;
        if (name.startsWith("eth")) return 0;
        if (name.startsWith("wlan")) return 10;
        if (name.startsWith("usb") || name.startsWith("rndis")) return 20;
        if (name.startsWith("rmnet") || name.startsWith("wwan")) return 30;
        return 50;
    }

    private static String formatMac(byte[] bytes) {
        // Only 6-byte hardware addresses are formatted; anything else returns "", which isRealMac
        // rejects.
        if (bytes == null || bytes.length != 6) return "";
        StringBuilder result = new StringBuilder(17);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) result.append(':');
            // Masking prevents sign extension: byte -1 becomes "FF" instead of "FFFFFFFF".
            result.append(String.format(Locale.US, "%02X", bytes[i] & 0xff));
        }
        return result.toString();
    }

    /**
     * Accepts exactly six colon-separated hex pairs in either case, and rejects the all-zero
     * address and 02:00:00:00:00:00.
     */
    private static boolean isRealMac(String mac) {
        return mac != null && mac.matches("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")
            && !"00:00:00:00:00:00".equalsIgnoreCase(mac)
            && !"02:00:00:00:00:00".equalsIgnoreCase(mac);
    }

    /**
     * Returns the trimmed value of the first line whose key matches case-insensitively, so
     * "Hardware\t: X" gives "X"; a missing key or unreadable file gives "".
     */
    private static String cpuInfoValue(String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int separator = line.indexOf(':');
                if (separator < 0) continue;
                String candidate = line.substring(0, separator).trim();
                if (key.equalsIgnoreCase(candidate)) {
                    return line.substring(separator + 1).trim();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Reads only the first line, which suits single-value sysfs files; errors and empty files give
     * "".
     */
    private static String readOneLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String value = reader.readLine();
            return value == null ? "" : value.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static byte[] readBytes(String path, int maxBytes) {
        File file = new File(path);
        // Anything that isn't a regular file yields an empty array.
        if (!file.isFile()) return new byte[0];
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[maxBytes];
            int total = 0;
            // read may return fewer bytes than asked, so the loop continues until end of file or
            // maxBytes; longer content is cut off at the limit.
            while (total < maxBytes) {
                int read = input.read(buffer, total, maxBytes - total);
                if (read < 0) break;
                total += read;
            }
            // Shrinks the result to the bytes actually read, so callers see no trailing zero
            // padding.
            byte[] result = new byte[total];
            System.arraycopy(buffer, 0, result, 0, total);
            return result;
        } catch (Exception ignored) {
            return new byte[0];
        }
    }

    /**
     * Each NUL becomes a ", " separator, non-printable bytes are dropped, and trailing separators
     * are stripped. For example, "v,x\0soc\0" becomes "v,x, soc".
     */
    private static String cleanBinary(byte[] bytes) {
        if (bytes.length == 0) return "";
        StringBuilder result = new StringBuilder();
        for (byte item : bytes) {
            int value = item & 0xff;
            if (value == 0) {
                if (result.length() > 0 && result.charAt(result.length() - 1) != ',') result.append(", ");
                continue;
            }
            if (value >= 32 && value < 127) result.append((char) value);
        }
        return result.toString().replaceAll("(,\\s*)+$", "").trim();
    }

    /**
     * A null or non-numeric value throws a RuntimeException that is caught, giving 0, which the
     * sector check treats as invalid.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * ("Acme", "Acme M1") gives "Acme M1", ("Acme", "M1") gives "Acme M1", and an unusable left
     * side returns the right side or "Unknown".
     */
    private static String joinNonDuplicate(String left, String right) {
        if (!isUseful(left)) return useful(right, "Unknown");
        if (!isUseful(right)) return left;
        if (right.toLowerCase(Locale.US).contains(left.toLowerCase(Locale.US))) return right;
        return left + " " + right;
    }

    /**
     * Returns the first useful value trimmed. A trailing "Unknown" argument is itself rejected by
     * isUseful, so the final return supplies it.
     */
    private static String firstUseful(String... values) {
        for (String value : values) {
            if (isUseful(value)) return value.trim();
        }
        return "Unknown";
    }

    private static String useful(String value, String fallback) {
        return isUseful(value) ? value.trim() : fallback;
    }

    /**
     * Treats blank text and the placeholder words unknown, unavailable and null, in any case, as
     * missing data.
     */
    private static boolean isUseful(String value) {
        if (value == null) return false;
        String clean = value.trim();
        return !clean.isEmpty()
            && !"unknown".equalsIgnoreCase(clean)
            && !"unavailable".equalsIgnoreCase(clean)
            && !"null".equalsIgnoreCase(clean);
    }

    private static String utcNow() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe;
        // pinning the UTC zone keeps the literal Z suffix accurate.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
