// Stand-in for the game's MobEffects: the effects the mod applies.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = new Holder.Direct<>(new MobEffect("minecraft:blindness"));
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = new Holder.Direct<>(new MobEffect("minecraft:resistance"));
    public static final Holder<MobEffect> INVISIBILITY = new Holder.Direct<>(new MobEffect("minecraft:invisibility"));
}
