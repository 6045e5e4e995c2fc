// Stand-in for the sign-in service the mod posts to: an HTTP server on 127.0.0.1 that keeps
// profiles, sessions and characters in memory and computes every answer from the requests it got.
package authservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class AuthService {
    private static final int MAX_ATTEMPTS = 3;
    private static final long BLOCK_MILLIS = 15 * 60 * 1000L;
    private static final long SESSION_MILLIS = 24 * 60 * 60 * 1000L;
    private static final long JOIN_TOKEN_SECONDS = 60L;
    private static final int START_SLOTS = 2;
    private static final int SLOT_PRICE = 150;
    private static final Set<String> SESSION_PATHS = Set.of("/auth/session-login", "/auth/profile", "/auth/characters",
            "/auth/change-password", "/auth/change-email", "/auth/change-phone", "/auth/logout-all-devices",
            "/auth/validate-nickname", "/auth/create-character", "/auth/delete-character", "/auth/move-character",
            "/auth/buy-character-slot");

    private static final class Profile {
        private long loginId;
        private String username;
        private String password;
        private String email;
        private String phone;
        private long registeredAt;
        // DIMP is the paid balance: it starts at 0 and no request adds to it.
        private int dimp;
        private int unlockedSlots = START_SLOTS;
        private int attemptsRemaining = MAX_ATTEMPTS;
        private long blockedUntil;
        private final List<Character> characters = new ArrayList<>();
    }

    private static final class Character {
        private long accountId;
        private String nickname;
        private long sortOrder;
        private int level = 1;
        private int race;
        private String profession = "";
        private String skin = "";
        private double modelScale = 1.0D;
        private int nameplateOffset;
    }

    private record Session(Profile profile, long expiresAt) {
    }

    /**
     * Profiles by lower-cased name, so names differing only in case count as one.
     */
    private final Map<String, Profile> profiles = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextLoginId = 1L;
    private long nextAccountId = 1L;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        AuthService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Auth service stand-in on http://127.0.0.1:" + service.port());
    }

    /**
     * Listens on 127.0.0.1 at the port, or at a free one for port 0.
     */
    public static AuthService start(int port) throws IOException {
        AuthService service = new AuthService();
        service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        service.server.createContext("/", service::serve);
        service.server.start();
        return service;
    }

    public int port() {
        return this.server.getAddress().getPort();
    }

    /**
     * Adds DIMP to a profile. No request reaches this: only a test's own call credits a profile.
     */
    public synchronized void creditDimp(String username, int amount) {
        this.profiles.get(username.toLowerCase(Locale.ROOT)).dimp += amount;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = refuse("METHOD_NOT_ALLOWED", "Нужен запрос POST.");
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = this.handle(exchange.getRequestURI().getPath(), JsonParser.parseString(body).getAsJsonObject());
                if (answer == null) {
                    status = 404;
                    answer = refuse("NOT_FOUND", "Неизвестный запрос.");
                }
            }
        } catch (RuntimeException badRequest) {
            status = 400;
            answer = refuse("BAD_REQUEST", "Некорректный запрос.");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized JsonObject handle(String path, JsonObject request) {
        long now = System.currentTimeMillis();
        switch (path) {
            case "/auth/register":
                return this.register(request, now);
            case "/auth/login":
                return this.login(request, now);
            case "/auth/request-password-reset-code":
                return this.profiles.containsKey(key(text(request, "username")))
                        ? answer(true, "OK", "Код подтверждения отправлен.")
                        : refuse("PROFILE_NOT_FOUND", "Профиль не найден.");
            case "/auth/prepare-join":
                return this.prepareJoin(request, now);
            default:
                break;
        }
        if (!SESSION_PATHS.contains(path)) {
            return null;
        }
        String token = text(request, "sessionToken");
        Session session = this.liveSession(token, now);
        if (session == null) {
            return refuse("SESSION_INVALID", "Сессия недействительна. Войди заново.");
        }
        Profile profile = session.profile();
        return switch (path) {
            case "/auth/change-password" -> this.changePassword(profile, request);
            case "/auth/change-email" -> {
                profile.email = text(request, "email").trim();
                yield profileAnswer(profile, token, session.expiresAt(), "Почта обновлена.");
            }
            case "/auth/change-phone" -> {
                profile.phone = text(request, "phone").trim();
                yield profileAnswer(profile, token, session.expiresAt(), "Номер обновлён.");
            }
            case "/auth/logout-all-devices" -> {
                this.sessions.values().removeIf(other -> other.profile() == profile);
                yield answer(true, "OK", "Все сессии завершены.");
            }
            case "/auth/validate-nickname" -> {
                String nickname = text(request, "nickname").trim();
                String problem = this.nicknameProblem(nickname);
                JsonObject answer = answer(true, problem == null ? "OK" : "NICKNAME_UNAVAILABLE", problem == null ? "Ник свободен." : problem);
                answer.addProperty("nickname", nickname);
                answer.addProperty("available", problem == null);
                yield answer;
            }
            case "/auth/create-character" -> this.createCharacter(profile, request, token, session.expiresAt());
            case "/auth/delete-character" -> {
                Character character = findCharacter(profile, request);
                if (character == null) {
                    yield refuse("CHARACTER_NOT_FOUND", "Персонаж не найден.");
                }
                profile.characters.remove(character);
                yield profileAnswer(profile, token, session.expiresAt(), "Персонаж удалён.");
            }
            case "/auth/move-character" -> this.moveCharacter(profile, request, token, session.expiresAt());
            case "/auth/buy-character-slot" -> {
                if (profile.dimp < SLOT_PRICE) {
                    yield refuse("NOT_ENOUGH_DIMP", "Недостаточно DIMP: слот стоит " + SLOT_PRICE + ".");
                }
                profile.dimp -= SLOT_PRICE;
                profile.unlockedSlots++;
                yield profileAnswer(profile, token, session.expiresAt(), "Слот открыт.");
            }
            default -> profileAnswer(profile, token, session.expiresAt(), "");
        };
    }

    private JsonObject register(JsonObject request, long now) {
        String username = text(request, "username").trim();
        if (this.profiles.containsKey(key(username))) {
            return refuse("USERNAME_TAKEN", "Имя профиля уже занято.");
        }
        if (!text(request, "password").equals(text(request, "confirmPassword"))) {
            return refuse("PASSWORD_MISMATCH", "Пароли не совпадают.");
        }
        Profile profile = new Profile();
        profile.loginId = this.nextLoginId++;
        profile.username = username;
        profile.password = text(request, "password");
        profile.email = text(request, "email").trim();
        profile.phone = text(request, "phone").trim();
        profile.registeredAt = now;
        this.profiles.put(key(username), profile);
        return this.newSession(profile, now, "Профиль создан.");
    }

    /**
     * Each wrong password costs an attempt; the last one blocks the profile for 15 minutes, after
     * which the attempts start over.
     */
    private JsonObject login(JsonObject request, long now) {
        Profile profile = this.profiles.get(key(text(request, "username")));
        if (profile == null) {
            return refuse("PROFILE_NOT_FOUND", "Профиль не найден.");
        }
        if (profile.blockedUntil > now) {
            return withAttempts(refuse("PROFILE_BLOCKED", "Профиль временно заблокирован."), profile);
        }
        if (profile.blockedUntil > 0L) {
            profile.blockedUntil = 0L;
            profile.attemptsRemaining = MAX_ATTEMPTS;
        }
        if (!profile.password.equals(text(request, "password"))) {
            profile.attemptsRemaining--;
            if (profile.attemptsRemaining <= 0) {
                profile.attemptsRemaining = 0;
                profile.blockedUntil = now + BLOCK_MILLIS;
            }
            return withAttempts(refuse("WRONG_PASSWORD", "Неверный пароль."), profile);
        }
        profile.attemptsRemaining = MAX_ATTEMPTS;
        return this.newSession(profile, now, "Вход выполнен.");
    }

    private JsonObject changePassword(Profile profile, JsonObject request) {
        String newPassword = text(request, "newPassword");
        if (newPassword.isBlank()) {
            return refuse("PASSWORD_BLANK", "Введите новый пароль.");
        }
        if (!newPassword.equals(text(request, "confirmPassword"))) {
            return refuse("PASSWORD_MISMATCH", "Пароли не совпадают.");
        }
        profile.password = newPassword;
        return answer(true, "OK", "Пароль изменён.");
    }

    private JsonObject createCharacter(Profile profile, JsonObject request, String token, long expiresAt) {
        String nickname = text(request, "nickname").trim();
        String problem = this.nicknameProblem(nickname);
        if (problem != null) {
            return refuse("NICKNAME_UNAVAILABLE", problem);
        }
        if (profile.characters.size() >= profile.unlockedSlots) {
            return refuse("NO_FREE_SLOT", "Нет свободного слота.");
        }
        Character character = new Character();
        character.accountId = this.nextAccountId++;
        character.nickname = nickname;
        character.sortOrder = profile.characters.stream().mapToLong(other -> other.sortOrder).max().orElse(0L) + 1L;
        profile.characters.add(character);
        return profileAnswer(profile, token, expiresAt, "Персонаж создан.");
    }

    /**
     * Swaps the character's place with its neighbour in the direction asked.
     */
    private JsonObject moveCharacter(Profile profile, JsonObject request, String token, long expiresAt) {
        List<Character> ordered = sorted(profile);
        int index = ordered.indexOf(findCharacter(profile, request));
        if (index < 0) {
            return refuse("CHARACTER_NOT_FOUND", "Персонаж не найден.");
        }
        int neighbour = "up".equals(text(request, "direction")) ? index - 1 : index + 1;
        if (neighbour < 0 || neighbour >= ordered.size()) {
            return refuse("CANNOT_MOVE", "Дальше переместить нельзя.");
        }
        long sortOrder = ordered.get(index).sortOrder;
        ordered.get(index).sortOrder = ordered.get(neighbour).sortOrder;
        ordered.get(neighbour).sortOrder = sortOrder;
        return profileAnswer(profile, token, expiresAt, "Порядок карточек обновлён.");
    }

    private JsonObject prepareJoin(JsonObject request, long now) {
        Profile profile;
        String token = text(request, "sessionToken");
        if (!token.isBlank()) {
            Session session = this.liveSession(token, now);
            if (session == null) {
                return refuse("SESSION_INVALID", "Сессия недействительна. Войди заново.");
            }
            profile = session.profile();
        } else {
            profile = this.profiles.get(key(text(request, "username")));
            if (profile == null) {
                return refuse("PROFILE_NOT_FOUND", "Профиль не найден.");
            }
        }
        Character character = findCharacter(profile, request);
        if (character == null) {
            return refuse("CHARACTER_NOT_FOUND", "Персонаж не найден.");
        }
        JsonObject answer = answer(true, "OK", "");
        answer.addProperty("joinToken", this.randomToken());
        answer.addProperty("accountId", character.accountId);
        answer.addProperty("nickname", character.nickname);
        answer.addProperty("loginId", profile.loginId);
        answer.addProperty("expiresInSeconds", JOIN_TOKEN_SECONDS);
        return answer;
    }

    /**
     * Null when the nickname is free: 3-16 latin letters, digits or _, and no profile's character
     * has it.
     */
    private String nicknameProblem(String nickname) {
        if (!nickname.matches("[A-Za-z0-9_]{3,16}")) {
            return "Ник должен содержать 3-16 символов: латиница, цифры или _.";
        }
        boolean taken = this.profiles.values().stream()
                .flatMap(profile -> profile.characters.stream())
                .anyMatch(character -> character.nickname.equalsIgnoreCase(nickname));
        return taken ? "Ник уже занят." : null;
    }

    /**
     * The session behind the token, or null when it is unknown or has expired; an expired one is
     * forgotten.
     */
    private Session liveSession(String token, long now) {
        Session session = this.sessions.get(token);
        if (session != null && session.expiresAt() <= now) {
            this.sessions.remove(token);
            return null;
        }
        return session;
    }

    private JsonObject newSession(Profile profile, long now, String message) {
        String token = this.randomToken();
        this.sessions.put(token, new Session(profile, now + SESSION_MILLIS));
        return profileAnswer(profile, token, now + SESSION_MILLIS, message);
    }

    private String randomToken() {
        byte[] bytes = new byte[24];
        this.random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static JsonObject profileAnswer(Profile profile, String token, long expiresAt, String message) {
        JsonObject answer = answer(true, "OK", message);
        answer.addProperty("username", profile.username);
        answer.addProperty("loginId", profile.loginId);
        answer.addProperty("sessionToken", token);
        answer.addProperty("sessionExpiresAtMillis", expiresAt);
        answer.addProperty("profileDimp", profile.dimp);
        answer.addProperty("unlockedCharacterSlots", profile.unlockedSlots);
        answer.addProperty("usedCharacterSlots", profile.characters.size());
        answer.addProperty("freeCharacterSlots", Math.max(0, profile.unlockedSlots - profile.characters.size()));
        answer.addProperty("slotPrice", SLOT_PRICE);
        answer.addProperty("email", profile.email);
        answer.addProperty("phone", profile.phone);
        answer.addProperty("registeredAtEpochMillis", profile.registeredAt);
        withAttempts(answer, profile);
        JsonArray accounts = new JsonArray();
        for (Character character : sorted(profile)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("accountId", character.accountId);
            entry.addProperty("nickname", character.nickname);
            entry.addProperty("sortOrder", character.sortOrder);
            entry.addProperty("level", character.level);
            entry.addProperty("race", character.race);
            entry.addProperty("profession", character.profession);
            entry.addProperty("skin", character.skin);
            entry.addProperty("modelScale", character.modelScale);
            entry.addProperty("nameplateOffset", character.nameplateOffset);
            accounts.add(entry);
        }
        answer.add("accounts", accounts);
        return answer;
    }

    private static JsonObject withAttempts(JsonObject answer, Profile profile) {
        answer.addProperty("attemptsRemaining", profile.attemptsRemaining);
        answer.addProperty("blockedUntilEpochMillis", profile.blockedUntil);
        return answer;
    }

    private static List<Character> sorted(Profile profile) {
        List<Character> ordered = new ArrayList<>(profile.characters);
        ordered.sort(Comparator.comparingLong(character -> character.sortOrder));
        return ordered;
    }

    private static Character findCharacter(Profile profile, JsonObject request) {
        long accountId = request.has("accountId") ? request.get("accountId").getAsLong() : -1L;
        return profile.characters.stream().filter(character -> character.accountId == accountId).findFirst().orElse(null);
    }

    private static JsonObject answer(boolean success, String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        answer.addProperty("message", message);
        answer.addProperty("code", code);
        return answer;
    }

    private static JsonObject refuse(String code, String message) {
        return answer(false, code, message);
    }

    private static String key(String username) {
        return username.trim().toLowerCase(Locale.ROOT);
    }

    private static String text(JsonObject request, String name) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : "";
    }
}
