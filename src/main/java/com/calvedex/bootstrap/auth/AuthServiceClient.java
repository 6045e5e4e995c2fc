/*
 * Wraps a JSON-over-HTTP auth service for the client: each public method builds a JsonObject
 * payload, sends it through post() to a path appended to
 * BootstrapAccountState.getAuthServiceUrl(), and maps the reply into one of the records declared
 * here. Decoding is lenient: post() replaces an empty or non-object body with a failure object,
 * and the get helpers turn missing, null or unparseable fields into false, "", 0 or a given
 * default, so callers branch on success and code. Transport errors and interruption from
 * HttpClient.send are not caught here and reach the caller as IOException or InterruptedException.
 */
package com.calvedex.bootstrap.auth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvedex.bootstrap.client.BootstrapAccountState;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public final class AuthServiceClient {
    private static final Gson GSON = new Gson();
    /**
     * Shared by every request; the 4 second limit covers connecting only, while post() also gives
     * each request an 8 second limit for the response.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build();

    private AuthServiceClient() {}

    /**
     * One character row as built by parseCharacters; race is a numeric code where 0 means absent
     * or unrecognised and 1 to 8 come from the name table in parseRace.
     */
    public record CharacterEntry(
            long accountId,
            String nickname,
            long sortOrder,
            int level,
            int race,
            String profession,
            String skin,
            double modelScale,
            int nameplateOffset
    ) {
        /**
         * Fills the remaining fields with the same values parseCharacters yields when they are
         * absent: level 1, race 0, empty profession and skin, scale 1.0 and offset 0.
         */
        public CharacterEntry(long accountId, String nickname, long sortOrder) {
            this(accountId, nickname, sortOrder, 1, 0, "", "", 1.0D, 0);
        }
    }

    /**
     * Common reply shape for login, registration, profile, character and slot endpoints;
     * parseLoginResponse fills every field, so a reply missing fields still builds one with
     * defaults, and accounts is never null.
     */
    public record LoginResponse(
            boolean success,
            String message,
            String code,
            String username,
            long loginId,
            String sessionToken,
            long sessionExpiresAtMillis,
            int profileDimp,
            int unlockedCharacterSlots,
            int usedCharacterSlots,
            int freeCharacterSlots,
            int slotPrice,
            String email,
            String phone,
            long registeredAtEpochMillis,
            int attemptsRemaining,
            long blockedUntilEpochMillis,
            List<CharacterEntry> accounts
    ) {}

    /**
     * Reply to both prepare-join calls; expiresAtMillis is epoch milliseconds, possibly derived
     * from the local clock in parsePrepareJoin, and 0 when the server sent neither expiry field.
     */
    public record PrepareJoinResponse(
            boolean success,
            String message,
            String code,
            String joinToken,
            long accountId,
            String nickname,
            long loginId,
            long expiresAtMillis
    ) {}

    /**
     * Status-only reply for endpoints whose result carries no profile or character data.
     */
    public record ActionResponse(
            boolean success,
            String message,
            String code
    ) {}

    public record NicknameValidationResponse(
            boolean success,
            String message,
            String code,
            String nickname,
            boolean available
    ) {}

    /**
     * Sends the client identifier from localUuid alongside the credentials; registerProfile and
     * requestPasswordResetCode do the same, while the token-based calls send only the token and
     * their own fields.
     */
    public static LoginResponse loginWithPassword(String username, String password) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("password", password);
        payload.addProperty("uuid", localUuid());
        return parseLoginResponse(post("/auth/login", payload));
    }

    /**
     * Both password fields go to the server as given; no comparison between them is made here.
     */
    public static LoginResponse registerProfile(String username, String password, String confirmPassword, String email, String phone) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("password", password);
        payload.addProperty("confirmPassword", confirmPassword);
        payload.addProperty("email", email);
        payload.addProperty("phone", phone);
        payload.addProperty("uuid", localUuid());
        return parseLoginResponse(post("/auth/register", payload));
    }

    /**
     * loginWithSession, fetchProfile and fetchCharacters send the identical one-field payload and
     * differ only in endpoint path; all three decode into LoginResponse.
     */
    public static LoginResponse loginWithSession(String sessionToken) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionToken", sessionToken);
        return parseLoginResponse(post("/auth/session-login", payload));
    }

    public static LoginResponse fetchProfile(String sessionToken) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionToken", sessionToken);
        return parseLoginResponse(post("/auth/profile", payload));
    }

    public static LoginResponse fetchCharacters(String sessionToken) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionToken", sessionToken);
        return parseLoginResponse(post("/auth/characters", payload));
    }

    public static ActionResponse changePassword(String sessionToken, String currentPassword, String newPassword, String confirmPassword) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionToken", sessionToken);
        payload.addProperty("currentPassword", currentPassword);
        payload.addProperty("newPassword", newPassword);
        payload.addProperty("confirmPassword", confirmPassword);
        return parseActionResponse(post("/auth/change-password", payload));
    }

    public static LoginResponse changeEmail(String sessionToken, String email) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionToken", sessionToken);
        payload.addProperty("email", email);
        return parseLoginResponse(post("/auth/change-email", payload));
    }

    public static LoginResponse changePhone(String sessionToken, String phone) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionToken", sessionToken);
        payload.addProperty("phone", phone);
        return parseLoginResponse(post("/auth/change-phone", payload));
    }

    public static ActionResponse requestPasswordResetCode(String username) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("uuid", localUuid());
        return parseActionResponse(post("/auth/request-password-reset-code", payload));
    }

    public static ActionResponse logoutAllDevices(String sessionToken) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionToken", sessionToken);
        return parseActionResponse(post("/auth/logout-all-devices", payload));
    }

    /**
     * Decoded as a LoginResponse, so slot counts and accounts sent in the reply reach the caller
     * directly; absent ones take the parseLoginResponse defaults, such as 2 unlocked slots.
     */
    public static LoginResponse buyCharacterSlot(String sessionToken) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionToken", sessionToken);
        return parseLoginResponse(post("/auth/buy-character-slot", payload));
    }

    public static NicknameValidationResponse validateNickname(String sessionToken, String nickname) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionToken", sessionToken);
        payload.addProperty("nickname", nickname);
        JsonObject root = post("/auth/validate-nickname", payload);
        // Unlike the other calls this decodes inline; when the server returns a blank nickname the
        // one sent is echoed back, so a reply nickname of "" for a request of Alex yields Alex,
        // and available reads false when absent.
        return new NicknameValidationResponse(getBoolean(root, "success"), getString(root, "message"), getString(root, "code"), firstNonBlank(getString(root, "nickname"), nickname), getBoolean(root, "available"));
    }

    public static LoginResponse createCharacter(String sessionToken, String nickname) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionToken", sessionToken);
        payload.addProperty("nickname", nickname);
        return parseLoginResponse(post("/auth/create-character", payload));
    }

    public static LoginResponse deleteCharacter(String sessionToken, long accountId) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionToken", sessionToken);
        payload.addProperty("accountId", accountId);
        return parseLoginResponse(post("/auth/delete-character", payload));
    }

    public static LoginResponse moveCharacter(String sessionToken, long accountId, boolean moveUp) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionToken", sessionToken);
        payload.addProperty("accountId", accountId);
        // The server receives the direction as the string up or down rather than as a boolean.
        payload.addProperty("direction", moveUp ? "up" : "down");
        return parseLoginResponse(post("/auth/move-character", payload));
    }

    /**
     * Both prepare-join variants post to the same path and differ only in whether the caller is
     * identified by sessionToken or by username.
     */
    public static PrepareJoinResponse prepareJoinWithSession(String sessionToken, long accountId) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionToken", sessionToken);
        payload.addProperty("accountId", accountId);
        return parsePrepareJoin(post("/auth/prepare-join", payload));
    }

    public static PrepareJoinResponse prepareJoinWithUsername(String username, long accountId) throws IOException, InterruptedException {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("accountId", accountId);
        return parsePrepareJoin(post("/auth/prepare-join", payload));
    }

    private static LoginResponse parseLoginResponse(JsonObject root) {
        boolean success = getBoolean(root, "success");
        String message = getString(root, "message");
        String code = getString(root, "code");
        String username = getString(root, "username");
        long loginId = getLong(root, "loginId");
        String sessionToken = getString(root, "sessionToken");
        long sessionExpiresAtMillis = getLong(root, "sessionExpiresAtMillis");
        int profileDimp = (int) getLong(root, "profileDimp");
        // Floored at 2, so a missing or zero value reports 2 unlocked slots; the used and free
        // counts below are floored at 0, turning -1 into 0.
        int unlockedCharacterSlots = Math.max(2, (int) getLong(root, "unlockedCharacterSlots"));
        int usedCharacterSlots = Math.max(0, (int) getLong(root, "usedCharacterSlots"));
        int freeCharacterSlots = Math.max(0, (int) getLong(root, "freeCharacterSlots"));
        int slotPrice = (int) getLong(root, "slotPrice");
        String email = getString(root, "email");
        String phone = getString(root, "phone");
        long registeredAt = getLong(root, "registeredAtEpochMillis");
        int attemptsRemaining = (int) getLong(root, "attemptsRemaining");
        long blockedUntil = getLong(root, "blockedUntilEpochMillis");
        List<CharacterEntry> accounts = parseCharacters(root);
        return new LoginResponse(success, message, code, username, loginId, sessionToken, sessionExpiresAtMillis, profileDimp, unlockedCharacterSlots, usedCharacterSlots, freeCharacterSlots, slotPrice, email, phone, registeredAt, attemptsRemaining, blockedUntil, accounts);
    }

    private static ActionResponse parseActionResponse(JsonObject root) {
        return new ActionResponse(getBoolean(root, "success"), getString(root, "message"), getString(root, "code"));
    }

    private static List<CharacterEntry> parseCharacters(JsonObject root) {
        List<CharacterEntry> accounts = new ArrayList<>();
        // A missing accounts key, or one that is not an array, yields an empty list rather than
        // null.
        JsonArray arr = (root.has("accounts") && root.get("accounts").isJsonArray()) ? root.getAsJsonArray("accounts") : null;
        if (arr != null) {
            arr.forEach(el -> {
                // Elements that are not objects are skipped, so the list can be shorter than the
                // array; the order of the rest is kept as received.
                if (!el.isJsonObject()) {
                    return;
                }

                JsonObject obj = el.getAsJsonObject();
                // The display name prefers lastKnownName and falls back to nickname; level is
                // floored at 1, and modelScale defaults to 1.0 when absent, null or not numeric.
                accounts.add(new CharacterEntry(
                        getLong(obj, "accountId"),
                        firstNonBlank(getString(obj, "lastKnownName"), getString(obj, "nickname")),
                        getLong(obj, "sortOrder"),
                        Math.max(1, (int) getLong(obj, "level")),
                        parseRace(obj),
                        firstNonBlank(getString(obj, "profession"), ""),
                        firstNonBlank(getString(obj, "skin"), ""),
                        getDouble(obj, "modelScale", 1.0D),
                        (int) getLong(obj, "nameplateOffset")
                ));
            });
        }

        return accounts;
    }

    private static int parseRace(JsonObject obj) {
        // An absent or null race maps to 0, the same code used for unrecognised names.
        if (!obj.has("race") || obj.get("race").isJsonNull()) {
            return 0;
        }

        // Numbers, and strings Gson can read as an int such as "3", are taken as they are;
        // anything else falls through to the name table.
        try {
            return obj.get("race").getAsInt();
        } catch (Exception ignored) {
            // Matching is trimmed and case-insensitive against English or Russian names, so " Orc
            // " becomes orc and maps to 3, while an unknown name gives 0.
            String raw = getString(obj, "race").trim().toLowerCase();
            return switch (raw) {
                case "elf", "эльф" -> 1;
                case "amphibian", "амфибия" -> 2;
                case "orc", "орк" -> 3;
                case "undead", "нежить" -> 4;
                case "synth", "синт" -> 5;
                case "salamander", "саламандра" -> 6;
                case "draconid", "драконид" -> 7;
                case "vampire", "вампир" -> 8;
                default -> 0;
            };
        }
    }

    private static PrepareJoinResponse parsePrepareJoin(JsonObject root) {
        boolean success = getBoolean(root, "success");
        String message = getString(root, "message");
        String code = getString(root, "code");
        String joinToken = getString(root, "joinToken");
        long accountId = getLong(root, "accountId");
        // The order is the reverse of parseCharacters: here nickname wins over lastKnownName.
        String nickname = firstNonBlank(getString(root, "nickname"), getString(root, "lastKnownName"));
        long loginId = getLong(root, "loginId");
        long expiresAtMillis = getLong(root, "expiresAtEpochMillis");
        // When no positive absolute expiry is sent, a positive expiresInSeconds is converted
        // against the local clock, so 30 becomes now plus 30000 ms; otherwise the value stays as
        // received, 0 when absent.
        if (expiresAtMillis <= 0L) {
            long expiresInSeconds = getLong(root, "expiresInSeconds");
            if (expiresInSeconds > 0L) {
                expiresAtMillis = System.currentTimeMillis() + (expiresInSeconds * 1000L);
            }
        }

        return new PrepareJoinResponse(success, message, code, joinToken, accountId, nickname, loginId, expiresAtMillis);
    }

    private static JsonObject post(String path, JsonObject payload) throws IOException, InterruptedException {
        String base = BootstrapAccountState.getAuthServiceUrl();
        // Exactly one trailing slash is dropped from the base so the leading slash of path is not
        // doubled; a base ending in /api/ plus /auth/login gives /api/auth/login.
        String url = base.endsWith("/") ? base.substring(0, base.length() - 1) + path : base + path;
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload)))
                .build();
        // The status code is not checked when the body is a JSON object, so an error status with a
        // JSON body returns the server's own object unchanged.
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        String body = response.body() == null ? "" : response.body().trim();
        if (!body.isEmpty()) {
            try {
                // A body that is not valid JSON, or that parses to an array or primitive, throws
                // here and drops to the fallback below.
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (Exception ignored) {
            }
        }

        // The fallback has success false, so the parsers treat it like a server-reported failure:
        // a 2xx status gives code EMPTY_RESPONSE, while a 503 gives code HTTP_503 and a message
        // naming the status.
        JsonObject fallback = new JsonObject();
        fallback.addProperty("success", false);
        fallback.addProperty("message", response.statusCode() >= 200 && response.statusCode() < 300 ? "Пустой ответ auth service." : ("Auth service HTTP " + response.statusCode()));
        fallback.addProperty("code", response.statusCode() >= 200 && response.statusCode() < 300 ? "EMPTY_RESPONSE" : ("HTTP_" + response.statusCode()));
        return fallback;
    }

    /**
     * Falls back to the literal unknown-client when Minecraft.m_91087_() or either chained value
     * is null, or when any Throwable is thrown, so payloads that include uuid always carry a
     * non-null string.
     */
    private static String localUuid() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.m_91094_() == null || mc.m_91094_().m_240411_() == null) {
                return "unknown-client";
            }
            return mc.m_91094_().m_240411_().toString();
        } catch (Throwable ignored) {
            return "unknown-client";
        }
    }

    /**
     * Missing or null keys read as false, so a reply without success counts as a failure.
     */
    private static boolean getBoolean(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() && obj.get(key).getAsBoolean();
    }

    /**
     * Missing or null keys read as the empty string, which is why callers test with isBlank or
     * firstNonBlank instead of checking for null.
     */
    private static String getString(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "";
    }

    /**
     * Same pattern as getLong but with a fallback chosen by the caller, used for modelScale so
     * that a bad value yields 1.0 rather than 0.
     */
    private static double getDouble(JsonObject obj, String key, double fallback) {
        try {
            return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsDouble() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Missing, null or non-numeric values read as 0, which parseLoginResponse and parsePrepareJoin
     * rely on before applying their own floors and fallbacks.
     */
    private static long getLong(JsonObject obj, String key) {
        try {
            return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsLong() : 0L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Returns a unless it is null or only whitespace, otherwise b with null turned into ""; a
     * blank first value with Kai second gives Kai, and two nulls give "".
     */
    private static String firstNonBlank(String a, String b) {
        return a != null && !a.isBlank() ? a : (b == null ? "" : b);
    }
}
