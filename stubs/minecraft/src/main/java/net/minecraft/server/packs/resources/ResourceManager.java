// Stand-in for the host (the game client): finds assets on the class path.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    /**
     * Looks only on the class path and gives a URL, where the game gives a Resource from its
     * loaded packs.
     */
    public Optional<URL> m_213713_(ResourceLocation location) {
        String name = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        return Optional.ofNullable(ResourceManager.class.getClassLoader().getResource(name));
    }
}
