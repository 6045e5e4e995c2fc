/*
 * Wires the client side of the mod into Forge: init adds a client-setup listener on the mod bus
 * and registers a ClientEvents instance on the global event bus. Client setup and every opening of
 * a vanilla title screen call BootstrapStatus.refresh, and the title screen is then swapped for
 * CustomMenuScreen. ConnectScreen gets the mod's background and logo drawn on its background pass.
 */
package com.calvedex.bootstrap.client;

import com.calvedex.bootstrap.BootstrapStatus;
import com.calvedex.bootstrap.CustomMenuScreen;
import com.calvedex.bootstrap.ImproveBootstrapMod;
import com.calvedex.bootstrap.ImproveMenuVisuals;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ClientBootstrap {
    private ClientBootstrap() {
    }

    public static void init() {
        FMLJavaModLoadingContext.get().getModEventBus().addListener(ClientBootstrap::onClientSetup);
        // Registered as an instance because its handlers are non-static methods.
        MinecraftForge.EVENT_BUS.register(new ClientEvents());
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        BootstrapStatus.refresh();
        ImproveBootstrapMod.LOGGER.info("[ImproveBootstrap] Client setup completed.");
    }

    public static final class ClientEvents {
        @SubscribeEvent
        public void onScreenBackgroundRendered(ScreenEvent.BackgroundRendered event) {
            if (!(event.getScreen() instanceof ConnectScreen)) {
                return;
            }
            // The background is drawn before the logo so that the logo ends up on top.
            ImproveMenuVisuals.renderFullBackground(event.getGuiGraphics(), event.getScreen().f_96543_, event.getScreen().f_96544_);
            ImproveMenuVisuals.renderMenuLogo(event.getGuiGraphics(), event.getScreen().getMinecraft().f_91062_, event.getScreen().f_96543_, event.getScreen().f_96544_);
        }

        @SubscribeEvent
        public void onScreenOpening(ScreenEvent.Opening event) {
            // The second check lets a CustomMenuScreen pass through unchanged, so the swap cannot
            // trigger itself again.
            if (event.getNewScreen() instanceof TitleScreen && !(event.getNewScreen() instanceof CustomMenuScreen)) {
                BootstrapStatus.refresh();
                ImproveBootstrapMod.LOGGER.info("[ImproveBootstrap] Replacing vanilla TitleScreen with CustomMenuScreen.");
                event.setNewScreen(new CustomMenuScreen());
            }
        }
    }
}
