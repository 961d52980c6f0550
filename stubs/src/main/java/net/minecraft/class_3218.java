// Stand-in for the game's server world (intermediary class_3218): only its dimension key.
package net.minecraft;

public class class_3218 {
    private final class_5321 key;

    public class_3218(String dimension) {
        this.key = new class_5321(new class_2960(dimension));
    }

    /** The world's registry key. */
    public class_5321 method_27983() {
        return key;
    }
}
