/*
 * Enforces limits on which Pokémon may be tethered to a Cobblemon pasture block and how many. Both
 * injections run before their target method and read the shared config from PastureLimitMod. They
 * check in this order: creative bypass, species blacklist, label blacklist, per-species cap, then
 * the pasture limit resolved for the player's dimension. The first check that fails makes the
 * target return false and skips its body. Only the canAddPokemon hook messages the player and
 * logs, and the helper methods turn exceptions into null, an empty list or an overworld id so the
 * checks can still run.
 */
package com.welvivik.pasturelimit.mixin;

import com.cobblemon.mod.common.block.entity.PokemonPastureBlockEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.welvivik.pasturelimit.PastureLimitMod;
import com.welvivik.pasturelimit.config.PastureLimitConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap is false, so the target method names are matched exactly as written, without mapping.
 */
@Mixin(value = PokemonPastureBlockEntity.class, remap = false)
public abstract class PastureBlockEntityMixin {

    /**
     * Runs at the start of canAddPokemon() and denies the addition when the
     * species or one of its labels is blacklisted, the per-species cap is
     * reached, or the pasture limit is reached. Notifies the player if enabled.
     */
    @Inject(
        method = "canAddPokemon",
        at = @At("HEAD"),
        cancellable = true
    )
    private void pasturelimit$onCanAddPokemon(class_3222 player, Pokemon pokemon, int maxPerPlayer, CallbackInfoReturnable<Boolean> cir) {
        // The config is read on every call, so each decision uses whatever config is current.
        PastureLimitConfig config = PastureLimitMod.getConfig();

        // Creative bypass check
        if (!config.isPreventBypassCreative() && player.method_7337()) return;

        // The cast goes through Object because this mixin class is not a subtype of the pasture
        // entity at compile time, though at runtime this is the pasture itself.
        PokemonPastureBlockEntity self = (PokemonPastureBlockEntity) (Object) this;

        // ── Species blacklist check ───────────────────────────────────────────
        String speciesName = pasturelimit$getSpeciesName(pokemon);
        if (config.isSpeciesBlacklisted(speciesName)) {
            // Setting false and cancelling makes canAddPokemon return false without running its
            // own checks.
            cir.setReturnValue(false);
            cir.cancel();
            if (config.isNotifyOnDeny()) {
                player.method_7353(
                    class_2561.method_43470(config.buildBlacklistDenyMessage(speciesName)), false
                );
            }
            PastureLimitMod.LOGGER.debug("[PastureLimit] Blocked blacklisted species: {}", speciesName);
            return;
        }

        // ── Label blacklist check ─────────────────────────────────────────────
        List<String> labels = pasturelimit$getLabels(pokemon);
        // Labels are checked after the species so that a blacklisted species gets its own log
        // line. A label denial still sends the species blacklist message.
        if (config.isLabelBlacklisted(labels)) {
            cir.setReturnValue(false);
            cir.cancel();
            if (config.isNotifyOnDeny()) {
                player.method_7353(
                    class_2561.method_43470(config.buildBlacklistDenyMessage(speciesName)), false
                );
            }
            PastureLimitMod.LOGGER.debug("[PastureLimit] Blocked blacklisted label on species: {}", speciesName);
            return;
        }

        // ── Per-species cap ───────────────────────────────────────────────────
        int speciesCap = config.getSpeciesLimit(speciesName);
        // A negative cap means this species has no cap. A cap of 0 denies the species whenever
        // this check is reached.
        if (speciesCap >= 0) {
            long speciesCount = self.getTetheredPokemon().stream()
                .filter(t -> {
                    try {
                        Pokemon tp = t.getPokemon();
                        if (tp == null || tp.getSpecies() == null) return false;
                        String tName = tp.getSpecies().getName().toLowerCase();
                        return tName.equals(speciesName != null ? speciesName.toLowerCase() : "");
                    } catch (Exception e) {
                        return false;
                    }
                })
                .count();

            // The count covers only Pokémon already tethered, so reaching the cap denies the next
            // one. With a cap of 2 and two of that species tethered, 2 >= 2 and the third is
            // refused.
            if (speciesCount >= speciesCap) {
                cir.setReturnValue(false);
                cir.cancel();
                if (config.isNotifyOnDeny()) {
                    player.method_7353(
                        class_2561.method_43470(config.buildSpeciesLimitDenyMessage(speciesName, (int) speciesCount, speciesCap)), false
                    );
                }
                PastureLimitMod.LOGGER.debug("[PastureLimit] Species cap reached for {}: {}/{}", speciesName, speciesCount, speciesCap);
                return;
            }
        }

        // ── Global cap check ──────────────────────────────────────────────────
        String dimensionId = pasturelimit$getDimensionId(player);
        int limit = config.resolveLimit(player, dimensionId);
        // Negative means unlimited, so only a limit of 0 or more is checked below.
        if (limit < 0) return; // unlimited

        int current = self.getTetheredPokemon().size();
        // For example, with a limit of 6 and six Pokémon tethered to this pasture, 6 >= 6 and the
        // addition is denied.
        if (current >= limit) {
            cir.setReturnValue(false);
            cir.cancel();
            if (config.isNotifyOnDeny()) {
                player.method_7353(
                    class_2561.method_43470(config.buildDenyMessage(current, limit)), false
                );
            }
            PastureLimitMod.LOGGER.debug("[PastureLimit] Pasture full for {}: {}/{}", player.method_5477().getString(), current, limit);
        }
    }

