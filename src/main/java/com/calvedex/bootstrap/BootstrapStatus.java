/*
 * Keeps the build-updater status shown by the menus in static volatile fields and re-reads it at
 * most once per 200 ms, on demand from the public getters. A non-blank improve.updater.state
 * system property takes priority and supplies the state, message, version and newline-separated
 * details. Otherwise the values come from improve-updater/status.json in the game directory, which
 * is ignored when it was written before this process started. Unknown or missing states become
 * WAITING, a missing message falls back to a per-state default, and a missing version keeps the
 * last one seen.
 */
package com.calvedex.bootstrap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

public final class BootstrapStatus {
    private static final String FALLBACK_DISPLAY_VERSION = "0.2.0";
    private static final long REFRESH_INTERVAL_MS = 200L;
    /**
     * Captured once at class initialization; if the OS reports no process start, the current time
     * at that moment is used, so the staleness check then measures from class load.
     */
    private static final long PROCESS_START_EPOCH_MS = ProcessHandle.current()
            .info()
            .startInstant()
            .map(Instant::toEpochMilli)
            .orElseGet(System::currentTimeMillis);

    private static volatile String state = "WAITING";
    private static volatile String message = "Проверка версии сборки...";
    private static volatile String displayVersion = FALLBACK_DISPLAY_VERSION;
    /**
     * Always replaced as a whole list and not modified after assignment, so readers see either the
     * old contents or the new ones.
     */
    private static volatile List<String> details = new ArrayList<>();
    /**
     * Starting at 0 lets the first refresh call pass the throttle.
     */
    private static volatile long lastRefreshAt = 0L;

    private BootstrapStatus() {
    }

    public static void refresh() {
        long now = System.currentTimeMillis();
        if (now - lastRefreshAt < REFRESH_INTERVAL_MS) {
            return;
        }

        lastRefreshAt = now;

        String liveState = System.getProperty("improve.updater.state", "").trim();
        if (!liveState.isBlank()) {
            state = normalizeState(liveState);
            message = nonBlank(System.getProperty("improve.updater.message", ""), defaultMessage(state));
            displayVersion = nonBlank(System.getProperty("improve.updater.version", ""), displayVersion);
            details = splitDetails(System.getProperty("improve.updater.details", ""));
            return;
        }

        readStatusFile();
    }

    private static void readStatusFile() {
        Path path = FMLPaths.GAMEDIR.get().resolve("improve-updater").resolve("status.json");
        // A missing file resets to WAITING with a fixed message and detail but leaves
        // displayVersion unchanged.
        if (!Files.isRegularFile(path)) {
            state = "WAITING";
            message = "Ожидание апдейтера...";
            details = List.of("Мод improve_updater не передал состояние сборки.");
            return;
        }

        try {
            JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            // getLong yields 0 for an absent or non-numeric field, which falls below any real
            // cutoff, so such a file counts as stale. With a start of 1,000,000 ms the cutoff is
            // 998,000, so updatedAt 997,999 is rejected and 998,000 is accepted.
            long updatedAt = getLong(root, "updatedAt");
            // A status written well before this process started belongs to an earlier launch.
            if (updatedAt < PROCESS_START_EPOCH_MS - 2000L) {
                state = "WAITING";
                message = "Ожидание апдейтера...";
                details = List.of("Статус от предыдущего запуска не используется.");
                return;
            }

            state = normalizeState(getString(root, "state"));
            message = nonBlank(getString(root, "message"), defaultMessage(state));
            displayVersion = nonBlank(getString(root, "modpackVersion"), displayVersion);

            // Filled locally and assigned once at the end, so a failure midway leaves the previous
            // details in place until the catch replaces them.
            List<String> nextDetails = new ArrayList<>();
            if (root.has("details") && root.get("details").isJsonArray()) {
                root.getAsJsonArray("details").forEach(element -> {
                    if (element == null || element.isJsonNull()) {
                        return;
                    }

                    // An element Gson cannot convert to a string throws here and sends the whole
                    // read to the ERROR branch.
                    String value = element.getAsString().trim();
                    if (!value.isBlank()) {
                        nextDetails.add(value);
                    }
                });
            }
            details = nextDetails;
        } catch (Exception error) {
            state = "ERROR";
            message = "Ошибка чтения статуса обновления";
            details = List.of(error.getClass().getSimpleName());
        }
    }

    public static boolean isCurrent() {
        refresh();
        return "CURRENT".equals(state);
    }

    public static boolean isBusy() {
        refresh();
        return "CHECKING".equals(state) || "DOWNLOADING".equals(state) || "APPLYING".equals(state);
    }

    public static String getState() {
        refresh();
        return state;
    }

    public static String getFooterText() {
        refresh();
        return message;
    }

    public static int getFooterColor() {
        refresh();
        // normalizeState only produces the seven known states, so the default branch serves ERROR.
        return switch (state) {
            case "CURRENT" -> 0x55FF55;
            case "DOWNLOADING", "APPLYING" -> 0x55FFFF;
            case "RESTART_REQUIRED", "CHECKING", "WAITING" -> 0xFFFF55;
            default -> 0xFF5555;
        };
    }

    public static String getDisplayVersion() {
        refresh();
        return displayVersion;
    }

    public static String getVersionLine() {
        return "Improve version " + getDisplayVersion();
    }

    public static List<String> getDetailsSnapshot() {
        refresh();
        return new ArrayList<>(details);
    }

    private static String defaultMessage(String normalizedState) {
        return switch (normalizedState) {
            case "CURRENT" -> "Актуальная версия";
            case "DOWNLOADING" -> "Обновление, не закрывайте игру";
            case "APPLYING" -> "Применение обновления...";
            case "RESTART_REQUIRED" -> "Версия обновлена, перезапустите игру!";
            case "ERROR" -> "Ошибка обновления";
            default -> "Проверка версии сборки...";
        };
    }

    private static String normalizeState(String raw) {
        // Trimmed and upper-cased before matching, so " current " becomes CURRENT, while "done" or
        // null becomes WAITING.
        String value = raw == null ? "" : raw.trim().toUpperCase();
        return switch (value) {
            case "CHECKING", "WAITING", "CURRENT", "DOWNLOADING", "APPLYING", "RESTART_REQUIRED", "ERROR" -> value;
            default -> "WAITING";
        };
    }

    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    /**
     * Returns an empty string for a null object, a missing key, JSON null, or a value getAsString
     * rejects, so callers fall back through nonBlank.
     */
    private static String getString(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return "";
        }

        try {
            return object.get(key).getAsString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static long getLong(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            return 0L;
        }

        try {
            return object.get(key).getAsLong();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Splits on the newline character and drops lines that are blank after trimming, so lines 'a',
     * '' and ' b ' give [a, b].
     */
    private static List<String> splitDetails(String value) {
        List<String> result = new ArrayList<>();
        if (value == null || value.isBlank()) {
            return result;
        }

        for (String line : value.split("\\n")) {
            String normalized = line.trim();
            if (!normalized.isBlank()) {
                result.add(normalized);
            }
        }
        return result;
    }
}
