// Stand-in for Minecraft (not served from Maven Central): the profiler that reload steps report to; the stand-in records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
