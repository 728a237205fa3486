/*
 * Decodes a parameter's type, required default and optional bounds, rejecting a min above its max,
 * and normalize maps any value into that range, rounding first for int parameters and clamping
 * after.
 */
package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/**
 * A parameter: a default value with a type and optional bounds.
 */
public record SdfParameter(Type type, double value, Optional<Double> min, Optional<Double> max) {

	public enum Type implements StringRepresentable {
		FLOAT("float"),
		/** Integer parameters round on use. */
		INT("int");

		/**
		 * Reads and writes the type by its serialized name, "float" or "int".
		 */
		public static final Codec<Type> CODEC = StringRepresentable.fromEnum(Type::values);

		private final String name;

		Type(String name) {
			this.name = name;
		}

		@Override
		public String getSerializedName() {
			return this.name;
		}
	}

	public static final Codec<SdfParameter> CODEC = RecordCodecBuilder
			.<SdfParameter>create(i -> i.group(
					Type.CODEC.optionalFieldOf("type", Type.FLOAT).forGetter(SdfParameter::type),
					Codec.DOUBLE.fieldOf("default").forGetter(SdfParameter::value),
					Codec.DOUBLE.optionalFieldOf("min").forGetter(SdfParameter::min),
					Codec.DOUBLE.optionalFieldOf("max").forGetter(SdfParameter::max)
			).apply(i, SdfParameter::new))
			.validate(p -> p.min().isPresent() && p.max().isPresent()
					&& p.min().get() > p.max().get()
					? DataResult.error(() -> "parameter min is above max")
					: DataResult.success(p));

	/** Clamps and rounds {@code v} to what the parameter accepts. */
	public double normalize(double v) {
		// Math.floor(v + 0.5) rounds halves upward, so -2.5 becomes -2 and 2.5 becomes 3. Rounding
		// comes before clamping, so a fractional bound wins: with max 2.5, a value of 3.7 rounds
		// to 4 and is clamped to 2.5.
		if (type == Type.INT) v = Math.floor(v + 0.5);
		if (min.isPresent() && v < min.get()) v = min.get();
		if (max.isPresent() && v > max.get()) v = max.get();
		return v;
	}
}
