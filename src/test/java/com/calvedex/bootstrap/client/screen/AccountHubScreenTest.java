/*
 * Walks the account screens reached from the main menu's Войти: login, registration, password
 * recovery, profile settings and logout, all against the auth service the host started. Tests make
 * profiles on the service with signIn and then often clear the local credentials, so the forms
 * have a real account to check against. The index given to fill is the position among the visible
 * edit boxes of the current form, and messages are matched by substring, so time-dependent parts
 * such as the end of a block are left out.
 */
package com.calvedex.bootstrap.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvedex.bootstrap.CustomMenuScreen;
import com.calvedex.bootstrap.HostTest;
import com.calvedex.bootstrap.auth.AuthServiceClient;
import com.calvedex.bootstrap.client.BootstrapAccountState;

import java.util.List;

import org.junit.jupiter.api.Test;

class AccountHubScreenTest extends HostTest {
    /**
     * From the main menu to the login form.
     */
    private static void openLogin() {
        // The first press opens the account hub from the menu, and the second, on the hub's own
        // Войти, opens the login form.
        click("Войти");
        click("Войти");
    }

    /**
     * A profile that exists on the service but is not signed in here.
     */
    private static String profileSignedOut() {
        String name = signIn();
        // Only local state is cleared and the profile stays on the service; the tick lets the menu
        // relabel its account button.
        BootstrapAccountState.clearCredentials();
        tick();
        return name;
    }

    @Test
    void loginChecksCountsAttemptsThenBlocksAndSignsIn() {
        String blocked = profileSignedOut();
        String name = profileSignedOut();
        openLogin();

        // Empty fields are checked in order, the name first and then the password, before anything
        // is sent.
        click("Принять");
        assertTrue(shows("Введите имя профиля."));
        fill(0, blocked);
        click("Принять");
        assertTrue(shows("Введите пароль."));

        fill(1, "wrong");
        click("Принять");
        // Each wrong password counts against three attempts, and the third wrong one blocks the
        // profile until a time given in the message.
        assertTrue(shows("Неверный пароль. Осталось попыток: 2/3."));
        click("Принять");
        click("Принять");
        assertTrue(shows("Неверный пароль. Блок до "));
        // While the block lasts even the right password is refused, and no session is stored.
        fill(1, "secret");
        click("Принять");
        assertTrue(shows("Профиль временно заблокирован. Блок до "));
        assertFalse(BootstrapAccountState.hasSession());

        // Another profile is not affected by the first one's block.
        fill(0, name);
        fill(1, "secret");
        click("Принять");
        assertTrue(BootstrapAccountState.hasSession());
        assertEquals(name, BootstrapAccountState.getPendingLogin());
        assertTrue(shows("Управление профилем"));
        assertTrue(texts().contains(name));
    }

    @Test
    void registerChecksEveryFieldThenShowsTheProfile() {
        String taken = profileSignedOut();
        click("Войти");
        click("Регистрация");

        // An empty form is rejected as a whole before the field checks run.
        click("Принять");
        assertTrue(shows("Заполни все поля регистрации."));

        String name = uniqueName("r");
        fill(0, name);
        fill(1, "pass1");
        fill(2, "no-at-sign");
        // Fields are checked in order, so the bad e-mail is reported first and the short phone
        // number only after it is fixed.
        fill(3, "+7999");
        click("Принять");
        assertTrue(shows("Указан некорректный e-mail."));

        fill(2, name + "@mail.ru");
        click("Принять");
        assertTrue(shows("Тел. номер должен начинаться с + и содержать 11 цифр."));
        // The phone box refuses anything but a leading + and digits.
        type("x-");
        // The phone box is emptied and refilled with a valid number.
        fill(3, "+79991112233");

        // With every other field valid, the taken name is the only error left.
        fill(0, taken);
        click("Принять");
        assertTrue(shows("Имя профиля уже занято."));

        fill(0, name);
        click("Принять");
        assertTrue(BootstrapAccountState.hasSession());
        assertTrue(texts().containsAll(List.of(name, name + "@mail.ru", "+79991112233", "Профиль создан.")));
    }

    @Test
    void recoveryRequestsACodeOnceInFiveMinutes() {
        String name = profileSignedOut();
        openLogin();
        // ? on the login form opens password recovery.
        click("?");
        assertTrue(shows("Восстановление пароля"));

        click("Получить код");
        assertTrue(shows("Введите имя профиля."));
        fill(0, "nobody_here");
        click("Получить код");
        assertTrue(shows("Профиль не найден."));

        fill(0, name);
        click("Получить код");
        assertTrue(shows("Код подтверждения отправлен."));
        // A second request right away is refused with a five-minute wait, which may already read
        // 4:59 if a second has passed.
        click("Получить код");
        assertTrue(shows("Получить код снова можно через 5:00.") || shows("Получить код снова можно через 4:59."));

        click("Принять");
        assertTrue(shows("Восстановление пароля пока не реализовано."));
    }

    @Test
    void profileSettingsChangeEmailPhoneAndPassword() throws Exception {
        String name = signIn();
        click(name);
        assertTrue(texts().containsAll(List.of(name, name + "@mail.ru", "+79990000000")));

        // ⚙ opens the settings page, where each change has its own button and form.
        click("⚙");
        click("Сменить почту");
        fill(0, "plain");
        click("Принять");
        assertTrue(shows("Указан некорректный e-mail."));
        fill(0, "new@mail.ru");
        click("Принять");
        assertTrue(shows("Почта обновлена."));

        click("Сменить номер");
        fill(0, "+7123");
        click("Принять");
        assertTrue(shows("Тел. номер должен начинаться с + и содержать 11 цифр."));
        fill(0, "+71234567890");
        click("Принять");
        assertTrue(shows("Номер обновлён."));

        click("Сменить пароль");
        click("Принять");
        assertTrue(shows("Введите новый пароль."));
        fill(0, "fresh-pass");
        click("Принять");
        assertTrue(shows("Пароль изменён."));
        // The new password replaces the one kept in memory, and a login with it on the service
        // succeeds.
        assertEquals("fresh-pass", BootstrapAccountState.getPendingPassword());
        assertTrue(AuthServiceClient.loginWithPassword(name, "fresh-pass").success());

        // Back on the profile page, the new e-mail and phone must be shown.
        click("Назад");
        assertTrue(texts().containsAll(List.of("new@mail.ru", "+71234567890")));
    }

    @Test
    void logoutClearsTheStoredStateAndARefusedSessionGoesBackToTheChoice() throws Exception {
        String name = signIn();
        // A selected character is set so that logout can be seen to clear it as well.
        BootstrapAccountState.setSelectedCharacter(7L, "Hero");
        click(name);
        click("Выйти");

        assertInstanceOf(CustomMenuScreen.class, screen());
        assertFalse(BootstrapAccountState.hasSession());
        assertEquals("", BootstrapAccountState.getPendingLogin());
        assertFalse(BootstrapAccountState.hasSelectedCharacter());
        assertNotNull(widget("Войти"));

        // An expired session that opens the hub directly is dropped, and the hub shows the sign-in
        // choice with Регистрация.
        BootstrapAccountState.setSession("expired-token", 0L);
        minecraft().m_91152_(new AccountHubScreen(screen()));
        assertFalse(BootstrapAccountState.hasSession());
        assertNotNull(widget("Регистрация"));
    }
}
