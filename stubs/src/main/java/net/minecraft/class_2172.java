// Stand-in for the game's command source interface (intermediary class_2172).
package net.minecraft;

public interface class_2172 {
}
