// Stand-in for Minecraft (not served from Maven Central): a list of nodes to a target.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final boolean reached;
    private int nextNodeIndex;

    /**
     * The target is dropped here; Minecraft's Path keeps it and returns it from getTarget.
     */
    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.reached = reached;
    }

    public boolean canReach() {
        return reached;
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public Node getEndNode() {
        return nodes.isEmpty() ? null : nodes.getLast();
    }

    public void advance() {
        nextNodeIndex++;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public Node getNextNode() {
        return nodes.get(nextNodeIndex);
    }
}
