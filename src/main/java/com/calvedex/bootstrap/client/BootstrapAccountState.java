/*
 * Keeps the client's login, session, selected character, join token and per-key avatar offsets in
 * static volatile fields, and mirrors them to a properties file in the Forge config directory. The
 * static initializer loads that file once. After that, each synchronized setter updates its fields
 * and rewrites the whole file through saveToDisk, so the disk copy follows the last write. Getters
 * read the fields without locking and turn null into an empty string. The auth service URL and
 * server address come from constants (the URL can be replaced by a system property), not from
 * stored state.
 */
package com.calvedex.bootstrap.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLPaths;

public final class BootstrapAccountState {
    /**
     * Fallback used by getAuthServiceUrl when the improve.auth.url property is blank or unset.
     */
    public static final String FIXED_AUTH_SERVICE_URL = "http://203.0.113.10:8765";
    /**
     * Returned by getServerAddress in every case; no stored value replaces it.
     */
    public static final String FIXED_SERVER_ADDRESS = "203.0.113.10";

    /**
     * Resolved against the Forge config directory by filePath, so load and save always touch the
     * same file.
     */
    private static final String FILE_NAME = "improve_bootstrap_account.properties";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_AUTH_MODE = "auth_mode";
    private static final String KEY_AUTH_SERVICE_URL = "auth_service_url";
    private static final String KEY_SERVER_ADDRESS = "server_address";
    private static final String KEY_SESSION_TOKEN = "session_token";
    private static final String KEY_SESSION_EXPIRES_AT = "session_expires_at";
    private static final String KEY_SELECTED_ACCOUNT_ID = "selected_account_id";
    private static final String KEY_SELECTED_NICKNAME = "selected_nickname";
    private static final String KEY_JOIN_TOKEN = "join_token";
    private static final String KEY_JOIN_TOKEN_EXPIRES_AT = "join_token_expires_at";
    private static final String KEY_ROW_AVATAR_DEFAULT_X = "row_avatar_default_x";
    private static final String KEY_ROW_AVATAR_DEFAULT_Y = "row_avatar_default_y";
    private static final String KEY_ROW_AVATAR_DEFAULT_SCALE = "row_avatar_default_scale";
    private static final String KEY_ROW_AVATAR_ELF_X = "row_avatar_elf_x";
    private static final String KEY_ROW_AVATAR_ELF_Y = "row_avatar_elf_y";
    private static final String KEY_ROW_AVATAR_ELF_SCALE = "row_avatar_elf_scale";
    private static final String KEY_ROW_AVATAR_ORC_X = "row_avatar_orc_x";
    private static final String KEY_ROW_AVATAR_ORC_Y = "row_avatar_orc_y";
    private static final String KEY_ROW_AVATAR_ORC_SCALE = "row_avatar_orc_scale";

    /**
     * Credentials waiting to be used; pendingAuthMode only ever holds LOGIN or REGISTER, because
     * every write goes through normalizeAuthMode or assigns the literal LOGIN.
     */
    private static volatile String pendingLogin = "";
    private static volatile String pendingPassword = "";
    private static volatile String pendingAuthMode = "LOGIN";

    private static volatile String sessionToken = "";
    /**
     * Epoch milliseconds; a value of 0 or below means hasSession treats the token as never
     * expiring.
     */
    private static volatile long sessionExpiresAt = 0L;

    /**
     * 0 means no character is selected; setSelectedCharacter clamps negative ids to 0.
     */
    private static volatile long selectedAccountId = 0L;
    private static volatile String selectedNickname = "";
    private static volatile String joinToken = "";
    private static volatile long joinTokenExpiresAt = 0L;

    /**
     * Offset and scale adjustments for the three row avatar slots (default, elf, orc); they start
     * at 0 and survive clearCredentials.
     */
    private static volatile int rowAvatarDefaultX = 0;
    private static volatile int rowAvatarDefaultY = 0;
    private static volatile int rowAvatarDefaultScale = 0;
    private static volatile int rowAvatarElfX = 0;
    private static volatile int rowAvatarElfY = 0;
    private static volatile int rowAvatarElfScale = 0;
    private static volatile int rowAvatarOrcX = 0;
    private static volatile int rowAvatarOrcY = 0;
    private static volatile int rowAvatarOrcScale = 0;

    static {
        // Runs after the field initializers above because those are declared first; moving this
        // block above them would let the initializers overwrite the loaded values.
        loadFromDisk();
    }

    private BootstrapAccountState() {
    }

