// Stand-in for the game's direction (intermediary class_2350).
package net.minecraft;

public enum class_2350 {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
