/*
 * Defines data-driven tests that decide whether a block, an entity or a room matches a beauty
 * rule, together with the codec that reads them. The codec reads a "type" key, picks the matching
 * Type constant and decodes the rest of the same object with that constant's MapCodec. Leaf
 * records test BlockFacts, EntityFacts or a room's volume and per-rule match counts. AnyOf, AllOf
 * and Not wrap other matchers, reusing the recursive codec. collectTags and collectRuleRefs walk
 * the same tree to gather what a matcher refers to, and tagsOf removes duplicate tags from that
 * walk.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.seltavel.wover.story.impl.home.BlockFacts;
import de.seltavel.wover.story.impl.home.EntityFacts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

/**
 * One clause inside a beauty rule.
 */
public sealed interface BeautyMatcher {

    /**
     * Each constant's serialized name is the value written under "type". Because codec() is an
     * exhaustive switch expression, a new constant will not compile until it is given a MapCodec
     * there.
     */
    enum Type implements StringRepresentable {
        FULL_CUBE("full_cube"),
        LIGHT("light"),
        PROPERTY("property"),
        BLOCK("block"),
        TAG("tag"),
        SEE_THROUGH("see_through"),
        KIND("kind"),
        IN("in"),
        ENTITY_TYPE("entity_type"),
        ENTITY_TAG("entity_tag"),
        VOLUME("volume"),
        UNMATCHED("unmatched"),
        ANY_OF("any_of"),
        ALL_OF("all_of"),
        NOT("not");

        private final String id;

        Type(String id) {
            this.id = id;
        }

        @Override
        public String getSerializedName() {
            return id;
        }

        /**
         * self is the whole recursive BeautyMatcher codec, handed in by CODEC, so the composite
         * cases can decode nested matchers of any type. FULL_CUBE and SEE_THROUGH use
         * MapCodec.unit, so they read no fields beyond "type" and always yield their shared
         * instance.
         */
        private MapCodec<? extends BeautyMatcher> codec(Codec<BeautyMatcher> self) {
            return switch (this) {
                case FULL_CUBE -> MapCodec.unit(FullCube.INSTANCE);
                case LIGHT -> Light.CODEC;
                case PROPERTY -> Property.CODEC;
                case BLOCK -> BlockIs.CODEC;
                case TAG -> BlockTag.CODEC;
                case SEE_THROUGH -> MapCodec.unit(SeeThrough.INSTANCE);
                case KIND -> KindOf.CODEC;
                case IN -> In.CODEC;
                case ENTITY_TYPE -> EntityTypeIs.CODEC;
                case ENTITY_TAG -> EntityTagIs.CODEC;
                case VOLUME -> Volume.CODEC;
                case UNMATCHED -> Unmatched.CODEC;
                // flatXmap runs check() only when decoding and keeps the decoded record if it
                // passes. Encoding passes the record through DataResult::success, so a hand-built
                // AnyOf is not re-checked on the way out.
                case ANY_OF -> RecordCodecBuilder.<AnyOf>mapCodec(instance -> instance.group(self.listOf()
                                .fieldOf("of")
                                .forGetter(AnyOf::of))
                        .apply(instance, AnyOf::new))
                        .flatXmap(m -> check("any_of", m.of()).map(ignored -> m), DataResult::success);
                case ALL_OF -> RecordCodecBuilder.<AllOf>mapCodec(instance -> instance.group(self.listOf()
                                .fieldOf("of")
                                .forGetter(AllOf::of))
                        .apply(instance, AllOf::new))
                        .flatXmap(m -> check("all_of", m.of()).map(ignored -> m), DataResult::success);
                // Not has no check of its own; its single nested matcher is decoded by self, and
                // its domain comes from that matcher.
                case NOT -> RecordCodecBuilder.<Not>mapCodec(instance -> instance.group(self.fieldOf("of")
                        .forGetter(Not::of)).apply(instance, Not::new));
            };
        }
    }

    /**
     * Codec.recursive lets the dispatch refer to itself for nested "of" fields. For example,
     * {"type":"light","min":7} selects Type.LIGHT, and Light.CODEC reads min from the same map to
     * give Light(7). When encoding, type() picks the codec.
     */
    Codec<BeautyMatcher> CODEC = Codec.recursive("BeautyMatcher", self -> StringRepresentable.fromEnum(Type::values)
            .dispatch("type", BeautyMatcher::type, type -> type.codec(self)));

