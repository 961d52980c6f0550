// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses input word by word
// and runs the command of the node it ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";

    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /** A node whose requirement fails cannot be reached, so its words are an unknown command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : input.trim().split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            for (ArgumentBuilder<S, ?> child : node.children.values()) {
                if (!child.requirement.test(source)) continue;
                if (child.type == null) {
                    if (!child.name.equals(word)) continue;
                } else {
                    try {
                        arguments.put(child.name, child.type.parse(word));
                    } catch (CommandSyntaxException e) {
                        error = e;
                        continue;
                    }
                }
                next = child;
                break;
            }
            if (next == null) throw error != null ? error : new CommandSyntaxException(UNKNOWN);
            node = next;
        }
        if (node.command == null) throw new CommandSyntaxException(UNKNOWN);
        return node.command.run(new CommandContext<>(source, arguments));
    }
}
