// Stand-in for the host (Forge): the loading context of the mod being constructed.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;

public class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;

    private final IEventBus modEventBus = new EventBus();

    public static FMLJavaModLoadingContext get() {
        return current;
    }

    public IEventBus getModEventBus() {
        return this.modEventBus;
    }

    /**
     * Constructs the @Mod class inside a new loading context, as the loader does, and returns
     * that context. This is the host's part.
     */
    public static FMLJavaModLoadingContext construct(String className) throws ReflectiveOperationException {
        Class<?> modClass = Class.forName(className);
        if (!modClass.isAnnotationPresent(Mod.class)) {
            throw new IllegalArgumentException(className + " is not a @Mod class");
        }
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
        current = context;
        try {
            modClass.getConstructor().newInstance();
        } finally {
            current = null;
        }
        return context;
    }
}
