package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.story.api.NpcDefinition;
import de.seltavel.wover.story.impl.NpcWaypoints;
import de.seltavel.wover.story.impl.client.model.NpcModels;
import de.seltavel.wover.story.impl.net.NpcHeadsPayload;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.waypoints.WaypointStyleAsset;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

/**
 * The faces of the NPCs, drawn as waypoint icons and beside other NPC UI.
 * <p>
 * The server sends which texture and face region belongs to each NPC (see {@link #receive});
 * this turns that received description into something drawable (see {@link #resolve}).
 */
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientNpcHeads {

    /** The size of a drawn face. */
    public static final int FACE = 8;

    /**
     * Opaque frame colour. It fills one pixel around the face, so a framed icon covers FACE + 2 =
     * 10 pixels square.
     */
    private static final int FRAME_COLOR = 0xFF1B1710;

    private record Head(Identifier texture, NpcDefinition.Face face, int textureWidth, int textureHeight) {
    }

    /**
     * Both maps hold the same resolved heads and are always rebuilt together, keyed once by
     * waypoint style and once by NPC id.
     */
    private static final Map<ResourceKey<WaypointStyleAsset>, Head> BY_STYLE = new HashMap<>();
    private static final Map<Identifier, Head> BY_NPC = new HashMap<>();

    /** What the server last sent, kept so it can be resolved again. */
    private static final Map<ResourceKey<WaypointStyleAsset>, NpcHeadsPayload.Head> RECEIVED = new HashMap<>();

    private ClientNpcHeads() {
    }

    /**
     * Stores what the server sent and resolves the heads from it (see [#resolve]).
     */
    public static void receive(NpcHeadsPayload payload) {
        // Cleared first, so NPCs missing from the latest payload lose their faces. If two heads
        // map to the same style, the later one wins.
        RECEIVED.clear();
        for (var head : payload.heads()) RECEIVED.put(NpcWaypoints.styleOf(head.npc()), head);
        resolve();
    }

    /**
     * Turns what the server sent into something drawable, with the texture size taken from
     * each head's model.
     */
    public static void resolve() {
        // Everything derived is dropped before rebuilding, so nothing from an earlier resolve
        // survives. Only RECEIVED is kept as the source.
        NpcFaceIcons.clear();
        BY_STYLE.clear();
        BY_NPC.clear();

        RECEIVED.forEach((style, head) -> {
            // The first element is the texture width and the second its height. The blit needs
            // these to place the u/v region correctly.
            int[] size = NpcModels.textureSize(head.model());

            var resolved = new Head(head.texture(), head.face(), size[0], size[1]);
            BY_STYLE.put(style, resolved);
            BY_NPC.put(head.npc(), resolved);
        });
    }

    /**
     * Unlike resolve, this also forgets RECEIVED. A later resolve then yields no heads until the
     * server sends again.
     */
    public static void clear() {
        NpcFaceIcons.clear();
        RECEIVED.clear();
        BY_STYLE.clear();
        BY_NPC.clear();
    }

    /// Draws the face of an NPC at the given position, looking it up by its id rather than
    /// by whichever waypoint style it resolved to.
    ///
    /// @return `false` when the npc has no face to draw
    public static boolean drawFace(GuiGraphicsExtractor graphics, Identifier npc, int x, int y) {
        Head head = BY_NPC.get(npc);
        if (head == null) return false;

        drawFace(graphics, head, x, y);
        return true;
    }

    /// Draws the head icon for a waypoint at the given position — a frame around the face
    /// of the model the character was rendered with.
    ///
    /// @return `false` when there is no icon to draw
    public static boolean draw(GuiGraphicsExtractor graphics, @Nullable ResourceKey<WaypointStyleAsset> style, int x, int y) {
        Head head = style == null ? null : BY_STYLE.get(style);
        if (head == null) return false;

        // Filled before the face, so the face covers the middle and only the one-pixel border
        // stays visible.
        graphics.fill(x - 1, y - 1, x + FACE + 1, y + FACE + 1, FRAME_COLOR);
        drawFace(graphics, head, x, y);
        return true;
    }

    /** Draws the face itself, with the layer painted over it where there is one. */
    private static void drawFace(GuiGraphicsExtractor graphics, Head head, int x, int y) {
        // A prepared face icon, where there is one, is drawn instead of the texture region
        if (NpcFaceIcons.draw(graphics, head.face().icon(), x, y, FACE, 0xFFFFFFFF)) return;

        // The base region is drawn first, and the overlay from the same texture then paints over
        // it at the same size.
        drawFace(graphics, head, x, y, head.face().u(), head.face().v());
        head.face().overlay().ifPresent(overlay ->
                drawFace(graphics, head, x, y, overlay.u(), overlay.v())
        );
    }

    private static void drawFace(GuiGraphicsExtractor graphics, Head head, int x, int y, int u, int v) {
        // The w × h region at u, v is scaled into FACE × FACE. For example, a 16 × 16 region is
        // drawn at half size.
        graphics.blit(RenderPipelines.GUI_TEXTURED,
                head.texture(),
                x, y,
                u, v,
                FACE, FACE,
                head.face().w(), head.face().h(),
                head.textureWidth(), head.textureHeight()
        );
    }
}
