// Stand-in for the game's server command source (intermediary class_2168): the console, or a player.
package net.minecraft;

public class class_2168 implements class_2172 {
    private final int permissionLevel;
    private final class_3222 player;

    public class_2168(int permissionLevel, class_3222 player) {
        this.permissionLevel = permissionLevel;
        this.player = player;
    }

    /** Has at least this permission level. */
    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    /** Sends feedback to this source: printed, a player's marked with the player's name. */
    public void method_45068(class_2561 message) {
        if (player != null) player.method_7353(message, false);
        else System.out.println(message.getString());
    }

    /** The player behind this source, or null. */
    public class_3222 method_44023() {
        return player;
    }
}
