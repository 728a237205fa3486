package de.seltavel.wover.story.api;

import de.seltavel.wover.story.impl.StoryTargets;
import de.seltavel.wover.story.impl.home.HomeReports;
import de.seltavel.wover.story.impl.home.HomeRooms;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Text tags for story lines, and their resolution for the player who reads them.
 *
 * <ul>
 *   <li><b>Wording</b> — {@link #homeReport}, {@link #direction}, {@link #distance},
 *       {@link #blocks}, {@link #playerName}, {@link #npcName} and {@link #npcTitle}
 *       place a tag into a line.
 *   <li><b>Rendering</b> — {@link #resolve}/{@link #hasArguments} replace those
 *       tags with real text for the reader, worked out from <em>their</em> position.
 * </ul>
 */
public final class StoryTexts {

    // Translation keys sitting inside a line – resolved into readable text for
    // the reader at render time (see resolve).
    public static final String DIRECTION = "wover:direction";
    public static final String DISTANCE = "wover:distance";
    public static final String BLOCKS = "wover:blocks";

    /** Default rounding step for {@link #blocks} (blocks). */
    public static final int BLOCKS_STEP = 100;
    /** Key of the rounded blocks figure. */
    public static final String BLOCKS_TEXT = "wover.story.distance.blocks";

    // In-line tags resolved at delivery time: whose it is, and which NPC is speaking.
    public static final String PLAYER_NAME = "wover:player_name";
    public static final String NPC_NAME = "wover:npc_name";
    public static final String NPC_TITLE = "wover:npc_title";
    /** Shown when the player of a {@code player_name} tag could not be found (by name or UUID), or there is no reader. */
    public static final String PLAYER_UNKNOWN = "wover.story.player_name.unknown";
    /** Shown when the NPC of an {@code npc_name} tag could not be found. */
    public static final String NPC_UNKNOWN = "wover.story.npc_name.unknown";
    /** Tag for an NPC's home report. */
    public static final String HOME_REPORT = "wover:home_report";

    public static final String DIRECTION_UNKNOWN = "wover.story.direction.unknown";
    public static final String DIRECTION_HERE = "wover.story.direction.here";
    public static final String DISTANCE_UNKNOWN = "wover.story.distance.unknown";

    private StoryTexts() {
    }

    // ---------------------------------------------------------- wording (author)

    /** A tag that resolves to the home report of the given NPC. */
    public static Component homeReport(NpcKey npc) {
        // The argument is the bare identifier string, with no "npc " prefix, because the
        // home-report resolver parses it directly as an identifier.
        return Component.translatable(HOME_REPORT, npc.key().identifier().toString());
    }

    /** A tag that resolves to the reader's name. */
    public static Component playerName() {
        return Component.translatable(PLAYER_NAME);
    }

    /** A tag that resolves to the speaking NPC's name. */
    public static Component npcName() {
        return Component.translatable(NPC_NAME);
    }

    /** A tag that resolves to the given NPC's name. */
    public static Component npcName(NpcKey npc) {
        // The "npc " prefix is stripped again by characterOf when the tag is resolved.
        return Component.translatable(NPC_NAME, "npc " + npc.key().identifier());
    }

    /** The speaking NPC's translatable title — empty when the pack gave the NPC none. */
    public static Component npcTitle() {
        return Component.translatable(NPC_TITLE);
    }

    /** An NPC's title — empty when the pack gave the NPC none. */
    public static Component npcTitle(NpcKey npc) {
        return Component.translatable(NPC_TITLE, "npc " + npc.key().identifier());
    }

    /** The compass direction toward this target, e.g. {@code north}. */
    public static Component direction(StoryTarget target) {
        // The target travels as its compact string so the tag survives serialization, and it is
        // parsed again at delivery.
        return Component.translatable(DIRECTION, target.toCompact());
    }

    /**
     * The spoken range to the target as a {@link DistanceBand} word, or an
     * unknown-distance text when no position is known or it is in another level.
     */
    public static Component distance(StoryTarget target) {
        return Component.translatable(DISTANCE, target.toCompact());
    }

    /**
     * The distance to the target as a rounded blocks figure.
     *
     * @param target the place to measure to
     * @param step   the rounding step (see {@link #roundBlocks})
     */
    public static Component blocks(StoryTarget target, int step) {
        // The step travels as a string. At delivery a non-numeric step falls back to BLOCKS_STEP.
        return Component.translatable(BLOCKS, target.toCompact(), Integer.toString(step));
    }

    /**
     * Round a real distance to a spoken figure: the nearest [step], never less
     * than one step.
     */
    public static int roundBlocks(double meters, int step) {
        // A zero or negative step is raised to 1, so the division below never divides by zero.
        int s = Math.max(1, step);
        // The result is never below one step. With step 100, 237 gives round(2.37) * 100 = 200,
        // and 30 gives round(0.3) * 100 = 0, which is raised to 100.
        return Math.max(s, (int) Math.round(meters / s) * s);
    }

    /**
     * The translation key for the compass direction from the given position
     * toward the target.
     *
     * @param target the target, empty when unlocatable
     * @param sameLevel whether the target is in the same level
     * @param x player x
     * @param z player z
     */
    public static String directionKey(Optional<GlobalPos> target, boolean sameLevel, double x, double z) {
        // A missing target and a target in another level give the same unknown key.
        if (target.isEmpty() || !sameLevel) return DIRECTION_UNKNOWN;
        // The +.5 measures to the centre of the target block, not to its corner.
        double dx = target.get().pos().getX() + .5 - x;
        double dz = target.get().pos().getZ() + .5 - z;
        // Standing on the target: no compass point fits.
        if (dx * dx + dz * dz < HERE_BLOCKS * HERE_BLOCKS) return DIRECTION_HERE;
        // When CompassPoint gives no point, the key falls back to "here" rather than to unknown.
        return CompassPoint.of(dx, dz).map(CompassPoint::translationKey).orElse(DIRECTION_HERE);
    }

    /** The translation key for the distance band toward the target; see {@link #directionKey}. */
    public static String distanceKey(Optional<GlobalPos> target, boolean sameLevel, double x, double z) {
        // This method has no "here" radius, so even a distance of zero goes through DistanceBand.
        if (target.isEmpty() || !sameLevel) return DISTANCE_UNKNOWN;
        double dx = target.get().pos().getX() + .5 - x;
        double dz = target.get().pos().getZ() + .5 - z;
        return DistanceBand.of(Math.sqrt(dx * dx + dz * dz)).translationKey();
    }

    /** Within this horizontal distance the target counts as here. */
    public static final double HERE_BLOCKS = 2;

    /**
     * Whether a line carries any of the wover "resolve at delivery" hooks
     * (a {@link #blocks}/{@link #direction}/{@link #distance}/{@link #homeReport},
     * or any of the {@code player_name}/{@code npc_name}/{@code npc_title} tags)
     * at <em>any</em> depth — including inside another translatable's args and
     * inside siblings.
     *
     * @param text the line to inspect
     * @return whether {@link StoryTexts#resolve} will actually change this line
     *         (false ⇒ it can skip the clone and send the line as-is)
     */
    public static boolean hasArguments(Component text) {
        // This walk must reach every place that resolveDeep rewrites, which means tag keys,
        // translatable arguments and siblings. If the two differ, a tag can be sent unresolved.
        if (text.getContents() instanceof TranslatableContents c) {
            if (isArgument(c.getKey())) return true;
            for (Object arg : c.getArgs()) {
                // Only Component arguments are searched. Plain string or number arguments cannot
                // hold a tag.
                if (arg instanceof Component sub && hasArguments(sub)) return true;
            }
        }
        for (Component sibling : text.getSiblings()) {
            if (hasArguments(sibling)) return true;
        }
        return false;
    }

    private static boolean isArgument(String key) {
        // Every key listed here is routed to word(). Keys that word() does not handle go to
        // Context.located, where any key other than HOME_REPORT, BLOCKS and DIRECTION is treated
        // as a distance. A new key must therefore be handled there as well.
        return DIRECTION.equals(key) || DISTANCE.equals(key) || BLOCKS.equals(key)
                || HOME_REPORT.equals(key) || PLAYER_NAME.equals(key)
                || NPC_NAME.equals(key) || NPC_TITLE.equals(key);
    }

    // --------------------------------------------------------------- rendering
    //
    // The matching rules live in one place (#resolveDeep); what varies is only
    // how the host answers for the viewer.

    /**
     * What the host knows for the viewer of a line – the contexts only answer
     * differently.
     */
    public interface Context {
        /** The reader's name. */
        Optional<Component> viewerName();

        /** The NPC whose dialogue this is. */
        Optional<Identifier> self();

        /** The NPC's name. */
        Optional<Component> npcName(Identifier npc);

        /** The NPC's title. */
        Optional<Component> npcTitle(Identifier npc);

        /** A player's name, looked up by UUID or name. */
        Optional<Component> playerName(String ref);

        /**
         * The remaining argument kinds ({@link #DISTANCE}, {@link #DIRECTION},
         * {@link #BLOCKS}, {@link #HOME_REPORT}).
         */
        Component located(TranslatableContents argument);
    }

    /** A context answering from the server and the viewer's live position. */
    public static Context serverContext(MinecraftServer server, @Nullable ServerPlayer viewer, Optional<Identifier> self) {
        return new ServerContext(server, viewer, self);
    }

    /** Resolve one line for its reader, as seen from their position. */
    public static Component resolve(Component text, ServerPlayer player) {
        return resolve(text, player, Optional.empty());
    }

    /**
     * Like {@link #resolve(Component, ServerPlayer)}, with the given NPC as the
     * speaker for bare {@code npc_name}/{@code npc_title} tags.
     */
    public static Component resolve(Component text, ServerPlayer player, Optional<Identifier> self) {
        // When there are no tags, the original instance is returned unchanged, with no copy made.
        if (!hasArguments(text)) return text;
        return resolveDeep(text, serverContext(player.level().getServer(), player, self));
    }

    /** Resolve several lines for the reader. */
    public static List<Component> resolve(List<Component> texts, ServerPlayer player) {
        return resolve(texts, player, Optional.empty());
    }

    /** Like {@link #resolve(List, ServerPlayer)}, as spoken by the given scope. */
    public static List<Component> resolve(List<Component> texts, ServerPlayer player, Optional<Identifier> self) {
        // The output keeps the size and order of the input. Lines without tags are passed through
        // as the same instances.
        List<Component> out = new ArrayList<>(texts.size());
        for (Component text : texts) out.add(resolve(text, player, self));
        return out;
    }

    /**
     * The host-neutral rendering: the host supplies a {@link Context} instead of
     * a player.
     */
    public static Component resolve(Component text, Context context) {
        if (!hasArguments(text)) return text;
        return resolveDeep(text, context);
    }

    /**
     * This builds a new tree and never mutates the input. The same authored line can therefore be
     * resolved again for another reader.
     */
    private static MutableComponent resolveDeep(Component text, Context ctx) {
        MutableComponent out;
        if (text.getContents() instanceof TranslatableContents c) {
            if (isArgument(c.getKey())) {
                out = word(c, ctx);
            } else {
                // A plain translatable keeps its shell (key + fallback); its
                // children are resolved individually.
                Object[] args = c.getArgs().clone();
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof Component sub) args[i] = resolveDeep(sub, ctx);
                }
                out = MutableComponent.create(new TranslatableContents(c.getKey(), c.getFallback(), args));
            }
        } else {
            // Other contents are kept as they are.
            out = MutableComponent.create(text.getContents());
        }
        // The tag's own style is placed on the resolved word, so the formatting the author put on
        // the tag still applies.
        out.setStyle(text.getStyle());
        // Siblings are resolved and appended after the contents, which keeps their order.
        for (Component sibling : text.getSiblings()) out.append(resolveDeep(sibling, ctx));
        return out;
    }

    /** The first argument as text, or null when there is none. */
    private static @Nullable String firstArgument(TranslatableContents argument) {
        Object first = argument.getArgs().length > 0 ? argument.getArgs()[0] : null;
        // A Component argument contributes only its plain text, and any style on it is dropped.
        return first instanceof Component c ? c.getString() : first == null ? null : first.toString();
    }

    /** An NPC identifier, optionally written as {@code "npc <identifier>"}. */
    private static Optional<Identifier> characterOf(@Nullable String text) {
        if (text == null) return Optional.empty();
        String t = text.trim();
        // This accepts both "npc <id>" as written by npcName(NpcKey) and a bare identifier.
        if (t.startsWith("npc ")) t = t.substring(4).trim();
        // Identifier.tryParse yields null for text that is not a valid identifier, and that
        // becomes empty here.
        return Optional.ofNullable(Identifier.tryParse(t));
    }

    /**
     * One word of the line, the viewer's: the name they are called, an NPC's
     * name, or where to look for something.
     */
    private static MutableComponent word(TranslatableContents argument, Context ctx) {
        String key = argument.getKey();
        String first = firstArgument(argument);

        if (PLAYER_NAME.equals(key)) {
            if (first == null) {
                // A bare player_name tag means the reader. The copy gives a fresh component that
                // resolveDeep can restyle and append to without touching the one the context
                // returned.
                return ctx.viewerName().map(StoryTexts::copy)
                        .orElseGet(() -> Component.translatable(PLAYER_UNKNOWN));
            }
            String ref = first.trim();
            // A "player " prefix is optional. What remains is tried first as a UUID and then as a
            // name.
            if (ref.startsWith("player ")) ref = ref.substring(7).trim();
            return ctx.playerName(ref).map(StoryTexts::copy)
                    .orElseGet(() -> Component.translatable(PLAYER_UNKNOWN));
        }
        if (NPC_NAME.equals(key)) {
            // Bare, an NPC speaks their own name; spelled out, another NPC by identifier.
            java.util.Optional<Identifier> npc = first == null ? ctx.self() : characterOf(first);
            return npc.flatMap(ctx::npcName).map(StoryTexts::copy)
                    .orElseGet(() -> Component.translatable(NPC_UNKNOWN));
        }
        if (NPC_TITLE.equals(key)) {
            java.util.Optional<Identifier> npc = first == null ? ctx.self() : characterOf(first);
            // Unlike a name, a missing title renders as empty text rather than as an unknown
            // marker.
            return npc.flatMap(ctx::npcTitle).map(StoryTexts::copy).orElseGet(Component::empty);
        }
        // Everything that is not a name tag is left to the context. The copy keeps the returned
        // component apart from the restyling done by the caller.
        return ctx.located(argument).copy();
    }

    private static MutableComponent copy(Component component) {
        return component.copy();
    }

    /**
     * The server's answers: the viewer from its live position, NPC and player
     * names from the registry and the player list.
     */
    private static final class ServerContext implements Context {
        private final MinecraftServer server;
        private final @Nullable ServerPlayer viewer;
        private final Optional<Identifier> self;

        private ServerContext(MinecraftServer server, @Nullable ServerPlayer viewer, Optional<Identifier> self) {
            this.server = server;
            this.viewer = viewer;
            this.self = self;
        }

        @Override
        public Optional<Component> viewerName() {
            // With no viewer this is empty, so a bare player_name renders as PLAYER_UNKNOWN.
            return Optional.ofNullable(viewer).map(p -> Component.literal(p.getPlainTextName()));
        }

        @Override
        public Optional<Identifier> self() {
            return self;
        }

        private Optional<NpcDefinition> definition(Identifier npc) {
            // lookupOrThrow throws if the server has no NPC registry. An unregistered identifier
            // only yields empty.
            return server.registryAccess().lookupOrThrow(NpcRegistry.NPC_REGISTRY)
                    .getOptional(ResourceKey.create(NpcRegistry.NPC_REGISTRY, npc));
        }

        @Override
        public Optional<Component> npcName(Identifier npc) {
            // The name is produced only for registered NPCs, so an unknown identifier renders as
            // NPC_UNKNOWN instead of a made-up name.
            return definition(npc).map(d -> NpcKeys.npc(npc).name());
        }

        @Override
        public Optional<Component> npcTitle(Identifier npc) {
            // The stored title is used as a translation key.
            return definition(npc).flatMap(NpcDefinition::title).map(Component::translatable);
        }

        @Override
        public Optional<Component> playerName(String ref) {
            ServerPlayer player = null;
            try {
                // UUID.fromString throws IllegalArgumentException for text that is not a UUID. A
                // valid UUID that belongs to no online player also reaches the name lookup below.
                player = server.getPlayerList().getPlayer(UUID.fromString(ref));
            } catch (IllegalArgumentException ignored) {
                // not a uuid – a name, then
            }
            if (player == null) player = server.getPlayerList().getPlayerByName(ref);
            return Optional.ofNullable(player).map(p -> Component.literal(p.getPlainTextName()));
        }

        private Component blocksText(TranslatableContents argument) {
            // Without a viewer there is no position to measure from.
            if (viewer == null) return Component.translatable(DISTANCE_UNKNOWN);
            // Only a target in the viewer's level has a distance.
            Optional<GlobalPos> where = StoryTarget.parse(firstArgument(argument))
                    .flatMap(target -> StoryTargets.locate(viewer.level(), viewer.blockPosition(), target))
                    .filter(w -> w.dimension().equals(viewer.level().dimension()));
            if (where.isEmpty()) return Component.translatable(DISTANCE_UNKNOWN);
            // Same arguments as author-side `blocks(...)`: an optional step.
            int step = BLOCKS_STEP;
            if (argument.getArgs().length > 1) {
                try {
                    Object second = argument.getArgs()[1];
                    // Both Component and plain arguments are accepted. Surrounding spaces are
                    // trimmed before parsing.
                    step = Integer.parseInt((second instanceof Component c ? c.getString() : String.valueOf(second)).trim());
                } catch (NumberFormatException ignored) {
                    // keep the default step
                }
            }
            // The distance is horizontal only, measured to the centre of the block. It matches
            // directionKey and distanceKey.
            double dx = where.get().pos().getX() + .5 - viewer.getX();
            double dz = where.get().pos().getZ() + .5 - viewer.getZ();
            return Component.translatable(BLOCKS_TEXT,
                    StoryTexts.roundBlocks(Math.sqrt(dx * dx + dz * dz), step));
        }

        @Override
        public Component located(TranslatableContents argument) {
            if (HOME_REPORT.equals(argument.getKey())) {
                // A home report needs a player to check against. Without one it renders as
                // nothing.
                return viewer == null ? Component.empty() : homeReport(argument, viewer);
            }
            if (BLOCKS.equals(argument.getKey())) return blocksText(argument);

            boolean direction = DIRECTION.equals(argument.getKey());
            // From here on, any key that is not DIRECTION is treated as DISTANCE.
            if (viewer == null) {
                return Component.translatable(direction ? DIRECTION_UNKNOWN : DISTANCE_UNKNOWN);
            }
            Optional<GlobalPos> where = StoryTarget.parse(firstArgument(argument))
                    .flatMap(target -> StoryTargets.locate(viewer.level(), viewer.blockPosition(), target));
            // Direction and distance only make sense within the viewer's level.
            boolean inLevel = where
                    .filter(w -> w.dimension().equals(viewer.level().dimension()))
                    .isPresent();
            String key = direction
                    ? StoryTexts.directionKey(where, inLevel, viewer.getX(), viewer.getZ())
                    : StoryTexts.distanceKey(where, inLevel, viewer.getX(), viewer.getZ());
            return Component.translatable(key);
        }
    }

    /** Resolves a home report tag for the given player. */
    private static MutableComponent homeReport(TranslatableContents argument, ServerPlayer player) {
        // A missing or unparseable identifier gives empty text, not an unknown marker.
        String text = firstArgument(argument);
        Identifier npc = text == null ? null : Identifier.tryParse(text);
        if (npc == null) return Component.empty();
        HomeCheck check = HomeRooms.check(player.level().getServer(), npc, Optional.empty());
        return HomeReports.text(npc, check);
    }
}
