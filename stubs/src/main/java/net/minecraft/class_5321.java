// Stand-in for the game's registry key (intermediary class_5321).
package net.minecraft;

public class class_5321 {
    private final class_2960 value;

    public class_5321(class_2960 value) {
        this.value = value;
    }

    /** The key's identifier. */
    public class_2960 method_29177() {
        return value;
    }
}
