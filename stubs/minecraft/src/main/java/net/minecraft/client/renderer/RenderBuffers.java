// Stand-in for the host (the game client): the render buffers. Nothing is drawn.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource m_110104_() {
        return this.bufferSource;
    }
}
