// Stand-in for Brigadier (not served from Maven Central): a text shown to the user, such as an error message.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
