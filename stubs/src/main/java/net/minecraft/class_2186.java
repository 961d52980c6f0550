// Stand-in for the game's entity argument type (intermediary class_2186): a player named by one word.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import standin.Server;

public class class_2186 implements ArgumentType<String> {
    /** A single player. */
    public static class_2186 method_9305() {
        return new class_2186();
    }

    @Override
    public String parse(String word) {
        return word;
    }

    /** The online player the argument names. */
    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        class_3222 player = Server.PLAYERS.get(context.getArgument(name, String.class));
        if (player == null) throw new CommandSyntaxException("No player was found");
        return player;
    }
}
