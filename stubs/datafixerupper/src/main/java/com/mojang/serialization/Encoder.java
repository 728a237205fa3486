// Stand-in for DataFixerUpper (not served from Maven Central): writes a value into a format.
package com.mojang.serialization;

public interface Encoder<A> {
    /** Encodes the input and merges it into the prefix (empty() for a fresh value). */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }
}
