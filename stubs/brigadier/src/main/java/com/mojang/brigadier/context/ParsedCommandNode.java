// Stand-in for Brigadier (not served from Maven Central): one node that the parse went through, with the input it read.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public class ParsedCommandNode<S> {
    private final CommandNode<S> node;

    public ParsedCommandNode(CommandNode<S> node) {
        this.node = node;
    }

    public CommandNode<S> getNode() {
        return node;
    }
}
