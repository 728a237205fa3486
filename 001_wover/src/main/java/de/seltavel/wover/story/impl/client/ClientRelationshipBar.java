package de.seltavel.wover.story.impl.client;

import de.seltavel.wover.story.api.RelationshipStage;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.impl.net.RelationshipBarPayload;
import de.seltavel.wover.story.impl.net.RelationshipBarRequestPayload;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

///
/// The relationship to the NPC being looked at, shown as a bar with the stages on it for as
/// long as the player sneaks and looks at a story NPC.
///
/// The value is requested from the server whenever the looked-at NPC changes.
///
@Environment(EnvType.CLIENT)
@ApiStatus.Internal
public final class ClientRelationshipBar {

	static final int WIDTH = 120;
	static final int HEIGHT = 5;
	static final int ICON = 4;
	private static final int ICON_SOURCE = 8;
	private static final int POINTER_OVERSHOOT = 2;
	private static final int POINTER_WIDTH = 3;

	private static final int OFFSET_Y = 16;
	private static final int PADDING = 4;

	private static final float TEXT_SCALE = 0.75f;

	/** How many ticks the bar stays after the look has left the NPC. */
	private static final int LINGER_TICKS = 5;

	private static final int COLOR_PANEL = 0xB0100D09;
	private static final int COLOR_BAR = 0xFF1C1812;
	private static final int COLOR_LINE = 0xFF6A634F;
	private static final int COLOR_FRAME = 0xFFE8E2D0;

	private static final int COLOR_NAME = 0xFFB5AF9D;

	/**
	 * The NPC the bar is for. It stays set while the look lingers, so coming back to it sends no
	 * new request.
	 */
	private static @Nullable Identifier target = null;
	/**
	 * Null until the server answers for the current target, and the bar is hidden while it is
	 * null.
	 */
	private static @Nullable Integer value = null;
	private static int lost = 0;

	private ClientRelationshipBar() {
	}

	public static void clear() {
		target = null;
		value = null;
		lost = 0;
	}

	public static void tick(Minecraft minecraft) {
		var player = minecraft.player;
		// Opening a screen, stopping sneaking or having no player or level hides the bar at once,
		// without lingering.
		if (player == null || minecraft.level == null || minecraft.gui.screen() != null || !player.isShiftKeyDown()) {
			clear();
			return;
		}

		var looked = lookedAt(minecraft, player);
		if (looked == null) {
			// Keep the bar for a few ticks when the look slips off the NPC
			if (++lost > LINGER_TICKS) clear();
			return;
		}
		lost = 0;

		if (looked.equals(target)) return;

		target = looked;
		// Reset so the previous NPC's value is never shown for the new one.
		value = null;
		request(looked);
	}

	/** Asks the server for the value, when it accepts the request. */
	private static void request(Identifier npc) {
		// A server without this channel gets no request, so the bar never appears there.
		if (ClientPlayNetworking.canSend(RelationshipBarRequestPayload.TYPE)) {
			ClientPlayNetworking.send(new RelationshipBarRequestPayload(npc));
		}
	}

	public static void receive(RelationshipBarPayload payload) {
		// Answers for an NPC no longer targeted are ignored. An empty value keeps the bar hidden.
		if (payload.npc().equals(target)) value = payload.value().orElse(null);
	}

	/** A change to the relationship of the NPC being looked at moves the bar. */
	public static void changed(Identifier npc, int value) {
		if (!npc.equals(target)) return;
		// A change is only applied once a value has arrived. Otherwise the full value is requested
		// instead.
		if (ClientRelationshipBar.value != null) {
			ClientRelationshipBar.value = value;
		} else {
			// No value yet: ask for it
			request(npc);
		}
	}

	private static @Nullable Identifier lookedAt(Minecraft minecraft, Player player) {
		var from = player.getEyePosition();
		var to = from.add(player.getViewVector(1f).scale(8d));

		// Nobody behind a wall can be the one you mean
		var blockHit = minecraft.level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// The limit is a squared distance. 64 matches the 8-block reach when no block is hit.
		double limit = blockHit.getType() == HitResult.Type.MISS ? 64d : from.distanceToSqr(blockHit.getLocation());

		// The box is swept along the view and grown by one block, so NPCs near the ray are
		// considered.
		var box = player.getBoundingBox().expandTowards(to.subtract(from)).inflate(1d);
		var hit = ProjectileUtil.getEntityHitResult(player, from, to, box, e -> e instanceof StoryNpc && !e.isSpectator(), limit);
		if (hit == null) return null;

		// An NPC without a character id counts as nothing looked at.
		return hit.getEntity() instanceof StoryNpc npc ? npc.characterId().orElse(null) : null;
	}

	public static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		// The fields are read once, so the null check and the drawing use the same values.
		Identifier npc = target;
		Integer current = value;
		if (npc == null || current == null) return;