    /**
     * Must return the constant whose codec produces this record, because dispatch encodes with the
     * codec chosen from this value.
     */
    Type type();

    /**
     * What this test is about: a block, an entity or the room. The tests inside
     * {@code any_of} and {@code all_of} must all share it (checked when decoding).
     */
    Domain domain();

    /**
     * Leaf tests return false for a subject of a different kind from their domain. As a result,
     * Not around such a test returns true for that subject.
     */
    boolean matches(Subject subject);

    /**
     * The tags this matcher depends on, for a reader to resolve names from.
     */
    default void collectTags(List<Tag> into) {
    }

    /**
     * The rule ids this matcher depends on ({@code unmatched}).
     */
    default void collectRuleRefs(List<String> into) {
    }

    /**
     * A dereferenced tag: which registry it belongs to, and its id.
     */
    record Tag(String registry, Identifier id) {
        /**
         * Where a name for this tag belongs in the language file.
         */
        public String translationKey() {
            // Slashes in the path become dots. For example, registry "block" with id
            // minecraft:mineable/axe gives "tag.block.minecraft.mineable.axe".
            return "tag." + registry + "." + id.getNamespace() + "."
                    + id.getPath().replace('/', '.');
        }
    }

    /**
     * Tells which Subject record a matcher expects: OfBlock, OfEntity or OfRoom.
     */
    enum Domain {
        BLOCK,
        ENTITY,
        ROOM
    }

    /**
     * What a matcher is being asked about. The matcher knows which one it means.
     */
    sealed interface Subject {
    }

    /**
     * The area is carried with the block facts so that In can test where the block sits.
     */
    record OfBlock(BlockFacts facts, Area area) implements Subject {
    }

    record OfEntity(EntityFacts facts) implements Subject {
    }

    /**
     * A room: its volume, and how often the rule with a given id matched in it.
     */
    record OfRoom(int volume, ToIntFunction<String> matches) implements Subject {
    }

    /**
     * Rejects an empty list, then compares every test's domain with the first one. For example,
     * [light, volume] fails with "any_of mixes BLOCK tests with ROOM tests (volume)". The error
     * messages are built lazily by the suppliers.
     */
    static DataResult<List<BeautyMatcher>> check(String name, List<BeautyMatcher> of) {
        if (of.isEmpty()) {
            return DataResult.error(() -> name + " needs at least one test in \"of\"");
        }
        // Reading index 0 is safe here because the empty case has already returned.
        Domain first = of.get(0).domain();
        for (BeautyMatcher m : of) {
            if (m.domain() != first) {
                return DataResult.error(() -> name + " mixes " + first + " tests with "
                        + m.domain() + " tests (" + m.type().getSerializedName()
                        + "); a rule asks about blocks, entities or the room, not several");
            }
        }
        return DataResult.success(of);
    }

    record FullCube() implements BeautyMatcher {
        public static final FullCube INSTANCE = new FullCube();

        @Override
        public Type type() {
            return Type.FULL_CUBE;
        }

        @Override
        public Domain domain() {
            return Domain.BLOCK;
        }

        @Override
        public boolean matches(Subject subject) {
            // Matches only when the block's collision shape is reported as FULL.
            return subject instanceof OfBlock b && b.facts().collision() == BlockFacts.Collision.FULL;
        }
    }

    record Light(int min) implements BeautyMatcher {
        /**
         * min must lie in 1..15 or decoding fails. It defaults to 1, so a bare {"type":"light"}
         * matches any block whose emission is at least 1.
         */
        static final MapCodec<Light> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(Codec.intRange(1, 15)
                        .optionalFieldOf("min", 1)
                        .forGetter(Light::min))
                .apply(instance, Light::new));

        @Override
        public Type type() {
            return Type.LIGHT;
        }

        @Override
        public Domain domain() {
            return Domain.BLOCK;
        }

