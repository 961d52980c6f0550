// Stand-in for the optional fabric permissions API, with its permission provider behind it: the
// nodes granted by the stand-in server's `grant` line.
package me.lucko.fabric.api.permissions.v0;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2168;
import net.minecraft.class_2172;
import net.minecraft.class_3222;

public final class Permissions {
    private static final Map<String, Set<String>> GRANTED = new HashMap<>();

    public static void grant(class_3222 player, String permission) {
        GRANTED.computeIfAbsent(player.method_5845(), uuid -> new HashSet<>()).add(permission);
    }

    /** True when the player behind the source was granted the node, else the default. */
    public static boolean check(class_2172 source, String permission, boolean defaultValue) {
        class_3222 player = source instanceof class_2168 s ? s.method_44023() : null;
        if (player != null && GRANTED.getOrDefault(player.method_5845(), Set.of()).contains(permission)) return true;
        return defaultValue;
    }
}