		var minecraft = Minecraft.getInstance();
		if (minecraft.gui.hud.isHidden() || minecraft.gui.screen() != null) return;

		var font = minecraft.font;
		var stage = RelationshipStage.of(current);
		String name = Component.translatable("npc." + npc.getNamespace() + "." + npc.getPath().replace('/', '.')).getString();
		String stageName = Component.translatable(stage.translationKey()).getString();

		// The text is drawn scaled down, so its width shrinks with it
		int text = Math.round((font.width(name) + font.width("  ") + font.width(stageName)) * TEXT_SCALE);
		int iconAndGap = ClientNpcHeads.FACE + 3;
		// For example, 150 text pixels give 8 + 3 + 150 = 161, which exceeds 120, so the panel is
		// 169 wide.
		int width = Math.max(WIDTH, iconAndGap + text) + PADDING * 2;
		int iconRow = ICON + 1;
		int barOffset = iconRow + POINTER_OVERSHOOT;
		int textOffset = barOffset + HEIGHT + POINTER_OVERSHOOT + 3;
		// With the current sizes the icon row takes 5, the bar starts at 7, the text at 17, and
		// the panel is 33 high.
		int height = PADDING + textOffset + ClientNpcHeads.FACE + PADDING;

		int left = (graphics.guiWidth() - width) / 2;
		int top = graphics.guiHeight() / 2 + OFFSET_Y;

		graphics.fill(left, top, left + width, top + height, COLOR_PANEL);

		int barLeft = left + (width - WIDTH) / 2;
		int barTop = top + PADDING + barOffset;
		graphics.fill(barLeft - 1, barTop - 1, barLeft + WIDTH + 1, barTop + HEIGHT + 1, COLOR_FRAME);
		graphics.fill(barLeft, barTop, barLeft + WIDTH, barTop + HEIGHT, COLOR_BAR);

		for (var other : RelationshipStage.values()) {
			if (other == RelationshipStage.ABYSMAL) continue;
			int tick = barLeft + RelationshipBarMath.lowerBorder(other, WIDTH);
			graphics.fill(tick, barTop, tick + 1, barTop + HEIGHT, COLOR_LINE);
		}

		// The icon of each marked stage, where that stage starts, kept inside the bar
		for (var other : RelationshipBarMath.markers()) {
			// markers() is expected to return only stages that have an icon. Any other stage
			// throws here.
			var symbol = other.icon().orElseThrow();

			int start = barLeft + RelationshipBarMath.stageStart(other, WIDTH);
			// The icon sits 2 pixels left of the stage start, clamped so its 4 pixels stay within
			// the bar.
			int x = Math.max(barLeft, Math.min(barLeft + WIDTH - ICON, start - POINTER_OVERSHOOT));
			graphics.blit(RenderPipelines.GUI_TEXTURED,
					symbol.texture(),
					x, top + PADDING,
					0f, 0f,
					ICON, ICON,
					ICON_SOURCE, ICON_SOURCE,
					ICON_SOURCE, ICON_SOURCE);
		}

		// Shifted left by one so the 3-pixel pointer is centred on the value. It is outlined and
		// reaches 2 pixels beyond the bar.
		int pointer = barLeft + RelationshipBarMath.x(current, WIDTH) - 1;
		graphics.fill(pointer - 1, barTop - POINTER_OVERSHOOT - 1,
				pointer + POINTER_WIDTH + 1, barTop + HEIGHT + POINTER_OVERSHOOT + 1, COLOR_BAR);
		graphics.fill(pointer, barTop - POINTER_OVERSHOOT,
				pointer + POINTER_WIDTH, barTop + HEIGHT + POINTER_OVERSHOOT, COLOR_FRAME);

		// The face, when there is one, with the text beside it, centred as a row
		int textTop = top + PADDING + textOffset;
		int margin = left + (width - (iconAndGap + text)) / 2;

		boolean drawn = ClientNpcHeads.drawFace(graphics, npc, margin, textTop);
		int textLeft = margin + (drawn ? iconAndGap : 0);

		// Warm above 20, reddish below -20, neutral in between
		int color = 0xFF000000 | (current > 20 ? 0xE8E2D0
				: current < -20 ? 0xD06A5A
				: 0xB5AF9D);

		// Drawn scaled down, nudged to sit level with the face
		graphics.pose().pushMatrix();
		graphics.pose().translate(textLeft, textTop + 1.5f);
		graphics.pose().scale(TEXT_SCALE, TEXT_SCALE);
		graphics.text(font, name, 0, 0, COLOR_NAME, false);
		// Measured in unscaled font units, since the scale already applies. The "  " gap matches
		// the width calculation.
		graphics.text(font, stageName, font.width(name + "  "), 0, color, false);
		graphics.pose().popMatrix();
	}
}
