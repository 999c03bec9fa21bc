/*
 * Base of effects on the finished frame: Group.drawPass calls update for each effect child, which
 * queues the effect on the device while it is enabled; subclasses implement filter over width by
 * height pixels and depths.
 */
package sylalin.core;

import java.awt.Graphics;

/**
 * An effect that works on the finished frame's pixels. While enabled, each drawPass that reaches
 * it queues it on the device for that frame.
 */
public abstract class PostRenderEffect extends Node {
    public final BooleanField enabled = new BooleanField(this, "enabled", 0, true);

    /**
     * Whether the effect runs before the transparent primitives are drawn.
     */
    public abstract boolean applyBeforeAlphaPrimitives();

    public abstract void filter(Graphics graphics, int[] pixels, float[] depths, int width, int height);

    public void update(ShoutRenderer ctx) {
	if (enabled.getValue())
	    ctx.getDevice().addPostEffect(this);
    }
}
