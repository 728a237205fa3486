// Stand-in for the Fabric API (not served from Maven Central): marks a method of a "fabric-gametest" entry point as a
// game test; it takes the GameTestHelper and has maxTicks server ticks to succeed.
package net.fabricmc.fabric.api.gametest.v1;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    int maxTicks() default 20;
}
