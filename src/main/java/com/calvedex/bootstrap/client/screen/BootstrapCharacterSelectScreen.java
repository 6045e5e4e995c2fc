package com.calvedex.bootstrap.client.screen;

import com.calvedex.bootstrap.auth.AuthServiceClient;
import com.calvedex.bootstrap.client.BootstrapAccountState;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;

/**
 * Selection state lives in fields that the render, click and key handlers all read. The handlers
 * never set createSlotSelected and lockedSlotSelected at the same time, and a click on either slot
 * also sets selectedAccountId to -1.
 */
public class BootstrapCharacterSelectScreen extends Screen {
    /**
     * A 128x128 image that drawPlaceholder scales into a row's image box when the row has no entry
     * to draw.
     */
    private static final ResourceLocation PLACEHOLDER = new ResourceLocation("improve_bootstrap", "textures/gui/character_placeholder.png");
    /**
     * drawFullScreenBackground reads this as a 2048x1152 texture and stretches it over the whole
     * screen every frame.
     */
    private static final ResourceLocation CHARACTER_SELECT_BG = new ResourceLocation("improve_bootstrap", "textures/gui/character_select_bg_16_9.png");
    /**
     * Ground shadows chosen by race in drawVanillaStyleShadow: race 1 uses the elf image, race 3
     * the orc image, and every other race the default image.
     */
    private static final ResourceLocation PREVIEW_SHADOW_ELF = new ResourceLocation("improve_bootstrap", "textures/gui/preview_shadow_elf.png");
    private static final ResourceLocation PREVIEW_SHADOW_DEFAULT = new ResourceLocation("improve_bootstrap", "textures/gui/preview_shadow_default.png");
    private static final ResourceLocation PREVIEW_SHADOW_ORC = new ResourceLocation("improve_bootstrap", "textures/gui/preview_shadow_orc.png");

    /**
     * The screen that the back/delete button returns to outside settings mode; it is handed on
     * unchanged to every rebuilt copy of this screen and to AccountHubScreen.
     */
    private final Screen parent;
    /**
     * Never null. It is shown as the profile name and is used by prepareJoinWithUsername when no
     * session exists at join time.
     */
    private final String username;
    /**
     * Shown as "ID n" in the profile info only when the username is blank.
     */
    private final long loginId;
    /**
     * This screen's own copy, sorted by sortOrder. performInitialRefresh and confirmSelection
     * refresh it in place, and only its first six entries become rows.
     */
    private final List<AuthServiceClient.CharacterEntry> characters;
    /**
     * When false, Play only records the character and opens AccountHubScreen. When true, Play
     * prepares a join token and connects to the stored server address.
     */
    private final boolean connectOnConfirm;

    private Button confirmButton;
    private Button backButton;
    private Button settingsButton;
    private Button deleteButton;
    /**
     * The i-th button in each list belongs to the i-th row from getPlayableRows; both lists are
     * rebuilt together whenever the rows may have changed.
     */
    private final List<Button> moveUpButtons = new ArrayList<>();
    private final List<Button> moveDownButtons = new ArrayList<>();
    /**
     * Settings mode shows the reorder arrows and turns the bottom side button into a two-step
     * delete.
     */
    private boolean settingsMode;
    /**
     * The account armed for deletion by a first click, or -1 for none. Any row click, the settings
     * toggle, and updateModeWidgets outside settings mode all clear it.
     */
    private long pendingDeleteAccountId = -1L;
    /**
     * The profile balance. updateModeWidgets compares it against slotPrice to decide whether the
     * locked-slot Buy button is enabled.
     */
    private int cachedProfileDimp = 0;

    /**
     * The slot counts and price are clamped both in the constructor and in performInitialRefresh:
     * unlocked is at least 2, used and free are at least 0, and the price is at least 150. getRows
     * compares unlocked slots with the character count to decide between a create row and a locked
     * row.
     */
    private int unlockedCharacterSlots = 2;
    private int usedCharacterSlots = 0;
    private int freeCharacterSlots = 0;
    private int slotPrice = 150;

    /**
     * The account id of the selected card, or -1 for none. Only values above 0 count as a real
     * selection anywhere in this class.
     */
    private long selectedAccountId = -1L;
    private boolean createSlotSelected;
    private boolean lockedSlotSelected;
    private EditBox nicknameBox;
    /**
     * Status line drawn centered near the bottom until statusUntilMs passes. setStatus sets its
     * color to green or red, and clearStatus hides it.
     */
    private String statusText;
    private int statusColor = 0xFFFFFF;
    private long statusUntilMs;
    /**
     * These values are copied from the BootstrapAccountState row-avatar profile for the selected
     * character's race by syncRowAvatarDebugFromSelection.
     */
    private int rowAvatarDebugOffsetX = 0;
    private int rowAvatarDebugOffsetY = 0;
    private int rowAvatarDebugScaleAdjust = 0;
    /**
     * The profile key that the offset and scale values above were loaded from: elf, orc or
     * default.
     */
    private String activeRowAvatarProfileKey = "default";
    /**
     * Set while a Play request is running, so a second click only shows a wait message. Every
     * failure path resets it, but it stays true once the connect screen has been opened.
     */
    private boolean joinInProgress = false;
    /**
     * Ensures performInitialRefresh runs at most once per instance, even if m_7856_ runs more than
     * once.
     */
    private boolean initialRefreshDone = false;

    /**
     * Derives the slot numbers from the list size, with a balance of 0 and a price of 150. For
     * example, 1 character gives unlocked max(2,1)=2, used 1 and free 2-1=1; 3 characters give
     * unlocked 3, used 3 and free 0. A null list counts as 0.
     */
    public BootstrapCharacterSelectScreen(Screen parent, String username, long loginId, List<AuthServiceClient.CharacterEntry> characters) {
        this(parent, username, loginId, characters, 0, Math.max(2, characters == null ? 0 : characters.size()), characters == null ? 0 : characters.size(), Math.max(0, 2 - (characters == null ? 0 : characters.size())), 150, false);
    }

    /**
     * Uses the same derived slot defaults as the four-argument form, but with the given
     * connect-on-confirm mode.
     */
    public BootstrapCharacterSelectScreen(Screen parent, String username, long loginId, List<AuthServiceClient.CharacterEntry> characters, boolean connectOnConfirm) {
        this(parent, username, loginId, characters, 0, Math.max(2, characters == null ? 0 : characters.size()), characters == null ? 0 : characters.size(), Math.max(0, 2 - (characters == null ? 0 : characters.size())), 150, connectOnConfirm);
    }

    /**
     * Clamps every count and copies the given list, so later in-place refreshes never touch the
     * caller's list. It then sorts the copy by sortOrder and preselects the first character; with
     * an empty list, selectedAccountId stays -1.
     */
    public BootstrapCharacterSelectScreen(Screen parent, String username, long loginId, List<AuthServiceClient.CharacterEntry> characters, int profileDimp, int unlockedCharacterSlots, int usedCharacterSlots, int freeCharacterSlots, int slotPrice, boolean connectOnConfirm) {
        super(Component.m_237113_("Выбор персонажа"));
        this.parent = parent;
        this.username = username == null ? "" : username;
        this.loginId = loginId;
        this.connectOnConfirm = connectOnConfirm;
        this.cachedProfileDimp = Math.max(0, profileDimp);
        this.unlockedCharacterSlots = Math.max(2, unlockedCharacterSlots);
        this.usedCharacterSlots = Math.max(0, usedCharacterSlots);
        this.freeCharacterSlots = Math.max(0, freeCharacterSlots);
        this.slotPrice = Math.max(150, slotPrice);
        // A null list becomes empty. The copy is a mutable ArrayList, which the clear/addAll
        // refreshes later rely on.
        this.characters = new ArrayList<>(characters == null ? List.of() : characters);
        this.characters.sort(Comparator.comparingLong(AuthServiceClient.CharacterEntry::sortOrder));
        if (!this.characters.isEmpty()) {
            this.selectedAccountId = this.characters.get(0).accountId();
        }
        // Loads the row-avatar tuning values for the preselected character's race, or the default
        // profile when there are no characters.
        this.syncRowAvatarDebugFromSelection();
    }

