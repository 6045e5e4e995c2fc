/*
 * Checks that BootstrapAccountState saves every change to improve_bootstrap_account.properties in
 * the config directory, normalising values on the way, and that a fresh copy of the class reads
 * the same values back. The copy is loaded by a separate class loader, so its static state has
 * only the file to start from, and it is reached through reflection because it is a different
 * Class from the one this test links against.
 */
package com.calvedex.bootstrap.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvedex.bootstrap.HostTest;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class BootstrapAccountStateTest extends HostTest {
    @Test
    void everyChangeIsWrittenAndReadBackAtStart() throws Exception {
        // The login is trimmed and the mode upper-cased, as the stored login and auth_mode values
        // show.
        BootstrapAccountState.setCredentials(" keeper ", "pw", "register");
        BootstrapAccountState.setSession("token", 123L);
        BootstrapAccountState.setSelectedCharacter(-5L, " Hero ");
        BootstrapAccountState.setJoinToken("join", 0L);
        BootstrapAccountState.setRowAvatarProfile("ORC", 1, 2, 3);

        // The session expired long ago and the negative id is no selection.
        assertFalse(BootstrapAccountState.hasSession());
        assertFalse(BootstrapAccountState.hasSelectedCharacter());

        Properties stored = new Properties();
        try (InputStream in = Files.newInputStream(FMLPaths.CONFIGDIR.get().resolve("improve_bootstrap_account.properties"))) {
            stored.load(in);
        }
        assertEquals("keeper", stored.getProperty("login"));
        // The password is kept in memory for a new login, never in the file.
        assertEquals("", stored.getProperty("password"));
        assertEquals("REGISTER", stored.getProperty("auth_mode"));
        assertEquals("token", stored.getProperty("session_token"));
        assertEquals("Hero", stored.getProperty("selected_nickname"));
        assertEquals("join", stored.getProperty("join_token"));
        assertEquals("3", stored.getProperty("row_avatar_orc_scale"));
        // The auth service address in use is stored with the account.
        assertEquals(System.getProperty("improve.auth.url"), stored.getProperty("auth_service_url"));

        // A new start of the client reads the file back.
        URL[] classPath = {codeSource(BootstrapAccountState.class), codeSource(FMLPaths.class)};
        // With the platform loader as parent, BootstrapAccountState and FMLPaths are loaded afresh
        // from their own code sources instead of being shared with the running host.
        try (URLClassLoader restarted = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader())) {
            Class<?> state = restarted.loadClass(BootstrapAccountState.class.getName());
            assertEquals("keeper", state.getMethod("getPendingLogin").invoke(null));
            assertEquals("REGISTER", state.getMethod("getPendingAuthMode").invoke(null));
            assertEquals(123L, state.getMethod("getSessionExpiresAt").invoke(null));
            assertEquals("join", state.getMethod("getJoinToken").invoke(null));
            // The profile was stored under ORC and is looked up as orc; the stored file key is
            // lower case, and the stored scale 3 comes back as scaleAdjust.
            assertEquals("RowAvatarProfile[offsetX=1, offsetY=2, scaleAdjust=3]", state.getMethod("getRowAvatarProfile", String.class).invoke(null, "orc").toString());
        }
    }

    private static URL codeSource(Class<?> type) {
        // The jar or directory the class was loaded from.
        return type.getProtectionDomain().getCodeSource().getLocation();
    }
}
