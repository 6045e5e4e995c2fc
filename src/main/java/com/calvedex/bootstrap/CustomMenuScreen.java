/*
 * Menu screen with play, account and settings buttons over a custom background, plus a
 * right-aligned updater footer and a one-line error message. The play button is enabled only while
 * BootstrapAccountState has a session and BootstrapStatus reports CURRENT. refreshPlayButton
 * recomputes that state and the account label; it runs from m_86600_ and after each failed play
 * attempt. Pressing play re-checks both conditions, fetches the characters with the stored session
 * token and opens BootstrapCharacterSelectScreen, clearing the session when the server rejects it.
 * A hidden area to the left opens world selection.
 */
package com.calvedex.bootstrap;

import com.calvedex.bootstrap.auth.AuthServiceClient;
import com.calvedex.bootstrap.client.BootstrapAccountState;
import com.calvedex.bootstrap.client.screen.AccountHubScreen;
import com.calvedex.bootstrap.client.screen.BootstrapCharacterSelectScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

public class CustomMenuScreen extends Screen {
    /**
     * An empty value means no message line is drawn; this class only replaces the value and never
     * clears it.
     */
    private String transientStatus = "";
    private Button playButton;
    private Button accountButton;

    public CustomMenuScreen() {
        super(Component.m_237113_("Improve Menu"));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int centerX = this.f_96543_ / 2;
        // The buttons sit at baseY-28, baseY and baseY+28, so 20-pixel buttons leave 8-pixel gaps,
        // with the account button 10 pixels above the screen centre.
        int baseY = this.f_96544_ / 2 - 10;
        int buttonWidth = 208;
        int buttonHeight = 20;

        this.playButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Играть"), button -> this.connectToImproveServer())
                .m_252987_(centerX - (buttonWidth / 2), baseY - 28, buttonWidth, buttonHeight)
                .m_253136_());
        // Runs before accountButton exists, which the null check in refreshPlayButton tolerates;
        // the account label comes from getAccountButtonLabel when that button is built.
        this.refreshPlayButton();