    /**
     * Builds every widget from one Layout snapshot, then runs the server refresh last. It must
     * come last because performInitialRefresh rebuilds the arrows and relabels buttons, which must
     * already exist at that point.
     */
    @Override
    protected void m_7856_() {
        this.m_169413_();
        Layout layout = this.getLayout();

        // Toggling settings drops any armed delete, so a first delete click made before the toggle
        // never counts as the first of two clicks afterwards.
        this.settingsButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Настройки"), b -> {
                    this.settingsMode = !this.settingsMode;
                    this.pendingDeleteAccountId = -1L;
                    this.syncRowAvatarDebugFromSelection();
                    this.updateModeWidgets();
                })
                .m_252987_(layout.sideButtonX, layout.sideButtonTopY, layout.sideButtonW, layout.sideButtonH)
                .m_253136_());

        // This button is created here, but updateModeWidgets hides and disables it on every call.
        // The delete button sits at the same spot and does the back navigation in the non-settings
        // modes.
        this.backButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Назад"), b -> {
                    if (this.f_96541_ != null) {
                        this.f_96541_.m_91152_(this.parent);
                    }
                })
                .m_252987_(layout.sideButtonX, layout.sideButtonBottomY, layout.sideButtonW, layout.sideButtonH)
                .m_253136_());

        // Its label and action depend on the mode: it goes back in normal, create and locked mode,
        // and deletes in two steps in settings mode (see handleDeleteOrBack).
        this.deleteButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Удалить аккаунт"), b -> handleDeleteOrBack())
                .m_252987_(layout.sideButtonX, layout.sideButtonBottomY, layout.sideButtonW, layout.sideButtonH)
                .m_253136_());

        // Built before it is added so its initial flag can be set first; updateModeWidgets later
        // replaces both the label and the flag.
        this.confirmButton = Button.m_253074_(Component.m_237113_("Играть"), b -> confirmSelection())
                .m_252987_(layout.playButtonX, layout.playButtonY, layout.playButtonW, layout.playButtonH)
                .m_253136_();
        // Starts on only for a real account id outside create mode; updateModeWidgets at the end
        // of init then recomputes it for the current mode.
        this.confirmButton.f_93623_ = this.selectedAccountId > 0L && !this.createSlotSelected;
        this.m_142416_(this.confirmButton);

        // The box is placed in the preview area and starts hidden through m_94194_(false);
        // updateModeWidgets shows it only in create mode. Each text change reruns
        // updateModeWidgets, so the Create button follows whether the trimmed text is blank.
        this.nicknameBox = new EditBox(this.f_96547_, layout.createBoxX, layout.createBoxY, layout.createBoxW, 20, Component.m_237113_("Ник персонажа"));
        this.nicknameBox.m_94199_(16);
        this.nicknameBox.m_94182_(true);
        this.nicknameBox.m_94194_(false);
        this.nicknameBox.m_94151_(s -> this.updateModeWidgets());
        this.m_142416_(this.nicknameBox);
        this.m_264313_(this.nicknameBox);

        // Arrows are built for the constructor's list and their visibility is applied before the
        // server refresh can change the list.
        this.rebuildMoveButtons(layout);
        this.updateModeWidgets();
        this.performInitialRefresh();
    }

    /**
     * Replaces the constructor's data with a fresh copy from the server. With a session it fetches
     * characters; if that fails, it drops the session and logs in with pending credentials when
     * any exist. Without a session it needs pending credentials, or it returns silently. A failed
     * final response or an exception only sets a status and keeps the old data.
     */
    private void performInitialRefresh() {
        if (this.initialRefreshDone) {
            return;
        }
        this.initialRefreshDone = true;
        try {
            AuthServiceClient.LoginResponse response;
            if (BootstrapAccountState.hasSession()) {
                response = AuthServiceClient.fetchCharacters(BootstrapAccountState.getSessionToken());
                if (!response.success()) {
                    BootstrapAccountState.clearSession();
                    if (BootstrapAccountState.hasPendingCredentials()) {
                        // The password login result replaces the failed fetch. If no credentials
                        // are pending, the failed fetch response stays and is reported below.
                        response = AuthServiceClient.loginWithPassword(BootstrapAccountState.getPendingLogin(), BootstrapAccountState.getPendingPassword());
                    }
                }
            } else {
                if (!BootstrapAccountState.hasPendingCredentials()) {
                    return;
                }
                response = AuthServiceClient.loginWithPassword(BootstrapAccountState.getPendingLogin(), BootstrapAccountState.getPendingPassword());
            }
            if (!response.success()) {
                this.setStatus(false, response.message().isBlank() ? "Не удалось обновить профиль." : response.message());
                return;
            }
            // A blank token in the response leaves the existing session state as it is.
            if (!response.sessionToken().isBlank()) {
                BootstrapAccountState.setSession(response.sessionToken(), response.sessionExpiresAtMillis());
            }
            // preferredAccountId is the current pick when it is above 0, otherwise the id stored
            // in BootstrapAccountState. It is used only if an account with that id came back;
            // otherwise the first sorted card is chosen, or -1 for an empty list. Example: a
            // current id 42 missing from the new list selects the first card, not the stored id.
            long preferredAccountId = this.selectedAccountId > 0L ? this.selectedAccountId : BootstrapAccountState.getSelectedAccountId();
            this.cachedProfileDimp = Math.max(0, response.profileDimp());
            this.unlockedCharacterSlots = Math.max(2, response.unlockedCharacterSlots());
            this.usedCharacterSlots = Math.max(0, response.usedCharacterSlots());
            this.freeCharacterSlots = Math.max(0, response.freeCharacterSlots());
            this.slotPrice = Math.max(150, response.slotPrice());
            // The list is refreshed in place, so getRows and getSelectedEntry see the new data
            // right away.
            this.characters.clear();
            this.characters.addAll(response.accounts());
            this.characters.sort(Comparator.comparingLong(AuthServiceClient.CharacterEntry::sortOrder));
            if (preferredAccountId > 0L && this.characters.stream().anyMatch(acc -> acc.accountId() == preferredAccountId)) {
                this.selectedAccountId = preferredAccountId;
            } else if (!this.characters.isEmpty()) {
                this.selectedAccountId = this.characters.get(0).accountId();
            } else {
                this.selectedAccountId = -1L;
            }
            // Mode is reset to plain character selection, because the create or locked row may
            // have moved to a different index.
            this.createSlotSelected = false;
            this.lockedSlotSelected = false;
            this.syncRowAvatarDebugFromSelection();
            if (this.confirmButton != null) {
                this.confirmButton.f_93623_ = this.selectedAccountId > 0L && !this.createSlotSelected;
            }
            // The row count may have changed, so the arrows are rebuilt against a fresh Layout
            // before visibility is reapplied.
            this.rebuildMoveButtons(this.getLayout());
            this.updateModeWidgets();
        } catch (Exception ex) {
            this.setStatus(false, "Не удалось обновить профиль: " + sanitize(ex.getMessage()));
        }
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    /**
     * super.m_6375_ runs first, so widgets take the click before row hit-testing; this includes
     * the arrow buttons drawn over each row's right edge. After that, the first row containing the
     * point decides the new mode, and a click on any row returns true even if nothing changed.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        for (CharacterRow row : this.getRows()) {
            if (!row.contains(mouseX, mouseY)) {
                continue;
            }
            // Create slot: clears the selection and any armed delete, empties the nickname field
            // and passes it to m_7522_.
            if (row.createSlot) {
                this.createSlotSelected = true;
                this.lockedSlotSelected = false;
                this.selectedAccountId = -1L;
                this.pendingDeleteAccountId = -1L;
                this.clearStatus();
                if (this.nicknameBox != null) {
                    this.nicknameBox.m_94144_("");
                    this.m_7522_(this.nicknameBox);
                }
            } else if (row.lockedSlot) {
                this.createSlotSelected = false;
                this.lockedSlotSelected = true;
                this.selectedAccountId = -1L;
                this.pendingDeleteAccountId = -1L;
                this.clearStatus();
            } else if (row.entry != null) {
                this.createSlotSelected = false;
                this.lockedSlotSelected = false;
                this.selectedAccountId = row.entry.accountId();
                BootstrapAccountState.setSelectedCharacter(row.entry.accountId(), this.safeName(row.entry));
                this.pendingDeleteAccountId = -1L;
                this.clearStatus();
                this.syncRowAvatarDebugFromSelection();
            }
            // Applies the same rule as at init: a real id and no create mode. updateModeWidgets
            // below then applies the full per-mode rule.
            if (this.confirmButton != null) {
                this.confirmButton.f_93623_ = this.selectedAccountId > 0L && !this.createSlotSelected;
            }
            this.updateModeWidgets();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter submits creation only when the nickname box consumed the key or m_94204_ is true.
        // A key the box consumed ends here, so the focused box is not handed it a second time.
        if (this.createSlotSelected && this.nicknameBox != null && this.nicknameBox.m_94213_()) {
            boolean consumed = this.nicknameBox.m_7933_(keyCode, scanCode, modifiers);
            if (consumed || this.nicknameBox.m_94204_()) {
                this.updateModeWidgets();
                if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                    this.handleCreateCharacter();
                    return true;
                }
                if (consumed) {
                    return true;
                }
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * In create mode, typed characters go to the nickname box first. After each accepted
     * character, updateModeWidgets re-checks whether Create may be enabled.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (this.createSlotSelected && this.nicknameBox != null && this.nicknameBox.m_94213_()) {
            if (this.nicknameBox.m_5534_(codePoint, modifiers)) {
                this.updateModeWidgets();
                return true;
            }
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Draw order matters: background, dim layer, left column, preview, profile text and status
     * come first, and super.m_88315_ runs last, so whatever the superclass draws lands above the
     * custom art.
     */
    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        this.drawFullScreenBackground(gfx);
        this.drawBackdrop(gfx);
        Layout layout = this.getLayout();
        this.drawLeftColumn(gfx, layout, mouseX, mouseY);
        this.drawRightPreview(gfx, layout, mouseX, mouseY);
        this.drawProfileInfo(gfx, layout);
        // The status hides itself once the Util.m_137550_() reading passes statusUntilMs; nothing
        // else clears statusText here.
        if (this.statusText != null && Util.m_137550_() < this.statusUntilMs) {
            gfx.m_280137_(this.f_96547_, this.statusText, layout.statusCenterX, this.f_96544_ - this.scaledY(36), this.statusColor);
        }
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
    }

    /**
     * Dispatches by mode: in create and locked mode this button creates a character or buys a
     * slot. For a playable character it either records the choice and opens AccountHubScreen, or,
     * with connectOnConfirm, runs a refresh, prepares a join token and connects. Every failure
     * after joinInProgress is set turns the flag off and re-enables the button, so the user can
     * retry.
     */
    private void confirmSelection() {
        if (this.joinInProgress) {
            this.setStatus(false, "Вход уже выполняется, подожди.");
            return;
        }
        if (this.createSlotSelected) {
            this.handleCreateCharacter();
            return;
        }
        if (this.lockedSlotSelected) {
            this.handleBuySlot();
            return;
        }
        AuthServiceClient.CharacterEntry selected = this.getSelectedEntry();
        if (selected == null) {
            this.setStatus(false, "Сначала выбери персонажа.");
            return;
        }
        // The choice is stored before the connect branch, so it persists even if the join later
        // fails.
        BootstrapAccountState.setSelectedCharacter(selected.accountId(), this.safeName(selected));
        if (!this.connectOnConfirm) {
            this.setStatus(true, "Персонаж выбран: " + this.safeName(selected));
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(new AccountHubScreen(this.parent));
            }
            return;
        }
        // Set before any network call, so repeated clicks during the request hit the guard at the
        // top.
        this.joinInProgress = true;
        this.confirmButton.f_93623_ = false;
        try {
            // Refreshes the list first: a session fetch, then a password login if the session
            // fails or is absent and credentials are pending. fresh stays null when neither is
            // possible, and the old list is used.
            AuthServiceClient.LoginResponse fresh = null;
            if (BootstrapAccountState.hasSession()) {
                fresh = AuthServiceClient.fetchCharacters(BootstrapAccountState.getSessionToken());
                if (!fresh.success()) {
                    BootstrapAccountState.clearSession();
                }
            }
            if ((fresh == null || !fresh.success()) && BootstrapAccountState.hasPendingCredentials()) {
                fresh = AuthServiceClient.loginWithPassword(BootstrapAccountState.getPendingLogin(), BootstrapAccountState.getPendingPassword());
            }
            if (fresh != null && fresh.success()) {
                if (!fresh.sessionToken().isBlank()) {
                    BootstrapAccountState.setSession(fresh.sessionToken(), fresh.sessionExpiresAtMillis());
                }
                this.characters.clear();
                this.characters.addAll(fresh.accounts());
                this.characters.sort(Comparator.comparingLong(AuthServiceClient.CharacterEntry::sortOrder));
                // The arrows follow the refreshed list; the confirm button stays off until the join ends.
                this.rebuildMoveButtons(this.getLayout());
                this.updateModeWidgets();
                this.confirmButton.f_93623_ = false;
                // The chosen account is looked up by id in the refreshed list. If it disappeared,
                // getSelectedEntry supplies the current selection or the first character.
                selected = this.getEntryByAccountId(selected.accountId());
                if (selected == null) {
                    selected = this.getSelectedEntry();
                }
            }
            AuthServiceClient.PrepareJoinResponse response;
            // The session is checked again here, because the refresh above may have cleared or
            // replaced it; without one, the request goes by username.
            if (BootstrapAccountState.hasSession()) {
                response = AuthServiceClient.prepareJoinWithSession(BootstrapAccountState.getSessionToken(), selected.accountId());
            } else {
                response = AuthServiceClient.prepareJoinWithUsername(this.username, selected.accountId());
            }
            // A success without a join token counts as a failure.
            if (!response.success() || response.joinToken().isBlank()) {
                this.setStatus(false, response.message().isBlank() ? "Auth service не выдал токен входа." : response.message());
                this.joinInProgress = false;
                this.confirmButton.f_93623_ = true;
                return;
            }
            BootstrapAccountState.setJoinToken(response.joinToken(), response.expiresAtMillis());
            // The server's nickname takes precedence over the local name when it is not blank.
            BootstrapAccountState.setSelectedCharacter(response.accountId(), response.nickname().isBlank() ? this.safeName(selected) : response.nickname());
        } catch (Exception ex) {
            this.setStatus(false, "Не удалось подготовить вход: " + sanitize(ex.getMessage()));
            this.joinInProgress = false;
            this.confirmButton.f_93623_ = true;
            return;
        }
        // Reached only after a join token is stored; a blank server address stops the join here.
        String serverAddress = BootstrapAccountState.getServerAddress();
        if (serverAddress.isBlank()) {
            this.setStatus(false, "Сначала задай Server IP в профиле.");
            this.joinInProgress = false;
            this.confirmButton.f_93623_ = true;
            return;
        }
        Minecraft mc = this.f_96541_;
        if (mc == null) {
            this.joinInProgress = false;
            this.confirmButton.f_93623_ = true;
            return;
        }
        // Connects through ConnectScreen.m_278792_, passing this screen and a ServerData built
        // from the stored address; joinInProgress stays true from this point.
        ServerData serverData = new ServerData("Improve", serverAddress, false);
        ConnectScreen.m_278792_(this, mc, ServerAddress.m_171864_(serverAddress), serverData, false);
    }

    private void reloadCharacters() {
        try {
            AuthServiceClient.LoginResponse response;
            if (BootstrapAccountState.hasSession()) {
                response = AuthServiceClient.fetchCharacters(BootstrapAccountState.getSessionToken());
                if (!response.success()) {
                    BootstrapAccountState.clearSession();
                    if (BootstrapAccountState.hasPendingCredentials()) {
                        response = AuthServiceClient.loginWithPassword(BootstrapAccountState.getPendingLogin(), BootstrapAccountState.getPendingPassword());
                    }
                }
            } else {
                response = AuthServiceClient.loginWithPassword(BootstrapAccountState.getPendingLogin(), BootstrapAccountState.getPendingPassword());
            }
            if (!response.success()) {
                this.setStatus(false, response.message().isBlank() ? "Сессия недействительна. Войди заново." : response.message());
                return;
            }
            if (!response.sessionToken().isBlank()) {
                BootstrapAccountState.setSession(response.sessionToken(), response.sessionExpiresAtMillis());
            }
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(new BootstrapCharacterSelectScreen(this.parent, response.username().isBlank() ? BootstrapAccountState.getPendingLogin() : response.username(), response.loginId(), response.accounts(), response.profileDimp(), response.unlockedCharacterSlots(), response.usedCharacterSlots(), response.freeCharacterSlots(), response.slotPrice(), this.connectOnConfirm));
            }
        } catch (Exception ex) {
            this.setStatus(false, "Не удалось обновить список: " + sanitize(ex.getMessage()));
        }
    }

    /**
     * Keeps the current selection and settings mode on the rebuilt screen.
     */
    private void reopenWithProfile(AuthServiceClient.LoginResponse response, String message, boolean success) {
        this.reopenWithProfile(response, message, success, this.selectedAccountId, this.settingsMode);
    }

    /**
     * Applies a successful server response by switching to a new screen built from it, instead of
     * mutating this one; a null response does nothing. The new screen's own init still runs
     * performInitialRefresh, which keeps selectedAccountId as long as that account still exists.
     */
    private void reopenWithProfile(AuthServiceClient.LoginResponse response, String message, boolean success, long preferredAccountId, boolean preserveSettingsMode) {
        if (response == null) {
            return;
        }
        if (!response.sessionToken().isBlank()) {
            BootstrapAccountState.setSession(response.sessionToken(), response.sessionExpiresAtMillis());
        }
        if (this.f_96541_ != null) {
            BootstrapCharacterSelectScreen next = new BootstrapCharacterSelectScreen(this.parent,
                    response.username().isBlank() ? BootstrapAccountState.getPendingLogin() : response.username(),
                    response.loginId(),
                    response.accounts(),
                    response.profileDimp(),
                    response.unlockedCharacterSlots(),
                    response.usedCharacterSlots(),
                    response.freeCharacterSlots(),
                    response.slotPrice(),
                    this.connectOnConfirm);
            // Written straight into the new instance's fields before it is shown, so its m_7856_
            // builds the widgets for this mode.
            next.settingsMode = preserveSettingsMode;
            // The preferred id is used only if the response lists it; otherwise the constructor's
            // first-card pick stays.
            if (preferredAccountId > 0L) {
                boolean exists = response.accounts().stream().anyMatch(acc -> acc.accountId() == preferredAccountId);
                if (exists) {
                    next.selectedAccountId = preferredAccountId;
                }
            }
            // Both calls run before the new screen has widgets, so updateModeWidgets only changes
            // its non-widget state here; m_7856_ applies the mode to the widgets later.
            next.syncRowAvatarDebugFromSelection();
            next.updateModeWidgets();
            // The message is set on the new screen, so it stays visible after the switch.
            if (message != null && !message.isBlank()) {
                next.setStatus(success, message);
            }
            this.f_96541_.m_91152_(next);
        }
    }

    /**
     * Sends the purchase with the current session token. The balance is not checked here, because
     * updateModeWidgets enables Buy only when cachedProfileDimp is at least slotPrice. Success
     * rebuilds the screen from the returned profile, whose counts decide whether the next row is a
     * create row or a locked row.
     */
    private void handleBuySlot() {
        try {
            AuthServiceClient.LoginResponse response = AuthServiceClient.buyCharacterSlot(BootstrapAccountState.getSessionToken());
            if (!response.success()) {
                this.setStatus(false, response.message().isBlank() ? "Не удалось купить слот." : response.message());
                return;
            }
            this.reopenWithProfile(response, response.message().isBlank() ? "Слот открыт." : response.message(), true);
        } catch (Exception ex) {
            this.setStatus(false, "Не удалось купить слот: " + sanitize(ex.getMessage()));
        }
    }

    /**
     * Uses two server steps: the trimmed nickname is validated first, then the character is
     * created with the nickname from the validation response rather than the typed text. A blank
     * box stops before any request. Any failure or exception leaves the screen in create mode and
     * shows a status message.
     */
    private void handleCreateCharacter() {
        String nickname = this.nicknameBox == null ? "" : this.nicknameBox.m_94155_().trim();
        if (nickname.isBlank()) {
            this.setStatus(false, "Введите ник персонажа.");
            return;
        }
        try {
            AuthServiceClient.NicknameValidationResponse valid = AuthServiceClient.validateNickname(BootstrapAccountState.getSessionToken(), nickname);
            if (!valid.success() || !valid.available()) {
                this.setStatus(false, valid.message().isBlank() ? "Ник недоступен." : valid.message());
                return;
            }
            AuthServiceClient.LoginResponse response = AuthServiceClient.createCharacter(BootstrapAccountState.getSessionToken(), valid.nickname());
            if (!response.success()) {
                this.setStatus(false, response.message().isBlank() ? "Не удалось создать персонажа." : response.message());
                return;
            }
            this.reopenWithProfile(response, response.message().isBlank() ? "Персонаж создан." : response.message(), true);
        } catch (Exception ex) {
            this.setStatus(false, "Не удалось создать персонажа: " + sanitize(ex.getMessage()));
        }
    }

    /**
     * Lays translucent black over the background texture, then calls m_280024_ on a bottom strip
     * scaledY(96) tall with colors from 0x00000000 to 0x55000000. Blending is enabled only around
     * these two calls.
     */
    private void drawBackdrop(GuiGraphics gfx) {
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        gfx.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x22000000);
        gfx.m_280024_(0, this.f_96544_ - this.scaledY(96), this.f_96543_, this.f_96544_, 0x00000000, 0x55000000);
        RenderSystem.disableBlend();
    }

    /**
     * Fills the translucent panel from leftColumnX to leftColumnX+leftColumnW over the full
     * height, then draws each row from getRows on top of it.
     */
    private void drawLeftColumn(GuiGraphics gfx, Layout layout, int mouseX, int mouseY) {
        gfx.m_280509_(layout.leftColumnX, 0, layout.leftColumnX + layout.leftColumnW, this.f_96544_, 0x80141614);
        for (CharacterRow row : this.getRows()) {
            this.drawRow(gfx, row, mouseX, mouseY, layout);
        }
    }

    /**
     * Labels sit at sideButtonX and values sit 112 reference units to the right, both at 0.85 text
     * scale. The title line is raised scaledY(10) above profileInfoTitleY.
     */
    private void drawProfileInfo(GuiGraphics gfx, Layout layout) {
        int baseX = layout.sideButtonX;
        int titleY = layout.profileInfoTitleY - this.scaledY(10);
        int valueY = layout.profileInfoValueY;
        this.drawScaledText(gfx, "Профиль:", baseX, titleY, 0xBFCBDD, 0.85f);
        this.drawScaledText(gfx, this.safeProfileName(), baseX + this.scaledX(112), titleY, 0xFFFFFF, 0.85f);
        this.drawScaledText(gfx, "DIMP:", baseX, valueY, 0xBFCBDD, 0.85f);
        this.drawScaledText(gfx, String.valueOf(this.getProfileDimp()), baseX + this.scaledX(112), valueY, 0xFFFFFF, 0.85f);
    }

    /**
     * Returns the trimmed username cut to 24 characters, or "ID" plus loginId when the username is
     * blank.
     */
    private String safeProfileName() {
        String value = this.username == null ? "" : this.username.trim();
        if (!value.isEmpty()) {
            return trimName(value, 24);
        }
        return "ID " + this.loginId;
    }

    /**
     * Create and locked modes show only text prompts; otherwise the selected character (or the
     * first one) is drawn. With a client level present, the preview is a RemotePlayer drawn
     * through InventoryScreen; without one, it is a PlayerModel drawn by hand. In both paths the
     * race and skin caches are overridden for the preview UUID and restored in finally, even if
     * rendering throws.
     */
    private void drawRightPreview(GuiGraphics gfx, Layout layout, int mouseX, int mouseY) {
        this.drawPreviewBackground(gfx, layout);
        if (this.createSlotSelected) {
            gfx.m_280137_(this.f_96547_, "Создание персонажа", layout.previewCenterX, layout.createModeTitleY, 0xFFFFFF);
            if (this.nicknameBox != null) {
                this.drawCenteredScaledText(gfx, "Введите ник 3-16 символов: латиница, цифры или _", layout.previewCenterX, layout.createHintY, 0xBFCBDD, 0.8f);
            }
            return;
        }
        if (this.lockedSlotSelected) {
            gfx.m_280137_(this.f_96547_, "Слот заблокирован", layout.previewCenterX, layout.createModeTitleY, 0xFFFFFF);
            this.drawCenteredScaledText(gfx, "Купить новый слот персонажа за " + this.slotPrice + " DIMP", layout.previewCenterX, layout.createHintY, 0xBFCBDD, 0.9f);
            this.drawCenteredScaledText(gfx, "Баланс профиля: " + this.cachedProfileDimp + " DIMP", layout.previewCenterX, layout.createHintY + this.scaledY(28), 0xBFCBDD, 0.85f);
            return;
        }
        AuthServiceClient.CharacterEntry selected = this.getSelectedEntry();
        if (selected == null) {
            gfx.m_280137_(this.f_96547_, "Нет персонажей", layout.previewCenterX, layout.previewY + this.scaledY(40), 0xFFFFFF);
            return;
        }
        // Example at 945 pixels tall: previewModelScale is max(48,132) = 132. Multiplied by 1.2
        // for a modelScale of 1.0 it gives 158, which is above the scaledH(120) = 120 floor.
        int modelScale = Math.max(this.scaledH(120), Math.round(layout.previewModelScale * this.previewScaleMultiplier(selected.modelScale())));
        int modelX = layout.previewModelX;
        int modelY = layout.previewModelY;
        this.drawVanillaStyleShadow(gfx, modelX, modelY + this.scaledY(4), selected.race(), modelScale);
        Minecraft mc = Minecraft.m_91087_();
        UUID previewUuid = previewUuidFor(selected);
        Integer oldPreviewRace = overridePreviewRace(previewUuid, selected.race());
        ResourceLocation oldPreviewSkin = overridePreviewSkin(previewUuid, selected);
        try {
            // f_91073_ is read as a ClientLevel in renderStaticBodyHeadFollowsCursor. When it is
            // null there is no level to build a RemotePlayer in, so the hand-built model path is
            // used.
            if (mc.f_91073_ != null) {
                this.renderStaticBodyHeadFollowsCursor(gfx, modelX, modelY, modelScale, mouseX, mouseY, mc, selected);
            } else {
                this.renderMenuPreviewModel(gfx, modelX, modelY, modelScale, mouseX, mouseY, selected);
            }
        } finally {
            restorePreviewSkin(previewUuid, oldPreviewSkin);
            restorePreviewRace(previewUuid, oldPreviewRace);
        }
        // The name height depends on race. At 945 tall with scale 158, the default race gives
        // 573-158-157+206 = 464, race 1 gives 569 and race 3 gives 396.
        int overheadNameY = modelY - modelScale - this.scaledY(157) + switch (selected.race()) {
            case 1 -> this.scaledY(311);
            case 3 -> this.scaledY(138);
            default -> this.scaledY(206);
        };
        gfx.m_280137_(this.f_96547_, trimName(this.safeName(selected), 22), modelX, overheadNameY, 0xFFFFFF);
    }

    /**
     * Stretches the whole 2048x1152 texture region to the current screen size.
     */
    private void drawFullScreenBackground(GuiGraphics gfx) {
        gfx.m_280411_(CHARACTER_SELECT_BG, 0, 0, this.f_96543_, this.f_96544_, 0.0F, 0.0F, 2048, 1152, 2048, 1152);
    }

    /**
     * Fills a 10-unit outer band and the inner area with very low-alpha black, so the inner area
     * looks slightly darker than the band.
     */
    private void drawPreviewBackground(GuiGraphics gfx, Layout layout) {
        int areaX = layout.previewBgX;
        int areaY = layout.previewBgY;
        int areaW = layout.previewBgW;
        int areaH = layout.previewBgH;
        gfx.m_280509_(areaX - this.scaledW(10), areaY - this.scaledY(10), areaX + areaW + this.scaledW(10), areaY + areaH + this.scaledY(10), 0x12000000);
        gfx.m_280509_(areaX, areaY, areaX + areaW, areaY + areaH, 0x08000000);
    }

    /**
     * Normalizes the cursor against the screen center to about -1..1, then turns it into a head
     * yaw of up to 30 and a pitch of up to 18. For example, the cursor at the right edge of an
     * 800-wide screen gives normX = 400/400 = 1 and headYaw 30. The body stays at 191 every frame.
     */
    private void renderStaticBodyHeadFollowsCursor(GuiGraphics gfx, int modelX, int modelY, int modelScale, int mouseX, int mouseY, Minecraft mc, AuthServiceClient.CharacterEntry entry) {
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        RemotePlayer preview = this.buildPreviewPlayer(level, entry);

        float screenCenterX = this.f_96543_ / 2.0F;
        float screenCenterY = this.f_96544_ / 2.0F;
        float normX = (mouseX - screenCenterX) / Math.max(1.0F, this.f_96543_ / 2.0F);
        float normY = (mouseY - screenCenterY) / Math.max(1.0F, this.f_96544_ / 2.0F);

        float headYaw = clamp(normX * 30.0F, -30.0F, 30.0F);
        float headPitch = clamp(normY * 18.0F, -18.0F, 18.0F);

        preview.m_6853_(true);
        preview.m_6842_(false);

        // The fixed body angle, the cursor pitch and 191 plus the head yaw are each written to
        // both fields of their pair, so every frame starts from the same pose whatever the partial
        // tick.
        float baseBodyYaw = 191.0F;
        preview.f_20883_ = baseBodyYaw;
        preview.f_20884_ = baseBodyYaw;
        preview.m_146922_(baseBodyYaw);
        preview.f_19859_ = baseBodyYaw;
        preview.m_146926_(headPitch);
        preview.f_19860_ = headPitch;
        preview.f_20885_ = baseBodyYaw + headYaw;
        preview.f_20886_ = baseBodyYaw + headYaw;

        // The body quaternion turns 180 degrees around Z, and the camera quaternion stays at
        // identity.
        Quaternionf bodyQuat = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf cameraQuat = new Quaternionf();
        InventoryScreen.m_280432_(gfx, modelX, modelY, modelScale, bodyQuat, cameraQuat, preview);
    }

    /**
     * Builds a fresh player on every call, so no state carries over between frames. It uses the
     * same UUID as the race and skin overrides made in drawRightPreview.
     */
    private RemotePlayer buildPreviewPlayer(ClientLevel level, AuthServiceClient.CharacterEntry entry) {
        UUID uuid = previewUuidFor(entry);
        String name = this.safeName(entry);
        ResourceLocation skin = this.resolveBootstrapSkin(entry);

        RemotePlayer preview = createClassicPreviewPlayer(level, uuid, name, skin);
        preview.m_6034_(0.0D, 0.0D, 0.0D);
        preview.m_20242_(true);
        preview.m_20225_(true);
        preview.m_21153_(20.0F);
        return preview;
    }

    private RemotePlayer buildRowPreviewPlayer(ClientLevel level, AuthServiceClient.CharacterEntry entry) {
        UUID uuid = previewUuidFor(entry);
        String name = this.safeName(entry);
        ResourceLocation skin = this.resolveBootstrapSkin(entry);

        RemotePlayer preview = createClassicPreviewPlayer(level, uuid, name, skin);
        preview.m_6034_(0.0D, 0.0D, 0.0D);
        preview.m_20242_(true);
        preview.m_20225_(true);
        preview.m_21153_(20.0F);
        return preview;
    }

    /**
     * An anonymous RemotePlayer whose m_108564_ always returns "default" and whose m_108560_
     * returns the forced skin when one is given, or the superclass value otherwise.
     */
    private RemotePlayer createClassicPreviewPlayer(ClientLevel level, UUID uuid, String name, ResourceLocation forcedSkin) {
        GameProfile profile = new GameProfile(uuid, name);
        return new RemotePlayer(level, profile) {
            @Override
            public String m_108564_() {
                return "default";
            }

            @Override
            public ResourceLocation m_108560_() {
                return forcedSkin != null ? forcedSkin : super.m_108560_();
            }
        };
    }

    // Deterministic preview UUID per account, forced to an even hash code.
    private static UUID previewUuidFor(AuthServiceClient.CharacterEntry entry) {
        // A null entry uses account id 0.
        long accountId = entry == null ? 0L : entry.accountId();
        UUID uuid = new UUID(4707761655047669078L, accountId);
        // UUID.hashCode XORs the high and low words of msb^lsb. Flipping bit 0 of the low half
        // therefore flips bit 0 of the hash and makes it even.
        if ((uuid.hashCode() & 1) != 0) {
            uuid = new UUID(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits() ^ 0x1L);
        }
        return uuid;
    }

    // Temporarily overrides the race cache entry of the optional race mod; returns the previous value, or null if unavailable.
    private static Integer overridePreviewRace(UUID uuid, int race) {
        try {
            Class<?> cache = Class.forName("com.example.racecore.client.ClientRaceCache");
            Method getRace = cache.getMethod("getRace", UUID.class);
            Method setRace = cache.getMethod("setRace", UUID.class, int.class);
            Object prev = getRace.invoke(null, uuid);
            // A missing or non-Integer previous value is recorded as 0, so the restore writes 0
            // back rather than leaving the entry unset.
            Integer oldRace = prev instanceof Integer i ? i : 0;
            setRace.invoke(null, uuid, race);
            return oldRace;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Writes the saved race back through the same reflective setter. A null saved race means the
     * override never happened, so the call is skipped.
     */
    private static void restorePreviewRace(UUID uuid, Integer oldRace) {
        if (oldRace == null) {
            return;
        }
        try {
            Class<?> cache = Class.forName("com.example.racecore.client.ClientRaceCache");
            Method setRace = cache.getMethod("setRace", UUID.class, int.class);
            setRace.invoke(null, uuid, oldRace);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A parseable entry skin wins; otherwise the race default is used. defaultSkinForRace always
     * returns a location, so the result is null only for a null entry.
     */
    private ResourceLocation resolveBootstrapSkin(AuthServiceClient.CharacterEntry entry) {
        if (entry == null) {
            return null;
        }
        ResourceLocation parsed = parseSkin(entry.skin());
        if (parsed != null) {
            return parsed;
        }
        return defaultSkinForRace(entry.race());
    }

    /**
     * Races 4 and 5 try their own mod textures, and every other race tries the improve_menu race-0
     * skin. Each falls back to the vanilla steve texture when the preferred file is not found or
     * no client is attached.
     */
    private ResourceLocation defaultSkinForRace(int race) {
        return switch (race) {
            case 4 -> firstExistingSkin(undeadTexture(), vanillaDefaultSkin());
            case 5 -> firstExistingSkin(synthTexture(), vanillaDefaultSkin());
            default -> firstExistingSkin(ResourceLocation.fromNamespaceAndPath("improve_menu", "textures/skins/race0/skin1race0.png"), vanillaDefaultSkin());
        };
    }

    /**
     * Null, blank and "default" (any case) mean no custom skin. A string that the ResourceLocation
     * constructor rejects, or one that isBrokenPreviewSkin flags, also gives null, so the race
     * default is used instead.
     */
    private static ResourceLocation parseSkin(String skin) {
        if (skin == null) {
            return null;
        }
        String normalized = skin.trim();
        if (normalized.isBlank() || normalized.equalsIgnoreCase("default")) {
            return null;
        }
        try {
            ResourceLocation rl = new ResourceLocation(normalized);
            return isBrokenPreviewSkin(rl) ? null : rl;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Flags locations that cannot be used as a preview skin: null parts, any path equal to
     * "default", and minecraft:textures/default.png or minecraft:default.
     */
    private static boolean isBrokenPreviewSkin(ResourceLocation rl) {
        if (rl == null) {
            return true;
        }
        String ns = rl.m_135827_();
        String path = rl.m_135815_();
        if (ns == null || path == null) {
            return true;
        }
        if (path.equalsIgnoreCase("default")) {
            return true;
        }
        return ns.equals("minecraft") && (path.equals("textures/default.png") || path.equals("default"));
    }

    /**
     * Saves the skin manager's current value for the UUID, then sets the entry's resolved skin.
     * Returns the old skin, or null both when none was set and when the manager class is missing;
     * restorePreviewSkin writes the returned value back as it is, null included.
     */
    private ResourceLocation overridePreviewSkin(UUID uuid, AuthServiceClient.CharacterEntry entry) {
        try {
            Class<?> manager = Class.forName("com.calvedex.menu.client.SkinOverrideManager");
            Method getSelectedSkin = manager.getMethod("getSelectedSkin", UUID.class);
            Method setSelectedSkin = manager.getMethod("setSelectedSkin", UUID.class, ResourceLocation.class);
            Object prev = getSelectedSkin.invoke(null, uuid);
            ResourceLocation oldSkin = prev instanceof ResourceLocation rl ? rl : null;
            ResourceLocation desired = this.resolveBootstrapSkin(entry);
            // Reached only for a null entry, where the race-0 default is used.
            if (desired == null) {
                desired = this.defaultSkinForRace(entry == null ? 0 : entry.race());
            }
            setSelectedSkin.invoke(null, uuid, desired);
            return oldSkin;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unlike restorePreviewRace, this always calls the setter, so a null saved value is written
     * back too; failures are ignored.
     */
    private static void restorePreviewSkin(UUID uuid, ResourceLocation oldSkin) {
        try {
            Class<?> manager = Class.forName("com.calvedex.menu.client.SkinOverrideManager");
            Method setSelectedSkin = manager.getMethod("setSelectedSkin", UUID.class, ResourceLocation.class);
            setSelectedSkin.invoke(null, uuid, oldSkin);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Values of 0.01 or less count as 1.0, so a missing scale of 0 gives 1.2, and a scale of 1.5
     * gives 1.8.
     */
    private float previewScaleMultiplier(double selectedScale) {
        double safe = selectedScale > 0.01D ? selectedScale : 1.0D;
        return (float) (1.2D * safe);
    }

    /**
     * Extra model scale per race, multiplied into the pose scale in renderMenuPreviewModel: race 1
     * shrinks, race 3 grows, and the rest stay at 1.
     */
    private float racePreviewBaseScale(int race) {
        return switch (race) {
            case 1 -> 0.528F;
            case 3 -> 1.5556F;
            default -> 1.0F;
        };
    }

    private float racePreviewYOffsetBlocks(int race) {
        return 0.0F;
    }

    /**
     * The fraction of the requested scale that the hand-drawn model uses, per race.
     */
    private float raceMenuScaleMultiplier(int race) {
        return switch (race) {
            case 1 -> 0.82F;
            case 3 -> 0.60F;
            default -> 0.78F;
        };
    }

    /**
     * A vertical shift in screen units added to the feet position, where positive moves down. For
     * race 1 with scale 37 it is 37*0.36+15 = 28.32; for race 3 it is 37*-0.30-2 = -13.1.
     */
    private float raceMenuVerticalOffset(int race, int scale) {
        return switch (race) {
            case 1 -> scale * 0.36F + 15.0F;
            case 3 -> -scale * 0.30F - 2.0F;
            default -> 0.0F;
        };
    }

    /**
     * Looks up the undead model class by name, bakes its body layer with m_171564_, and passes the
     * root part to the class's ModelPart constructor. A missing class or method, or a type
     * mismatch, yields null, and the caller then keeps the vanilla PlayerModel.
     */
    private PlayerModel<?> buildUndeadPreviewModel() {
        try {
            Class<?> modelClass = Class.forName("com.example.raceundead.client.model.UndeadPlayerModel");
            Method createBodyLayer = modelClass.getMethod("createBodyLayer");
            Object layerDefinition = createBodyLayer.invoke(null);
            if (!(layerDefinition instanceof LayerDefinition def)) {
                return null;
            }
            ModelPart root = def.m_171564_();
            Constructor<?> ctor = modelClass.getConstructor(ModelPart.class);
            Object model = ctor.newInstance(root);
            return model instanceof PlayerModel<?> playerModel ? playerModel : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Creates the synth model by reflection and copies the given base PlayerModel into it through
     * copyFromPlayerModel; returns null on any failure.
     */
    private EntityModel<?> buildSynthOverlayModel(PlayerModel<?> baseModel) {
        try {
            Class<?> modelClass = Class.forName("com.example.racesynth.client.SynthBbModel");
            Object synthModel = modelClass.getConstructor().newInstance();
            Method copyMethod = modelClass.getMethod("copyFromPlayerModel", PlayerModel.class);
            copyMethod.invoke(synthModel, baseModel);
            return synthModel instanceof EntityModel<?> entityModel ? entityModel : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private ResourceLocation synthTexture() {
        return ResourceLocation.fromNamespaceAndPath("racesynth", "textures/entity/synth.png");
    }

    private ResourceLocation undeadTexture() {
        return ResourceLocation.fromNamespaceAndPath("raceundead", "textures/entity/undead_player.png");
    }

    private ResourceLocation vanillaDefaultSkin() {
        return ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");
    }

    /**
     * Lets optional mod textures fall back to a vanilla skin when those resources are absent.
     */
    private ResourceLocation firstExistingSkin(ResourceLocation preferred, ResourceLocation fallback) {
        if (resourceExists(preferred)) {
            return preferred;
        }
        return fallback;
    }

    /**
     * Asks the client's resource manager through m_91098_().m_213713_. An empty result, a missing
     * client or any exception all count as absent.
     */
    private boolean resourceExists(ResourceLocation rl) {
        if (rl == null || this.f_96541_ == null) {
            return false;
        }
        try {
            return this.f_96541_.m_91098_().m_213713_(rl).isPresent();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Prefers the skin manager's rendering skin for the UUID. When the manager is absent or
     * returns a broken location, it uses the fallback unless that is broken too; a null result
     * makes the caller skip drawing.
     */
    private ResourceLocation resolvePreviewRenderSkin(UUID uuid, ResourceLocation fallback) {
        try {
            Class<?> manager = Class.forName("com.calvedex.menu.client.SkinOverrideManager");
            Method getSkinForRendering = manager.getMethod("getSkinForRendering", UUID.class);
            Object out = getSkinForRendering.invoke(null, uuid);
            if (out instanceof ResourceLocation rl && !isBrokenPreviewSkin(rl)) {
                return rl;
            }
        } catch (Throwable ignored) {
        }
        return isBrokenPreviewSkin(fallback) ? null : fallback;
    }

    /**
     * Shadow size depends on race: at 1680x945 the default shadow is 110x32 and the race 3 shadow
     * is 136x40. The image is centered on centerX, placed scaledY(70) below centerY, and drawn
     * with blending enabled around the blit.
     */
    private void drawVanillaStyleShadow(GuiGraphics gfx, int centerX, int centerY, int race, int modelScale) {
        ResourceLocation texture = switch (race) {
            case 1 -> PREVIEW_SHADOW_ELF;
            case 3 -> PREVIEW_SHADOW_ORC;
            default -> PREVIEW_SHADOW_DEFAULT;
        };
        int shadowW = switch (race) {
            case 1 -> scaledW(92);
            case 3 -> scaledW(136);
            default -> scaledW(110);
        };
        int shadowH = switch (race) {
            case 1 -> scaledH(28);
            case 3 -> scaledH(40);
            default -> scaledH(32);
        };
        int x = centerX - shadowW / 2;
        int y = centerY - shadowH / 2 + scaledY(70);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gfx.m_280163_(texture, x, y, 0.0F, 0.0F, shadowW, shadowH, shadowW, shadowH);
        RenderSystem.disableBlend();
    }

    /**
     * Draws a PlayerModel directly through the pose stack instead of through an entity; it is used
     * when there is no client level and for row avatars. The skin is resolved through the override
     * manager, with the entry's own skin as the fallback; if nothing usable remains, nothing is
     * drawn. Head yaw and pitch come from the cursor's offset from the model's head, capped at
     * 0.42 and 0.24.
     */
    private void renderMenuPreviewModel(GuiGraphics gfx, int centerX, int feetY, int scale, int mouseX, int mouseY, AuthServiceClient.CharacterEntry entry) {
        if (entry == null || this.f_96541_ == null) {
            return;
        }
        int race = entry.race();
        UUID previewUuid = previewUuidFor(entry);
        ResourceLocation configuredSkin = this.resolveBootstrapSkin(entry);
        ResourceLocation fallbackSkin = configuredSkin != null ? configuredSkin : this.defaultSkinForRace(race);
        ResourceLocation renderSkin = this.resolvePreviewRenderSkin(previewUuid, fallbackSkin);
        if (renderSkin == null) {
            return;
        }
        // The reference point is one scale above the feet. For scale 158, a cursor 71 units to the
        // right gives normX = 71/142.2 = 0.5 and a headYaw of 0.21.
        float normX = (mouseX - centerX) / Math.max(24.0F, scale * 0.90F);
        float normY = (mouseY - (feetY - scale)) / Math.max(24.0F, scale * 1.20F);
        float headYaw = clamp(normX * 0.42F, -0.42F, 0.42F);
        float headPitch = clamp(normY * 0.24F, -0.24F, 0.24F);

        // The final uniform scale is scale × race menu multiplier × race base scale. For race 1
        // and scale 37, that is 37*0.82*0.528 ≈ 16.0.
        float renderScale = scale * this.raceMenuScaleMultiplier(race);
        float raceScale = this.racePreviewBaseScale(race);
        float raceYOffset = this.raceMenuVerticalOffset(race, scale) + this.racePreviewYOffsetBlocks(race) * renderScale;

        PoseStack pose = gfx.m_280168_();
        pose.m_85836_();
        // Translates to the feet point plus the race offset, at depth 250.
        pose.m_252880_(centerX, feetY + raceYOffset, 250.0F);
        pose.m_85841_(renderScale * raceScale, renderScale * raceScale, renderScale * raceScale);
        pose.m_252781_(Axis.f_252436_.m_252977_(210.0F));

        // A vanilla model is built from the m_171103_(ModelLayers.f_171162_) layer on every call.
        // Race 4 tries the undead model and keeps this one if that fails, and race 5 still needs
        // it as the copy source for the overlay.
        PlayerModel<?> baseModel = new PlayerModel<>(this.f_96541_.m_167973_().m_171103_(ModelLayers.f_171162_), false);
        PlayerModel<?> model = race == 4 ? this.buildUndeadPreviewModel() : null;
        if (model == null) {
            model = baseModel;
        }
        // Every part listed below gets a fixed value, so the pose is the same every frame; only
        // f_102808_ and f_102809_ take headYaw and headPitch.
        model.m_8009_(true);
        model.f_102608_ = 0.0F;
        model.f_102609_ = false;
        model.f_102610_ = false;
        model.f_102809_.f_104207_ = true;
        model.f_103378_.f_104207_ = true;
        model.f_103376_.f_104207_ = true;
        model.f_103377_.f_104207_ = true;
        model.f_103374_.f_104207_ = true;
        model.f_103375_.f_104207_ = true;
        model.f_102817_ = false;
        model.f_102808_.f_104204_ = headYaw;
        model.f_102808_.f_104203_ = headPitch;
        model.f_102809_.f_104204_ = headYaw;
        model.f_102809_.f_104203_ = headPitch;
        model.f_102810_.f_104204_ = 0.0F;
        model.f_102811_.f_104203_ = -0.1F;
        model.f_102812_.f_104203_ = 0.1F;
        model.f_102813_.f_104203_ = 0.0F;
        model.f_102814_.f_104203_ = 0.0F;
        model.f_102811_.f_104204_ = 0.0F;
        model.f_102812_.f_104204_ = 0.0F;
        model.f_102813_.f_104204_ = 0.0F;
        model.f_102814_.f_104204_ = 0.0F;

        Lighting.m_166384_();
        MultiBufferSource.BufferSource buffer = this.f_96541_.m_91269_().m_110104_();
        // Race 5 draws only the synth overlay, so if the overlay cannot be built, no body is
        // drawn. Every other race draws the chosen model.
        if (race == 5) {
            EntityModel<?> synthOverlay = this.buildSynthOverlayModel(baseModel);
            if (synthOverlay != null) {
                VertexConsumer synthConsumer = buffer.m_6299_(RenderType.m_110458_(renderSkin));
                synthOverlay.m_7695_(pose, synthConsumer, 15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            }
        } else {
            VertexConsumer consumer = buffer.m_6299_(RenderType.m_110458_(renderSkin));
            model.m_7695_(pose, consumer, 15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        }
        // The buffer is ended while the pose is still pushed, before m_84931_ and the closing
        // m_85849_.
        buffer.m_109911_();
        Lighting.m_84931_();
        pose.m_85849_();
    }

    /**
     * The row's background shade is chosen by state: selected beats hovered, which beats normal.
     * Create and locked rows draw a dark image box with a symbol and their own text, then return
     * early. Playable rows draw the skin avatar, a name trimmed to 18 characters, the level (at
     * least 1), the profession and the race.
     */
    private void drawRow(GuiGraphics gfx, CharacterRow row, int mouseX, int mouseY, Layout layout) {
        boolean hovered = row.contains(mouseX, mouseY);
        int fill = row.selected ? 0xCC273438 : hovered ? 0xCC2C2C2C : 0xCC252525;
        gfx.m_280509_(row.x, row.y, row.x + row.w, row.y + row.h, fill);

        int imageX = row.x + layout.rowImageInsetX;
        int imageY = row.y + layout.rowImageInsetY;
        int imageW = layout.rowImageW;
        int imageH = layout.rowImageH;

        if (row.createSlot) {
            gfx.m_280509_(imageX, imageY, imageX + imageW, imageY + imageH, 0x22000000);
            gfx.m_280137_(this.f_96547_, "+", imageX + imageW / 2, imageY + imageH / 2 - 4, -1);
            int textX = imageX + imageW + layout.rowTextGap;
            this.drawScaledText(gfx, "Создать персонажа", textX, row.y + layout.rowDescY + this.scaledY(8), 0xDDE6F5, 0.68f);
            return;
        }
        if (row.lockedSlot) {
            gfx.m_280509_(imageX, imageY, imageX + imageW, imageY + imageH, 0x22000000);
            gfx.m_280137_(this.f_96547_, "🔒", imageX + imageW / 2, imageY + imageH / 2 - 4, 0xFFD65C);
            int textX = imageX + imageW + layout.rowTextGap;
            this.drawScaledText(gfx, "Слот заблокирован", textX, row.y + layout.rowDescY, 0xDDE6F5, 0.68f);
            this.drawScaledText(gfx, "Открыть за " + this.slotPrice + " DIMP", textX, row.y + layout.rowDescY + this.scaledY(22), 0xFFD65C, 0.68f);
            return;
        }

        this.drawRowSkin(gfx, row.entry, imageX, imageY, imageW, imageH, row.selected);

        int imageRightX = imageX + imageW;
        int nameX = imageRightX + layout.rowTextGap;
        int nameY = row.y + layout.rowNameY;
        int descY = row.y + layout.rowDescY;

        gfx.m_280056_(this.f_96547_, trimName(this.safeName(row.entry), 18), nameX, nameY + this.scaledY(4), 0xFFFFFF, false);
        this.drawScaledText(gfx, "Уровень: " + Math.max(1, row.entry.level()), nameX, descY + this.scaledY(1), 0xDDE6F5, 0.68f);
        this.drawScaledText(gfx, "Профессия: " + formatProfession(row.entry.profession()), nameX, descY + this.scaledY(20), 0xDDE6F5, 0.68f);
        this.drawScaledText(gfx, "Раса: " + raceName(row.entry.race()), nameX, descY + this.scaledY(39), raceColor(row.entry.race()), 0.68f);
    }

    private int getProfileDimp() {
        return this.cachedProfileDimp;
    }

    private void requestDimpSyncIfAvailable() {
    }

    /**
     * Removes every previously added arrow with m_169411_ before building new ones, so no arrow
     * survives for a row that moved or vanished. Each playable row gets an up arrow on its top
     * half and a down arrow on its bottom half at the row's right edge; for rowH 97 the halves are
     * 48 and 49. The lambdas capture the account id, not the index, so a click moves the character
     * the arrow was built for.
     */
    private void rebuildMoveButtons(Layout layout) {
        for (Button button : this.moveUpButtons) {
            this.m_169411_(button);
        }
        for (Button button : this.moveDownButtons) {
            this.m_169411_(button);
        }
        this.moveUpButtons.clear();
        this.moveDownButtons.clear();

        List<CharacterRow> playableRows = this.getPlayableRows();
        for (int i = 0; i < playableRows.size(); i++) {
            CharacterRow row = playableRows.get(i);
            long accountId = row.entry.accountId();

            int topHalfH = row.h / 2;
            int bottomHalfY = row.y + topHalfH;
            int bottomHalfH = row.h - topHalfH;

            Button up = Button.m_253074_(Component.m_237113_("↑"), b -> moveCharacter(accountId, true))
                    .m_252987_(layout.arrowX, row.y, layout.arrowW, topHalfH)
                    .m_253136_();
            Button down = Button.m_253074_(Component.m_237113_("↓"), b -> moveCharacter(accountId, false))
                    .m_252987_(layout.arrowX, bottomHalfY, layout.arrowW, bottomHalfH)
                    .m_253136_();

            this.moveUpButtons.add(this.m_142416_(up));
            this.moveDownButtons.add(this.m_142416_(down));
        }
    }

    /**
     * Returns the rows that carry a character, in display order. The create and locked rows are
     * excluded, so index i lines up with the arrow lists.
     */
    private List<CharacterRow> getPlayableRows() {
        List<CharacterRow> rows = new ArrayList<>();
        for (CharacterRow row : this.getRows()) {
            if (!row.createSlot && row.entry != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Handles the shared bottom button. In create or locked mode it returns to character mode;
     * outside settings mode it goes back to the parent; in settings mode it deletes in two clicks.
     * The first click on an account arms it and shows a yellow prompt, and a second click while
     * the same account is still armed sends deleteCharacter.
     */
    private void handleDeleteOrBack() {
        if (this.createSlotSelected || this.lockedSlotSelected) {
            this.createSlotSelected = false;
            this.lockedSlotSelected = false;
            this.clearStatus();
            this.updateModeWidgets();
            return;
        }
        if (!this.settingsMode) {
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(this.parent);
            }
            return;
        }
        if (this.selectedAccountId <= 0L) {
            return;
        }
        if (this.pendingDeleteAccountId != this.selectedAccountId) {
            this.pendingDeleteAccountId = this.selectedAccountId;
            // setStatus sets the color to red, so the yellow has to be applied after it; swapping
            // these two lines would show the prompt in red.
            this.setStatus(false, "Нажмите ещё раз, чтобы удалить персонажа");
            this.statusColor = 0xFFD65C;
            this.updateModeWidgets();
            return;
        }
        // Disarmed before the request, so after a failure the user needs two clicks again.
        this.pendingDeleteAccountId = -1L;
        this.updateModeWidgets();
        try {
            // On success the screen is rebuilt from the response. The deleted id is no longer
            // listed, so the new screen starts on the first card, with settings mode kept.
            AuthServiceClient.LoginResponse response = AuthServiceClient.deleteCharacter(BootstrapAccountState.getSessionToken(), this.selectedAccountId);
            if (!response.success()) {
                this.setStatus(false, response.message().isBlank() ? "Не удалось удалить персонажа." : response.message());
                return;
            }
            this.reopenWithProfile(response, response.message().isBlank() ? "Персонаж удалён." : response.message(), true);
        } catch (Exception ex) {
            this.setStatus(false, "Не удалось удалить персонажа: " + sanitize(ex.getMessage()));
        }
    }

    /**
     * Asks the server to move the card one step. On success the screen is rebuilt with the moved
     * account selected and settings mode forced on, so the arrows stay visible for further moves.
     */
    private void moveCharacter(long accountId, boolean moveUp) {
        try {
            AuthServiceClient.LoginResponse response = AuthServiceClient.moveCharacter(BootstrapAccountState.getSessionToken(), accountId, moveUp);
            if (!response.success()) {
                this.setStatus(false, response.message().isBlank() ? "Не удалось изменить порядок карточек." : response.message());
                return;
            }
            this.reopenWithProfile(response, response.message().isBlank() ? "Порядок карточек обновлён." : response.message(), true, accountId, true);
        } catch (Exception ex) {
            this.setStatus(false, "Не удалось изменить порядок: " + sanitize(ex.getMessage()));
        }
    }

    /**
     * The single place where mode becomes widget state; every handler that changes the mode,
     * selection, settings or nickname text calls it. Each widget access is null-checked, so it can
     * also run on a screen whose m_7856_ has not run yet.
     */
    private void updateModeWidgets() {
        boolean createMode = this.createSlotSelected;
        boolean lockedMode = this.lockedSlotSelected;
        // Leaving settings mode always disarms a pending delete.
        if (!this.settingsMode) {
            this.pendingDeleteAccountId = -1L;
        }

        if (this.confirmButton != null) {
            this.confirmButton.f_93624_ = true;
            if (createMode) {
                this.confirmButton.m_93666_(Component.m_237113_("Создать"));
                String nick = this.nicknameBox == null ? "" : this.nicknameBox.m_94155_().trim();
                // Create needs non-blank trimmed text; length and allowed characters are left to
                // validateNickname.
                this.confirmButton.f_93623_ = !nick.isBlank();
            } else if (lockedMode) {
                this.confirmButton.m_93666_(Component.m_237113_("Купить слот"));
                // Buy is enabled only when the cached balance covers the price: a price of 150
                // with a balance of 149 stays disabled.
                this.confirmButton.f_93623_ = this.cachedProfileDimp >= this.slotPrice;
            } else {
                this.confirmButton.m_93666_(Component.m_237113_("Играть"));
                this.confirmButton.f_93623_ = this.selectedAccountId > 0L;
            }
        }

        if (this.nicknameBox != null) {
            this.nicknameBox.m_94194_(createMode);
            this.nicknameBox.m_94186_(createMode);
        }

        // The standalone back button is never shown; the delete button takes its place.
        if (this.backButton != null) {
            this.backButton.f_93624_ = false;
            this.backButton.f_93623_ = false;
        }

        if (this.deleteButton != null) {
            if (createMode || lockedMode) {
                this.deleteButton.f_93624_ = true;
                this.deleteButton.f_93623_ = true;
                this.deleteButton.m_93666_(Component.m_237113_("Назад"));
            } else if (this.settingsMode) {
                this.deleteButton.f_93624_ = true;
                this.deleteButton.f_93623_ = this.selectedAccountId > 0L;
                // The label switches to the confirmation text only when the armed id equals the
                // current selection.
                boolean confirmDelete = this.pendingDeleteAccountId > 0L && this.pendingDeleteAccountId == this.selectedAccountId;
                this.deleteButton.m_93666_(Component.m_237113_(confirmDelete ? "Подтвердить удаление" : "Удалить аккаунт"));
            } else {
                this.deleteButton.f_93624_ = true;
                this.deleteButton.f_93623_ = true;
                this.deleteButton.m_93666_(Component.m_237113_("Назад"));
            }
        }

        if (this.settingsButton != null) {
            this.settingsButton.m_93666_(Component.m_237113_(this.settingsMode ? "Готово" : "Настройки"));
        }

        // Arrows show only in settings mode while neither slot mode is active. The first card's up
        // arrow and the last card's down arrow are visible but disabled: with 3 cards, index 0 has
        // up off, index 2 has down off, and index 1 has both on.
        List<CharacterRow> playableRows = this.getPlayableRows();
        for (int i = 0; i < playableRows.size(); i++) {
            boolean canShow = !createMode && !lockedMode && this.settingsMode;
            boolean canMoveUp = i > 0;
            boolean canMoveDown = i < playableRows.size() - 1;
            if (i < this.moveUpButtons.size()) {
                Button up = this.moveUpButtons.get(i);
                up.f_93624_ = canShow;
                up.f_93623_ = canShow && canMoveUp;
            }
            if (i < this.moveDownButtons.size()) {
                Button down = this.moveDownButtons.get(i);
                down.f_93624_ = canShow;
                down.f_93623_ = canShow && canMoveDown;
            }
        }
    }

    /**
     * Races 1 and 3 get their own row-avatar profiles; every other race shares "default".
     */
    private String rowAvatarProfileKeyForRace(int race) {
        return switch (race) {
            case 1 -> "elf";
            case 3 -> "orc";
            default -> "default";
        };
    }

    /**
     * Loads the offset and scale values for the selected character's race (or "default" when there
     * is no character) from BootstrapAccountState into the fields, and remembers which key they
     * came from.
     */
    private void syncRowAvatarDebugFromSelection() {
        AuthServiceClient.CharacterEntry selected = this.getSelectedEntry();
        String key = selected == null ? "default" : rowAvatarProfileKeyForRace(selected.race());
        this.activeRowAvatarProfileKey = key;
        BootstrapAccountState.RowAvatarProfile profile = BootstrapAccountState.getRowAvatarProfile(key);
        this.rowAvatarDebugOffsetX = profile.offsetX();
        this.rowAvatarDebugOffsetY = profile.offsetY();
        this.rowAvatarDebugScaleAdjust = profile.scaleAdjust();
    }

    private void saveActiveRowAvatarProfile() {
        BootstrapAccountState.setRowAvatarProfile(
                this.activeRowAvatarProfileKey,
                this.rowAvatarDebugOffsetX,
                this.rowAvatarDebugOffsetY,
                this.rowAvatarDebugScaleAdjust
        );
    }

    /**
     * A null entry uses race 0, which maps to "default".
     */
    private BootstrapAccountState.RowAvatarProfile getRowAvatarProfileForEntry(AuthServiceClient.CharacterEntry entry) {
        return BootstrapAccountState.getRowAvatarProfile(rowAvatarProfileKeyForRace(entry == null ? 0 : entry.race()));
    }

    /**
     * Scales the pose, then divides the position by the same factor, so the text lands at the
     * unscaled x and y. For x 100 at scale 0.85 it draws at 118, which is 100.3 after scaling.
     */
    private void drawScaledText(GuiGraphics gfx, String text, int x, int y, int color, float scale) {
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_85841_(scale, scale, 1.0F);
        gfx.m_280056_(this.f_96547_, text, Math.round(x / scale), Math.round(y / scale), color, false);
        gfx.m_280168_().m_85849_();
    }

    /**
     * Measures the width in unscaled font units and subtracts half of it in scaled space, so the
     * text centers on centerX at any scale.
     */
    private void drawCenteredScaledText(GuiGraphics gfx, String text, int centerX, int y, int color, float scale) {
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_85841_(scale, scale, 1.0F);
        int scaledCenterX = Math.round(centerX / scale);
        int scaledY = Math.round(y / scale);
        int textWidth = this.f_96547_.m_92895_(text);
        gfx.m_280056_(this.f_96547_, text, scaledCenterX - textWidth / 2, scaledY, color, false);
        gfx.m_280168_().m_85849_();
    }

    /**
     * Draws a small PlayerModel in the row's image box, using the row-avatar profile for the
     * entry's race to shift and resize it. The same race and skin overrides as the large preview
     * are applied and restored in finally. The cursor position passed in equals the model's head
     * reference point, so the head always faces straight ahead.
     */
    private void drawRowSkin(GuiGraphics gfx, AuthServiceClient.CharacterEntry entry, int x, int y, int w, int h, boolean selectedRow) {
        if (entry == null) {
            this.drawPlaceholder(gfx, x, y, w, h);
            return;
        }
        ResourceLocation skin = this.resolveBootstrapSkin(entry);
        if (skin == null) {
            this.drawPlaceholder(gfx, x, y, w, h);
            return;
        }
        BootstrapAccountState.RowAvatarProfile profile = this.getRowAvatarProfileForEntry(entry);
        UUID previewUuid = previewUuidFor(entry);
        Integer oldPreviewRace = overridePreviewRace(previewUuid, entry.race());
        ResourceLocation oldPreviewSkin = overridePreviewSkin(previewUuid, entry);
        try {
            int offsetX = profile.offsetX();
            int offsetY = profile.offsetY();
            int scaleAdjust = profile.scaleAdjust();
            int centerX = x + w / 2 + offsetX;
            // The base size is 46% of the box height, kept within 26..44; a height of 80 gives
            // round(36.8) = 37. The profile's scaleAdjust is then added with a floor of 18, so an
            // adjust of -25 yields 18.
            int baseScale = Math.max(26, Math.min(44, Math.round(h * 0.46f)));
            int scale = Math.max(18, baseScale + scaleAdjust);
            int raceAvatarOffsetY = switch (entry.race()) {
                case 1 -> this.scaledY(4);
                case 3 -> this.scaledY(-2);
                default -> 0;
            };
            // The feet sit scaledY(4) above the box bottom, moved by the profile offset and a
            // small per-race offset.
            int feetY = y + h - this.scaledY(4) + offsetY + raceAvatarOffsetY;

            gfx.m_280509_(x, y, x + w, y + h, 0x14000000);
            // The model is drawn between m_280588_ over the image box and m_280618_.
            gfx.m_280588_(x, y, x + w, y + h);
            this.renderMenuPreviewModel(gfx, centerX, feetY, scale, centerX, feetY - scale, entry);
            gfx.m_280618_();
        } finally {
            restorePreviewSkin(previewUuid, oldPreviewSkin);
            restorePreviewRace(previewUuid, oldPreviewRace);
        }
    }

    /**
     * Scales the 128x128 placeholder into w by h; for a 98 by 80 box the factors are 0.766 and
     * 0.625.
     */
    private void drawPlaceholder(GuiGraphics gfx, int x, int y, int w, int h) {
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(x, y, 0.0F);
        gfx.m_280168_().m_85841_(w / 128.0F, h / 128.0F, 1.0F);
        gfx.m_280163_(PLACEHOLDER, 0, 0, 0.0F, 0.0F, 128, 128, 128, 128);
        gfx.m_280168_().m_85849_();
        RenderSystem.disableBlend();
    }

    /**
     * Rebuilt on every call from the current state and layout. Up to six character rows come
     * first, in list order; if there are fewer than six, one extra row follows: a create row when
     * the count is below unlockedCharacterSlots, and a locked row otherwise. Examples: 3
     * characters with 4 unlocked give a create row at index 3; 4 characters with 4 unlocked give a
     * locked row at index 4; 6 or more give six rows only.
     */
    private List<CharacterRow> getRows() {
        List<CharacterRow> rows = new ArrayList<>();
        Layout layout = this.getLayout();
        int maxSlots = 6;
        int playableCount = Math.min(this.characters.size(), maxSlots);
        for (int i = 0; i < playableCount; i++) {
            AuthServiceClient.CharacterEntry entry = this.characters.get(i);
            // A character row is highlighted only in character mode.
            boolean selected = !this.createSlotSelected && !this.lockedSlotSelected && entry.accountId() == this.selectedAccountId;
            // Row i sits at firstRowY + i*(rowH+rowGap); at 945 pixels tall that is 60 + i*106.
            rows.add(new CharacterRow(entry, layout.rowX, layout.firstRowY + i * (layout.rowH + layout.rowGap), layout.rowW, layout.rowH, selected, false, false));
        }
        if (playableCount >= maxSlots) {
            return rows;
        }

        int nextIndex = playableCount;
        boolean showCreate = playableCount < Math.max(0, this.unlockedCharacterSlots);

        if (showCreate) {
            rows.add(new CharacterRow(null, layout.rowX, layout.firstRowY + nextIndex * (layout.rowH + layout.rowGap), layout.rowW, layout.rowH, this.createSlotSelected, true, false));
        } else {
            rows.add(new CharacterRow(null, layout.rowX, layout.firstRowY + nextIndex * (layout.rowH + layout.rowGap), layout.rowW, layout.rowH, this.lockedSlotSelected, false, true));
        }
        return rows;
    }

    /**
     * An exact lookup with no fallback; returns null when the id is absent.
     */
    private AuthServiceClient.CharacterEntry getEntryByAccountId(long accountId) {
        for (AuthServiceClient.CharacterEntry entry : this.characters) {
            if (entry.accountId() == accountId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Falls back to the first character when the id matches nothing, including -1, so the preview
     * and the Play path still get an entry whenever the list is non-empty. Returns null only for
     * an empty list.
     */
    private AuthServiceClient.CharacterEntry getSelectedEntry() {
        for (AuthServiceClient.CharacterEntry entry : this.characters) {
            if (entry.accountId() == this.selectedAccountId) {
                return entry;
            }
        }
        return this.characters.isEmpty() ? null : this.characters.get(0);
    }

    /**
     * Computes every position from a 1680x945 reference design scaled by the current screen width
     * and height. It is called several times per frame and never cached, so it always matches the
     * current size; button and box heights stay at a fixed 20. Example at 1680x945: the play
     * button x is 392 + (1680-392)/2 - 180 = 856.
     */
    private Layout getLayout() {
        int leftColumnX = this.scaledX(48);
        int leftColumnW = this.scaledW(344);
        int rowX = this.scaledX(48);
        int rowW = this.scaledW(344);
        int firstRowY = this.scaledY(60);
        int rowH = this.scaledH(98);
        int rowGap = this.scaledH(8);

        int rowImageInsetX = this.scaledX(13);
        int rowImageInsetY = this.scaledY(9);
        int rowImageW = this.scaledW(98);
        int rowImageH = this.scaledH(80);

        int rowTextGap = rowImageInsetX;
        int rowTextX = rowX + rowImageInsetX + rowImageW + rowTextGap;
        int arrowW = this.scaledW(28);
        int arrowH = rowH / 2;
        int arrowX = rowX + rowW - arrowW;
        int arrowGapY = arrowH;
        int rowTextW = this.scaledW(217);
        int rowNameY = this.scaledY(6);
        int rowNameH = this.scaledH(24);
        int rowDescY = this.scaledY(36);
        int rowDescH = this.scaledH(42);
        int createLabelX = this.scaledX(73);
        int createLabelY = this.scaledY(730);

        int previewX = this.scaledX(552);
        int previewY = this.scaledY(20);
        int previewW = this.scaledW(963);
        int previewH = this.scaledH(774);
        int previewCenterX = previewX + previewW / 2;

        int sideButtonX = this.scaledX(72);
        int sideButtonW = this.scaledW(296);
        int sideButtonH = 20;
        // At 945 pixels tall, the bottom side button sits at 864, the top one at 864-20-10 = 834,
        // and the profile text lines at 792 and 810.
        int sideButtonBottomY = this.scaledY(834) + this.scaledY(30);
        int sideButtonTopY = sideButtonBottomY - sideButtonH - this.scaledY(10);
        int profileInfoTitleY = sideButtonTopY - this.scaledY(42);
        int profileInfoValueY = profileInfoTitleY + this.scaledY(18);

        int previewBgW = this.scaledW(860);
        int previewBgH = this.scaledH(560);
        int previewBgX = previewCenterX - previewBgW / 2;
        int previewBgY = this.scaledY(116);

        int previewModelX = previewCenterX + this.scaledW(191);
        int previewModelY = this.scaledY(573);
        int previewModelScale = Math.max(48, this.scaledH(132));
        int previewTextY = this.scaledY(720);

        int createModeTitleY = this.scaledY(320);
        int createHintX = previewCenterX;
        int createHintY = this.scaledY(350);
        int createBoxW = this.scaledW(300);
        int createBoxX = previewCenterX - createBoxW / 2;
        int createBoxY = this.scaledY(410);

        int playButtonW = this.scaledW(360);
        int playButtonH = 20;
        // The play button and status are centered in the space right of the left column, not on
        // the whole screen.
        int playAreaLeft = leftColumnX + leftColumnW;
        int playAreaCenterX = playAreaLeft + (this.f_96543_ - playAreaLeft) / 2;
        int playButtonX = playAreaCenterX - playButtonW / 2;
        int playButtonY = this.scaledY(838);
        int statusCenterX = playAreaCenterX;

        return new Layout(leftColumnX, leftColumnW, rowX, rowW, firstRowY, rowH, rowGap, arrowX, arrowW, arrowH, arrowGapY, rowImageInsetX, rowImageInsetY, rowImageW, rowImageH, rowTextX, rowTextW, rowTextGap, rowNameY, rowNameH, rowDescY, rowDescH, createLabelX, createLabelY, sideButtonX, sideButtonW, sideButtonH, sideButtonTopY, sideButtonBottomY, profileInfoTitleY, profileInfoValueY, previewX, previewY, previewW, previewH, previewCenterX, previewBgX, previewBgY, previewBgW, previewBgH, previewModelX, previewModelY, previewModelScale, previewTextY, createModeTitleY, createHintX, createHintY, createBoxX, createBoxY, createBoxW, playButtonX, playButtonY, playButtonW, playButtonH, statusCenterX);
    }

    /**
     * Multiplies before dividing, so integer math loses as little as possible. At 854 pixels wide,
     * scaledX(48) = 40992/1680 = 24 after truncation.
     */
    private int scaledX(int refX) {
        return this.f_96543_ * refX / 1680;
    }

    /**
     * Same as scaledX but for height against 945; at 480 pixels tall, scaledY(60) = 28800/945 =
     * 30.
     */
    private int scaledY(int refY) {
        return this.f_96544_ * refY / 945;
    }

    private int scaledW(int refW) {
        return this.f_96543_ * refW / 1680;
    }

    private int scaledH(int refH) {
        return this.f_96544_ * refH / 945;
    }

    /**
     * Null becomes "-". Longer names keep max-1 characters plus an ellipsis, so a 24-character
     * name at max 22 shows 21 characters and "…".
     */
    private static String trimName(String s, int max) {
        if (s == null) {
            return "-";
        }
        return s.length() <= max ? s : s.substring(0, Math.max(1, max - 1)) + "…";
    }

    /**
     * Race ids outside 0..8 show an empty label.
     */
    private static String raceName(int race) {
        return switch (race) {
            case 0 -> "Человек";
            case 1 -> "Эльф";
            case 2 -> "Амфибия";
            case 3 -> "Орк";
            case 4 -> "Нежить";
            case 5 -> "Синт";
            case 6 -> "Саламандра";
            case 7 -> "Драконид";
            case 8 -> "Вампир";
            default -> "";
        };
    }

    private static int raceColor(int race) {
        return 0xFFFFFFFF;
    }

    /**
     * Matches known ids case-insensitively after trimming. Null, empty, "-" and "none" show "-",
     * and an unknown id is shown with its first letter uppercased, for example "fisher" as
     * "Fisher".
     */
    private static String formatProfession(String s) {
        if (s == null) {
            return "-";
        }
        s = s.trim();
        if (s.isEmpty() || "-".equals(s) || "none".equalsIgnoreCase(s)) {
            return "-";
        }
        String raw = s.toLowerCase(Locale.ROOT);
        return switch (raw) {
            case "hunter" -> "Охотник";
            case "blacksmith", "smith" -> "Кузнец";
            case "builder" -> "Строитель";
            case "medic" -> "Медик";
            case "engineer" -> "Инженер";
            case "miner" -> "Шахтер";
            default -> s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
        };
    }

    /**
     * Null or blank messages get a generic text; longer ones are cut to 96 characters to keep the
     * status line short.
     */
    private static String sanitize(String message) {
        if (message == null || message.isBlank()) {
            return "неизвестная ошибка";
        }
        return message.length() > 96 ? message.substring(0, 96) : message;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * A null or blank nickname is shown as "account_id" plus the id.
     */
    private String safeName(AuthServiceClient.CharacterEntry entry) {
        if (entry == null) {
            return "-";
        }
        String value = entry.nickname();
        return value == null || value.isBlank() ? ("account_id " + entry.accountId()) : value;
    }

    /**
     * Green on success, red otherwise. The message lasts until 2200 past the current
     * Util.m_137550_() reading, and a new call replaces the old text.
     */
    private void setStatus(boolean success, String message) {
        this.statusText = message;
        this.statusColor = success ? 0x55FF55 : 0xFF5555;
        this.statusUntilMs = Util.m_137550_() + 2200L;
    }

    /**
     * Setting statusUntilMs to zero hides the status at once.
     */
    private void clearStatus() {
        this.statusText = null;
        this.statusUntilMs = 0L;
    }

    /**
     * An immutable snapshot of one card. entry is null for the create and locked slots, which set
     * createSlot or lockedSlot instead.
     */
    private static final class CharacterRow {
        private final AuthServiceClient.CharacterEntry entry;
        private final int x;
        private final int y;
        private final int w;
        private final int h;
        private final boolean selected;
        private final boolean createSlot;
        private final boolean lockedSlot;

        private CharacterRow(AuthServiceClient.CharacterEntry entry, int x, int y, int w, int h, boolean selected, boolean createSlot, boolean lockedSlot) {
            this.entry = entry;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.selected = selected;
            this.createSlot = createSlot;
            this.lockedSlot = lockedSlot;
        }

        /**
         * Edges are inclusive. With rowGap 0 (screens under 119 pixels tall), neighbouring rows
         * share a boundary line, and the click loop picks the upper row.
         */
        private boolean contains(double mx, double my) {
            return mx >= this.x && mx <= this.x + this.w && my >= this.y && my <= this.y + this.h;
        }
    }

    /**
     * An immutable set of positions from getLayout; the drawing and widget code reads its fields
     * directly.
     */
    private static final class Layout {
        private final int leftColumnX;
        private final int leftColumnW;
        private final int rowX;
        private final int rowW;
        private final int firstRowY;
        private final int rowH;
        private final int rowGap;
        private final int arrowX;
        private final int arrowW;
        private final int arrowH;
        private final int arrowGapY;
        private final int rowImageInsetX;
        private final int rowImageInsetY;
        private final int rowImageW;
        private final int rowImageH;
        private final int rowTextX;
        private final int rowTextW;
        private final int rowTextGap;
        private final int rowNameY;
        private final int rowNameH;
        private final int rowDescY;
        private final int rowDescH;
        private final int createLabelX;
        private final int createLabelY;
        private final int sideButtonX;
        private final int sideButtonW;
        private final int sideButtonH;
        private final int sideButtonTopY;
        private final int sideButtonBottomY;
        private final int profileInfoTitleY;
        private final int profileInfoValueY;
        private final int previewX;
        private final int previewY;
        private final int previewW;
        private final int previewH;
        private final int previewCenterX;
        private final int previewBgX;
        private final int previewBgY;
        private final int previewBgW;
        private final int previewBgH;
        private final int previewModelX;
        private final int previewModelY;
        private final int previewModelScale;
        private final int previewTextY;
        private final int createModeTitleY;
        private final int createHintX;
        private final int createHintY;
        private final int createBoxX;
        private final int createBoxY;
        private final int createBoxW;
        private final int playButtonX;
        private final int playButtonY;
        private final int playButtonW;
        private final int playButtonH;
        private final int statusCenterX;

        private Layout(int leftColumnX, int leftColumnW, int rowX, int rowW, int firstRowY, int rowH, int rowGap,
                       int arrowX, int arrowW, int arrowH, int arrowGapY,
                       int rowImageInsetX, int rowImageInsetY, int rowImageW, int rowImageH,
                       int rowTextX, int rowTextW, int rowTextGap,
                       int rowNameY, int rowNameH, int rowDescY, int rowDescH,
                       int createLabelX, int createLabelY,
                       int sideButtonX, int sideButtonW, int sideButtonH, int sideButtonTopY, int sideButtonBottomY, int profileInfoTitleY, int profileInfoValueY,
                       int previewX, int previewY, int previewW, int previewH, int previewCenterX,
                       int previewBgX, int previewBgY, int previewBgW, int previewBgH,
                       int previewModelX, int previewModelY, int previewModelScale,
                       int previewTextY, int createModeTitleY,
                       int createHintX, int createHintY, int createBoxX, int createBoxY, int createBoxW,
                       int playButtonX, int playButtonY, int playButtonW, int playButtonH,
                       int statusCenterX) {
            this.leftColumnX = leftColumnX;
            this.leftColumnW = leftColumnW;
            this.rowX = rowX;
            this.rowW = rowW;
            this.firstRowY = firstRowY;
            this.rowH = rowH;
            this.rowGap = rowGap;
            this.arrowX = arrowX;
            this.arrowW = arrowW;
            this.arrowH = arrowH;
            this.arrowGapY = arrowGapY;
            this.rowImageInsetX = rowImageInsetX;
            this.rowImageInsetY = rowImageInsetY;
            this.rowImageW = rowImageW;
            this.rowImageH = rowImageH;
            this.rowTextX = rowTextX;
            this.rowTextW = rowTextW;
            this.rowTextGap = rowTextGap;
            this.rowNameY = rowNameY;
            this.rowNameH = rowNameH;
            this.rowDescY = rowDescY;
            this.rowDescH = rowDescH;
            this.createLabelX = createLabelX;
            this.createLabelY = createLabelY;
            this.sideButtonX = sideButtonX;
            this.sideButtonW = sideButtonW;
            this.sideButtonH = sideButtonH;
            this.sideButtonTopY = sideButtonTopY;
            this.sideButtonBottomY = sideButtonBottomY;
            this.profileInfoTitleY = profileInfoTitleY;
            this.profileInfoValueY = profileInfoValueY;
            this.previewX = previewX;
            this.previewY = previewY;
            this.previewW = previewW;
            this.previewH = previewH;
            this.previewCenterX = previewCenterX;
            this.previewBgX = previewBgX;
            this.previewBgY = previewBgY;
            this.previewBgW = previewBgW;
            this.previewBgH = previewBgH;
            this.previewModelX = previewModelX;
            this.previewModelY = previewModelY;
            this.previewModelScale = previewModelScale;
            this.previewTextY = previewTextY;
            this.createModeTitleY = createModeTitleY;
            this.createHintX = createHintX;
            this.createHintY = createHintY;
            this.createBoxX = createBoxX;
            this.createBoxY = createBoxY;
            this.createBoxW = createBoxW;
            this.playButtonX = playButtonX;
            this.playButtonY = playButtonY;
            this.playButtonW = playButtonW;
            this.playButtonH = playButtonH;
            this.statusCenterX = statusCenterX;
        }
    }
}
