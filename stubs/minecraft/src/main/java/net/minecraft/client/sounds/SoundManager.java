// Stand-in for Minecraft (not served from Maven Central): plays sounds; the stand-in has no audio and keeps what was played.
package net.minecraft.client.sounds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public final List<SimpleSoundInstance> played = new CopyOnWriteArrayList<>();

    public void play(SimpleSoundInstance sound) {
        played.add(sound);
    }
}
