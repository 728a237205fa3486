// Stand-in for DataFixerUpper (not served from Maven Central): upgrades saved data between versions; the stand-in has no fixes.
package com.mojang.datafixers;

public interface DataFixer {
}
