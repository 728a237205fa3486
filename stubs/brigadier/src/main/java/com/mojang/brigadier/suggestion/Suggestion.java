// Stand-in for Brigadier (not served from Maven Central): one completion: the text that replaces the given range of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text) {
}
