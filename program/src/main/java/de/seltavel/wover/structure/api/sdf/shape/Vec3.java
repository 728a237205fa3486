package de.seltavel.wover.structure.api.sdf.shape;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.seltavel.wunderlib.math.sdf.Scalar;

import java.util.List;

/// **`[x, y, z]`** -- a 3-component vector.
public record Vec3(NumberValue x, NumberValue y, NumberValue z) {

  /// Serialized as a three-element array `[x, y, z]`.
  public static final Codec<Vec3> CODEC = NumberValue.CODEC.listOf().comapFlatMap(
          list -> list.size() == 3 ? DataResult.success(new Vec3(list.get(0), list.get(1), list.get(2)))
                  : DataResult.error(() -> "A vector needs 3 numbers, got " + list.size()),
          vec -> List.of(vec.x, vec.y, vec.z)
  );

  /// Serialized as `[x, y, z]` array -- or as a single number, which
  ///  broadcasts to all three axes.
  public static final Codec<Vec3> OR_UNIFORM = Codec
          .either(CODEC, NumberValue.CODEC)
          .xmap(
                  either -> either.map(
                          vec -> vec,
                          number -> new Vec3(number, number, number)
                  ),
                  Either::left
          );


  public static final Vec3 ZERO = new Vec3(NumberValue.ZERO, NumberValue.ZERO, NumberValue.ZERO);
  public static final Vec3 ONE = new Vec3(NumberValue.ONE, NumberValue.ONE, NumberValue.ONE);

  /// Resolves each component to a constant under the sub-context `key`.
  public double[] resolve(ResolveContext ctx, String key) {
    // Each component resolves under its own child context named "x", "y" or "z" beneath `key`, so
    // a key of "size" puts x under size, then x.
    final var c = ctx.sub(key);
    // Returns plain doubles in x, y, z order. Use scalars to keep the components as Scalar values
    // instead.
    return new double[]{
            x.resolveConstant(c.sub("x")),
            y.resolveConstant(c.sub("y")),
            z.resolveConstant(c.sub("z"))
    };
  }

  /// Resolves each component to a [Scalar] under the sub-context `key`.
  public Scalar[] scalars(ResolveContext ctx, String key) {
    final var c = ctx.sub(key);
    // Uses the same nesting and order as resolve, so both paths name a component alike.
    return new Scalar[]{x.resolve(c.sub("x")), y.resolve(c.sub("y")), z.resolve(c.sub("z"))};
  }
}
