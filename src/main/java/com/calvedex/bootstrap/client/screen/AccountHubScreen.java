/*
 * Drives one client screen through the account flows: a sign-in or sign-up choice, login,
 * registration, a recovery form, a profile view, its settings page, and forms that change the
 * password, e-mail or phone. m_7856_ creates one set of edit boxes and buttons once. rebuild()
 * then relabels, toggles and repositions them for the current Mode, so every transition must go
 * through switchTo, or be followed by rebuild, to keep the widgets and the mode in step. Button
 * callbacks call AuthServiceClient directly and act on the returned response. They store session
 * and credential data in BootstrapAccountState, copy profile fields into local strings read by the
 * renderer, and report outcomes through a short-lived status line.
 */
package com.calvedex.bootstrap.client.screen;

import com.calvedex.bootstrap.CustomMenuScreen;
import com.calvedex.bootstrap.ImproveMenuVisuals;
import com.calvedex.bootstrap.auth.AuthServiceClient;
import com.calvedex.bootstrap.client.BootstrapAccountState;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Each Mode reuses the same widget fields. In the change forms loginBox takes the new value and
 * passwordBox sits under a confirmation-code label, so a field's name does not tell what it holds
 * in every mode.
 */
public class AccountHubScreen extends Screen {

    /**
     * Width of the centred starting layout used by m_7856_ and applyDefaultFieldLayout; the mode
     * layouts size their fields from the column helpers instead.
     */
    private static final int FORM_WIDTH = 230;
    private static final int NORMAL_FIELD_HEIGHT = 20;
    /**
     * Field height in the two-column layouts. It is also the size of the square help button in
     * LOGIN and a term in the vertical spacing of getRegisterSecondLabelY and getRegisterButtonY.
     */
    private static final int REGISTER_FIELD_HEIGHT = 14;

    /**
     * Total width of the two-column panel and of the CHOICE buttons. With REGISTER_COLUMN_GAP of
     * 5, each column is (208 - 5) / 2 = 101 wide, so the right column ends at offset 207, one
     * short of the full width because of integer division.
     */
    private static final int MAIN_MENU_BUTTON_WIDTH = 208;
    private static final int REGISTER_COLUMN_GAP = 5;
    /**
     * Screen states. rebuild and m_88315_ each branch on these, and onPrimary, onSecondary and
     * onTertiary map the same button to a different action per state.
     */
    private enum Mode {
        CHOICE,
        LOGIN,
        REGISTER,
        RECOVER,
        PROFILE,
        PROFILE_SETTINGS,
        CHANGE_PASSWORD,
        CHANGE_EMAIL,
        CHANGE_PHONE
    }

