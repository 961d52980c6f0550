// Stand-in for the pasture mod's pasture block entity: the creatures tethered to it, a per-player
// maximum, and tethering. The mod's mixin is woven into it at load.
package com.cobblemon.mod.common.block.entity;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2350;
import net.minecraft.class_3222;

public class PokemonPastureBlockEntity {
    private final List<Tethering> tetheredPokemon = new ArrayList<>();

    public List<Tethering> getTetheredPokemon() {
        return tetheredPokemon;
    }

    /** Allows while the player has fewer than maxPerPlayer tethered here. */
    public boolean canAddPokemon(class_3222 player, Pokemon pokemon, int maxPerPlayer) {
        return tetheredPokemon.stream().filter(t -> t.playerId.equals(player.method_5845())).count() < maxPerPlayer;
    }

    public boolean tether(class_3222 player, Pokemon pokemon, class_2350 directionToBehind) {
        tetheredPokemon.add(new Tethering(player.method_5845(), pokemon));
        return true;
    }

    public static class Tethering {
        private final String playerId;
        private final Pokemon pokemon;

        public Tethering(String playerId, Pokemon pokemon) {
            this.playerId = playerId;
            this.pokemon = pokemon;
        }

        public Pokemon getPokemon() {
            return pokemon;
        }
    }
}
