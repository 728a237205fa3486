package de.seltavel.wover.datagen.api;

/**
 * Marks a provider that every mod's wover data generation runs without asking, once it is registered through
 * {@link WoverDataGenEntryPoint#registerAutoProvider}.
 */
public interface WoverAutoProvider {
}