    /**
     * Formats the block-until time in the login error text, always in Moscow time, so it matches
     * the fixed zone label appended in buildLoginError.
     */
    private static final DateTimeFormatter DATE_FMT =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.of("Europe/Moscow"));
    /**
     * Date-only form of the registration time shown in the profile view, in the same fixed zone.
     */
    private static final DateTimeFormatter PROFILE_REG_DATE_FMT =
            DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.of("Europe/Moscow"));

    /**
     * Screen returned to by closeToParent; PROFILE's back action and logout open a new
     * CustomMenuScreen instead.
     */
    private final Screen parent;

    /**
     * Current state. It is set from the session in the constructor, changed by switchTo, and set
     * directly by tryRefreshProfile before rebuild runs.
     */
    private Mode mode;

    private EditBox loginBox;
    private EditBox passwordBox;
    private EditBox passwordConfirmBox;
    private EditBox emailBox;
    private EditBox phoneBox;
    private EditBox authServiceUrlBox;
    private EditBox currentPasswordBox;
    private EditBox newPasswordBox;
    private EditBox newPasswordConfirmBox;

    private Button primaryButton;
    private Button secondaryButton;
    private Button tertiaryButton;
    private Button codeButton;

    private Button profileSettingsButton;
    private Button changePasswordButton;
    private Button changeEmailButton;
    private Button changePhoneButton;
    private Button logoutButton;

    /**
     * Status text and the time it was set. renderTimedStatus shows it for 2000 ms counted from
     * statusShownAtMillis, and an empty string means nothing is shown.
     */
    private String statusText = "";
    private long statusShownAtMillis = 0L;
    /**
     * Copies of the last profile received from the service. Only renderProfileManagementMode reads
     * them and onLogout resets them; a registration time of 0 renders as a dash.
     */
    private String profileLogin = "";
    private String profileEmail = "";
    private String profilePhone = "";
    private long profileRegisteredAt = 0L;

    /**
     * Starts in PROFILE when BootstrapAccountState already holds a session, otherwise in CHOICE;
     * the profile itself is fetched later, in m_7856_.
     */
    public AccountHubScreen(Screen parent) {
        super(Component.m_237113_("Профиль Improve"));
        this.parent = parent;
        this.mode = BootstrapAccountState.hasSession() ? Mode.PROFILE : Mode.CHOICE;
    }

    /**
     * Creates every widget once, in a fixed order, then applies the mode. Positions given here are
     * only starting values: rebuild and its layout helpers move and resize the boxes and buttons
     * for each mode.
     */
    @Override
    protected void m_7856_() {
        this.m_169413_();

        final int formCenterX = this.f_96543_ / 2;
        final int formTop = this.f_96544_ / 2 - 72;

        // Field rows step down 24 pixels from formTop. The three password-change boxes reuse rows
        // 24 to 72, the rows of the password, confirm and e-mail boxes.
        this.loginBox = this.addBox(formCenterX, formTop, FORM_WIDTH, NORMAL_FIELD_HEIGHT, "Имя профиля");
        this.passwordBox = this.addBox(formCenterX, formTop + 24, FORM_WIDTH, NORMAL_FIELD_HEIGHT, "Пароль");
        this.passwordConfirmBox = this.addBox(formCenterX, formTop + 48, FORM_WIDTH, NORMAL_FIELD_HEIGHT, "Подтверждение пароля");
        this.emailBox = this.addBox(formCenterX, formTop + 72, FORM_WIDTH, NORMAL_FIELD_HEIGHT, "Почтовый адрес");
        this.phoneBox = this.addBox(formCenterX, formTop + 96, FORM_WIDTH, NORMAL_FIELD_HEIGHT, "Номер телефона");
        this.authServiceUrlBox = this.addBox(formCenterX, formTop + 120, FORM_WIDTH, NORMAL_FIELD_HEIGHT, "Auth service URL");
        this.currentPasswordBox = this.addBox(formCenterX, formTop + 24, FORM_WIDTH, NORMAL_FIELD_HEIGHT, "Текущий пароль");
        this.newPasswordBox = this.addBox(formCenterX, formTop + 48, FORM_WIDTH, NORMAL_FIELD_HEIGHT, "Новый пароль");
        this.newPasswordConfirmBox = this.addBox(formCenterX, formTop + 72, FORM_WIDTH, NORMAL_FIELD_HEIGHT, "Подтверждение нового пароля");

        // Values passed to m_94199_ for each box. The 16 given to loginBox does not last: rebuild
        // sets 128, then 16 or 12 depending on the mode.
        this.loginBox.m_94199_(16);
        this.passwordBox.m_94199_(128);
        this.passwordConfirmBox.m_94199_(128);
        this.emailBox.m_94199_(128);
        this.phoneBox.m_94199_(12);
        this.authServiceUrlBox.m_94199_(256);
        this.currentPasswordBox.m_94199_(128);
        this.newPasswordBox.m_94199_(128);
        this.newPasswordConfirmBox.m_94199_(128);
        // The e-mail filter accepts empty text or up to 128 characters. The phone filter accepts
        // an optional leading + and at most 11 digits, so a partial number like "+7" or "123"
        // passes while typing but letters never do. submitRegister still demands the full form of
        // a + and 11 digits.
        this.emailBox.m_94153_(value -> value.isEmpty() || value.length() <= 128);
        this.phoneBox.m_94153_(value -> value.isEmpty() || value.matches("\\+?\\d{0,11}"));

        // Pre-fills the login box with the pending login and the URL box with the stored service
        // address from BootstrapAccountState.
        this.loginBox.m_94144_(BootstrapAccountState.getPendingLogin());
        this.authServiceUrlBox.m_94144_(BootstrapAccountState.getAuthServiceUrl());

        // Each callback goes through onPrimary, onSecondary or onTertiary, which read mode at
        // click time, so relabelling a button in rebuild is enough to change what it does.
        this.primaryButton = this.m_142416_(
                Button.m_253074_(Component.m_237113_("Продолжить"), b -> onPrimary())
                        .m_252987_(formCenterX - FORM_WIDTH / 2, formTop + 150, FORM_WIDTH, NORMAL_FIELD_HEIGHT)
                        .m_253136_()
        );

        this.secondaryButton = this.m_142416_(
                Button.m_253074_(Component.m_237113_("Назад"), b -> onSecondary())
                        .m_252987_(formCenterX - FORM_WIDTH / 2, formTop + 174, FORM_WIDTH, NORMAL_FIELD_HEIGHT)
                        .m_253136_()
        );

        this.tertiaryButton = this.m_142416_(
                Button.m_253074_(Component.m_237113_("Дополнительно"), b -> onTertiary())
                        .m_252987_(formCenterX - FORM_WIDTH / 2, formTop + 198, FORM_WIDTH, NORMAL_FIELD_HEIGHT)
                        .m_253136_()
        );

        // Starts on the same row as tertiaryButton (formTop + 198) but 14 high.
        // positionRecoveryButtons moves it beside the code field in the modes that use it.
        this.codeButton = this.m_142416_(
                Button.m_253074_(Component.m_237113_("Получить код"), b -> onRequestRecoveryCode())
                        .m_252987_(formCenterX - FORM_WIDTH / 2, formTop + 198, FORM_WIDTH, REGISTER_FIELD_HEIGHT)
                        .m_253136_()
        );

        // Starting geometry for the profile buttons; positionProfileManagementButtons and
        // positionProfileSettingsButtons replace these coordinates whenever those modes are built.
        final int panelLeft = this.f_96543_ / 2 - 200;
        final int panelTop = this.f_96544_ / 2 - 90;
        final int centerX = this.f_96543_ / 2;
        final int profileButtonWidth = 132;
        final int profileButtonHeight = 20;
        final int profileSmallHeight = 16;
        final int changeButtonX = panelLeft + 300;

        // The profile buttons switch mode directly; switchTo clears the change forms' boxes on the
        // way in.
        this.profileSettingsButton = this.m_142416_(
                Button.m_253074_(Component.m_237113_("⚙"), b -> this.switchTo(Mode.PROFILE_SETTINGS))
                        .m_252987_(centerX - profileButtonWidth / 2, panelTop + 92, 16, 16)
                        .m_253136_()
        );

        this.changePasswordButton = this.m_142416_(
                Button.m_253074_(Component.m_237113_("Сменить пароль"), b -> this.switchTo(Mode.CHANGE_PASSWORD))
                        .m_252987_(changeButtonX, panelTop + 34, profileButtonWidth, profileSmallHeight)
                        .m_253136_()
        );

        this.changeEmailButton = this.m_142416_(
                Button.m_253074_(Component.m_237113_("Сменить почту"), b -> this.switchTo(Mode.CHANGE_EMAIL))
                        .m_252987_(changeButtonX, panelTop + 52, profileButtonWidth, profileSmallHeight)
                        .m_253136_()
        );

        this.changePhoneButton = this.m_142416_(
                Button.m_253074_(Component.m_237113_("Сменить номер"), b -> this.switchTo(Mode.CHANGE_PHONE))
                        .m_252987_(centerX - profileButtonWidth / 2, panelTop + 116, profileButtonWidth, profileSmallHeight)
                        .m_253136_()
        );

        this.logoutButton = this.m_142416_(
                Button.m_253074_(Component.m_237113_("Выйти из профиля"), b -> this.onLogout())
                        .m_252987_(centerX - profileButtonWidth / 2, panelTop + 140, profileButtonWidth, profileButtonHeight)
                        .m_253136_()
        );

        // Runs before rebuild so that a failed refresh, which sets mode to CHOICE without calling
        // switchTo, is picked up by the rebuild call below.
        if (BootstrapAccountState.hasSession()) {
            this.tryRefreshProfile();
        }

        this.rebuild();
    }

    /**
     * Boxes start with m_94194_(false) until rebuild decides which ones the current mode uses.
     */
    private EditBox addBox(int centerX, int y, int w, int h, String hint) {
        EditBox box = new EditBox(this.f_96547_, centerX - w / 2, y, w, h, Component.m_237113_(hint));
        box.m_94194_(false);
        return this.m_142416_(box);
    }

    /**
     * Applies the current mode to every widget in two passes. A common pass sets the flags and
     * resets loginBox, then a branch per mode sets labels, layout and focus target. Each branch
     * runs the field layout before the button layout, an order positionLoginButtons depends on.
     */
    private void rebuild() {
        final boolean choice = this.mode == Mode.CHOICE;
        final boolean login = this.mode == Mode.LOGIN;
        final boolean register = this.mode == Mode.REGISTER;
        final boolean recover = this.mode == Mode.RECOVER;
        final boolean profile = this.mode == Mode.PROFILE;
        final boolean profileSettings = this.mode == Mode.PROFILE_SETTINGS;
        final boolean changePassword = this.mode == Mode.CHANGE_PASSWORD;
        final boolean changeEmail = this.mode == Mode.CHANGE_EMAIL;
        final boolean changePhone = this.mode == Mode.CHANGE_PHONE;

        // loginBox and passwordBox serve every form mode, and only REGISTER adds the e-mail and
        // phone boxes. The confirm box, the URL box and the three password-change boxes are never
        // switched on here.
        this.setVisible(this.loginBox, login || register || recover || changePassword || changeEmail || changePhone);
        this.setVisible(this.passwordBox, login || register || recover || changePassword || changeEmail || changePhone);
        this.setVisible(this.passwordConfirmBox, false);
        this.setVisible(this.emailBox, register);
        this.setVisible(this.phoneBox, register);
        this.setVisible(this.authServiceUrlBox, false);
        this.setVisible(this.currentPasswordBox, false);
        this.setVisible(this.newPasswordBox, false);
        this.setVisible(this.newPasswordConfirmBox, false);

        // Defaults for the f_93624_ flags. Several mode branches below overwrite them, and the
        // branch value is the one that holds.
        this.codeButton.f_93624_ = recover || changePassword || changeEmail || changePhone;
        this.profileSettingsButton.f_93624_ = profile;
        this.changePasswordButton.f_93624_ = profileSettings;
        this.changeEmailButton.f_93624_ = profileSettings;
        this.changePhoneButton.f_93624_ = profileSettings;
        this.logoutButton.f_93624_ = false;
        // primaryButton is turned on here for every mode. positionProfileSettingsButtons turns it
        // off again in PROFILE_SETTINGS, which only works because that call comes after this line.
        this.primaryButton.f_93624_ = true;
        this.tertiaryButton.f_93624_ = choice || login;
        this.secondaryButton.f_93624_ = true;

        // Resets the loginBox filter and its m_94199_ value on every rebuild. Without this, the
        // phone-only filter set in CHANGE_PHONE would stay on the box after leaving that mode.
        this.loginBox.m_94153_(value -> true);
        this.loginBox.m_94199_(128);

        // CHOICE shows three stacked buttons: primary leads to LOGIN, tertiary to REGISTER, and
        // secondary back to the parent screen.
        if (choice) {
            this.primaryButton.m_93666_(Component.m_237113_("Войти"));
            this.secondaryButton.m_93666_(Component.m_237113_("Назад"));
            this.tertiaryButton.m_93666_(Component.m_237113_("Регистрация"));
            this.codeButton.f_93624_ = false;
            applyDefaultFieldLayout();
            positionChoiceButtonsLikeMainMenu();
        } else if (login) {
            this.primaryButton.m_93666_(Component.m_237113_("Принять"));
            this.secondaryButton.m_93666_(Component.m_237113_("Отмена"));
            this.tertiaryButton.m_93666_(Component.m_237113_("?"));
            this.codeButton.f_93624_ = false;
            this.loginBox.m_94199_(16);
            applyLoginFieldLayout();
            positionLoginButtons();
            this.m_264313_(this.loginBox);
        } else if (register) {
            this.primaryButton.m_93666_(Component.m_237113_("Принять"));
            this.secondaryButton.m_93666_(Component.m_237113_("Отмена"));
            this.tertiaryButton.f_93624_ = false;
            this.codeButton.f_93624_ = false;
            this.loginBox.m_94199_(16);
            applyRegisterFieldLayout();
            positionRegisterButtons();
            this.m_264313_(this.loginBox);
        } else if (recover) {
            this.primaryButton.m_93666_(Component.m_237113_("Принять"));
            this.secondaryButton.m_93666_(Component.m_237113_("Отмена"));
            this.tertiaryButton.f_93624_ = false;
            this.codeButton.f_93624_ = true;
            this.codeButton.m_93666_(Component.m_237113_("Получить код"));
            this.loginBox.m_94199_(16);
            applyRecoveryFieldLayout();
            positionRecoveryButtons();
            this.m_264313_(this.loginBox);
        } else if (profile) {
            this.primaryButton.m_93666_(Component.m_237113_("Выйти"));
            this.secondaryButton.m_93666_(Component.m_237113_("Назад"));
            this.tertiaryButton.f_93624_ = false;
            this.codeButton.f_93624_ = false;
            applyProfileManagementLayout();
            positionProfileManagementButtons();
        } else if (profileSettings) {
            this.primaryButton.m_93666_(Component.m_237113_("Выйти"));
            this.secondaryButton.m_93666_(Component.m_237113_("Назад"));
            this.tertiaryButton.f_93624_ = false;
            this.codeButton.f_93624_ = false;
            applyProfileManagementLayout();
            positionProfileSettingsButtons();
        } else if (changePassword) {
            this.primaryButton.m_93666_(Component.m_237113_("Принять"));
            this.secondaryButton.m_93666_(Component.m_237113_("Отмена"));
            this.tertiaryButton.f_93624_ = false;
            this.codeButton.f_93624_ = true;
            this.codeButton.m_93666_(Component.m_237113_("Получить код"));
            this.loginBox.m_94199_(128);
            applyChangeFieldLayout();
            positionRecoveryButtons();
            this.m_264313_(this.loginBox);
        } else if (changeEmail) {
            this.primaryButton.m_93666_(Component.m_237113_("Принять"));
            this.secondaryButton.m_93666_(Component.m_237113_("Отмена"));
            this.tertiaryButton.f_93624_ = false;
            this.codeButton.f_93624_ = true;
            this.codeButton.m_93666_(Component.m_237113_("Получить код"));
            this.loginBox.m_94199_(128);
            applyChangeFieldLayout();
            positionRecoveryButtons();
            this.loginBox.m_94144_("");
            this.passwordBox.m_94144_("");
            this.m_264313_(this.loginBox);
        } else if (changePhone) {
            this.primaryButton.m_93666_(Component.m_237113_("Принять"));
            this.secondaryButton.m_93666_(Component.m_237113_("Отмена"));
            this.tertiaryButton.f_93624_ = false;
            this.codeButton.f_93624_ = true;
            this.codeButton.m_93666_(Component.m_237113_("Получить код"));
            this.loginBox.m_94199_(12);
            this.loginBox.m_94153_(value -> value.isEmpty() || value.matches("\\+?\\d{0,11}"));
            applyChangeFieldLayout();
            positionRecoveryButtons();
            this.loginBox.m_94144_("");
            this.passwordBox.m_94144_("");
            this.m_264313_(this.loginBox);
        }
    }

    /**
     * Centred single-column layout at 24-pixel steps from the top row, matching the starting
     * positions in m_7856_. Only CHOICE uses it, and in CHOICE no box has its m_94194_/m_94186_
     * pair turned on.
     */
    private void applyDefaultFieldLayout() {
        final int centerX = this.f_96543_ / 2;
        final int top = this.f_96544_ / 2 - 72;
        layoutBox(this.loginBox, centerX, top, FORM_WIDTH, NORMAL_FIELD_HEIGHT);
        layoutBox(this.passwordBox, centerX, top + 24, FORM_WIDTH, NORMAL_FIELD_HEIGHT);
        layoutBox(this.passwordConfirmBox, centerX, top + 48, FORM_WIDTH, NORMAL_FIELD_HEIGHT);
        layoutBox(this.emailBox, centerX, top + 72, FORM_WIDTH, NORMAL_FIELD_HEIGHT);
        layoutBox(this.phoneBox, centerX, top + 96, FORM_WIDTH, NORMAL_FIELD_HEIGHT);
        layoutBox(this.authServiceUrlBox, centerX, top + 120, FORM_WIDTH, NORMAL_FIELD_HEIGHT);
        layoutBox(this.currentPasswordBox, centerX, top + 24, FORM_WIDTH, NORMAL_FIELD_HEIGHT);
        layoutBox(this.newPasswordBox, centerX, top + 48, FORM_WIDTH, NORMAL_FIELD_HEIGHT);
        layoutBox(this.newPasswordConfirmBox, centerX, top + 72, FORM_WIDTH, NORMAL_FIELD_HEIGHT);
    }

    /**
     * Puts login and password in the left column, inset by one pixel on each side: for a column at
     * x, the boxes start at x + 1 with width 101 - 2 = 99. Boxes the form does not use are parked
     * as 1 by 1 boxes at the horizontal centre.
     */
    private void applyLoginFieldLayout() {
        final int leftX = getRegisterLeftColumnX() + 1;
        final int columnWidth = getRegisterColumnWidth() - 2;
        final int firstFieldY = getRegisterFirstFieldY();
        final int secondFieldY = getRegisterSecondFieldY();

        layoutBoxLeft(this.loginBox, leftX, firstFieldY, columnWidth, REGISTER_FIELD_HEIGHT);
        layoutBoxLeft(this.passwordBox, leftX, secondFieldY, columnWidth, REGISTER_FIELD_HEIGHT);

        layoutBoxLeft(this.passwordConfirmBox, this.f_96543_ / 2, firstFieldY, 1, 1);
        layoutBoxLeft(this.emailBox, this.f_96543_ / 2, firstFieldY, 1, 1);
        layoutBoxLeft(this.phoneBox, this.f_96543_ / 2, firstFieldY, 1, 1);
        layoutBoxLeft(this.authServiceUrlBox, this.f_96543_ / 2, firstFieldY, 1, 1);
    }

    /**
     * Same left-column placement as the login form. Here passwordBox sits under the
     * confirmation-code label drawn by renderRecoveryLabels.
     */
    private void applyRecoveryFieldLayout() {
        final int leftX = getRegisterLeftColumnX() + 1;
        final int columnWidth = getRegisterColumnWidth() - 2;
        final int firstFieldY = getRegisterFirstFieldY();
        final int secondFieldY = getRegisterSecondFieldY();

        layoutBoxLeft(this.loginBox, leftX, firstFieldY, columnWidth, REGISTER_FIELD_HEIGHT);
        layoutBoxLeft(this.passwordBox, leftX, secondFieldY, columnWidth, REGISTER_FIELD_HEIGHT);

        layoutBoxLeft(this.emailBox, this.f_96543_ / 2, firstFieldY, 1, 1);
        layoutBoxLeft(this.phoneBox, this.f_96543_ / 2, firstFieldY, 1, 1);
        layoutBoxLeft(this.passwordConfirmBox, this.f_96543_ / 2, firstFieldY, 1, 1);
        layoutBoxLeft(this.authServiceUrlBox, this.f_96543_ / 2, firstFieldY, 1, 1);
    }

    /**
     * Same as the recovery layout, but it also parks the current-password and new-password boxes,
     * which the login and recovery layouts leave where they were.
     */
    private void applyChangeFieldLayout() {
        final int leftX = getRegisterLeftColumnX() + 1;
        final int columnWidth = getRegisterColumnWidth() - 2;
        final int firstFieldY = getRegisterFirstFieldY();
        final int secondFieldY = getRegisterSecondFieldY();

        layoutBoxLeft(this.loginBox, leftX, firstFieldY, columnWidth, REGISTER_FIELD_HEIGHT);
        layoutBoxLeft(this.passwordBox, leftX, secondFieldY, columnWidth, REGISTER_FIELD_HEIGHT);

        layoutBoxLeft(this.emailBox, this.f_96543_ / 2, firstFieldY, 1, 1);
        layoutBoxLeft(this.phoneBox, this.f_96543_ / 2, firstFieldY, 1, 1);
        layoutBoxLeft(this.passwordConfirmBox, this.f_96543_ / 2, firstFieldY, 1, 1);
        layoutBoxLeft(this.authServiceUrlBox, this.f_96543_ / 2, firstFieldY, 1, 1);
        layoutBoxLeft(this.currentPasswordBox, this.f_96543_ / 2, firstFieldY, 1, 1);
        layoutBoxLeft(this.newPasswordBox, this.f_96543_ / 2, firstFieldY, 1, 1);
        layoutBoxLeft(this.newPasswordConfirmBox, this.f_96543_ / 2, firstFieldY, 1, 1);
    }


    /**
     * Profile views use no edit boxes, so the six boxes handled here shrink to 1 by 1 at the first
     * field row.
     */
    private void applyProfileManagementLayout() {
        final int hiddenX = this.f_96543_ / 2;
        final int hiddenY = getRegisterFirstFieldY();

        layoutBoxLeft(this.loginBox, hiddenX, hiddenY, 1, 1);
        layoutBoxLeft(this.passwordBox, hiddenX, hiddenY, 1, 1);
        layoutBoxLeft(this.emailBox, hiddenX, hiddenY, 1, 1);
        layoutBoxLeft(this.phoneBox, hiddenX, hiddenY, 1, 1);
        layoutBoxLeft(this.passwordConfirmBox, hiddenX, hiddenY, 1, 1);
        layoutBoxLeft(this.authServiceUrlBox, hiddenX, hiddenY, 1, 1);
    }

    /**
     * Two-column registration form with 14-high rows: name and password on the left, e-mail and
     * phone on the right. For a left column at x, the right-hand boxes start at x + 106 + 1.
     */
    private void applyRegisterFieldLayout() {
        final int leftX = getRegisterLeftColumnX() + 1;
        final int rightX = getRegisterRightColumnX() + 1;
        final int columnWidth = getRegisterColumnWidth() - 2;
        final int firstFieldY = getRegisterFirstFieldY();
        final int secondFieldY = getRegisterSecondFieldY();

        layoutBoxLeft(this.loginBox, leftX, firstFieldY, columnWidth, REGISTER_FIELD_HEIGHT);
        layoutBoxLeft(this.passwordBox, leftX, secondFieldY, columnWidth, REGISTER_FIELD_HEIGHT);
        layoutBoxLeft(this.emailBox, rightX, firstFieldY, columnWidth, REGISTER_FIELD_HEIGHT);
        layoutBoxLeft(this.phoneBox, rightX, secondFieldY, columnWidth, REGISTER_FIELD_HEIGHT);

        layoutBoxLeft(this.passwordConfirmBox, this.f_96543_ / 2, firstFieldY, 1, 1);
        layoutBoxLeft(this.authServiceUrlBox, this.f_96543_ / 2, firstFieldY, 1, 1);
    }

    /**
     * Centres the box on centerX, and an odd width puts the extra pixel on the right: width 231 at
     * centre 200 starts at 200 - 115 = 85.
     */
    private void layoutBox(EditBox box, int centerX, int y, int width, int height) {
        box.m_264152_(centerX - width / 2, y);
        box.m_93674_(width);
        box.setHeight(height);
    }

    /**
     * Same as layoutBox, but x is the left edge rather than the centre.
     */
    private void layoutBoxLeft(EditBox box, int x, int y, int width, int height) {
        box.m_264152_(x, y);
        box.m_93674_(width);
        box.setHeight(height);
    }

    /**
     * Stacks three 208-wide buttons 28 pixels apart. With a height of 300, the primary lands at
     * 112, the tertiary at 140 and the secondary at 168; the primary's y equals
     * getMainMenuPlayButtonTop.
     */
    private void positionChoiceButtonsLikeMainMenu() {

        final int centerX = this.f_96543_ / 2;
        final int baseY = this.f_96544_ / 2 - 10;

        this.primaryButton.m_264152_(centerX - MAIN_MENU_BUTTON_WIDTH / 2, baseY - 28);
        this.primaryButton.m_93674_(MAIN_MENU_BUTTON_WIDTH);
        this.primaryButton.setHeight(NORMAL_FIELD_HEIGHT);

        this.tertiaryButton.m_264152_(centerX - MAIN_MENU_BUTTON_WIDTH / 2, baseY);
        this.tertiaryButton.m_93674_(MAIN_MENU_BUTTON_WIDTH);
        this.tertiaryButton.setHeight(NORMAL_FIELD_HEIGHT);

        this.secondaryButton.m_264152_(centerX - MAIN_MENU_BUTTON_WIDTH / 2, baseY + 28);
        this.secondaryButton.m_93674_(MAIN_MENU_BUTTON_WIDTH);
        this.secondaryButton.setHeight(NORMAL_FIELD_HEIGHT);
    }

    private void positionStandardButtons() {
        int centerX = this.f_96543_ / 2;
        int top = this.f_96544_ / 2 - 72;

        this.primaryButton.m_264152_(centerX - FORM_WIDTH / 2, top + 150);
        this.primaryButton.m_93674_(FORM_WIDTH);
        this.primaryButton.setHeight(NORMAL_FIELD_HEIGHT);

        this.secondaryButton.m_264152_(centerX - FORM_WIDTH / 2, top + 174);
        this.secondaryButton.m_93674_(FORM_WIDTH);
        this.secondaryButton.setHeight(NORMAL_FIELD_HEIGHT);

        this.tertiaryButton.m_264152_(centerX - FORM_WIDTH / 2, top + 198);
        this.tertiaryButton.m_93674_(FORM_WIDTH);
        this.tertiaryButton.setHeight(NORMAL_FIELD_HEIGHT);
    }


    /**
     * helpButtonX is read from loginBox, so applyLoginFieldLayout must run first. A box at left +
     * 1 with width 99 plus the 5-pixel gap puts the 14 by 14 button at left + 105, on the password
     * row.
     */
    private void positionLoginButtons() {

        final int leftX = getRegisterLeftColumnX();
        final int rightX = getRegisterRightColumnX();
        final int columnWidth = getRegisterColumnWidth();
        final int buttonY = getRegisterButtonY();
        final int iconSize = REGISTER_FIELD_HEIGHT;
        final int helpButtonX = this.loginBox.m_252754_() + this.loginBox.m_5711_() + REGISTER_COLUMN_GAP;

        this.primaryButton.m_264152_(leftX, buttonY);
        this.primaryButton.m_93674_(columnWidth);
        this.primaryButton.setHeight(NORMAL_FIELD_HEIGHT);

        this.secondaryButton.m_264152_(rightX, buttonY);
        this.secondaryButton.m_93674_(columnWidth);
        this.secondaryButton.setHeight(NORMAL_FIELD_HEIGHT);

        this.tertiaryButton.m_264152_(helpButtonX, getRegisterSecondFieldY());
        this.tertiaryButton.m_93674_(iconSize);
        this.tertiaryButton.setHeight(iconSize);
    }


    /**
     * Primary and secondary take one column each on the button row. codeButton sits in the right
     * column starting one pixel above the code field and is 16 high against the field's 14, so it
     * extends one pixel past the field at top and bottom.
     */
    private void positionRecoveryButtons() {
        final int leftX = getRegisterLeftColumnX();
        final int rightX = getRegisterRightColumnX();
        final int columnWidth = getRegisterColumnWidth();
        final int buttonY = getRegisterButtonY();

        this.primaryButton.m_264152_(leftX, buttonY);
        this.primaryButton.m_93674_(columnWidth);
        this.primaryButton.setHeight(NORMAL_FIELD_HEIGHT);

        this.secondaryButton.m_264152_(rightX, buttonY);
        this.secondaryButton.m_93674_(columnWidth);
        this.secondaryButton.setHeight(NORMAL_FIELD_HEIGHT);

        this.codeButton.m_264152_(rightX, getRegisterSecondFieldY() - 1);
        this.codeButton.m_93674_(columnWidth);
        this.codeButton.setHeight(16);
    }

    /**
     * Profile text rows step down from the top label row by the font's f_92710_ plus 4.
     */
    private int getProfileSecondTextY() {
        return getRegisterTopLabelY() + this.f_96547_.f_92710_ + 4;
    }

    private int getProfileThirdTextY() {
        return getProfileSecondTextY() + this.f_96547_.f_92710_ + 4;
    }

    /**
     * The gear button is 16 square at the right edge of the right column: rightX + 101 - 16 =
     * rightX + 85. It sits one pixel above the top label row, level with the first profile detail
     * line drawn on the left.
     */
    private void positionProfileManagementButtons() {
        final int leftX = getRegisterLeftColumnX();
        final int rightX = getRegisterRightColumnX();
        final int columnWidth = getRegisterColumnWidth();
        final int buttonY = getRegisterButtonY();

        this.primaryButton.m_264152_(leftX, buttonY);
        this.primaryButton.m_93674_(columnWidth);
        this.primaryButton.setHeight(NORMAL_FIELD_HEIGHT);

        this.secondaryButton.m_264152_(rightX, buttonY);
        this.secondaryButton.m_93674_(columnWidth);
        this.secondaryButton.setHeight(NORMAL_FIELD_HEIGHT);

        final int gearSize = 16;
        final int gearX = rightX + columnWidth - gearSize;
        this.profileSettingsButton.m_93666_(Component.m_237113_("⚙"));
        this.profileSettingsButton.m_264152_(gearX, getRegisterTopLabelY() - 1);
        this.profileSettingsButton.m_93674_(gearSize);
        this.profileSettingsButton.setHeight(gearSize);
    }


    /**
     * Places three 16-high buttons 19 apart (16 + 3), at top label row - 1, + 18 and + 37. With
     * primaryButton turned off in this mode, secondaryButton spans both columns and the gap: 101 +
     * 101 + 5 = 207 wide.
     */
    private void positionProfileSettingsButtons() {
        final int leftX = getRegisterLeftColumnX();
        final int columnWidth = getRegisterColumnWidth();
        final int firstY = getRegisterTopLabelY() - 1;
        final int secondY = firstY + 16 + 3;
        final int thirdY = secondY + 16 + 3;

        this.primaryButton.f_93624_ = false;
        this.secondaryButton.f_93624_ = true;

        this.secondaryButton.m_264152_(leftX, getRegisterButtonY());
        this.secondaryButton.m_93674_(columnWidth + columnWidth + REGISTER_COLUMN_GAP);
        this.secondaryButton.setHeight(NORMAL_FIELD_HEIGHT);

        this.changePasswordButton.m_264152_(leftX, firstY);
        this.changePasswordButton.m_93674_(columnWidth);
        this.changePasswordButton.setHeight(16);

        this.changeEmailButton.m_264152_(leftX, secondY);
        this.changeEmailButton.m_93674_(columnWidth);
        this.changeEmailButton.setHeight(16);

        this.changePhoneButton.m_264152_(leftX, thirdY);
        this.changePhoneButton.m_93674_(columnWidth);
        this.changePhoneButton.setHeight(16);
    }

    /**
     * Registration keeps the tertiary and code buttons off, so only the two bottom buttons are
     * placed.
     */
    private void positionRegisterButtons() {
        final int leftX = getRegisterLeftColumnX();
        final int rightX = getRegisterRightColumnX();
        final int columnWidth = getRegisterColumnWidth();
        final int buttonY = getRegisterButtonY();

        this.primaryButton.m_264152_(leftX, buttonY);
        this.primaryButton.m_93674_(columnWidth);
        this.primaryButton.setHeight(NORMAL_FIELD_HEIGHT);

        this.secondaryButton.m_264152_(rightX, buttonY);
        this.secondaryButton.m_93674_(columnWidth);
        this.secondaryButton.setHeight(NORMAL_FIELD_HEIGHT);
    }


    /**
     * Vertical anchor for every two-column layout. With a height of 300 it is 112, the same row as
     * the CHOICE primary button.
     */
    private int getMainMenuPlayButtonTop() {
        return this.f_96544_ / 2 - 38;
    }

    private int getRegisterColumnWidth() {
        return (MAIN_MENU_BUTTON_WIDTH - REGISTER_COLUMN_GAP) / 2;
    }

    /**
     * Left edge of the 208-wide panel, centred on half of f_96543_.
     */
    private int getRegisterLeftColumnX() {
        return this.f_96543_ / 2 - MAIN_MENU_BUTTON_WIDTH / 2;
    }

    /**
     * Left column plus its 101 width and the 5-pixel gap, i.e. left + 106.
     */
    private int getRegisterRightColumnX() {
        return getRegisterLeftColumnX() + getRegisterColumnWidth() + REGISTER_COLUMN_GAP;
    }

    /**
     * Start of the vertical chain of the two-column layout. With a height of 300: top label 112,
     * first field 124, second label 144 (124 + 14 + 6), second field 156, button row 188 (156 + 14
     * + 18).
     */
    private int getRegisterTopLabelY() {
        return getMainMenuPlayButtonTop();
    }

    private int getRegisterFirstFieldY() {
        return getRegisterTopLabelY() + 12;
    }

    private int getRegisterSecondLabelY() {
        return getRegisterFirstFieldY() + REGISTER_FIELD_HEIGHT + 6;
    }

    private int getRegisterSecondFieldY() {
        return getRegisterSecondLabelY() + 12;
    }

    private int getRegisterButtonY() {
        return getRegisterSecondFieldY() + REGISTER_FIELD_HEIGHT + 18;
    }

    /**
     * Sets both m_94194_ and m_94186_ from one flag, so the pair stays in step for every box
     * passed here.
     */
    private void setVisible(EditBox box, boolean visible) {
        box.m_94194_(visible);
        box.m_94186_(visible);
    }

    /**
     * Central mode change. It clears the status and the password-change boxes, blanks passwordBox
     * for the code-entry forms and loginBox for the change forms so earlier text does not show
     * there, then rebuilds. RECOVER is not in the loginBox list, so a typed name survives that
     * switch.
     */
    private void switchTo(Mode newMode) {
        this.mode = newMode;
        clearStatus();
        this.currentPasswordBox.m_94144_("");
        this.newPasswordBox.m_94144_("");
        this.newPasswordConfirmBox.m_94144_("");
        if (newMode == Mode.RECOVER || newMode == Mode.CHANGE_PASSWORD || newMode == Mode.CHANGE_EMAIL || newMode == Mode.CHANGE_PHONE) {
            this.passwordBox.m_94144_("");
        }
        if (newMode == Mode.CHANGE_PASSWORD || newMode == Mode.CHANGE_EMAIL || newMode == Mode.CHANGE_PHONE) {
            this.loginBox.m_94144_("");
        }
        this.rebuild();
    }

    /**
     * Dispatches the first button by mode. An exception from a submit method, such as a failed
     * service call, ends up here and is shown through sanitize as a status line of at most 96
     * characters. PROFILE_SETTINGS has no branch, since its primary button is off in that mode.
     */
    private void onPrimary() {
        try {
            if (this.mode == Mode.CHOICE) {
                this.switchTo(Mode.LOGIN);
                return;
            }
            if (this.mode == Mode.LOGIN) {
                submitLogin();
                return;
            }
            if (this.mode == Mode.REGISTER) {
                submitRegister();
                return;
            }
            if (this.mode == Mode.RECOVER) {
                submitRecoveryAccept();
                return;
            }
            if (this.mode == Mode.PROFILE) {
                this.onLogout();
                return;
            }
            if (this.mode == Mode.CHANGE_PASSWORD) {
                submitChangePassword();
                return;
            }
            if (this.mode == Mode.CHANGE_EMAIL) {
                submitChangeEmail();
                return;
            }
            if (this.mode == Mode.CHANGE_PHONE) {
                submitChangePhone();
            }

        } catch (Exception ex) {
            this.setStatus(sanitize(ex.getMessage()));
        }
    }


    /**
     * Back navigation: each form returns one level up, CHOICE leaves for the parent screen, and
     * PROFILE opens a fresh CustomMenuScreen.
     */
    private void onSecondary() {
        if (this.mode == Mode.CHOICE) {
            closeToParent();
        } else if (this.mode == Mode.LOGIN || this.mode == Mode.REGISTER) {
            this.switchTo(Mode.CHOICE);
        } else if (this.mode == Mode.RECOVER) {
            this.switchTo(Mode.LOGIN);
        } else if (this.mode == Mode.CHANGE_PASSWORD || this.mode == Mode.CHANGE_EMAIL || this.mode == Mode.CHANGE_PHONE) {
            this.loginBox.m_94144_("");
            this.passwordBox.m_94144_("");
            this.switchTo(Mode.PROFILE_SETTINGS);
        } else if (this.mode == Mode.PROFILE_SETTINGS) {
            this.switchTo(Mode.PROFILE);
        } else if (this.mode == Mode.PROFILE) {
            if (this.f_96541_ != null) {
                this.f_96541_.m_91152_(new CustomMenuScreen());
            }
        } else {
            this.closeToParent();
        }
    }


    /**
     * Acts only in CHOICE and LOGIN, the modes in which rebuild turns the third button on.
     */
    private void onTertiary() {
        if (this.mode == Mode.CHOICE) {
            this.switchTo(Mode.REGISTER);
        } else if (this.mode == Mode.LOGIN) {
            // The typed name is read before switchTo and written back after it. The recovery form
            // therefore starts with the name entered on the login form, whatever switchTo and
            // rebuild do to the box.
            String attemptedLogin = this.loginBox == null ? "" : this.loginBox.m_94155_();
            this.switchTo(Mode.RECOVER);
            if (this.loginBox != null) {
                this.loginBox.m_94144_(attemptedLogin == null ? "" : attemptedLogin);
                this.m_264313_(this.loginBox);
            }
        }
    }


    /**
     * Validates locally, logs in, then records credentials, session and profile and moves to
     * PROFILE. The password is not trimmed, so surrounding spaces are sent as typed, but a
     * password of only spaces is refused by isBlank.
     */
    private void submitLogin() throws Exception {
        String login = this.loginBox.m_94155_().trim();
        String password = this.passwordBox.m_94155_();
        // The stored service URL is read, trimmed and written back before the call, which drops
        // surrounding whitespace from the stored value.
        String serviceUrl = BootstrapAccountState.getAuthServiceUrl().trim();
        if (login.isBlank()) {
            this.setStatus("Введите имя профиля.");
            return;
        }
        if (password.isBlank()) {
            this.setStatus("Введите пароль.");
            return;
        }
        BootstrapAccountState.setAuthServiceUrl(serviceUrl);
        AuthServiceClient.LoginResponse response = AuthServiceClient.loginWithPassword(login, password);
        if (!response.success()) {
            this.setStatus(buildLoginError(response));
            return;
        }
        // Stores the name returned by the service, falling back to the typed name when that is
        // blank.
        BootstrapAccountState.setCredentials(response.username().isBlank() ? login : response.username(), password, "LOGIN");
        BootstrapAccountState.setSession(response.sessionToken(), response.sessionExpiresAtMillis());
        applyProfile(response);
        this.switchTo(Mode.PROFILE);
    }


    /**
     * Same flow as submitLogin with two more fields. confirm is the password itself, so the
     * confirmation passed to registerProfile always equals it.
     */
    private void submitRegister() throws Exception {
        String login = this.loginBox.m_94155_().trim();
        String password = this.passwordBox.m_94155_();
        String confirm = password;
        String email = this.emailBox.m_94155_().trim();
        String phone = this.phoneBox.m_94155_().trim();
        String serviceUrl = BootstrapAccountState.getAuthServiceUrl().trim();
        if (login.isBlank() || password.isBlank() || email.isBlank() || phone.isBlank()) {
            this.setStatus("Заполни все поля регистрации.");
            return;
        }
        // Only the presence of '@' is checked here, so "a@" passes.
        if (!email.contains("@")) {
            this.setStatus("Указан некорректный e-mail.");
            return;
        }
        // Requires exactly a + followed by 11 digits, e.g. "+12345678901". The phoneBox filter
        // lets a number without the + through while typing; this check refuses it.
        if (!phone.matches("\\+\\d{11}")) {
            this.setStatus("Тел. номер должен начинаться с + и содержать 11 цифр.");
            return;
        }
        BootstrapAccountState.setAuthServiceUrl(serviceUrl);
        AuthServiceClient.LoginResponse response = AuthServiceClient.registerProfile(login, password, confirm, email, phone);
        if (!response.success()) {
            this.setStatus(response.message().isBlank() ? "Не удалось создать профиль." : response.message());
            return;
        }
        BootstrapAccountState.setCredentials(response.username().isBlank() ? login : response.username(), password, "LOGIN");
        BootstrapAccountState.setSession(response.sessionToken(), response.sessionExpiresAtMillis());
        applyProfile(response);
        // setStatus comes after switchTo because switchTo clears the status; in the other order
        // the success message would be wiped at once.
        this.switchTo(Mode.PROFILE);
        this.setStatus(response.message().isBlank() ? "Профиль создан." : response.message());
    }


    private void submitRecoveryAccept() {
        this.setStatus("Восстановление пароля пока не реализовано. Эта страница подготовлена под будущую логику.");
    }

    /**
     * Static, so a client key's next-allowed time outlives closing and reopening this screen.
     * Entries are only ever added, and only after a successful request.
     */
    private static final Map<String, Long> RECOVERY_CODE_COOLDOWNS = new HashMap<>();

    /**
     * In the change forms the code button only shows a notice. In RECOVER it enforces a
     * five-minute cooldown per client key, then asks the service for a reset code for the typed
     * name.
     */
    private void onRequestRecoveryCode() {
        if (this.mode == Mode.CHANGE_PASSWORD || this.mode == Mode.CHANGE_EMAIL || this.mode == Mode.CHANGE_PHONE) {
            this.setStatus("Код подтверждения пока не подключён.");
            return;
        }
        String login = this.loginBox.m_94155_().trim();
        if (login.isBlank()) {
            this.setStatus("Введите имя профиля.");
            return;
        }
        String uuidKey = this.resolveLocalUuidKey();
        long now = System.currentTimeMillis();
        long nextAllowedAt = RECOVERY_CODE_COOLDOWNS.getOrDefault(uuidKey, 0L);
        if (nextAllowedAt > now) {
            // Rounds the remaining time up to whole seconds: 61 500 ms gives (61 500 + 999) / 1000
            // = 62, shown as 1:02, and 45 000 ms gives 45, shown as 0:45.
            long secondsLeft = Math.max(1L, (nextAllowedAt - now + 999L) / 1000L);
            long minutes = secondsLeft / 60L;
            long seconds = secondsLeft % 60L;
            this.setStatus(minutes > 0L
                    ? String.format("Получить код снова можно через %d:%02d.", minutes, seconds)
                    : String.format("Получить код снова можно через 0:%02d.", seconds));
            return;
        }
        try {
            AuthServiceClient.ActionResponse response = AuthServiceClient.requestPasswordResetCode(login);

            if (!response.success()) {
                // The code is trimmed, upper-cased and matched by substring, so
                // "profile_not_found" or "USER_NOT_FOUND_X" both map to the generic not-found
                // text. For other codes a non-blank service message is preferred over the
                // fallback.
                String code = response.code() == null ? "" : response.code().trim().toUpperCase();
                String message = response.message() == null ? "" : response.message().trim();

                if (code.contains("NOT_FOUND")
                        || code.contains("UNKNOWN_LOGIN")
                        || code.contains("UNKNOWN_USER")
                        || code.contains("LOGIN_NOT_FOUND")
                        || code.contains("PROFILE_NOT_FOUND")) {
                    this.setStatus("Профиль не найден.");
                    return;
                }

                if (!message.isBlank()) {
                    this.setStatus(message);
                    return;
                }

                this.setStatus("Не удалось получить код подтверждения.");
                return;
            }

            // The cooldown starts only after a successful request: 5 * 60 * 1000 = 300 000 ms from
            // the time read before the call. A failed or thrown request leaves the key free to
            // retry at once.
            RECOVERY_CODE_COOLDOWNS.put(uuidKey, now + 5 * 60 * 1000L);
            this.setStatus(response.message() == null || response.message().isBlank() ? "Код подтверждения отправлен." : response.message());

        } catch (Exception ex) {
            // The exception detail is dropped here, whereas onPrimary shows it through sanitize.
            this.setStatus("Не удалось получить код подтверждения.");
        }
    }


    /**
     * Builds the cooldown-map key from the client's m_91094_().m_240411_() value. When any link is
     * null or the lookup throws, every such client shares the one "unknown-client" entry.
     */
    private String resolveLocalUuidKey() {
        try {
            if (this.f_96541_ == null || this.f_96541_.m_91094_() == null || this.f_96541_.m_91094_().m_240411_() == null) {
                return "unknown-client";
            }
            return this.f_96541_.m_91094_().m_240411_().toString();
        } catch (Exception e) {
            return "unknown-client";
        }
    }


    /**
     * In this form loginBox holds the new password, which is sent both as the new value and as its
     * confirmation, with an empty string as the second argument. On success the stored credentials
     * become profileLogin with the new password.
     */
    private void submitChangePassword() throws Exception {
        String newPassword = this.loginBox.m_94155_();
        if (newPassword.isBlank()) {
            this.setStatus("Введите новый пароль.");
            return;
        }
        AuthServiceClient.ActionResponse response = AuthServiceClient.changePassword(
                BootstrapAccountState.getSessionToken(),
                "",
                newPassword,
                newPassword
        );
        if (!response.success()) {
            this.setStatus(response.message().isBlank() ? "Не удалось сменить пароль." : response.message());
            return;
        }
        // The boxes are cleared before switchTo, because PROFILE_SETTINGS is not in its clearing
        // lists, and the status is set after it, so switchTo does not erase it.
        BootstrapAccountState.setCredentials(this.profileLogin, newPassword, "LOGIN");
        this.loginBox.m_94144_("");
        this.passwordBox.m_94144_("");
        this.switchTo(Mode.PROFILE_SETTINGS);
        this.setStatus(response.message().isBlank() ? "Пароль изменён." : response.message());
    }

    /**
     * Trims the value and checks only for '@' before sending it with the session token.
     */
    private void submitChangeEmail() throws Exception {
        String newEmail = this.loginBox.m_94155_().trim();
        if (newEmail.isBlank()) {
            this.setStatus("Введите новую почту.");
            return;
        }
        if (!newEmail.contains("@")) {
            this.setStatus("Указан некорректный e-mail.");
            return;
        }
        AuthServiceClient.LoginResponse response = AuthServiceClient.changeEmail(
                BootstrapAccountState.getSessionToken(),
                newEmail
        );
        if (!response.success()) {
            this.setStatus(response.message().isBlank() ? "Не удалось сменить почту." : response.message());
            return;
        }
        // applyProfile replaces every cached profile field with the response, so the profile view
        // shows the updated e-mail.
        applyProfile(response);
        this.loginBox.m_94144_("");
        this.passwordBox.m_94144_("");
        this.switchTo(Mode.PROFILE_SETTINGS);
        this.setStatus(response.message().isBlank() ? "Почта обновлена." : response.message());
    }

    /**
     * Requires the same + and 11 digits as registration; the loginBox filter set in rebuild
     * already limits typing to + and digits.
     */
    private void submitChangePhone() throws Exception {
        String newPhone = this.loginBox.m_94155_().trim();
        if (newPhone.isBlank()) {
            this.setStatus("Введите новый номер.");
            return;
        }
        if (!newPhone.matches("\\+\\d{11}")) {
            this.setStatus("Тел. номер должен начинаться с + и содержать 11 цифр.");
            return;
        }
        AuthServiceClient.LoginResponse response = AuthServiceClient.changePhone(
                BootstrapAccountState.getSessionToken(),
                newPhone
        );
        if (!response.success()) {
            this.setStatus(response.message().isBlank() ? "Не удалось сменить номер." : response.message());
            return;
        }
        // As with e-mail, the cached profile is refreshed from the response before returning to
        // the settings page.
        applyProfile(response);
        this.loginBox.m_94144_("");
        this.passwordBox.m_94144_("");
        this.switchTo(Mode.PROFILE_SETTINGS);
        this.setStatus(response.message().isBlank() ? "Номер обновлён." : response.message());
    }

    private void onLogoutAllDevices() {
        try {
            AuthServiceClient.ActionResponse response = AuthServiceClient.logoutAllDevices(BootstrapAccountState.getSessionToken());
            this.setStatus(response.message().isBlank() ? "Все сессии завершены." : response.message());
        } catch (Exception ex) {
            this.setStatus("Не удалось завершить сессии: " + sanitize(ex.getMessage()));
        }
    }

    /**
     * Clears the credentials, selected character, join token and session in BootstrapAccountState
     * and the local profile copy, then opens a new CustomMenuScreen rather than the parent.
     */
    private void onLogout() {
        BootstrapAccountState.clearCredentials();
        BootstrapAccountState.clearSelectedCharacter();
        BootstrapAccountState.clearJoinToken();
        BootstrapAccountState.clearSession();
        this.profileLogin = "";
        this.profileEmail = "";
        this.profilePhone = "";
        this.profileRegisteredAt = 0L;
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new CustomMenuScreen());
        }
    }


    /**
     * Rechecks a stored session. On success it copies the profile; on a refusal it clears the
     * session and sets mode to CHOICE directly, leaving rebuild to apply it. A thrown exception is
     * ignored, so an unreachable service keeps the session and PROFILE mode, with the profile
     * fields at their empty defaults.
     */
    private void tryRefreshProfile() {
        try {
            AuthServiceClient.LoginResponse response = AuthServiceClient.fetchProfile(BootstrapAccountState.getSessionToken());
            if (response.success()) {
                applyProfile(response);
            } else {
                BootstrapAccountState.clearSession();
                this.mode = Mode.CHOICE;
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * A blank username falls back to the pending login from BootstrapAccountState. Null e-mail and
     * phone become empty strings, which the profile view shows as a dash.
     */
    private void applyProfile(AuthServiceClient.LoginResponse response) {
        this.profileLogin = response.username().isBlank() ? BootstrapAccountState.getPendingLogin() : response.username();
        this.profileEmail = response.email() == null ? "" : response.email();
        this.profilePhone = response.phone() == null ? "" : response.phone();
        this.profileRegisteredAt = response.registeredAtEpochMillis();
    }


    /**
     * A block time takes precedence over the attempts count, and zero remaining attempts adds
     * nothing. For example, a message "Bad." with 2 attempts left gives "Bad. Осталось попыток:
     * 2/3."; the total of 3 is fixed here, not taken from the response.
     */
    private String buildLoginError(AuthServiceClient.LoginResponse response) {
        String base = response.message().isBlank() ? "Не удалось войти." : response.message();
        if (response.blockedUntilEpochMillis() > 0L) {
            return base + " Блок до " + DATE_FMT.format(Instant.ofEpochMilli(response.blockedUntilEpochMillis())) + " МСК.";
        }
        if (response.attemptsRemaining() > 0) {
            return base + " Осталось попыток: " + response.attemptsRemaining() + "/3.";
        }
        return base;
    }


    /**
     * Does nothing when f_96541_ is null.
     */
    private void closeToParent() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    /**
     * Calls m_7522_(null) only after a click the superclass handled, and only when m_7222_() is a
     * Button; clicks on edit boxes skip it.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        if (handled && this.m_7222_() instanceof Button) {
            this.m_7522_(null);
        }
        return handled;
    }

    /**
     * Draws the shared full-screen background and logo from ImproveMenuVisuals; m_88315_ calls
     * this itself, first.
     */
    @Override
    public void m_280273_(GuiGraphics guiGraphics) {
        ImproveMenuVisuals.renderFullBackground(guiGraphics, this.f_96543_, this.f_96544_);
        ImproveMenuVisuals.renderMenuLogo(guiGraphics, this.f_96547_, this.f_96543_, this.f_96544_);
    }

    /**
     * Paint order: background, then the mode's backdrop, header and labels, then the super call,
     * then tooltip and status, so each later item is drawn over the earlier ones. CHOICE draws no
     * panel.
     */
    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        int centerX = this.f_96543_ / 2;

        if (this.mode != Mode.CHOICE) {
            if (this.mode == Mode.PROFILE) {
                this.renderRegisterBackdrop(guiGraphics);
                this.renderProfileManagementHeader(guiGraphics);
                this.renderProfileManagementMode(guiGraphics);
            } else if (this.mode == Mode.PROFILE_SETTINGS) {
                this.renderRegisterBackdrop(guiGraphics);
                this.renderProfileSettingsHeader(guiGraphics);
            } else if (this.mode == Mode.LOGIN) {
                this.renderRegisterBackdrop(guiGraphics);
                this.renderAuthHeader(guiGraphics);
                this.renderLoginLabels(guiGraphics);
            } else if (this.mode == Mode.RECOVER) {
                this.renderRegisterBackdrop(guiGraphics);
                this.renderRecoveryHeader(guiGraphics);
                this.renderRecoveryLabels(guiGraphics);
            } else if (this.mode == Mode.REGISTER) {
                this.renderRegisterBackdrop(guiGraphics);
                this.renderRegisterHeader(guiGraphics);
                this.renderRegisterLabels(guiGraphics);
            } else if (this.mode == Mode.CHANGE_PASSWORD) {
                this.renderRegisterBackdrop(guiGraphics);
                this.renderChangeHeader(guiGraphics, "Смена пароля");
                this.renderChangeLabels(guiGraphics, "Новый пароль");
            } else if (this.mode == Mode.CHANGE_EMAIL) {
                this.renderRegisterBackdrop(guiGraphics);
                this.renderChangeHeader(guiGraphics, "Смена почты");
                this.renderChangeLabels(guiGraphics, "Новая почта");
            } else if (this.mode == Mode.CHANGE_PHONE) {
                this.renderRegisterBackdrop(guiGraphics);
                this.renderChangeHeader(guiGraphics, "Смена номера");
                this.renderChangeLabels(guiGraphics, "Новый номер");
            }
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        this.renderHoverTooltips(guiGraphics, mouseX, mouseY);
        this.renderTimedStatus(guiGraphics, centerX);
    }


    /**
     * Draws at most one tooltip per frame, checking the help button, then the code button, then
     * the gear. Each needs its mode, a non-null button with f_93624_ on, and m_198029_() true.
     */
    private void renderHoverTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (this.mode == Mode.LOGIN
                && this.tertiaryButton != null
                && this.tertiaryButton.f_93624_
                && this.tertiaryButton.m_198029_()) {
            guiGraphics.m_280557_(this.f_96547_, Component.m_237113_("Забыл пароль."), mouseX, mouseY);
            return;
        }

        if ((this.mode == Mode.RECOVER || this.mode == Mode.CHANGE_PASSWORD || this.mode == Mode.CHANGE_EMAIL || this.mode == Mode.CHANGE_PHONE)
                && this.codeButton != null
                && this.codeButton.f_93624_
                && this.codeButton.m_198029_()) {
            guiGraphics.m_280557_(this.f_96547_, Component.m_237113_("Отправить код на e-mail/тел. номер."), mouseX, mouseY);
            return;
        }

        if (this.mode == Mode.PROFILE
                && this.profileSettingsButton != null
                && this.profileSettingsButton.f_93624_
                && this.profileSettingsButton.m_198029_()) {
            guiGraphics.m_280557_(this.f_96547_, Component.m_237113_("Настройки безопасности."), mouseX, mouseY);
        }
    }


    private void renderTimedStatus(GuiGraphics guiGraphics, int centerX) {
        if (this.statusText.isBlank()) {
            return;
        }
        if (System.currentTimeMillis() - this.statusShownAtMillis >= 2000L) {
            clearStatus();
            return;
        }
        int statusY = this.mode == Mode.PROFILE ? this.f_96544_ / 2 + 120 : this.f_96544_ / 2 + 108;
        int textWidth = this.f_96547_.m_92895_(this.statusText);
        int padding = 3;
        int left = centerX - textWidth / 2 - padding;
        int top = statusY - padding;
        int right = centerX + (textWidth + 1) / 2 + padding;
        int bottom = statusY + this.f_96547_.f_92710_ + padding;
        guiGraphics.m_280509_(left, top, right, bottom, 0xB3000000);
        guiGraphics.m_280137_(this.f_96547_, this.statusText, centerX, statusY, 0xFF8080);
    }

    /**
     * null becomes empty, which renderTimedStatus treats as no status, and each call restarts the
     * 2000 ms window.
     */
    private void setStatus(String text) {
        this.statusText = text == null ? "" : text;
        this.statusShownAtMillis = System.currentTimeMillis();
    }

    private void clearStatus() {
        this.statusText = "";
        this.statusShownAtMillis = 0L;
    }

    /**
     * Panel around the two-column layout with a 7-pixel margin. With a height of 300 it spans 105
     * to 215 vertically (button row 188 + 20 + 7) and horizontally from left - 7 to left + 214.
     */
    private void renderRegisterBackdrop(GuiGraphics guiGraphics) {
        int left = getRegisterLeftColumnX() - 7;
        int top = getRegisterTopLabelY() - 7;
        int right = getRegisterRightColumnX() + getRegisterColumnWidth() + 7;
        int bottom = getRegisterButtonY() + NORMAL_FIELD_HEIGHT + 7;
        guiGraphics.m_280509_(left, top, right, bottom, 0xB3000000);
    }

    /**
     * The header bar sits directly above the backdrop, f_92710_ + 10 high, with the title centred
     * 5 pixels below the bar's top; the other header methods repeat this geometry with other
     * titles.
     */
    private void renderAuthHeader(GuiGraphics guiGraphics) {
        int left = getRegisterLeftColumnX() - 7;
        int right = getRegisterRightColumnX() + getRegisterColumnWidth() + 7;
        int top = getRegisterTopLabelY() - 7;
        int height = this.f_96547_.f_92710_ + 10;
        guiGraphics.m_280509_(left, top - height, right, top, 0xFF000000);
        guiGraphics.m_280137_(this.f_96547_, "Авторизация", this.f_96543_ / 2, top - height + 5, 0xFFFFFF);
    }

    /**
     * Labels sit 12 pixels above their fields, on the rows given by getRegisterTopLabelY and
     * getRegisterSecondLabelY.
     */
    private void renderLoginLabels(GuiGraphics guiGraphics) {
        int leftX = getRegisterLeftColumnX();
        int topLabelY = getRegisterTopLabelY();
        int secondLabelY = getRegisterSecondLabelY();
        int color = 0xCFCFCF;
        guiGraphics.m_280056_(this.f_96547_, "Имя профиля", leftX, topLabelY, color, false);
        guiGraphics.m_280056_(this.f_96547_, "Пароль", leftX, secondLabelY, color, false);
    }

    private void renderRecoveryHeader(GuiGraphics guiGraphics) {
        int left = getRegisterLeftColumnX() - 7;
        int right = getRegisterRightColumnX() + getRegisterColumnWidth() + 7;
        int top = getRegisterTopLabelY() - 7;
        int height = this.f_96547_.f_92710_ + 10;
        guiGraphics.m_280509_(left, top - height, right, top, 0xFF000000);
        guiGraphics.m_280137_(this.f_96547_, "Восстановление пароля", this.f_96543_ / 2, top - height + 5, 0xFFFFFF);
    }

    private void renderRecoveryLabels(GuiGraphics guiGraphics) {
        int leftX = getRegisterLeftColumnX();
        int topLabelY = getRegisterTopLabelY();
        int secondLabelY = getRegisterSecondLabelY();
        int color = 0xCFCFCF;
        guiGraphics.m_280056_(this.f_96547_, "Имя профиля", leftX, topLabelY, color, false);
        // The second field of the recovery and change forms is passwordBox, labelled here as the
        // confirmation code.
        guiGraphics.m_280056_(this.f_96547_, "Код подтверждения", leftX, secondLabelY, color, false);
    }

    private void renderChangeHeader(GuiGraphics guiGraphics, String title) {
        int left = getRegisterLeftColumnX() - 7;
        int right = getRegisterRightColumnX() + getRegisterColumnWidth() + 7;
        int top = getRegisterTopLabelY() - 7;
        int height = this.f_96547_.f_92710_ + 10;
        guiGraphics.m_280509_(left, top - height, right, top, 0xFF000000);
        guiGraphics.m_280137_(this.f_96547_, title, this.f_96543_ / 2, top - height + 5, 0xFFFFFF);
    }

    private void renderChangeLabels(GuiGraphics guiGraphics, String firstLabel) {
        int leftX = getRegisterLeftColumnX();
        int topLabelY = getRegisterTopLabelY();
        int secondLabelY = getRegisterSecondLabelY();
        int color = 0xCFCFCF;
        guiGraphics.m_280056_(this.f_96547_, firstLabel, leftX, topLabelY, color, false);
        guiGraphics.m_280056_(this.f_96547_, "Код подтверждения", leftX, secondLabelY, color, false);
    }

    private void renderProfileManagementHeader(GuiGraphics guiGraphics) {
        int left = getRegisterLeftColumnX() - 7;
        int right = getRegisterRightColumnX() + getRegisterColumnWidth() + 7;
        int top = getRegisterTopLabelY() - 7;
        int height = this.f_96547_.f_92710_ + 10;
        guiGraphics.m_280509_(left, top - height, right, top, 0xFF000000);
        guiGraphics.m_280137_(this.f_96547_, "Управление профилем", this.f_96543_ / 2, top - height + 5, 0xFFFFFF);
    }

    private void renderProfileSettingsHeader(GuiGraphics guiGraphics) {
        int left = getRegisterLeftColumnX() - 7;
        int right = getRegisterRightColumnX() + getRegisterColumnWidth() + 7;
        int top = getRegisterTopLabelY() - 7;
        int height = this.f_96547_.f_92710_ + 10;
        guiGraphics.m_280509_(left, top - height, right, top, 0xFF000000);
        guiGraphics.m_280137_(this.f_96547_, "Настройки профиля", this.f_96543_ / 2, top - height + 5, 0xFFFFFF);
    }

    private void renderRegisterHeader(GuiGraphics guiGraphics) {
        int left = getRegisterLeftColumnX() - 7;
        int right = getRegisterRightColumnX() + getRegisterColumnWidth() + 7;
        int top = getRegisterTopLabelY() - 7;
        int height = this.f_96547_.f_92710_ + 10;
        guiGraphics.m_280509_(left, top - height, right, top, 0xFF000000);
        guiGraphics.m_280137_(this.f_96547_, "Регистрация профиля", this.f_96543_ / 2, top - height + 5, 0xFFFFFF);
    }

    /**
     * Right-column labels use getRegisterRightColumnX, one pixel left of the e-mail and phone
     * boxes below them.
     */
    private void renderRegisterLabels(GuiGraphics guiGraphics) {
        int leftX = getRegisterLeftColumnX();
        int rightX = getRegisterRightColumnX();
        int topLabelY = getRegisterTopLabelY();
        int secondLabelY = getRegisterSecondLabelY();
        int color = 0xCFCFCF;

        guiGraphics.m_280056_(this.f_96547_, "Имя профиля", leftX, topLabelY, color, false);
        guiGraphics.m_280056_(this.f_96547_, "E-mail", rightX, topLabelY, color, false);

        guiGraphics.m_280056_(this.f_96547_, "Пароль", leftX, secondLabelY, color, false);
        guiGraphics.m_280056_(this.f_96547_, "Тел. номер", rightX, secondLabelY, color, false);
    }


    /**
     * Draws four label and value rows from the top label row, each f_92710_ + 4 below the last;
     * the values come from the fields filled by applyProfile.
     */
    private void renderProfileManagementMode(GuiGraphics guiGraphics) {
        int leftX = getRegisterLeftColumnX();
        int topLabelY = getRegisterTopLabelY();
        int secondLabelY = getProfileSecondTextY();
        int thirdLabelY = getProfileThirdTextY();
        int fourthLabelY = thirdLabelY + this.f_96547_.f_92710_ + 4;
        int labelColor = 0x9F9F9F;
        int valueColor = 0xFFFFFF;

        drawLabelValue(guiGraphics, leftX, topLabelY, "Имя профиля:", dashIfBlank(this.profileLogin), labelColor, valueColor);
        drawLabelValue(guiGraphics, leftX, secondLabelY, "Рег. дата:", formatDate(this.profileRegisteredAt), labelColor, valueColor);
        drawLabelValue(guiGraphics, leftX, thirdLabelY, "E-mail:", dashIfBlank(this.profileEmail), labelColor, valueColor);
        drawLabelValue(guiGraphics, leftX, fourthLabelY, "Тел. номер:", dashIfBlank(this.profilePhone), labelColor, valueColor);
    }

    /**
     * The value starts after the label's width plus one space, so labels of any length keep the
     * same gap.
     */
    private void drawLabelValue(GuiGraphics guiGraphics, int x, int y, String label, String value, int labelColor, int valueColor) {
        guiGraphics.m_280056_(this.f_96547_, label, x, y, labelColor, false);
        guiGraphics.m_280056_(this.f_96547_, value, x + this.f_96547_.m_92895_(label + " "), y, valueColor, false);
    }

    /**
     * null, empty and whitespace-only values all show a dash.
     */
    private String dashIfBlank(String value) {
        return value == null || value.isBlank() ? "—" : value;
    }

    /**
     * Zero or negative times, including the 0 default and the reset after logout, show a dash
     * instead of a date.
     */
    private String formatDate(long epochMillis) {
        return epochMillis <= 0L ? "—" : PROFILE_REG_DATE_FMT.format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * Returns fallback text when the message is missing or blank. Longer messages are cut to 96
     * characters, so a 150-character message keeps its first 96.
     */
    private static String sanitize(String message) {
        if (message == null || message.isBlank()) {
            return "неизвестная ошибка";
        }
        return message.length() > 96 ? message.substring(0, 96) : message;
    }
}
