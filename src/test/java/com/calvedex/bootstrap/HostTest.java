/*
 * Shared base for the host-level tests: the first test to run starts the game host and the auth
 * service once for the whole JVM, and every test then resets stored credentials, the updater
 * properties and the status file before returning to the menu. The static helpers act on whichever
 * screen is current, drawing a frame into a recording GuiGraphics to read texts and textures,
 * finding widgets by label and sending clicks, key presses and typed characters to that screen.
 * Because the host, the service and the properties are static and shared, subclasses rely on this
 * reset rather than on isolation between tests.
 */
package com.calvedex.bootstrap;

import authservice.AuthService;

import com.calvedex.bootstrap.auth.AuthServiceClient;
import com.calvedex.bootstrap.client.BootstrapAccountState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the host as its launcher does and the auth stand-in on a free loopback port, once per
 * run, and drives the current screen as a player would. Each test starts from the main menu with
 * no stored account and no build status.
 */
public abstract class HostTest {
    /**
     * Counter behind uniqueName, shared by all tests so that names made in one run do not repeat
     * on the long-lived auth service.
     */
    private static final AtomicInteger NAMES = new AtomicInteger();
    private static AuthService auth;
    private static Minecraft minecraft;
    private static String startLog;

    @BeforeEach
    protected void startFromMainMenu() throws IOException {
        // minecraft doubles as the started-once flag, so everything in this block runs only for
        // the first test that gets here.
        if (minecraft == null) {
            // Port 0 lets the service take a free port; that port is then put into
            // improve.auth.url before the mod starts, so the mod's client talks to this service.
            auth = AuthService.start(0);
            System.setProperty("improve.auth.url", "http://127.0.0.1:" + auth.port());
            PrintStream console = System.err;
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            // Standard error is captured while the host starts so that startLog can hold what the
            // mod logged; the finally block restores the console and echoes the captured text even
            // when the start fails.
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            try {
                minecraft = Main.start(ImproveBootstrapMod.class.getName(), 854, 480);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            } finally {
                System.setErr(console);
                startLog = log.toString(StandardCharsets.UTF_8);
                console.print(startLog);
            }
        }
        // The reset runs before every test, the first included, so no account, updater property or
        // status file carries over from an earlier test.
        BootstrapAccountState.clearCredentials();
        for (String key : List.of("state", "message", "version", "details")) {
            System.clearProperty("improve.updater." + key);
        }
        Files.deleteIfExists(statusFile());
        minecraft.m_91152_(null);
    }

    protected static AuthService auth() {
        return auth;
    }

    /**
     * What the mod logged while the host started it.
     */
    protected static String startLog() {
        return startLog;
    }

    protected static Minecraft minecraft() {
        return minecraft;
    }

    protected static Screen screen() {
        return minecraft.currentScreen();
    }

    /**
     * The file BootstrapStatus reads: improve-updater/status.json under the game directory.
     */
    protected static Path statusFile() {
        return FMLPaths.GAMEDIR.get().resolve("improve-updater").resolve("status.json");
    }

    /**
     * Sets the updater's state and waits out BootstrapStatus's 200 ms read throttle.
     */
    protected static void buildState(String state) {
        System.setProperty("improve.updater.state", state);
        waitOutStatusThrottle();
    }

