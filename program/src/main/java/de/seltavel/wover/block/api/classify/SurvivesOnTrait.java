/*
 * Stores what a block can grow on as a vanilla BlockPredicate, which is serialized under the field
 * "predicate" and registered as the runtime trait type "survives_on". With a LevelAccessor the
 * predicate is tested directly. Without one, the trait falls back to a state-only test taken from
 * an Interpretation. That Interpretation is built once by encoding the predicate to JSON with
 * vanilla's codec and walking the JSON tree. The same walk collects the named blocks, tags and
 * predicate types for groundBlocks and usesPredicate. When any part cannot be judged from the
 * ground state, the state-only answer is absent rather than false.
 */
package de.seltavel.wover.block.api.classify;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import de.seltavel.wover.entrypoint.LibWoverSets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate;

/**
 * What a block grows on, stored as a vanilla {@link BlockPredicate} for the ground position.
 */
public final class SurvivesOnTrait extends BlockTrait {
    /**
     * xmap wraps a decoded predicate in a new trait and unwraps it for encoding, so the trait
     * round-trips as exactly its predicate.
     */
    private static final MapCodec<SurvivesOnTrait> CODEC = BlockPredicate.CODEC
            .xmap(SurvivesOnTrait::new, SurvivesOnTrait::predicate)
            .fieldOf("predicate");

    public static final TraitType<SurvivesOnTrait> TYPE = Traits.runtime(LibWoverSets.C, "survives_on", CODEC);

    private final BlockPredicate predicate;
    // Parsed lazily on first use and cached.
    private volatile Interpretation interpretation;

    public SurvivesOnTrait(BlockPredicate predicate) {
        this.predicate = predicate;
    }

    public BlockPredicate predicate() {
        return predicate;
    }

    @Override
    public TraitType<?> type() {
        return TYPE;
    }

    /**
     * Whether the block survives with its ground at {@code groundPos}, asking the vanilla predicate.
     */
    public boolean test(LevelAccessor level, BlockPos groundPos) {
        // Needs a real level, so predicates that look at neighbours or offsets work too.
        return predicate.test(level, groundPos);
    }

    /**
     * Asks the predicate when {@code level} is a {@link LevelAccessor}; otherwise answers from the
     * ground state alone, and false when that is not possible.
     */
    public boolean test(BlockGetter level, BlockPos groundPos, BlockState ground) {
        // With a LevelAccessor the ground state argument is ignored; only a plain BlockGetter
        // falls back to the interpretation.
        return level instanceof LevelAccessor acc ? predicate.test(acc, groundPos) : testState(ground).orElse(false);
    }

    public static boolean survivesOn(Block block, BlockGetter level, BlockPos groundPos, BlockState ground) {
        // A block without the trait counts as not surviving.
        return TYPE.get(block).map(t -> t.test(level, groundPos, ground)).orElse(false);
    }

    /**
     * From the state alone.  Present only when the whole predicate was understood; absent means unknown,
     * not "survives on nothing".
     */
    public static Optional<Boolean> survivesOn(Block block, BlockState ground) {
        // A block without the trait gives an empty Optional, the same as an unknown answer.
        return TYPE.get(block).flatMap(t -> t.testState(ground));
    }

    public Optional<Boolean> testState(BlockState ground) {
        // The interpretation is built on first use, and its test is present only when every part
        // of the predicate was understood.
        return interpretation().test.map(t -> t.test(ground));
    }

    /**
     * The blocks and tag members named anywhere in the predicate, without duplicates.
     */
    public Stream<Block> groundBlocks() {
        // Tags are resolved against the built-in block registry at call time; a tag with no bound
        // set contributes no blocks, and distinct removes a block listed both directly and through
        // a tag.
        Interpretation read = interpretation();
        return Stream.concat(
                read.blocks.stream(),
                read.tags.stream()
                         .flatMap(tag -> BuiltInRegistries.BLOCK.get(tag)
                                                                .stream()
                                                                .flatMap(set -> set.stream().map(Holder::value)))
        ).distinct();
    }

    /**
     * Whether the predicate uses this predicate type at all, however deeply nested.
     */
    public boolean usesPredicate(Identifier type) {
        // Types are stored as strings such as "minecraft:matching_blocks", so the Identifier is
        // compared by its string form.
        return interpretation().types.contains(type.toString());
    }

    /**
     * The field is volatile so a finished Interpretation is seen by other threads. Under
     * concurrent first use it may be built twice, with the last write kept.
     */
    private Interpretation interpretation() {
        Interpretation result = interpretation;
        if (result == null) {
            result = Interpretation.of(predicate);
            interpretation = result;
        }
        return result;
    }

