// Stand-in for the host (the game client): lighting setups. Nothing is drawn, so these do nothing.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {
    }

    public static void m_166384_() {
    }

    public static void m_84931_() {
    }
}
