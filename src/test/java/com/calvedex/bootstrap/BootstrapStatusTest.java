/*
 * Checks how BootstrapStatus turns the updater's status file and the improve.updater.* system
 * properties into a state, footer text and colour, display version and details list. Each test
 * writes status.json or sets properties, then sleeps past the read throttle before asking, because
 * a read inside the throttle window returns the earlier result. HostTest deletes the file and
 * clears the properties before every test, so each case starts with no status at all.
 */
package com.calvedex.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;

class BootstrapStatusTest extends HostTest {
    /**
     * Creates the improve-updater directory first so the write works on a fresh game directory,
     * then waits so the next BootstrapStatus call reads the file again.
     */
    private static void writeStatus(String json) throws IOException {
        Files.createDirectories(statusFile().getParent());
        Files.writeString(statusFile(), json);
        waitOutStatusThrottle();
    }

    @Test
    void statusFileFeedsTheFooterAndTheVersionScreen() throws IOException {
        // updatedAt is the current time so the status counts as coming from this run; the null and
        // blank details are expected to be dropped, leaving only the first line, as the last
        // assertion checks.
        writeStatus("{\"state\":\"current\",\"modpackVersion\":\"1.4.2\",\"details\":[\"Сборка проверена\",null,\" \"],\"updatedAt\":" + System.currentTimeMillis() + "}");

        GuiGraphics menu = frame();
        // The footer line is matched with its exact position and its colour, 0x55FF55 for a
        // current build, not only its text.
        assertTrue(menu.texts().contains(new GuiGraphics.Text("Актуальная версия", 775, 456, 0x55FF55)));
        assertTrue(texts().contains("Improve version 1.4.2"));

        click("Настройки");
        click("Версия Improve");
        assertTrue(texts().containsAll(List.of("Актуальная версия", "Improve version 1.4.2", "Сборка проверена")));
        assertEquals(List.of("Сборка проверена"), BootstrapStatus.getDetailsSnapshot());
    }

    @Test
    void staleMissingAndUnreadableFilesAreNotTrusted() throws IOException {
        // With no file and no properties, the state falls back to WAITING with a message that the
        // updater mod reported nothing.
        waitOutStatusThrottle();
        assertEquals("WAITING", BootstrapStatus.getState());
        assertEquals(List.of("Мод improve_updater не передал состояние сборки."), BootstrapStatus.getDetailsSnapshot());

        // An updatedAt of 1000 milliseconds is far older than this run's start, so the file is
        // ignored even though it says CURRENT.
        writeStatus("{\"state\":\"CURRENT\",\"updatedAt\":1000}");
        assertFalse(BootstrapStatus.isCurrent());
        assertEquals(List.of("Статус от предыдущего запуска не используется."), BootstrapStatus.getDetailsSnapshot());

        writeStatus("not json at all");
        assertEquals("ERROR", BootstrapStatus.getState());
        assertEquals(0xFF5555, BootstrapStatus.getFooterColor());

        // An object among the details makes the whole status unreadable.
        writeStatus("{\"state\":\"CURRENT\",\"details\":[{}],\"updatedAt\":" + System.currentTimeMillis() + "}");
        assertEquals("ERROR", BootstrapStatus.getState());
        assertEquals("Ошибка чтения статуса обновления", BootstrapStatus.getFooterText());
    }

    @Test
    void propertiesWinOverTheFileAndAreNormalised() throws IOException {
        writeStatus("{\"state\":\"CURRENT\",\"modpackVersion\":\"9.9\",\"updatedAt\":" + System.currentTimeMillis() + "}");
        assertEquals("9.9", BootstrapStatus.getDisplayVersion());
        // Carriage returns and empty lines in the details property are expected to leave only the
        // non-empty lines, so this value becomes two entries.
        System.setProperty("improve.updater.details", "первая\r\n\nвторая");
        // The state is trimmed and upper-cased, so "  downloading " reads as DOWNLOADING, and the
        // property takes precedence over the CURRENT file written above.
        buildState("  downloading ");

        assertEquals("DOWNLOADING", BootstrapStatus.getState());
        assertTrue(BootstrapStatus.isBusy());
        assertEquals("Обновление, не закрывайте игру", BootstrapStatus.getFooterText());
        assertEquals(0x55FFFF, BootstrapStatus.getFooterColor());
        // A blank version property keeps the last known version.
        assertEquals("9.9", BootstrapStatus.getDisplayVersion());
        assertEquals(List.of("первая", "вторая"), BootstrapStatus.getDetailsSnapshot());

        // A launching state is reported as WAITING with the yellow 0xFFFF55 footer.
        buildState("launching");
        assertEquals("WAITING", BootstrapStatus.getState());
        assertEquals(0xFFFF55, BootstrapStatus.getFooterColor());
    }
}
