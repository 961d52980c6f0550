// Stand-in for the game's identifier (intermediary class_2960), such as minecraft:the_nether.
package net.minecraft;

public class class_2960 {
    private final String id;

    public class_2960(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
