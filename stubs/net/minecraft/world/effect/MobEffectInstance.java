// Stand-in for the game's MobEffectInstance: an applied effect with duration and amplifier.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public record MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {

    public Holder<MobEffect> getEffect() {
        return effect;
    }
}