    /**
     * 250 ms exceeds the 200 ms throttle with some margin; an interrupt ends the wait early but
     * sets the thread's interrupt flag again.
     */
    protected static void waitOutStatusThrottle() {
        try {
            Thread.sleep(250L);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    protected static String uniqueName(String prefix) {
        // The counter plus the last three digits of nanoTime: prefix u, count 4 and a nanoTime
        // ending in 517 give u4_517.
        return prefix + NAMES.incrementAndGet() + "_" + (System.nanoTime() % 1000);
    }

    /**
     * Registers a new profile through the mod's client and stores it as the login form does; the
     * screen then ticks, as the menu relabels its account button on a tick.
     */
    protected static String signIn() {
        String name = uniqueName("u");
        try {
            // The profile is made on the auth service directly, and the same credentials and
            // session are then stored locally, so the menu sees a signed-in player without going
            // through the form.
            AuthServiceClient.LoginResponse response = AuthServiceClient.registerProfile(name, "secret", "secret", name + "@mail.ru", "+79990000000");
            BootstrapAccountState.setCredentials(name, "secret", "LOGIN");
            BootstrapAccountState.setSession(response.sessionToken(), response.sessionExpiresAtMillis());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        } catch (InterruptedException error) {
            throw new IllegalStateException(error);
        }
        tick();
        return name;
    }

    protected static GuiGraphics frame() {
        GuiGraphics guiGraphics = new GuiGraphics();
        // Renders the current screen with the mouse at 0,0 and a zero partial tick; the returned
        // GuiGraphics holds everything that was drawn.
        screen().m_88315_(guiGraphics, 0, 0, 0.0F);
        return guiGraphics;
    }

    protected static List<String> texts() {
        return frame().texts().stream().map(GuiGraphics.Text::text).toList();
    }

    protected static List<String> textures() {
        return frame().textures().stream().map(texture -> texture.location().toString()).toList();
    }

    protected static boolean shows(String part) {
        return texts().stream().anyMatch(text -> text.contains(part));
    }

    /**
     * The first visible widget labelled so, or null.
     */
    protected static AbstractWidget widget(String label) {
        // Only visible widgets count, and edit boxes are skipped so a text field can never be
        // chosen in place of a button; the label must match exactly.
        return screen().widgets().stream()
                .filter(widget -> widget.f_93624_ && !(widget instanceof EditBox) && widget.m_6035_().getString().equals(label))
                .findFirst().orElse(null);
    }

    protected static void click(String label) {
        AbstractWidget widget = widget(label);
        if (widget == null) {
            throw new AssertionError("No button \"" + label + "\" on " + screen().getClass().getSimpleName() + ": " + texts());
        }
        // The click goes through the screen by coordinates rather than pressing the widget
        // directly, so the screen's own hit testing and routing are exercised.
        clickAt(widget.m_252754_() + widget.m_5711_() / 2, widget.m_252907_() + widget.m_93694_() / 2);
    }

    protected static void clickAt(int x, int y) {
        screen().m_6375_(x, y, 0);
    }

    /**
     * Clicks where a text is first drawn, as on a character row.
     */
    protected static void clickText(String text) {
        GuiGraphics.Text drawn = frame().texts().stream().filter(candidate -> candidate.text().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("\"" + text + "\" is not drawn: " + texts()));
        // One pixel inside the point where the text was drawn, so the click lands on the row that
        // drew it.
        clickAt(drawn.x() + 1, drawn.y() + 1);
    }

    /**
     * Clicks the index-th visible edit box and types the text into it.
     */
    protected static void fill(int index, String text) {
        // index counts only visible edit boxes, in widget order; orElseThrow fails the test if
        // there are fewer.
        EditBox box = screen().widgets().stream().filter(widget -> widget instanceof EditBox && widget.f_93624_)
                .map(EditBox.class::cast).skip(index).findFirst().orElseThrow();
        // The box is clicked first so that it has focus; then one key 259 (GLFW's Backspace) is
        // sent for each character it holds, which empties it before typing.
        clickAt(box.m_252754_() + 1, box.m_252907_() + 1);
        for (int i = box.m_94155_().length(); i > 0; i--) {
            key(259);
        }
        type(text);
    }

    protected static void type(String text) {
        // Each char is sent as one typed character with no modifiers, so a character outside the
        // BMP would arrive as two surrogate chars.
        text.chars().forEach(c -> screen().m_5534_((char) c, 0));
    }

    protected static void key(int keyCode) {
        screen().m_7933_(keyCode, 0, 0);
    }

    protected static void tick() {
        // Runs one tick of the current screen, which is when the menu updates buttons such as
        // Играть from the account and build state.
        screen().m_86600_();
    }
}
