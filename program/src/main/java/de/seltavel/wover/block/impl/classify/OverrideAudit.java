package de.seltavel.wover.block.impl.classify;

import de.seltavel.wover.block.api.classify.Kind;
import de.seltavel.wover.block.api.classify.MaterialInstance;
import de.seltavel.wover.block.api.classify.ValueKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks every {@link OverrideRecord} and every set that uses a template with exclusions,
 * and renders them as a Markdown report.
 *
 * <p>
 * Identical overrides are grouped and counted; groups that reach
 * {@link #PROMOTION_THRESHOLD} are listed as candidates for promotion into the material.
 * The report is written wholesale each time.
 */
public final class OverrideAudit {
    /** Name of the file {@link #write} creates. */
    public static final String FILE_NAME = "wover_override_audit.md";

    /**
     * The minimum number of identical overrides at which a group is reported as a candidate
     * for promotion into the material.
     */
    public static final int PROMOTION_THRESHOLD = 3;

    /**
     * Everything that calls shared() writes into and reads from these same lists until clear() is
     * called.
     */
    private static final OverrideAudit SHARED = new OverrideAudit();

    /**
     * Records are kept raw and grouped on every read, so one list can serve both per-namespace and
     * full reports.
     */
    private final List<OverrideRecord> records = new ArrayList<>();

    /**
     * One override, grouped over every block that carries it. The blocks are sorted, so the
     * group is stable between runs and reads as a list rather than a scatter.
     */
    public record Group(
            Kind kind,
            MaterialInstance material,
            ValueKey<?> key,
            Object value,
            List<Identifier> blocks
    ) {
        /** The value rendered in its own grammar, which is how a reader names it. */
        public String valueText() {
            return key.describe(value);
        }
    }

    /** A set that uses a template but leaves out some of its entries. */
    public record IncompleteSet(String setNamespace, String setName, Identifier template, List<Identifier> excluded) {
    }

    private final List<IncompleteSet> incompleteSets = new ArrayList<>();

    /**
     * Record equality over all four parts decides grouping, so overrides fall into one group only
     * when their values are equal.
     */
    private record GroupKey(Kind kind, MaterialInstance material, ValueKey<?> key, Object value) {
    }

    /** The shared audit instance. */
    public static OverrideAudit shared() {
        return SHARED;
    }

    /** Records one override. Safe to call from concurrent registrations. */
    public synchronized void add(OverrideRecord record) {
        records.add(record);
    }

    /** Records the overrides of one block, for callers that assemble them per block. */
    public synchronized void addAll(Collection<OverrideRecord> newRecords) {
        records.addAll(newRecords);
    }

    /** Records a set that uses a template with exclusions. */
    public synchronized void addIncompleteSet(IncompleteSet set) {
        incompleteSets.add(set);
    }

    /** Drops every record and every incomplete set. */
    public synchronized void clear() {
        records.clear();
        incompleteSets.clear();
    }

    /**
     * Every distinct override with the blocks that carry it.
     */
    public synchronized List<Group> groups() {
        return groups(null);
    }

    /**
     * The groups of the overrides of blocks in one namespace, or of all blocks when the
     * namespace is {@code null}.
     */
    public synchronized List<Group> groups(@Nullable String namespace) {
        Map<GroupKey, List<Identifier>> map = new LinkedHashMap<>();
        for (var r : records) {
            // A null namespace keeps every record.
            if (namespace != null && !namespace.equals(r.blockId().getNamespace())) continue;
            map.computeIfAbsent(new GroupKey(r.kind(), r.material(), r.key(), r.value()), k -> new ArrayList<>())
                    .add(r.blockId());
        }

        List<Group> groups = new ArrayList<>();
        map.forEach((k, blocks) -> {
            List<Identifier> sorted = new ArrayList<>(blocks);
            // Sorting by string makes the block order independent of registration order; for
            // example, "minecraft:b" sorts before "mod:a".
            sorted.sort(Comparator.comparing(Identifier::toString));
            groups.add(new Group(k.kind(), k.material(), k.key(), k.value(), List.copyOf(sorted)));
        });
        // valueText is the last tie-breaker, so groups that differ only in value still come out in
        // a stable order.
        groups.sort(Comparator.comparing((Group g) -> g.kind().id.toString())
                .thenComparing(g -> g.material().id.toString())
                .thenComparing(g -> g.key().id.toString())
                .thenComparing(Group::valueText)
        );
        return groups;
    }

    /** The audit of every namespace as Markdown. */
    public String render() {
        return render(null);
    }

    /**
     * The audit of one namespace's overrides, counted over that namespace alone, or of all
     * when the namespace is {@code null}.
     */
    public String render(@Nullable String namespace) {
        List<Group> groups = groups(namespace);
        StringBuilder sb = new StringBuilder();
        sb.append("# WoVer override audit\n\n");
        // The total is the sum of the block counts; groups of 2 and 3 blocks render as "5
        // overrides in 2 groups."
        sb.append(groups.stream().mapToInt(g -> g.blocks().size()).sum())
                .append(" overrides in ")
                .append(groups.size())
                .append(" groups.\n");

        for (var g : groups) {
            sb.append("\n## ").append(heading(g)).append("\n\n");
            sb.append("Count: ").append(g.blocks().size()).append("\n\n");
            g.blocks().forEach(b -> sb.append("- ").append(b).append('\n'));
        }

        sb.append("\n## Sets that use a template with exclusions\n\n");
        // The group section is built from groups(), which locks on its own; only the read of the
        // set list needs the lock here.
        synchronized (this) {
            List<IncompleteSet> sets = incompleteSets.stream()
                    .filter(s -> namespace == null || namespace.equals(s.setNamespace()))
                    .sorted(Comparator.comparing(s -> s.setNamespace() + ":" + s.setName() + s.template()))
                    .toList();
            if (sets.isEmpty()) sb.append("None.\n");
            for (var s : sets) {
                sb.append("- ").append(s.setNamespace()).append(':').append(s.setName())
                        .append(" uses ").append(s.template())
                        .append(" without ").append(String.join(", ", s.excluded().stream()
                                .map(Identifier::toString).sorted().toList()))
                        .append('\n');
            }
        }

        sb.append("\n## Candidates for promotion (").append(PROMOTION_THRESHOLD).append(" or more)\n\n");
        // Counts cover only the rendered namespace. An override on 2 blocks of one namespace and 1
        // of another is a candidate in the full report, but in neither namespace's report.
        List<Group> candidates = groups.stream()
                .filter(g -> g.blocks().size() >= PROMOTION_THRESHOLD)
                .toList();
        if (candidates.isEmpty()) sb.append("None.\n");
        for (var g : candidates) {
            sb.append("- ").append(heading(g)).append(": ").append(g.blocks().size()).append('\n');
        }

        return sb.toString();
    }

    private static String heading(Group g) {
        // Objects.toString writes "null" if describe returns null.
        return g.kind().id + " / " + g.material().id + " / " + g.key().id + " = " + Objects.toString(g.valueText());
    }

    /**
     * Writes the audit of every namespace into the given directory, creating it if needed
     * and replacing an earlier file.
     *
     * @return the file that was written
     */
    public Path write(Path directory) throws IOException {
        Files.createDirectories(directory);
        Path file = directory.resolve(FILE_NAME);
        // This always renders every namespace and overwrites an earlier file.
        Files.writeString(file, render(), StandardCharsets.UTF_8);
        return file;
    }

}
