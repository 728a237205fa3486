package de.seltavel.wunderlib.math.sdf;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * How a field thickens inward: the whole-block thickness at an inward distance, growing from 1 to
 * {@link #depth} over {@link #width} along {@link #profile}.
 */
public record Taper(int depth, double width, Profile profile) {

  /** 10 deep, 10 wide, a power-0.7 profile with 0.1 noise. */
  public static final Taper DEFAULT = new Taper(10, 10.0, new Profile(new Profile.Power(0.7), 0.1));

  /**
   * These ranges are enforced only when decoding; the constructor accepts any values.
   */
  public static final MapCodec<Taper> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
          Codec.intRange(1, 64).optionalFieldOf("depth", DEFAULT.depth).forGetter(Taper::depth),
          Codec.doubleRange(1, 64).optionalFieldOf("width", DEFAULT.width).forGetter(Taper::width),
          Profile.CODEC.optionalFieldOf("profile", DEFAULT.profile).forGetter(Taper::profile)
  ).apply(i, Taper::new));

  public static final Codec<Taper> CODEC = MAP_CODEC.codec();

  /**
   * The thickness at inward distance {@code inward} as a whole block count between 1 and
   * {@link #depth}; {@link Profile#eval} clamps its result to [0, 1].
   */
  public int thickness(double inward, double noise) {
    // For example, inward 6 with width 10 gives t = 0.5; an inward distance of 1 or less gives t =
    // 0.
    double t = Math.clamp((inward - 1.0) / width, 0.0, 1.0);
    // For example, depth 10 and eval 0.5 give 1 + floor(4.5) = 5; eval 1 gives depth. The 1e-9
    // stops a product just under a whole number from flooring one block short.
    return 1 + (int) Math.floor((depth - 1) * profile.eval(t, noise) + 1e-9);
  }
}
