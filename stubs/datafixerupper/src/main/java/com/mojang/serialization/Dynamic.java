// Stand-in for DataFixerUpper (not served from Maven Central): a value together with its format.
package com.mojang.serialization;

public class Dynamic<T> {
}
