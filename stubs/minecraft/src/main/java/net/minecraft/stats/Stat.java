// Stand-in for Minecraft (not served from Maven Central): a statistic of one value of a stat type.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