    /**
     * Applies the same checks at the start of tether(), for code paths that
     * tether without calling canAddPokemon() first. Denies without notifying.
     */
    @Inject(
        method = "tether",
        at = @At("HEAD"),
        cancellable = true
    )
    private void pasturelimit$onTether(class_3222 player, Pokemon pokemon, class_2350 directionToBehind, CallbackInfoReturnable<Boolean> cir) {
        // This repeats the canAddPokemon logic so tethering is refused even when canAddPokemon was
        // not called first.
        PastureLimitConfig config = PastureLimitMod.getConfig();
        if (!config.isPreventBypassCreative() && player.method_7337()) return;

        PokemonPastureBlockEntity self = (PokemonPastureBlockEntity) (Object) this;

        String speciesName = pasturelimit$getSpeciesName(pokemon);
        if (config.isSpeciesBlacklisted(speciesName)) {
            cir.setReturnValue(false);
            cir.cancel();
            return;
        }

        if (config.isLabelBlacklisted(pasturelimit$getLabels(pokemon))) {
            cir.setReturnValue(false);
            cir.cancel();
            return;
        }

        int speciesCap = config.getSpeciesLimit(speciesName);
        if (speciesCap >= 0) {
            long speciesCount = self.getTetheredPokemon().stream()
                .filter(t -> {
                    try {
                        // Unlike the check above, a null Pokémon or species here throws, and the
                        // catch turns that into no match.
                        return t.getPokemon().getSpecies().getName().toLowerCase()
                                .equals(speciesName != null ? speciesName.toLowerCase() : "");
                    } catch (Exception e) { return false; }
                })
                .count();
            if (speciesCount >= speciesCap) {
                cir.setReturnValue(false);
                cir.cancel();
                return;
            }
        }

        String dimensionId = pasturelimit$getDimensionId(player);
        int limit = config.resolveLimit(player, dimensionId);
        // A negative limit skips the count, as in canAddPokemon.
        if (limit < 0) return;

        int current = self.getTetheredPokemon().size();
        if (current >= limit) {
            cir.setReturnValue(false);
            cir.cancel();
        }
    }

    @Unique
    private String pasturelimit$getSpeciesName(Pokemon pokemon) {
        try {
            if (pokemon == null) return null;
            // The name is lowercased here, so config lookups and the cap comparison receive the
            // lowercase form.
            return pokemon.getSpecies().getName().toLowerCase();
        } catch (Exception e) {
            // Null flows into the config lookups. In the cap count it is compared as an empty
            // string.
            return null;
        }
    }

    @Unique
    private List<String> pasturelimit$getLabels(Pokemon pokemon) {
        try {
            if (pokemon == null) return Collections.emptyList();
            // The labels are copied into a new list before they reach the config.
            return new ArrayList<>(pokemon.getSpecies().getLabels());
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    @Unique
    private String pasturelimit$getDimensionId(class_3222 player) {
        try {
            return player.method_51469().method_27983().method_29177().toString();
        } catch (Exception e) {
            // If the dimension cannot be read, the limit is resolved as if the player were in the
            // overworld.
            return "minecraft:overworld";
        }
    }
}
