// Stand-in for the game's chat text (intermediary class_2561): plain text only.
package net.minecraft;

import com.mojang.brigadier.Message;

public interface class_2561 extends Message {
    /** Literal text. */
    static class_2561 method_43470(String text) {
        return () -> text;
    }
}