    /**
     * The predicate encoded with vanilla's codec and read back from its JSON: a state-only test when
     * every part is understood, plus the blocks, tags and predicate types it mentions.
     */
    private record Interpretation(
            Optional<Predicate<BlockState>> test,
            List<Block> blocks,
            List<net.minecraft.tags.TagKey<Block>> tags,
            Set<String> types
    ) {
        private static final Interpretation NOTHING = new Interpretation(
                Optional.<Predicate<BlockState>>empty(), List.<Block>of(), List.<net.minecraft.tags.TagKey<Block>>of(), Set.<String>of()
        );

        /**
         * RegistryOps over the built-in registries lets the codec write registry references as
         * ids. If encoding fails, the result has no test and no blocks, tags or types.
         */
        static Interpretation of(BlockPredicate predicate) {
            RegistryOps<JsonElement> ops = RegistryOps.create(
                    JsonOps.INSTANCE, RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
            );
            Optional<JsonElement> json = BlockPredicate.CODEC.encodeStart(ops, predicate).result();
            if (json.isEmpty()) return NOTHING;

            // Linked sets drop duplicates but keep first-seen order, and the copies make the
            // stored lists and set immutable.
            Set<Block> blocks = new LinkedHashSet<>();
            Set<net.minecraft.tags.TagKey<Block>> tags = new LinkedHashSet<>();
            Set<String> types = new LinkedHashSet<>();
            Optional<Predicate<BlockState>> test = read(json.get(), blocks, tags, types);
            return new Interpretation(test, List.copyOf(blocks), List.copyOf(tags), Set.copyOf(types));
        }

        /**
         * A missing offset means the ground position itself. An array must hold only zeros, so [0,
         * -1, 0] is not at the origin, and a non-array offset is not either.
         */
        private static boolean atOrigin(JsonObject o) {
            if (!o.has("offset")) return true;
            JsonElement offset = o.get("offset");
            if (!offset.isJsonArray()) return false;
            JsonArray a = offset.getAsJsonArray();
            for (JsonElement e : a)
                if (e.getAsInt() != 0) return false;
            return true;
        }

        private static Optional<Predicate<BlockState>> read(
                JsonElement element,
                Set<Block> blocks,
                Set<net.minecraft.tags.TagKey<Block>> tags,
                Set<String> types
        ) {
            if (!element.isJsonObject()) return Optional.empty();
            JsonObject o = element.getAsJsonObject();
            // The type is recorded before the switch, so usesPredicate sees every nested type,
            // even inside parts that cannot be judged from a state.
            String type = o.get("type").getAsString();
            types.add(type);

            return switch (type) {
                case "minecraft:true" -> Optional.of(state -> true);
                case "minecraft:matching_blocks" -> {
                    // Only a predicate on the ground position itself can be answered from the ground state.
                    if (!atOrigin(o)) yield Optional.empty();
                    // The blocks field may be a single string or an array; entries starting with
                    // "#" name a tag.
                    JsonElement listed = o.get("blocks");
                    List<String> entries = new ArrayList<>();
                    if (listed.isJsonArray())
                        listed.getAsJsonArray().forEach(e -> entries.add(e.getAsString()));
                    else
                        entries.add(listed.getAsString());

                    List<Predicate<BlockState>> parts = new ArrayList<>();
                    for (String entry : entries) {
                        if (entry.startsWith("#")) {
                            parts.add(tag(entry.substring(1), tags));
                        } else {
                            Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(Identifier.parse(entry));
                            // One unknown block id makes the whole entry unknown, though blocks
                            // read before it in the list stay collected.
                            if (block.isEmpty()) yield Optional.empty();
                            blocks.add(block.get());
                            parts.add(state -> state.is(block.get()));
                        }
                    }
                    // For example, ["minecraft:sand", "#minecraft:sand"] matches a state that is
                    // sand or in the sand tag.
                    yield Optional.of(state -> parts.stream().anyMatch(p -> p.test(state)));
                }
                case "minecraft:matching_block_tag" -> {
                    if (!atOrigin(o)) yield Optional.empty();
                    yield Optional.of(tag(o.get("tag").getAsString(), tags));
                }
                case "minecraft:any_of", "minecraft:all_of" -> {
                    List<Predicate<BlockState>> parts = new ArrayList<>();
                    boolean known = true;
                    // Every part is read even after an unknown one, so blocks, tags and types from
                    // later parts are still collected.
                    for (JsonElement e : o.getAsJsonArray("predicates")) {
                        Optional<Predicate<BlockState>> part = read(e, blocks, tags, types);
                        if (part.isEmpty())
                            known = false;
                        else
                            parts.add(part.get());
                    }
                    // For example, all_of with "minecraft:true" and an unknown type is unknown as
                    // a whole. With an empty list, any_of never matches and all_of always matches.
                    if (!known) yield Optional.empty();
                    boolean any = type.equals("minecraft:any_of");
                    yield Optional.of(state -> any
                            ? parts.stream().anyMatch(p -> p.test(state))
                            : parts.stream().allMatch(p -> p.test(state)));
                }
                // The negated part gets fresh block and tag sets that are then discarded, so
                // blocks under a negation are not reported by groundBlocks, while its types still
                // are.
                case "minecraft:not" -> read(
                        o.get("predicate"), new LinkedHashSet<Block>(), new LinkedHashSet<>(), types
                ).map(Predicate::negate);
                default ->
                    // Predicates that need a level, or that are not known here, cannot be answered from a state.
                    Optional.empty();
            };
        }

        /**
         * Receives the tag id without the "#" and records the tag so groundBlocks can expand it
         * later.
         */
        private static Predicate<BlockState> tag(String id, Set<net.minecraft.tags.TagKey<Block>> tags) {
            var key = net.minecraft.tags.TagKey.create(
                    net.minecraft.core.registries.Registries.BLOCK, Identifier.parse(id)
            );
            tags.add(key);
            return state -> state.is(key);
        }
    }
}
