/*
 * Builds BeautyMatcher values from short calls, so rule sets can be written in code without
 * constructing the records by hand. Most methods wrap one record directly. Overloads fill in
 * defaults, such as a light level of 1, a property value of "true" or an open volume bound, and
 * turn blocks and entity types into registry identifiers. Only the all_of and any_of groups are
 * checked while being built, and they throw at once when invalid.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.DataResult;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

/**
 * Readable shorthand factories for {@link BeautyMatcher} instances.
 */
public final class Matchers {
	private Matchers() {}

	// --- base types ---

	public static BeautyMatcher fullCube() {
		return BeautyMatcher.FullCube.INSTANCE;
	}

	public static BeautyMatcher seeThrough() {
		return BeautyMatcher.SeeThrough.INSTANCE;
	}

	public static BeautyMatcher light() {
		return light(1);
	}

	public static BeautyMatcher light(int min) {
		return new BeautyMatcher.Light(min);
	}

	public static BeautyMatcher property(String name) {
		return property(name, "true");
	}

	public static BeautyMatcher property(String name, String value) {
		return new BeautyMatcher.Property(name, value);
	}

	public static BeautyMatcher block(Block block) {
		// The block is looked up in the block registry, so the matcher holds its identifier rather
		// than the Block object.
		return new BeautyMatcher.BlockIs(BuiltInRegistries.BLOCK.getKey(block));
	}

	public static BeautyMatcher block(Identifier id) {
		return new BeautyMatcher.BlockIs(id);
	}

	public static BeautyMatcher tag(TagKey<Block> tag) {
		return new BeautyMatcher.BlockTag(tag);
	}

	// --- block kinds ---

	public static BeautyMatcher kind(BeautyMatcher.BlockKind kind) {
		return new BeautyMatcher.KindOf(kind);
	}

	public static BeautyMatcher door() {
		return kind(BeautyMatcher.BlockKind.DOOR);
	}

	public static BeautyMatcher trapdoor() {
		return kind(BeautyMatcher.BlockKind.TRAPDOOR);
	}

	public static BeautyMatcher air() {
		return kind(BeautyMatcher.BlockKind.AIR);
	}

	public static BeautyMatcher fluid() {
		return kind(BeautyMatcher.BlockKind.FLUID);
	}

	// --- area + entities + size ---

	public static BeautyMatcher in(BeautyMatcher.Area... areas) {
		// List.of copies the varargs into an immutable list and throws NullPointerException on a
		// null area; the same holds for the other varargs factories here.
		return new BeautyMatcher.In(List.of(areas));
	}

	public static BeautyMatcher entityType(EntityType<?> type) {
		return new BeautyMatcher.EntityTypeIs(BuiltInRegistries.ENTITY_TYPE.getKey(type));
	}

	public static BeautyMatcher entityType(Identifier id) {
		return new BeautyMatcher.EntityTypeIs(id);
	}

	public static BeautyMatcher entityTag(TagKey<EntityType<?>> tag) {
		return new BeautyMatcher.EntityTagIs(tag);
	}

	public static BeautyMatcher volume(int min, int max) {
		return new BeautyMatcher.Volume(min, max);
	}

	public static BeautyMatcher volumeAtLeast(int min) {
		// With Integer.MAX_VALUE as the upper bound, volumeAtLeast(8) builds Volume(8,
		// Integer.MAX_VALUE).
		return volume(min, Integer.MAX_VALUE);
	}

	public static BeautyMatcher volumeAtMost(int max) {
		return volume(0, max);
	}

	// --- other rules ---

	public static BeautyMatcher unmatched(String... ruleIds) {
		return new BeautyMatcher.Unmatched(List.of(ruleIds));
	}

	public static BeautyMatcher unmatched(BeautyRule... rules) {
		// Only each rule's id is kept, giving the same matcher as the String overload above.
		return new BeautyMatcher.Unmatched(Arrays.stream(rules).map(BeautyRule::id).toList());
	}

	// --- structure ---

	public static BeautyMatcher anyOf(BeautyMatcher... tests) {
		return group(true, tests);
	}

	public static BeautyMatcher allOf(BeautyMatcher... tests) {
		return group(false, tests);
	}

	public static BeautyMatcher not(BeautyMatcher test) {
		return new BeautyMatcher.Not(test);
	}

	/**
	 * Shared between {@link #allOf}/{@link #anyOf}: validates the group with {@code BeautyMatcher.check}
	 * and throws {@link IllegalArgumentException} if it is invalid.
	 */
	private static BeautyMatcher group(boolean any, BeautyMatcher[] tests) {
		List<BeautyMatcher> list = List.of(tests);
		// The label given to check follows the flag: true gives any_of, false gives all_of.
		DataResult<List<BeautyMatcher>> checked = BeautyMatcher.check(any ? "any_of" : "all_of", list);
		// getOrThrow turns an error result into an IllegalArgumentException built from its
		// message. On success the returned list is ignored, and the original list is wrapped
		// below.
		checked.getOrThrow(IllegalArgumentException::new);
		return any ? new BeautyMatcher.AnyOf(list) : new BeautyMatcher.AllOf(list);
	}
}
