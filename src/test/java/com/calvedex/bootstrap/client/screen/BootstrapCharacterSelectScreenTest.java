/*
 * Tests the character selection screen, either reached from the menu's Играть after signing in
 * with a CURRENT build, or opened directly with a fixed list of CharacterEntry rows. Characters
 * are created, moved, bought and deleted on the auth service the host started, and each test
 * checks both the screen and the service's own list through serviceNicknames. Rows are picked with
 * clickText, which clicks where their text was drawn, so the drawn layout decides which row is
 * hit.
 */
package com.calvedex.bootstrap.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvedex.bootstrap.HostTest;
import com.calvedex.bootstrap.auth.AuthServiceClient;
import com.calvedex.bootstrap.client.BootstrapAccountState;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class BootstrapCharacterSelectScreenTest extends HostTest {
    /**
     * Signs in with the given characters made on the service, then opens the character screen
     * from the main menu's Play.
     */
    private static String openWithCharacters(String... nicknames) throws Exception {
        String name = signIn();
        for (String nickname : nicknames) {
            // The characters are made on the service before the screen opens, so it shows them
            // from its first fetch.
            assertTrue(AuthServiceClient.createCharacter(BootstrapAccountState.getSessionToken(), nickname).success());
        }
        // Play needs a CURRENT build and a tick before the menu enables its button.
        buildState("CURRENT");
        tick();
        click("Играть");
        assertInstanceOf(BootstrapCharacterSelectScreen.class, screen());
        return name;
    }

    private static List<String> serviceNicknames() throws Exception {
        return AuthServiceClient.fetchCharacters(BootstrapAccountState.getSessionToken()).accounts().stream()
                .map(AuthServiceClient.CharacterEntry::nickname).toList();
    }

    @Test
    void createRowChecksTheNicknameOnTheServiceAndEnterCreates() throws Exception {
        openWithCharacters();
        clickText("Создать персонажа");
        // Создать stays inactive while the nickname box is empty.
        assertFalse(widget("Создать").f_93623_);

        // A two-letter name is rejected for length, the allowed range being 3 to 16 characters.
        fill(0, "ab");
        click("Создать");
        assertTrue(shows("Ник должен содержать 3-16 символов"));

        // One Backspace after typing removes exactly one character.
        String nickname = uniqueName("Hero");
        fill(0, nickname + "9");
        key(259);
        // 257 is GLFW's Enter key, which creates the character just as the button would.
        key(257);
        assertTrue(shows("Персонаж создан."));
        assertEquals(List.of(nickname), serviceNicknames());
        // With a character now in place, the screen's Играть becomes active.
        assertTrue(widget("Играть").f_93623_);
    }

    @Test
    void rowsFollowTheSortOrderAndTheClickedRowIsStored() {
        // The rows are given with Beta (third value 2) before Alpha (third value 1), and the
        // screen must draw Alpha first.
        minecraft().m_91152_(new BootstrapCharacterSelectScreen(screen(), "tester", 5L,
                List.of(new AuthServiceClient.CharacterEntry(2L, "Beta", 2L), new AuthServiceClient.CharacterEntry(1L, "Alpha", 1L))));

        List<String> texts = texts();
        assertTrue(texts.indexOf("Alpha") < texts.indexOf("Beta"));
        clickText("Beta");
        // Clicking a row stores its id and nickname as the selection right away.
        assertEquals(2L, BootstrapAccountState.getSelectedAccountId());
        assertEquals("Beta", BootstrapAccountState.getSelectedNickname());
    }

    @Test
    void lockedRowBuysASlotOnlyWithEnoughDimp() throws Exception {
        // Two characters fill the two slots a new profile starts with, so the next row is locked.
        String name = openWithCharacters(uniqueName("Hero"), uniqueName("Hero"));
        clickText("Слот заблокирован");
        assertFalse(widget("Купить слот").f_93623_);
        // A direct purchase confirms that the service refuses it for lack of DIMP.
        assertTrue(AuthServiceClient.buyCharacterSlot(BootstrapAccountState.getSessionToken()).message().contains("Недостаточно DIMP"));

        // 150 DIMP is credited on the service, and leaving and coming back through Играть makes
        // the screen fetch the profile again.
        auth().creditDimp(name, 150);
        click("Назад");
        click("Назад");
        tick();
        click("Играть");
        clickText("Слот заблокирован");
        click("Купить слот");

        assertTrue(shows("Слот открыт."));
        assertTrue(shows("Создать персонажа"));
        assertEquals(3, AuthServiceClient.fetchProfile(BootstrapAccountState.getSessionToken()).unlockedCharacterSlots());
    }

    @Test
    void settingsMoveRowsAndDeleteOnTheSecondPressOfTheSameRow() throws Exception {
        String first = uniqueName("Hero");
        String second = uniqueName("Hero");
        openWithCharacters(first, second);
        click("Настройки");

        // One ↓ press swaps the two characters, both on the service and on the screen.
        click("↓");
        assertTrue(shows("Порядок карточек обновлён."));
        assertEquals(List.of(second, first), serviceNicknames());
        assertTrue(texts().indexOf(second) < texts().indexOf(first));

        // The first Удалить аккаунт press on a row only arms deletion; choosing another row before
        // pressing again arms it anew for that row, so nothing is deleted yet.
        clickText(second);
        click("Удалить аккаунт");
        assertTrue(shows("Нажмите ещё раз, чтобы удалить персонажа"));
        clickText(first);
        click("Удалить аккаунт");
        assertEquals(List.of(second, first), serviceNicknames());
        // The second press on the same row, now relabelled, deletes the first character and leaves
        // only the second.
        click("Подтвердить удаление");

        assertTrue(shows("Персонаж удалён."));
        assertEquals(List.of(second), serviceNicknames());
    }

    @Test
    void playStoresAJoinTokenAndOpensTheConnectScreen() throws Exception {
        String nickname = uniqueName("Hero");
        openWithCharacters(nickname);
        // This is the screen's own Играть, which obtains a join token from the service before
        // connecting.
        click("Играть");

        assertInstanceOf(ConnectScreen.class, screen());
        // The connect screen shows the fixed server address with port 25565.
        assertTrue(shows(BootstrapAccountState.FIXED_SERVER_ADDRESS + ":25565"));
        assertTrue(BootstrapAccountState.hasJoinToken());
        assertEquals(nickname, BootstrapAccountState.getSelectedNickname());
        String stored = Files.readString(FMLPaths.CONFIGDIR.get().resolve("improve_bootstrap_account.properties"));
        // The join token is already written to the properties file by the time the connect screen
        // is up.
        assertTrue(stored.contains("join_token=" + BootstrapAccountState.getJoinToken()));
    }

    @Test
    void previewAndRowAvatarsDrawPerRace() {
        // Two rows with race codes 1 and 3 pick the per-race preview texture and the Russian race
        // and profession labels; the first row is previewed until Grom is clicked.
        minecraft().m_91152_(new BootstrapCharacterSelectScreen(screen(), "tester", 5L, List.of(
                new AuthServiceClient.CharacterEntry(1L, "Elwin", 1L, 3, 1, "hunter", "", 1.0D, 0),
                new AuthServiceClient.CharacterEntry(2L, "Grom", 2L, 1, 3, "", "default", 0.0D, 0))));

        assertTrue(textures().contains("improve_bootstrap:textures/gui/preview_shadow_elf.png"));
        assertTrue(texts().containsAll(List.of("Раса: Эльф", "Профессия: Охотник", "Раса: Орк")));
        clickText("Grom");
        assertTrue(textures().contains("improve_bootstrap:textures/gui/preview_shadow_orc.png"));
    }
}
