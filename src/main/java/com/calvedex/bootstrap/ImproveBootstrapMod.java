/*
 * Mod entry point registered under MOD_ID; its constructor uses DistExecutor to run
 * ClientBootstrap.init only on the client distribution, then logs that construction finished.
 */
package com.calvedex.bootstrap;

import com.calvedex.bootstrap.client.ClientBootstrap;
import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(ImproveBootstrapMod.MOD_ID)
public class ImproveBootstrapMod {
    public static final String MOD_ID = "improve_bootstrap";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ImproveBootstrapMod() {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ClientBootstrap::init);
        LOGGER.info("[ImproveBootstrap] Mod constructor loaded.");
    }
}
