// Stand-in for Brigadier's ArgumentBuilder. Here a builder is also the node of the command tree:
// a literal word when type is null, else an argument parsed by type.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    public final String name;
    public final ArgumentType<?> type;
    public final Map<String, ArgumentBuilder<S, ?>> children = new LinkedHashMap<>();
    public Predicate<S> requirement = source -> true;
    public Command<S> command;

    protected ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    private T getThis() {
        return (T) this;
    }

    /** A child whose name is already here merges into the existing node. */
    public T then(ArgumentBuilder<S, ?> child) {
        ArgumentBuilder<S, ?> existing = children.putIfAbsent(child.name, child);
        if (existing != null && existing != child) {
            if (child.command != null) existing.command = child.command;
            child.children.values().forEach(existing::then);
        }
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }
}
