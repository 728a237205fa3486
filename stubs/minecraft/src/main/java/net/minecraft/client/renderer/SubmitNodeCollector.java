// Stand-in for Minecraft (not served from Maven Central): what a level frame collects to draw; nothing is drawn here.
package net.minecraft.client.renderer;

public class SubmitNodeCollector {
}