        @Override
        public boolean matches(Subject subject) {
            // The bound is inclusive: with min 10, emission 10 and emission 14 both match, while
            // emission 9 does not.
            return subject instanceof OfBlock b && b.facts().emission() >= min;
        }
    }

    record Property(String name, String value) implements BeautyMatcher {
        /**
         * name must be a non-empty string. value defaults to "true", so a boolean block property
         * can be tested by naming it alone.
         */
        static final MapCodec<Property> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(ExtraCodecs.NON_EMPTY_STRING
                        .fieldOf("name").forGetter(Property::name),
                Codec.STRING.optionalFieldOf("value", "true").forGetter(Property::value))
                .apply(instance, Property::new));

        @Override
        public Type type() {
            return Type.PROPERTY;
        }

        @Override
        public Domain domain() {
            return Domain.BLOCK;
        }

        @Override
        public boolean matches(Subject subject) {
            // The comparison is on strings. Calling equals on value means a null lookup result
            // gives false instead of throwing.
            return subject instanceof OfBlock b && value.equals(b.facts().values().get(name));
        }
    }

    record BlockIs(Identifier id) implements BeautyMatcher {
        static final MapCodec<BlockIs> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(Identifier.CODEC
                .fieldOf("id").forGetter(BlockIs::id)).apply(instance, BlockIs::new));

        @Override
        public Type type() {
            return Type.BLOCK;
        }

        @Override
        public Domain domain() {
            return Domain.BLOCK;
        }

        @Override
        public boolean matches(Subject subject) {
            // The comparison is textual against the identifier's namespace:path form, such as
            // "minecraft:stone".
            return subject instanceof OfBlock b && b.facts().id().equals(id.toString());
        }
    }

    record BlockTag(TagKey<Block> tag) implements BeautyMatcher {
        /**
         * TagKey.hashedCodec reads the tag as a string prefixed with '#'.
         */
        static final MapCodec<BlockTag> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                        TagKey.hashedCodec(Registries.BLOCK).fieldOf("tag").forGetter(BlockTag::tag))
                .apply(instance, BlockTag::new));

        @Override
        public Type type() {
            return Type.TAG;
        }

        @Override
        public Domain domain() {
            return Domain.BLOCK;
        }

        @Override
        public boolean matches(Subject subject) {
            // Membership is tested by tag identifier against the tags held in the facts; no
            // registry lookup happens here.
            return subject instanceof OfBlock b && b.facts().tags().contains(tag.location());
        }

        @Override
        public void collectTags(List<Tag> into) {
            // "block" becomes the registry segment of the tag's translation key.
            into.add(new Tag("block", tag.location()));
        }
    }

    record SeeThrough() implements BeautyMatcher {
        public static final SeeThrough INSTANCE = new SeeThrough();

        @Override
        public Type type() {
            return Type.SEE_THROUGH;
        }

        @Override
        public Domain domain() {
            return Domain.BLOCK;
        }

        @Override
        public boolean matches(Subject subject) {
            return subject instanceof OfBlock b && b.facts().seeThrough();
        }
    }

    record KindOf(BlockKind kind) implements BeautyMatcher {
        static final MapCodec<KindOf> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(BlockKind.CODEC
                .fieldOf("kind").forGetter(KindOf::kind)).apply(instance, KindOf::new));

        @Override
        public Type type() {
            return Type.KIND;
        }

        @Override
        public Domain domain() {
            return Domain.BLOCK;
        }

        @Override
        public boolean matches(Subject subject) {
            // Each BlockKind maps to one boolean flag of the facts. Because the switch is
            // exhaustive, a new kind needs a case here.
            if (subject instanceof OfBlock b) {
                return switch (kind) {
                    case DOOR -> b.facts().door();
                    case TRAPDOOR -> b.facts().trapdoor();
                    case AIR -> b.facts().air();
                    case FLUID -> b.facts().fluid();
                };
            }
            return false;
        }
    }

    record In(List<Area> areas) implements BeautyMatcher {
        /**
         * compactListCodec accepts either a single area or a list, so "area":"wall" and
         * "area":["wall","room"] both decode. An empty list is rejected when decoding.
         */
        static final MapCodec<In> CODEC = RecordCodecBuilder.<In>mapCodec(instance -> instance.group(ExtraCodecs
                        .compactListCodec(Area.CODEC)
                        .fieldOf("area").forGetter(In::areas))
                .apply(instance, In::new))
                .flatXmap(m -> m.areas().isEmpty()
                        ? DataResult.error(() -> "in needs at least one area")
                        : DataResult.success(m), DataResult::success);

        @Override
        public Type type() {
            return Type.IN;
        }

        @Override
        public Domain domain() {
            return Domain.BLOCK;
        }

        @Override
        public boolean matches(Subject subject) {
            // Matches when the block's area equals any listed area.
            return subject instanceof OfBlock b && areas.contains(b.area());
        }
    }

    record EntityTypeIs(Identifier id) implements BeautyMatcher {
        static final MapCodec<EntityTypeIs> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(Identifier.CODEC
                .fieldOf("id").forGetter(EntityTypeIs::id)).apply(instance, EntityTypeIs::new));

        @Override
        public Type type() {
            return Type.ENTITY_TYPE;
        }

        @Override
        public Domain domain() {
            return Domain.ENTITY;
        }

        @Override
        public boolean matches(Subject subject) {
            // The entity id is compared as text in namespace:path form, the same way as BlockIs.
            return subject instanceof OfEntity e && e.facts().id().equals(id.toString());
        }
    }

    record EntityTagIs(TagKey<EntityType<?>> tag) implements BeautyMatcher {
        static final MapCodec<EntityTagIs> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                        TagKey.hashedCodec(Registries.ENTITY_TYPE).fieldOf("tag").forGetter(EntityTagIs::tag))
                .apply(instance, EntityTagIs::new));

        @Override
        public Type type() {
            return Type.ENTITY_TAG;
        }

        @Override
        public Domain domain() {
            return Domain.ENTITY;
        }

        @Override
        public boolean matches(Subject subject) {
            // This checks tag membership by identifier from the entity facts, in the same way
            // BlockTag does for blocks.
            return subject instanceof OfEntity e && e.facts().tags().contains(tag.location());
        }

        @Override
        public void collectTags(List<Tag> into) {
            // "entity_type" becomes the registry segment of the tag's translation key.
            into.add(new Tag("entity_type", tag.location()));
        }
    }

    record Volume(int min, int max) implements BeautyMatcher {
        /**
         * Both bounds are optional and inclusive: min defaults to 0 and max to Integer.MAX_VALUE,
         * and min greater than max fails decoding. With min 20 and max 50, volumes 20 and 50 match
         * but 51 does not.
         */
        static final MapCodec<Volume> CODEC = RecordCodecBuilder.<Volume>mapCodec(instance -> instance.group(Codec.intRange(
                                0, Integer.MAX_VALUE)
                        .optionalFieldOf("min", 0).forGetter(Volume::min), Codec.intRange(0, Integer.MAX_VALUE)
                        .optionalFieldOf("max", Integer.MAX_VALUE).forGetter(Volume::max))
                .apply(instance, Volume::new))
                .flatXmap(m -> m.min() > m.max()
                        ? DataResult.error(() -> "volume: min " + m.min() + " is more than max "
                        + m.max())
                        : DataResult.success(m), DataResult::success);

        @Override
        public Type type() {
            return Type.VOLUME;
        }

        @Override
        public Domain domain() {
            return Domain.ROOM;
        }

        @Override
        public boolean matches(Subject subject) {
            return subject instanceof OfRoom r && r.volume() >= min && r.volume() <= max;
        }
    }

    record Unmatched(List<String> rules) implements BeautyMatcher {
        /**
         * The list must be non-empty and each id a non-empty string. An empty list would make
         * matches() return true for every room, which is why decoding rejects it.
         */
        static final MapCodec<Unmatched> CODEC = RecordCodecBuilder.<Unmatched>mapCodec(instance -> instance.group(
                        ExtraCodecs.NON_EMPTY_STRING.listOf().fieldOf("rules").forGetter(Unmatched::rules))
                .apply(instance, Unmatched::new))
                .flatXmap(m -> m.rules().isEmpty()
                        ? DataResult.error(() -> "unmatched needs at least one rule id in \"rules\"")
                        : DataResult.success(m), DataResult::success);

        @Override
        public Type type() {
            return Type.UNMATCHED;
        }

        @Override
        public Domain domain() {
            return Domain.ROOM;
        }

        @Override
        public boolean matches(Subject subject) {
            // True only if every listed rule matched zero times in the room; the first count above
            // 0 returns false. For example, rules [a, b] with counts a=0 and b=2 gives false.
            if (subject instanceof OfRoom r) {
                for (String rule : rules) {
                    if (r.matches().applyAsInt(rule) > 0) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public void collectRuleRefs(List<String> into) {
            // Ids are appended in list order and duplicates are kept.
            into.addAll(rules);
        }
    }

    /**
     * Matches when at least one nested test matches, stopping at the first match.
     */
    record AnyOf(List<BeautyMatcher> of) implements BeautyMatcher {
        @Override
        public Type type() {
            return Type.ANY_OF;
        }

        @Override
        public Domain domain() {
            // Relies on the invariant that check enforces on decode, namely a non-empty list that
            // shares one domain. An AnyOf built by hand with an empty list throws here.
            return of.get(0).domain();
        }

        @Override
        public boolean matches(Subject subject) {
            for (BeautyMatcher m : of) {
                if (m.matches(subject)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void collectTags(List<Tag> into) {
            // The walk is depth-first in list order and keeps duplicates; tagsOf removes them
            // afterwards.
            for (BeautyMatcher m : of) {
                m.collectTags(into);
            }
        }

        @Override
        public void collectRuleRefs(List<String> into) {
            for (BeautyMatcher m : of) {
                m.collectRuleRefs(into);
            }
        }
    }

    /**
     * Matches only when every nested test matches, stopping at the first failure.
     */
    record AllOf(List<BeautyMatcher> of) implements BeautyMatcher {
        @Override
        public Type type() {
            return Type.ALL_OF;
        }

        @Override
        public Domain domain() {
            // Same precondition as AnyOf: the list must be non-empty and share one domain, as
            // check enforces when decoding.
            return of.get(0).domain();
        }

        @Override
        public boolean matches(Subject subject) {
            for (BeautyMatcher m : of) {
                if (!m.matches(subject)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void collectTags(List<Tag> into) {
            for (BeautyMatcher m : of) {
                m.collectTags(into);
            }
        }

        @Override
        public void collectRuleRefs(List<String> into) {
            for (BeautyMatcher m : of) {
                m.collectRuleRefs(into);
            }
        }
    }

    record Not(BeautyMatcher of) implements BeautyMatcher {
        @Override
        public Type type() {
            return Type.NOT;
        }

        @Override
        public Domain domain() {
            return of.domain();
        }

        @Override
        public boolean matches(Subject subject) {
            // The result is inverted even when the inner test failed only because the subject is
            // of another kind.
            return !of.matches(subject);
        }

        @Override
        public void collectTags(List<Tag> into) {
            // Not contributes no tags or rule ids of its own; it forwards the walk to its single
            // nested matcher.
            of.collectTags(into);
        }

        @Override
        public void collectRuleRefs(List<String> into) {
            of.collectRuleRefs(into);
        }
    }

    /**
     * Where a block sits: in a wall, in the room, or as an item.
     */
    enum Area implements StringRepresentable {
        /**
         * These serialized names are what the "area" field of an "in" test accepts.
         */
        WALL("wall"),
        ROOM("room"),
        ITEM("item");

        /**
         * Decodes an area from its serialized name, so an unknown name fails decoding.
         */
        public static final Codec<Area> CODEC = StringRepresentable.fromEnum(Area::values);
        private final String id;

        Area(String id) {
            this.id = id;
        }

        @Override
        public String getSerializedName() {
            return id;
        }
    }

    enum BlockKind implements StringRepresentable {
        DOOR("door"),
        TRAPDOOR("trapdoor"),
        AIR("air"),
        FLUID("fluid");

        /**
         * Decodes a kind from its serialized name: "door", "trapdoor", "air" or "fluid".
         */
        public static final Codec<BlockKind> CODEC = StringRepresentable.fromEnum(BlockKind::values);
        private final String id;

        BlockKind(String id) {
            this.id = id;
        }

        @Override
        public String getSerializedName() {
            return id;
        }
    }

    /**
     * Every tag a matcher refers to, without duplicates, for use as a reader's
     * lookup table.
     */
    static List<Tag> tagsOf(BeautyMatcher matcher) {
        // Collects from the whole tree, then deduplicates by record equality on registry and id,
        // keeping first occurrences in walk order. The returned list is unmodifiable.
        List<Tag> all = new ArrayList<>();
        matcher.collectTags(all);
        return all.stream().distinct().toList();
    }
}
