// Stand-in for Minecraft (not served from Maven Central): a named action bound to a key, counting the presses not yet consumed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.type = type;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    public boolean isUnbound() {
        return key == InputConstants.UNKNOWN;
    }

    /** One press of the bound key. */
    public void click() {
        clickCount++;
    }

    /** Takes one press, if any is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return type == InputConstants.Type.KEYBOARD && !isUnbound() && event.key() == key;
    }

    /** The bound key's name: the key's translation key ("key.keyboard.<code>" here, the stand-in has no key names). */
    public Component getTranslatedKeyMessage() {
        return Component.translatable("key.keyboard." + key);
    }

    /** A group of key mappings in the controls list. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
