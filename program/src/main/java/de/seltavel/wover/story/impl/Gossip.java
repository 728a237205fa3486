package de.seltavel.wover.story.impl;

import de.seltavel.wover.story.api.MemoryProvenance;
import de.seltavel.wover.story.api.MemoryValue;
import de.seltavel.wover.story.api.NpcKey;
import de.seltavel.wover.story.api.NpcState;
import de.seltavel.wover.story.api.NpcStatus;
import de.seltavel.wover.story.api.StoryNpc;
import de.seltavel.wover.story.api.StoryWisp;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.ApiStatus;

/**
 * Gossip between NPCs. When two NPCs meet, each relays only what
 * {@link MemoryProvenance#shared()} marks as shareable, attributed to its
 * original speaker, so chains of several hops still point back at whoever
 * said it.
 */
@ApiStatus.Internal
public final class Gossip {
    private Gossip() {
    }

    /**
     * What gets relayed: a marked memory value, stripped of the local provenance
     * so it can enter a different NPC's table.
     */
    public record Offer(MemoryValue value, Identifier origin, long changedAt, boolean originalHand, Identifier giver) {
    }

    /**
     * What an NPC already holds for a memory — paired with the provenance it carries
     * right now.
     */
    public record Held(MemoryValue value, Optional<MemoryProvenance> provenance) {
        boolean secondHand() {
            // A memory without provenance counts as first-hand, so merge never replaces it.
            return provenance.map(MemoryProvenance::isSecondHand).orElse(false);
        }
    }

    /** Cooldown between exchanges of the same two NPCs, in game ticks. */
    public static final long COOLDOWN = 1000L;

    /**
     * Reach within which two NPCs exchange gossip, in blocks.
     */
    public static final double DISTANCE = 6.0;

    /**
     * What {@code giver} passes on from its own {@code provenance} — empty
     * when the memory is not shareable at all.
     *
     * <p>The origin is preserved: a fact three hops along still names who first said
     * it. Only a fact with no known author is attributed to the giver.
     */
    public static Optional<Offer> offer(
            Identifier giver, MemoryValue value, MemoryProvenance provenance
    ) {
        if (!provenance.shared()) return Optional.empty();

        // The origin falls back to the giver only when none is known. originalHand holds when the
        // giver's own copy is first-hand.
        return Optional.of(new Offer(
                value,
                provenance.origin().orElse(giver),
                provenance.changedAt(),
                !provenance.isSecondHand(),
                giver
        ));
    }

    /**
     * What {@code receiver} makes of {@code offer}, given what it already holds
     * ({@code own}).
     *
     * <p>First-hand knowledge is never displaced. Among second-hand memories, an
     * offer straight from its origin wins; otherwise a later {@code changedAt} wins.
     *
     * @return the provenance the memory should take, or empty to keep as it is
     */
    public static Optional<MemoryProvenance> merge(
            Optional<Held> own, Identifier receiver, Offer offer, long now
    ) {
        // One's own words cannot come back to one.
        if (offer.origin().equals(receiver)) return Optional.empty();

        // Whatever is adopted keeps the offer's origin and changedAt, records the giver, and is
        // stamped with now.
        MemoryProvenance next = new MemoryProvenance(
                true,
                Optional.of(offer.origin()),
                offer.changedAt(),
                Optional.of(offer.giver()),
                now
        );
        if (own.isEmpty()) return Optional.of(next);

        Held held = own.get();
        // First-hand knowledge, including a memory with no provenance, is kept as is.
        if (!held.secondHand()) return Optional.empty();

        // Cannot throw, because secondHand() is true only when a provenance is present.
        MemoryProvenance have = held.provenance().orElseThrow();
        // An identical value, timestamp and origin adopts nothing. Repeated gossip then neither
        // restamps nor counts.
        boolean same = held.value().equals(offer.value())
                && have.changedAt() == offer.changedAt()
                && have.origin().equals(Optional.of(offer.origin()));
        if (same) return Optional.empty();

        // First-hand word outranks hearsay, whatever the clocks say.
        if (offer.originalHand()) return Optional.of(next);

        // Equal changedAt keeps the held memory, so ties never flip back and forth.
        return offer.changedAt() > have.changedAt() ? Optional.of(next) : Optional.empty();
    }