    public static synchronized void setCredentials(String login, String password) {
        // Keeps the current auth mode; the class lock is reentrant, so calling the synchronized
        // three-argument overload from here cannot deadlock.
        setCredentials(login, password, pendingAuthMode);
    }

    public static synchronized void setCredentials(String login, String password, String authMode) {
        // The login is trimmed but the password is kept exactly as given, so leading or trailing
        // spaces in a password are significant.
        pendingLogin = login == null ? "" : login.trim();
        pendingPassword = password == null ? "" : password;
        pendingAuthMode = normalizeAuthMode(authMode);
        saveToDisk();
    }

    public static synchronized void setAuthServiceUrl(String value) {
        saveToDisk();
    }

    public static String getAuthServiceUrl() {
        // A non-blank improve.auth.url property points the client at another service.
        String configured = System.getProperty("improve.auth.url", "").trim();
        return configured.isBlank() ? FIXED_AUTH_SERVICE_URL : configured;
    }

    public static synchronized void setServerAddress(String value) {
        saveToDisk();
    }

    public static String getServerAddress() {
        return FIXED_SERVER_ADDRESS;
    }

    public static boolean hasServerAddress() {
        return true;
    }

    public static String getPendingLogin() {
        return pendingLogin == null ? "" : pendingLogin;
    }

    public static String getPendingPassword() {
        return pendingPassword == null ? "" : pendingPassword;
    }

    /**
     * Both values must be non-blank; since saveToDisk writes a blank password, after a restart
     * this stays false until setCredentials runs again.
     */
    public static boolean hasPendingCredentials() {
        return !getPendingLogin().isBlank() && !getPendingPassword().isBlank();
    }

    public static String getPendingAuthMode() {
        return pendingAuthMode == null ? "LOGIN" : pendingAuthMode;
    }

    public static synchronized void setPendingAuthMode(String authMode) {
        pendingAuthMode = normalizeAuthMode(authMode);
        saveToDisk();
    }

    public static String getSessionToken() {
        return sessionToken == null ? "" : sessionToken;
    }

    public static long getSessionExpiresAt() {
        return sessionExpiresAt;
    }

    /**
     * Example: token "abc" with expiry 0 counts as a session indefinitely, while the same token
     * with an expiry one millisecond in the past does not; a blank token never counts.
     */
    public static boolean hasSession() {
        return !getSessionToken().isBlank()
                && (sessionExpiresAt <= 0L || sessionExpiresAt > System.currentTimeMillis());
    }

    public static synchronized void setSession(String token, long expiresAtMillis) {
        // Trimmed, so a token with stray whitespace is stored and returned without it.
        sessionToken = token == null ? "" : token.trim();
        sessionExpiresAt = expiresAtMillis;
        saveToDisk();
    }

    public static synchronized void clearSession() {
        sessionToken = "";
        sessionExpiresAt = 0L;
        saveToDisk();
    }

    public static long getSelectedAccountId() {
        return selectedAccountId;
    }

    public static String getSelectedNickname() {
        return selectedNickname == null ? "" : selectedNickname;
    }

    /**
     * Needs both a positive id and a non-blank nickname; setSelectedCharacter(-5, "x") stores id
     * 0, so this then returns false.
     */
    public static boolean hasSelectedCharacter() {
        return selectedAccountId > 0L && !getSelectedNickname().isBlank();
    }

    public static synchronized void setSelectedCharacter(long accountId, String nickname) {
        selectedAccountId = Math.max(0L, accountId);
        selectedNickname = nickname == null ? "" : nickname.trim();
        saveToDisk();
    }

    public static synchronized void clearSelectedCharacter() {
        selectedAccountId = 0L;
        selectedNickname = "";
        saveToDisk();
    }

    public static String getJoinToken() {
        return joinToken == null ? "" : joinToken;
    }

    public static long getJoinTokenExpiresAt() {
        return joinTokenExpiresAt;
    }

    /**
     * Same expiry rule as hasSession: an expiry at or below 0 never lapses.
     */
    public static boolean hasJoinToken() {
        return !getJoinToken().isBlank()
                && (joinTokenExpiresAt <= 0L || joinTokenExpiresAt > System.currentTimeMillis());
    }

    public static synchronized void setJoinToken(String token, long expiresAtMillis) {
        joinToken = token == null ? "" : token.trim();
        joinTokenExpiresAt = expiresAtMillis;
        saveToDisk();
    }

    public static synchronized void clearJoinToken() {
        joinToken = "";
        joinTokenExpiresAt = 0L;
        saveToDisk();
    }

