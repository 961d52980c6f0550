// Stand-in for the game's server player entity (intermediary class_3222). Like the game's, it is an
// entity and not a command source; method_5671() gives its own source.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_3222 {
    private final String name;
    private final UUID uuid;
    private final class_3218 world;
    private final int permissionLevel;
    private final boolean creative;

    public class_3222(String name, String dimension, int permissionLevel, boolean creative) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.world = new class_3218(dimension);
        this.permissionLevel = permissionLevel;
        this.creative = creative;
    }

    /** UUID as a string. */
    public String method_5845() {
        return uuid.toString();
    }

    /** Name. */
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** Is in creative mode. */
    public boolean method_7337() {
        return creative;
    }

    /** Sends a chat message to this player: printed marked with the player's name. */
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println("[" + name + "] " + message.getString());
    }

    /** The player's world. */
    public class_3218 method_51469() {
        return world;
    }

    /** The player's own command source. */
    public class_2168 method_5671() {
        return new class_2168(permissionLevel, this);
    }
}