    /**
     * Swap shareable memories between two NPCs that met.
     *
     * <p>Does nothing for an NPC with itself, or within {@link #COOLDOWN} of the
     * last exchange between this pair.
     *
     * @return the number of memories adopted across both directions
     */
    public static int exchange(
            NpcState a,
            Identifier aId,
            NpcState b,
            Identifier bId,
            long now
    ) {
        if (aId.equals(bId)) return 0;

        OptionalLong last = a.lastGossip(bId);
        // Only a's record of the pair is read. Example: last 5000 skips now 5999 but allows 6000.
        // A clock that went backwards (now < last) allows the exchange.
        if (last.isPresent() && now - last.getAsLong() < COOLDOWN && now >= last.getAsLong()) return 0;

        // Snapshot both sides before either hears anything: chains form across
        // visits, not across one conversation.
        List<NpcState.SharedMemory> fromA = a.shareableMemories();
        List<NpcState.SharedMemory> fromB = b.shareableMemories();

        // Both sides hear from the snapshots taken before either adopted anything.
        int count = hear(b, bId, aId, fromA, now);
        count += hear(a, aId, bId, fromB, now);

        // The pair is stamped only when something was adopted. A fruitless meeting can retry on
        // the next call.
        if (count > 0) {
            a.setLastGossip(bId, now);
            b.setLastGossip(aId, now);
        }
        return count;
    }

    /**
     * Let {@code receiver} take everything from {@code told} that {@code giver}
     * would relay and that {@link #merge} accepts.
     *
     * @return the number of memories adopted
     */
    private static int hear(
            NpcState receiver,
            Identifier receiverId,
            Identifier giver,
            List<NpcState.SharedMemory> told,
            long now
    ) {
        int count = 0;
        for (NpcState.SharedMemory m : told) {
            Optional<Offer> offer = offer(giver, m.value(), m.provenance());
            if (offer.isEmpty()) continue;

            // The held value is paired with the receiver's own provenance for the same scope,
            // player and key.
            Optional<Held> own = receiver
                    .memory(m.scope(), m.player(), m.key())
                    .map(v -> new Held(
                            v,
                            receiver.memoryProvenance(m.scope(), m.player(), m.key())
                    ));
            Optional<MemoryProvenance> learned = merge(
                    own,
                    receiverId,
                    offer.get(),
                    now
            );
            if (learned.isEmpty()) continue;

            receiver.hear(m.scope(), m.player(), m.key(), m.value(), learned.get());
            count++;
        }
        return count;
    }

    /**
     * Whether the NPC can gossip: no wisp, awake, alive, and bound to a character
     * whose story state is alive.
     */
    static boolean canTalk(StoryNpc npc) {
        if (npc instanceof StoryWisp || npc.isRemoved() || !npc.isAlive() || npc.isDeadOrDying() || npc.isSleeping()) return false;
        if (!(npc.level() instanceof ServerLevel level)) return false;

        MinecraftServer server = level.getServer();
        return npc.character().isPresent()
                && npc.isBound(server)
                && npc
                        .character()
                        .get()
                        .state(server)
                        .status() == NpcStatus.ALIVE;
    }

    /**
     * Exchange gossip between {@code npc} and every NPC within {@link #DISTANCE}
     * that can talk.
     *
     * @return the number of memories adopted
     */
    public static int exchangeNearby(StoryNpc npc, ServerLevel level) {
        if (!canTalk(npc)) return 0;

        // The inflated box is a cube. The squared-distance filter trims it to a sphere of DISTANCE
        // and excludes the NPC itself.
        List<StoryNpc> near = new ArrayList<>(level.getEntitiesOfClass(
                StoryNpc.class,
                npc.getBoundingBox().inflate(DISTANCE),
                o -> o != npc && npc.distanceToSqr(o) <= DISTANCE * DISTANCE
        ));
        if (near.isEmpty()) return 0;

        MinecraftServer server = level.getServer();
        // Safe, because canTalk above requires a character.
        NpcKey self = npc.character().get();
        // The overworld game time is the clock both the cooldown and the heard stamp use.
        long now = server.overworld().getGameTime();

        int count = 0;
        for (StoryNpc other : near) {
            if (!canTalk(other)) continue;

            NpcKey key = other.character().get();
            count += exchange(
                    self.state(server),
                    self.key().identifier(),
                    key.state(server),
                    key.key().identifier(),
                    now
            );
        }
        return count;
    }
}