        this.accountButton = this.m_142416_(Button.m_253074_(this.getAccountButtonLabel(), button -> {
            Minecraft minecraft = this.f_96541_;
            if (minecraft != null) {
                minecraft.m_91152_(new AccountHubScreen(this));
            }
        }).m_252987_(centerX - (buttonWidth / 2), baseY, buttonWidth, buttonHeight)
                .m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Настройки"), button -> {
            Minecraft minecraft = this.f_96541_;
            if (minecraft != null) {
                minecraft.m_91152_(new ImproveOptionsScreen(this, minecraft.f_91066_));
            }
        }).m_252987_(centerX - (buttonWidth / 2), baseY + 28, buttonWidth, buttonHeight)
                .m_253136_());
    }

    private void refreshPlayButton() {
        BootstrapStatus.refresh();

        if (this.playButton != null) {
            // The flag requires both a session and a CURRENT build; connectToImproveServer repeats
            // both checks because the flag changes only when refreshPlayButton runs.
            this.playButton.f_93623_ = BootstrapAccountState.hasSession() && BootstrapStatus.isCurrent();
        }
        if (this.accountButton != null) {
            this.accountButton.m_93666_(this.getAccountButtonLabel());
        }
    }

    private Component getAccountButtonLabel() {
        // Shows the pending login only when a session exists and the login is non-blank; otherwise
        // it shows the sign-in label.
        if (BootstrapAccountState.hasSession()) {
            String login = BootstrapAccountState.getPendingLogin();
            if (login != null && !login.isBlank()) {
                return Component.m_237113_(login);
            }
        }
        return Component.m_237113_("Войти");
    }

    public void connectToImproveServer() {
        if (!BootstrapAccountState.hasSession()) {
            this.transientStatus = "Сначала войди в профиль.";
            this.refreshPlayButton();
            return;
        }

        if (!BootstrapStatus.isCurrent()) {
            // Every state other than DOWNLOADING and RESTART_REQUIRED, including APPLYING and
            // ERROR, gets the generic not-ready text.
            this.transientStatus = switch (BootstrapStatus.getState()) {
                case "DOWNLOADING" -> "Дождись окончания обновления.";
                case "RESTART_REQUIRED" -> "Перезапусти игру для применения обновления.";
                default -> "Сборка пока не готова к запуску.";
            };
            this.refreshPlayButton();
            return;
        }

        try {
            AuthServiceClient.LoginResponse response = AuthServiceClient.fetchCharacters(BootstrapAccountState.getSessionToken());
            if (!response.success()) {
                // The session is cleared before refreshPlayButton so the play button and account
                // label update in the same call; a blank server message is replaced by a re-login
                // hint.
                BootstrapAccountState.clearSession();
                this.refreshPlayButton();
                this.transientStatus = response.message().isBlank()
                        ? "Сессия недействительна. Войди заново."
                        : response.message();
                return;
            }

            // A non-blank token from the response replaces the stored session and expiry; a blank
            // token keeps the current session.
            if (!response.sessionToken().isBlank()) {
                BootstrapAccountState.setSession(response.sessionToken(), response.sessionExpiresAtMillis());
            }

            if (this.f_96541_ != null) {
                // Falls back to the pending login when the response carries no username.
                this.f_96541_.m_91152_(new BootstrapCharacterSelectScreen(
                        this,
                        response.username().isBlank() ? BootstrapAccountState.getPendingLogin() : response.username(),
                        response.loginId(),
                        response.accounts(),
                        response.profileDimp(),
                        response.unlockedCharacterSlots(),
                        response.usedCharacterSlots(),
                        response.freeCharacterSlots(),
                        response.slotPrice(),
                        true
                ));
            }
        } catch (Exception exception) {
            // Any exception from the fetch or from building the screen is shown inline, with its
            // message cut to 96 characters by sanitize.
            this.transientStatus = "Не удалось открыть выбор персонажа: " + sanitize(exception.getMessage());
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        this.refreshPlayButton();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The background and logo go first, then super draws the widgets, then the footer and
        // message text are drawn on top.
        ImproveMenuVisuals.renderFullBackground(guiGraphics, this.f_96543_, this.f_96544_);
        ImproveMenuVisuals.renderMenuLogo(guiGraphics, this.f_96547_, this.f_96543_, this.f_96544_);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.renderBottomStatus(guiGraphics);

        if (!this.transientStatus.isBlank()) {
            // Drawn at centre plus 72, below the settings button, whose bottom edge is at centre
            // plus 38.
            guiGraphics.m_280137_(this.f_96547_, this.transientStatus, this.f_96543_ / 2, this.f_96544_ / 2 + 72, 0xFF8080);
        }
    }

    private void renderBottomStatus(GuiGraphics guiGraphics) {
        final String statusText = BootstrapStatus.getFooterText();
        final int statusColor = BootstrapStatus.getFooterColor();
        final String versionText = BootstrapStatus.getVersionLine();

        final float scale = 0.7F;
        final int rightPadding = 8;

        final int baseY = this.f_96544_ - 24;
        final int statusY = baseY;
        final int versionY = baseY + 8;

        // Widths are measured at full size and multiplied by 0.7 to right-align with 8 pixels of
        // padding. Positions are then divided by the scale because the pose is scaled: on a
        // 400-wide screen a 100-pixel status measures 70, starts at 322 and is drawn at about 460
        // in scaled space.
        final int statusWidth = Math.round(this.f_96547_.m_92895_(statusText) * scale);
        final int versionWidth = Math.round(this.f_96547_.m_92895_(versionText) * scale);

        final int statusX = this.f_96543_ - statusWidth - rightPadding;
        final int versionX = this.f_96543_ - versionWidth - rightPadding;

        // Push and pop bracket the scale so later drawing is not shrunk.
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);

        guiGraphics.m_280056_(
                this.f_96547_,
                statusText,
                Math.round(statusX / scale),
                Math.round(statusY / scale),
                statusColor,
                false
        );

        guiGraphics.m_280056_(
                this.f_96547_,
                versionText,
                Math.round(versionX / scale),
                Math.round(versionY / scale),
                0xFFFFFF,
                false
        );

        guiGraphics.m_280168_().m_85849_();
    }

    // Hidden click area left of the menu that opens singleplayer world selection.
    private boolean isSecretSingleplayerZone(double mouseX, double mouseY) {
        int boxWidth = 16;
        int boxHeight = 26;

        // Centred horizontally, then shifted 260 left: on an 854×480 screen the box spans x 159 to
        // 175 and y 237 to 263, with the edges included.
        int boxX = (this.f_96543_ - boxWidth) / 2 - 260;
        int boxY = (this.f_96544_ - boxHeight) / 2 + 10;

        int left = boxX;
        int right = boxX + boxWidth;
        int top = boxY;
        int bottom = boxY + boxHeight;

        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only a button-0 click inside the zone is consumed; other clicks fall through to the
        // widgets.
        if (button == 0 && this.isSecretSingleplayerZone(mouseX, mouseY)) {
            this.f_96541_.m_91152_(new SelectWorldScreen(this));
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    /**
     * A null or blank message becomes a fixed fallback, and a longer one keeps its first 96
     * characters.
     */
    private static String sanitize(String message) {
        if (message == null || message.isBlank()) {
            return "неизвестная ошибка";
        }
        return message.length() > 96 ? message.substring(0, 96) : message;
    }
}
