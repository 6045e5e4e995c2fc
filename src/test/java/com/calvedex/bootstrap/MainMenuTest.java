/*
 * Drives the mod's main menu through the shared host: that the mod replaces the title screen, that
 * Играть unlocks only with a session and a CURRENT build, what happens to a refused session, where
 * each button leads, and which screens get the mod's backdrop. Several checks depend on tick,
 * because the menu updates its Play button on a tick, so a state change between ticks is caught
 * only when the button is pressed.
 */
package com.calvedex.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvedex.bootstrap.client.BootstrapAccountState;
import com.calvedex.bootstrap.client.screen.AccountHubScreen;
import com.calvedex.bootstrap.client.screen.BootstrapCharacterSelectScreen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class MainMenuTest extends HostTest {
    @Test
    void startConstructsTheModSetsItUpAndReplacesTheTitleScreen() {
        // (?s) lets .* span line breaks, so the three log lines must appear in this order anywhere
        // in the captured start log.
        assertTrue(startLog().matches("(?s).*Mod constructor loaded.*Client setup completed.*Replacing vanilla TitleScreen.*"));

        // Setting a vanilla TitleScreen must end with the mod's menu as the current screen.
        minecraft().m_91152_(new TitleScreen());

        assertInstanceOf(CustomMenuScreen.class, screen());
        assertTrue(shows("Настройки"));
    }

    @Test
    void playNeedsASessionAndACurrentBuild() {
        // A current build alone, without a session, keeps Играть inactive.
        buildState("CURRENT");
        tick();
        assertFalse(widget("Играть").f_93623_);

        signIn();
        buildState("DOWNLOADING");
        tick();
        assertFalse(widget("Играть").f_93623_);

        buildState("CURRENT");
        tick();
        assertTrue(widget("Играть").f_93623_);

        // The build changes before the next tick: the press explains instead of opening.
        buildState("RESTART_REQUIRED");
        // Играть is still active from the last tick, so the press reaches the menu, which checks
        // the build again and shows the restart message instead of opening character selection.
        click("Играть");
        assertInstanceOf(CustomMenuScreen.class, screen());
        assertTrue(shows("Перезапусти игру для применения обновления."));

        buildState("CURRENT");
        tick();
        click("Играть");
        assertInstanceOf(BootstrapCharacterSelectScreen.class, screen());
    }

    @Test
    void playDropsARefusedSession() {
        buildState("CURRENT");
        // A session the auth service does not know, with an expiry of 0, which the press on Играть
        // must discard.
        BootstrapAccountState.setCredentials("ghost", "", "LOGIN");
        BootstrapAccountState.setSession("unknown-token", 0L);
        tick();

        click("Играть");

        assertInstanceOf(CustomMenuScreen.class, screen());
        assertFalse(BootstrapAccountState.hasSession());
        assertTrue(shows("Сессия недействительна"));
        assertFalse(widget("Играть").f_93623_);
    }

    @Test
    void menuButtonsLeadToTheirScreens() {
        String name = signIn();
        // The menu is opened again so it is built with the signed-in name as its account button's
        // label.
        minecraft().m_91152_(null);

        click(name);
        assertInstanceOf(AccountHubScreen.class, screen());

        minecraft().m_91152_(null);
        click("Настройки");
        assertInstanceOf(ImproveOptionsScreen.class, screen());
        assertNull(widget("Авторы и лицензии..."));
        click("Версия Improve");
        assertInstanceOf(ImproveVersionScreen.class, screen());
        click("Готово");
        assertInstanceOf(ImproveOptionsScreen.class, screen());

        minecraft().m_91152_(null);
        // Clicked by coordinates, in the 854 by 480 window the host was started with, where the
        // menu has the control that opens world selection.
        clickAt(167, 250);
        assertInstanceOf(SelectWorldScreen.class, screen());
    }

    @Test
    void connectScreenGetsTheModBackdropAndOtherScreensDoNot() {
        ConnectScreen.m_278792_(screen(), minecraft(), ServerAddress.m_171864_("127.0.0.1:25570"), new ServerData("Improve", "127.0.0.1:25570", false), false);

        assertInstanceOf(ConnectScreen.class, screen());
        // The mod is expected to draw its background and the Improve Edition text behind the
        // connect screen, but not behind its own version screen below.
        assertTrue(textures().contains(ImproveMenuVisuals.BACKGROUND.toString()));
        assertTrue(texts().contains("Improve Edition"));

        minecraft().m_91152_(new ImproveVersionScreen(screen()));
        assertFalse(textures().contains(ImproveMenuVisuals.BACKGROUND.toString()));
    }

    @Test
    void menuDrawsBackgroundLogoAndSplashAndIconButtonsPress() {
        assertTrue(textures().containsAll(List.of(ImproveMenuVisuals.BACKGROUND.toString(), ImproveMenuVisuals.MINECRAFT_LOGO.toString())));
        assertTrue(texts().contains("Improve Edition"));

        ResourceLocation icon = new ResourceLocation(ImproveBootstrapMod.MOD_ID, "textures/gui/character_placeholder.png");
        int[] presses = {0};
        // The handler counts presses in an array slot because a lambda may only capture
        // effectively final locals.
        IconActionButton button = new IconActionButton(10, 20, 30, 40, icon, pressed -> presses[0]++);
        GuiGraphics drawn = new GuiGraphics();
        button.m_88315_(drawn, 0, 0, 0.0F);
        assertEquals(new GuiGraphics.Texture(icon, 10, 20, 30, 40), drawn.textures().get(0));
        // 25,40 falls inside the 30 by 40 area drawn at 10,20, so the click is accepted and runs
        // the handler once.
        assertTrue(button.m_6375_(25, 40, 0));
        assertEquals(1, presses[0]);
    }
}
