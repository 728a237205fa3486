// Stand-in for Brigadier (not served from Maven Central): the completions offered for one range of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.List;

public record Suggestions(StringRange range, List<Suggestion> list) {
}