    public record RowAvatarProfile(int offsetX, int offsetY, int scaleAdjust) {
    }

    /**
     * Synchronized so the three values of one slot are read together and never mixed with a
     * concurrent setRowAvatarProfile; null or unknown keys read the default slot.
     */
    public static synchronized RowAvatarProfile getRowAvatarProfile(String key) {
        String normalized = normalizeRowAvatarKey(key);
        return switch (normalized) {
            case "elf" -> new RowAvatarProfile(rowAvatarElfX, rowAvatarElfY, rowAvatarElfScale);
            case "orc" -> new RowAvatarProfile(rowAvatarOrcX, rowAvatarOrcY, rowAvatarOrcScale);
            default -> new RowAvatarProfile(rowAvatarDefaultX, rowAvatarDefaultY, rowAvatarDefaultScale);
        };
    }

    /**
     * Any key other than elf or orc, after trimming and lower-casing, writes the default slot, so
     * a typo such as "elff" overwrites the default offsets.
     */
    public static synchronized void setRowAvatarProfile(String key, int offsetX, int offsetY, int scaleAdjust) {
        String normalized = normalizeRowAvatarKey(key);
        if ("elf".equals(normalized)) {
            rowAvatarElfX = offsetX;
            rowAvatarElfY = offsetY;
            rowAvatarElfScale = scaleAdjust;
        } else if ("orc".equals(normalized)) {
            rowAvatarOrcX = offsetX;
            rowAvatarOrcY = offsetY;
            rowAvatarOrcScale = scaleAdjust;
        } else {
            rowAvatarDefaultX = offsetX;
            rowAvatarDefaultY = offsetY;
            rowAvatarDefaultScale = scaleAdjust;
        }
        saveToDisk();
    }

    public static synchronized void clearPassword() {
        pendingPassword = "";
        saveToDisk();
    }

    /**
     * Resets login, auth mode, session, character and join token together, but leaves the avatar
     * profiles untouched.
     */
    public static synchronized void clearCredentials() {
        pendingLogin = "";
        pendingPassword = "";
        pendingAuthMode = "LOGIN";
        sessionToken = "";
        sessionExpiresAt = 0L;
        selectedAccountId = 0L;
        selectedNickname = "";
        joinToken = "";
        joinTokenExpiresAt = 0L;
        saveToDisk();
    }

