/*
 * Declares a fluent API that collects structure processors and turns them into a
 * StructureProcessorList. Plain processors go in through add, and terrainPlatform and signText
 * build their processors and pass them to that same add. startRule opens a RuleProcessorBuilder,
 * whose rules are added ready-made or assembled through ProcessorRuleBuilder; endProcessor steps
 * back to the rule level and endRule to this builder. The chain ends with register or
 * directHolder, both returning a holder for the list.
 */
package de.seltavel.wover.structure.api.processors;

import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.PosRuleTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.ProcessorRule;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.rule.blockentity.RuleBlockEntityModifier;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a {@link StructureProcessorList} from plain processors and
 * processor rules.
 */
public interface StructureProcessorBuilder {
    /**
     * Adds any {@link StructureProcessor}.
     */
    @NotNull
    StructureProcessorBuilder add(@NotNull StructureProcessor processor);

    /**
     * Adds a {@link TerrainPlatformProcessor}, see
     * {@link TerrainPlatformProcessor.Builder} for the options.
     */
    @NotNull
    default StructureProcessorBuilder terrainPlatform(@NotNull UnaryOperator<TerrainPlatformProcessor.Builder> configure) {
        // The operator receives a fresh TerrainPlatformProcessor builder, and its return value,
        // not the builder passed in, is what gets built and added.
        return add(configure.apply(TerrainPlatformProcessor.builder()).build());
    }

    /**
     * Adds a {@link SignTextProcessor} with the given sign entries.
     */
    @NotNull
    default StructureProcessorBuilder signText(@NotNull SignTextProcessor.Entry... signs) {
        // The entries go through SignTextProcessor.of, so they end up in an immutable list and
        // null entries are rejected.
        return add(SignTextProcessor.of(signs));
    }

    /**
     * Starts a rule processor.
     */
    @NotNull
    RuleProcessorBuilder startRule();

    /**
     * Registers the list and returns its holder.
     */
    @NotNull
    Holder<StructureProcessorList> register();

    /**
     * Returns a direct holder for the list.
     */
    @NotNull
    Holder<StructureProcessorList> directHolder();

    /**
     * Collects processor rules for one rule processor; each method returns a builder so the chain
     * can continue at this level or step out.
     */
    interface RuleProcessorBuilder {
        /**
         * Adds an already assembled {@link ProcessorRule}.
         */
        @NotNull
        RuleProcessorBuilder add(@NotNull ProcessorRule rule);

        /**
         * Opens a ProcessorRuleBuilder for assembling the next rule from predicates and an output.
         */
        @NotNull
        ProcessorRuleBuilder startProcessor();

        /**
         * Returns to the outer list builder so more processors can be added or the list finished.
         */
        @NotNull
        StructureProcessorBuilder endRule();

        /**
         * Offered here so the next rule processor can begin without an explicit endRule call in
         * the chain.
         */
        @NotNull
        RuleProcessorBuilder startRule();

        /**
         * Assembles one ProcessorRule from an input predicate on the template block, a location
         * predicate on the block already in the level, an optional position predicate, an output
         * state and an optional block entity modifier.
         */
        interface ProcessorRuleBuilder {
            @NotNull
            ProcessorRuleBuilder inputPredicate(@NotNull RuleTest predicate);

            @NotNull
            ProcessorRuleBuilder inputPredicate(@NotNull Block block);

            @NotNull
            ProcessorRuleBuilder inputPredicate(@NotNull BlockState state);

            /**
             * The Random variants take a chance value alongside the block or state.
             */
            @NotNull
            ProcessorRuleBuilder inputPredicateRandom(@NotNull Block block, float chance);

            @NotNull
            ProcessorRuleBuilder inputPredicateRandom(@NotNull BlockState state, float chance);

            @NotNull
            ProcessorRuleBuilder locationPredicate(@NotNull RuleTest predicate);

            @NotNull
            ProcessorRuleBuilder locationPredicateRandom(@NotNull Block block, float chance);

            @NotNull
            ProcessorRuleBuilder locationPredicate(@NotNull Block block);

            @NotNull
            ProcessorRuleBuilder locationPredicate(@NotNull BlockState state);

            @NotNull
            ProcessorRuleBuilder locationAlways();

            @NotNull
            ProcessorRuleBuilder locationPredicateRandom(@NotNull BlockState state, float chance);

            @NotNull
            ProcessorRuleBuilder positionPredicate(@NotNull PosRuleTest predicate);

            @NotNull
            ProcessorRuleBuilder blockEntityModifier(@NotNull RuleBlockEntityModifier modifier);

            @NotNull
            ProcessorRuleBuilder outputState(@NotNull BlockState state);

            @NotNull
            ProcessorRuleBuilder outputState(@NotNull Block block);

            /**
             * Returns to the rule level; startProcessor below lets the next rule begin directly in
             * the chain.
             */
            @NotNull
            RuleProcessorBuilder endProcessor();

            @NotNull
            ProcessorRuleBuilder startProcessor();
        }
    }
}
