/*
 * Checks which pack ids are dropped for mods that are missing. Two mods each register an optional
 * pack through ModCore, and ConditionEnvironment is set so that only "present" counts as loaded.
 * withoutPacksOfMissingMods then filters a list of available ids.
 */
package de.seltavel.wover.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.seltavel.wover.core.impl.condition.ConditionEnvironment;
import de.seltavel.wover.test.impl.OptionalPacks;
import de.seltavel.wunderlib.core.api.ModCore;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Which packs the optional packs of missing mods take out: by full id, and by the id's path after a '/' or ':'. */
class OptionalPacksTest {
    @AfterEach
    void reset() {
        // The environment override is static, so it is reset after each test to keep it out of
        // other tests.
        ConditionEnvironment.reset();
    }

    @Test
    void thePacksOfMissingModsAreDroppedUnderAnyPrefixAndTheOthersKept() {
        ModCore.create("absent", "host").optionalPack("absent_compat");
        ModCore.create("present", "host").optionalPack("present_compat");
        ConditionEnvironment.use(ConditionEnvironment.only(Set.of("present"), false));
        List<String> available = List.of("host:absent_compat", "file/absent_compat", "other:absent_compat", "file/absent_compat_2",
                "file/present_compat", "vanilla");
        // absent_compat is dropped whether it is prefixed by "host:", "file/" or "other:".
        // absent_compat_2 stays, because its path must match the pack name in full.
        assertEquals(List.of("file/absent_compat_2", "file/present_compat", "vanilla"), OptionalPacks.withoutPacksOfMissingMods(available));
        assertEquals(6, available.size());
    }
}