    private static Path filePath() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /**
     * A missing file returns early and keeps the field defaults. A failing props.load throws
     * before any field is assigned, so an unreadable file also keeps every default, while a
     * missing key falls back only for itself.
     */
    private static synchronized void loadFromDisk() {
        Path path = filePath();
        if (!Files.exists(path)) {
            return;
        }

        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            props.load(in);
            pendingLogin = props.getProperty(KEY_LOGIN, "").trim();
            pendingPassword = props.getProperty(KEY_PASSWORD, "");
            // An unknown mode stored in the file becomes LOGIN.
            pendingAuthMode = normalizeAuthMode(props.getProperty(KEY_AUTH_MODE, "LOGIN"));
            sessionToken = props.getProperty(KEY_SESSION_TOKEN, "").trim();
            sessionExpiresAt = parseLong(props.getProperty(KEY_SESSION_EXPIRES_AT, "0"));
            selectedAccountId = parseLong(props.getProperty(KEY_SELECTED_ACCOUNT_ID, "0"));
            selectedNickname = props.getProperty(KEY_SELECTED_NICKNAME, "").trim();
            joinToken = props.getProperty(KEY_JOIN_TOKEN, "").trim();
            joinTokenExpiresAt = parseLong(props.getProperty(KEY_JOIN_TOKEN_EXPIRES_AT, "0"));
            rowAvatarDefaultX = parseInt(props.getProperty(KEY_ROW_AVATAR_DEFAULT_X, "0"));
            rowAvatarDefaultY = parseInt(props.getProperty(KEY_ROW_AVATAR_DEFAULT_Y, "0"));
            rowAvatarDefaultScale = parseInt(props.getProperty(KEY_ROW_AVATAR_DEFAULT_SCALE, "0"));
            rowAvatarElfX = parseInt(props.getProperty(KEY_ROW_AVATAR_ELF_X, "0"));
            rowAvatarElfY = parseInt(props.getProperty(KEY_ROW_AVATAR_ELF_Y, "0"));
            rowAvatarElfScale = parseInt(props.getProperty(KEY_ROW_AVATAR_ELF_SCALE, "0"));
            rowAvatarOrcX = parseInt(props.getProperty(KEY_ROW_AVATAR_ORC_X, "0"));
            rowAvatarOrcY = parseInt(props.getProperty(KEY_ROW_AVATAR_ORC_Y, "0"));
            rowAvatarOrcScale = parseInt(props.getProperty(KEY_ROW_AVATAR_ORC_SCALE, "0"));
        } catch (IOException ignored) {
            // Ignore an unreadable local account cache.
        }
    }

    /**
     * Rebuilds every key from the current state and overwrites the file, so only the latest state
     * ends up on disk. IO errors are swallowed, which leaves memory updated while the file may lag
     * behind.
     */
    private static synchronized void saveToDisk() {
        Path path = filePath();
        try {
            Files.createDirectories(path.getParent());
            Properties props = new Properties();
            props.setProperty(KEY_LOGIN, getPendingLogin());
            // The password stays in memory only; a blank takes its place in the file.
            props.setProperty(KEY_PASSWORD, "");
            props.setProperty(KEY_AUTH_MODE, getPendingAuthMode());
            // These two keys are written from the getters, but loadFromDisk does not read them
            // back, so the values in effect always come from getAuthServiceUrl and
            // getServerAddress.
            props.setProperty(KEY_AUTH_SERVICE_URL, getAuthServiceUrl());
            props.setProperty(KEY_SERVER_ADDRESS, getServerAddress());
            props.setProperty(KEY_SESSION_TOKEN, getSessionToken());
            props.setProperty(KEY_SESSION_EXPIRES_AT, Long.toString(getSessionExpiresAt()));
            props.setProperty(KEY_SELECTED_ACCOUNT_ID, Long.toString(getSelectedAccountId()));
            props.setProperty(KEY_SELECTED_NICKNAME, getSelectedNickname());
            props.setProperty(KEY_JOIN_TOKEN, getJoinToken());
            props.setProperty(KEY_JOIN_TOKEN_EXPIRES_AT, Long.toString(getJoinTokenExpiresAt()));
            props.setProperty(KEY_ROW_AVATAR_DEFAULT_X, Integer.toString(rowAvatarDefaultX));
            props.setProperty(KEY_ROW_AVATAR_DEFAULT_Y, Integer.toString(rowAvatarDefaultY));
            props.setProperty(KEY_ROW_AVATAR_DEFAULT_SCALE, Integer.toString(rowAvatarDefaultScale));
            props.setProperty(KEY_ROW_AVATAR_ELF_X, Integer.toString(rowAvatarElfX));
            props.setProperty(KEY_ROW_AVATAR_ELF_Y, Integer.toString(rowAvatarElfY));
            props.setProperty(KEY_ROW_AVATAR_ELF_SCALE, Integer.toString(rowAvatarElfScale));
            props.setProperty(KEY_ROW_AVATAR_ORC_X, Integer.toString(rowAvatarOrcX));
            props.setProperty(KEY_ROW_AVATAR_ORC_Y, Integer.toString(rowAvatarOrcY));
            props.setProperty(KEY_ROW_AVATAR_ORC_SCALE, Integer.toString(rowAvatarOrcScale));
            // Files.newOutputStream with no options truncates an existing file before writing.
            try (OutputStream out = Files.newOutputStream(path)) {
                props.store(out, "Improve bootstrap login/session cache");
            }
        } catch (IOException ignored) {
            // Best-effort local cache.
        }
    }

    /**
     * Any parse failure yields 0: " 42 " gives 42, while "abc" or an out-of-range number gives 0.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value == null ? "0" : value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Follows the same rule as parseInt, so a corrupt expiry in the file becomes 0, which
     * hasSession and hasJoinToken read as "no expiry".
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value == null ? "0" : value.trim());
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * " ELF " maps to elf; null and every other key map to default.
     */
    private static String normalizeRowAvatarKey(String key) {
        if (key == null) {
            return "default";
        }
        String normalized = key.trim().toLowerCase();
        return switch (normalized) {
            case "elf" -> "elf";
            case "orc" -> "orc";
            default -> "default";
        };
    }

    /**
     * " register " gives REGISTER; null, blank or any other word, such as signup, gives LOGIN.
     */
    private static String normalizeAuthMode(String authMode) {
        if (authMode == null) {
            return "LOGIN";
        }
        String normalized = authMode.trim().toUpperCase();
        return "REGISTER".equals(normalized) ? "REGISTER" : "LOGIN";
    }
}
