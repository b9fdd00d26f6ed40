// Stand-in for the game's BossEvent: a boss bar's text, progress, colour and visibility.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    public enum BossBarColor { GREEN, YELLOW }

    public enum BossBarOverlay { PROGRESS }

    protected Component name;
    protected BossBarColor color;
    protected float progress;

    /**
     * The overlay is dropped here, while the game's BossEvent stores it.
     */
    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
    }

    public Component getName() {
        return name;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public void setColor(BossBarColor color) {
        this.color = color;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
