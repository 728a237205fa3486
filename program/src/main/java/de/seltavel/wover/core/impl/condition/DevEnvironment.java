/*
 * Holds only in a development environment, as reported by `ConditionEnvironment`.
 */
package de.seltavel.wover.core.impl.condition;

import com.mojang.serialization.MapCodec;

import de.seltavel.wover.core.api.condition.DefinitionCondition;

/// True in the development environment, false otherwise.
public final class DevEnvironment implements DefinitionCondition {
    public static final DevEnvironment INSTANCE = new DevEnvironment();
    public static final MapCodec<DevEnvironment> CODEC = MapCodec.unit(DevEnvironment.INSTANCE);

    private DevEnvironment() {
    }

    @Override
    public MapCodec<? extends DefinitionCondition> codec() {
        return CODEC;
    }

    @Override
    public boolean test() {
        // The environment is asked on every test, so an installed probe changes the result of
        // later tests.
        return ConditionEnvironment.isDevelopment();
    }

    @Override
    public String toString() {
        return "DevEnvironment";
    }
}
