// Stand-in for the game's dedicated server. Loaded by Launch's weaving loader: it creates the mod's
// main entrypoints, builds its command dispatcher and fires CommandRegistrationCallback, then runs
// console lines: join, grant, as, pasture, tether, or a command at permission level 4.
package standin;

import com.cobblemon.mod.common.block.entity.PokemonPastureBlockEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import me.lucko.fabric.api.permissions.v0.Permissions;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class Server {
    /** The server's own per-player maximum for a pasture. */
    static final int MAX_PER_PLAYER = 32;

    public static final Map<String, class_3222> PLAYERS = new HashMap<>();

    public static void run(String gameDir, List<String> entrypoints, InputStream console) throws Exception {
        new FabricLoader(Path.of(gameDir));
        for (String entrypoint : entrypoints)
            ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
        CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
        // Callbacks receive null as the registry access, where the game passes a real registry
        // access object, so a command that looks up registries through it cannot do so here.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, class_2170.class_5364.DEDICATED);
        PokemonPastureBlockEntity pasture = new PokemonPastureBlockEntity();

        BufferedReader reader = new BufferedReader(new InputStreamReader(console, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] words = line.trim().split(" +");
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "join" -> join(words);
                    case "grant" -> Permissions.grant(player(words[1]), words[2]);
                    case "as" -> execute(dispatcher, line.trim().split(" +", 3)[2], player(words[1]).method_5671());
                    case "pasture", "tether" -> {
                        class_3222 player = player(words[1]);
                        Pokemon pokemon = new Pokemon(new Species(words[2],
                                new HashSet<>(Arrays.asList(words).subList(3, words.length))));
                        boolean added = (words[0].equals("tether") || pasture.canAddPokemon(player, pokemon, MAX_PER_PLAYER))
                                && pasture.tether(player, pokemon, class_2350.NORTH);
                        System.out.println((added ? "Added " : "Refused ") + words[2] + " ("
                                + pasture.getTetheredPokemon().size() + " in the pasture)");
                    }
                    default -> execute(dispatcher, line, new class_2168(4, null));
                }
            } catch (IndexOutOfBoundsException e) {
                System.out.println("Missing arguments: " + line);
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /** join <name> [dimension] [op] [creative] */
    private static void join(String[] words) {
        String dimension = "minecraft:overworld";
        boolean op = false;
        boolean creative = false;
        for (String word : Arrays.asList(words).subList(2, words.length)) {
            if (word.equals("op")) op = true;
            else if (word.equals("creative")) creative = true;
            else dimension = word;
        }
        PLAYERS.put(words[1], new class_3222(words[1], dimension, op ? 4 : 0, creative));
        System.out.println(words[1] + " joined the game");
    }

    private static class_3222 player(String name) {
        class_3222 player = PLAYERS.get(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    private static void execute(CommandDispatcher<class_2168> dispatcher, String command, class_2168 source) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_45068(class_2561.method_43470(e.getMessage()));
        }
    }
}
