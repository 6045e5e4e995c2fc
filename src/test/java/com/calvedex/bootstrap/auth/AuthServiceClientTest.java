/*
 * Tests AuthServiceClient against a JDK HttpServer on a free loopback port, with no game host
 * involved. The single handler records the method, path, content type and JSON body of the last
 * request in fields, then answers with replyStatus and replyBody, which each test sets before its
 * call; the tests then assert both on the recorded request and on how the client parsed the reply.
 * improve.auth.url points at this server during each test and is put back afterwards, so
 * HostTest-based tests in the same JVM keep their address.
 */
package com.calvedex.bootstrap.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Points the client at a loopback server that records each request and gives the reply a test
 * sets.
 */
class AuthServiceClientTest {
    private HttpServer server;
    private String previousUrl;
    /**
     * These defaults give an empty JSON object with status 200, so a test that sets nothing sees a
     * reply with every field missing.
     */
    private int replyStatus = 200;
    private String replyBody = "{}";
    private String method;
    private String path;
    private String contentType;
    private JsonObject sent;

    @BeforeEach
    void startServer() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", exchange -> {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // The request body is parsed as a JSON object, so every call made in these tests must
            // send one; any other body would throw inside the handler.
            this.sent = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            byte[] body = this.replyBody.getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer there is no body, since a length of 0 would mean chunked
            // encoding; writing the empty array afterwards adds nothing.
            exchange.sendResponseHeaders(this.replyStatus, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        this.server.start();
        // The earlier URL is kept so that stopServer can restore it, or clear the property if none
        // was set.
        this.previousUrl = System.getProperty("improve.auth.url");
        // The trailing slash is dropped before the path is added.
        System.setProperty("improve.auth.url", "http://127.0.0.1:" + this.server.getAddress().getPort() + "/");
    }

    @AfterEach
    void stopServer() {
        // stop(0) closes the server at once without waiting for open exchanges.
        this.server.stop(0);
        if (this.previousUrl == null) {
            System.clearProperty("improve.auth.url");
        } else {
            System.setProperty("improve.auth.url", this.previousUrl);
        }
    }

    @Test
    void callsPostJsonToTheirPathAndMissingFieldsBecomeDefaults() throws Exception {
        // With the default {} reply, the expected values below show the client's defaults for
        // missing fields; true is sent as direction up.
        AuthServiceClient.LoginResponse response = AuthServiceClient.moveCharacter("token", 7L, true);

        assertEquals("POST", this.method);
        assertEquals("/auth/move-character", this.path);
        assertEquals("application/json", this.contentType);
        assertEquals(JsonParser.parseString("{\"sessionToken\":\"token\",\"accountId\":7,\"direction\":\"up\"}"), this.sent);
        assertFalse(response.success());
        assertEquals("", response.message());
        assertEquals(2, response.unlockedCharacterSlots());
        assertEquals(List.of(), response.accounts());
    }

    @Test
    void profileAnswerIsClampedAndRacesAreNamedInEitherLanguage() throws Exception {
        // The reply mixes out-of-range counts, a bare number 5 among the accounts, a wrong-typed
        // modelScale and a null profession; the expected entries show counts raised to 2 and 0,
        // the number skipped, lastKnownName preferred over nickname, race names in either language
        // mapped after trimming (Орк to 3, elf to 1, goblin to 0), and bad or missing fields left
        // at their defaults.
        this.replyBody = "{\"success\":true,\"unlockedCharacterSlots\":1,\"usedCharacterSlots\":-2,\"freeCharacterSlots\":-1,\"accounts\":["
                + "{\"accountId\":1,\"lastKnownName\":\"Old\",\"nickname\":\"New\",\"race\":\" Орк \",\"level\":0},"
                + "5,"
                + "{\"accountId\":2,\"nickname\":\"Elf\",\"race\":\"elf\",\"modelScale\":\"big\"},"
                + "{\"accountId\":3,\"nickname\":\"Odd\",\"race\":\"goblin\",\"profession\":null}]}";

        AuthServiceClient.LoginResponse response = AuthServiceClient.fetchCharacters("token");

        assertEquals(2, response.unlockedCharacterSlots());
        assertEquals(0, response.usedCharacterSlots());
        assertEquals(0, response.freeCharacterSlots());
        assertEquals(List.of(
                new AuthServiceClient.CharacterEntry(1L, "Old", 0L, 1, 3, "", "", 1.0D, 0),
                new AuthServiceClient.CharacterEntry(2L, "Elf", 0L, 1, 1, "", "", 1.0D, 0),
                new AuthServiceClient.CharacterEntry(3L, "Odd", 0L, 1, 0, "", "", 1.0D, 0)), response.accounts());
    }

    @Test
    void joinExpiryComesFromSecondsUnlessAnInstantIsGiven() throws Exception {
        this.replyBody = "{\"success\":true,\"joinToken\":\"j\",\"expiresInSeconds\":30,\"lastKnownName\":\"Last\"}";
        long before = System.currentTimeMillis();
        AuthServiceClient.PrepareJoinResponse relative = AuthServiceClient.prepareJoinWithUsername("player", 4L);
        // The expiry is the reply's 30 seconds added to the clock at the time of the call, so it
        // must lie between before + 30000 and the current time + 30000.
        assertTrue(relative.expiresAtMillis() >= before + 30_000L && relative.expiresAtMillis() <= System.currentTimeMillis() + 30_000L);
        assertEquals("Last", relative.nickname());
        assertEquals("player", this.sent.get("username").getAsString());

        this.replyBody = "{\"success\":true,\"joinToken\":\"j\",\"expiresAtEpochMillis\":5,\"expiresInSeconds\":30}";
        // When expiresAtEpochMillis is present it is used as given, here 5, and expiresInSeconds
        // is ignored.
        assertEquals(5L, AuthServiceClient.prepareJoinWithSession("token", 4L).expiresAtMillis());

        // A validation answer without a nickname echoes the one sent.
        this.replyBody = "{\"success\":true,\"available\":true}";
        assertEquals("Zed", AuthServiceClient.validateNickname("token", "Zed").nickname());
    }

    @Test
    void unusableRepliesBecomeErrorCodes() throws Exception {
        // A non-JSON error page with status 502 becomes code HTTP_502 rather than a parse failure.
        this.replyStatus = 502;
        this.replyBody = "<html>Bad gateway</html>";
        AuthServiceClient.ActionResponse gateway = AuthServiceClient.logoutAllDevices("token");
        assertEquals("HTTP_502", gateway.code());
        assertEquals("Auth service HTTP 502", gateway.message());

        this.replyStatus = 200;
        // An empty body and a JSON array both count as no usable answer and give EMPTY_RESPONSE.
        this.replyBody = "";
        assertEquals("EMPTY_RESPONSE", AuthServiceClient.requestPasswordResetCode("player").code());
        this.replyBody = "[1, 2]";
        assertEquals("EMPTY_RESPONSE", AuthServiceClient.loginWithPassword("player", "pw").code());
    }
}
