package de.seltavel.wover.story.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * The arithmetic that decides which buttons are shown on a screen, how they are ordered and how more buttons than fit
 * are paged onto further views.
 */
public final class ButtonPlacement {
    /**
     * Height of one button and the gap between two buttons
     */
    public static final int BUTTON_HEIGHT = 22;
    public static final int BUTTON_GAP = 3;

    /**
     * The GUI height {@link #MAX_BUTTONS} is computed for
     */
    public static final int MIN_GUI_HEIGHT = 240;

    /**
     * Factor on the score of a button the player already picked
     */
    public static final double ASKED_WEIGHT = 0.001;

    /**
     * Untouched gap kept between the last button and the screen border
     */
    private static final int FREE_SPACE = 10;

    /**
     * The button capacity at {@link #MIN_GUI_HEIGHT}
     */
    public static final int MAX_BUTTONS = capacity(MIN_GUI_HEIGHT);

    private ButtonPlacement() {
    }

    /**
     * How many buttons fit below the NPC card on a GUI of {@code guiHeight} pixels.
     * The card takes 9/20 of the height, but no more than 140 pixels and at least 100 pixels.
     */
    public static int capacity(int guiHeight) {
        // Multiplying before dividing keeps precision. At 240 pixels the card takes 2160 / 20 =
        // 108.
        final int card = Math.max(100, Math.min(140, guiHeight * 9 / 20));
        final int available = guiHeight - card - FREE_SPACE;
        // n buttons take n * 25 - 3 pixels because the last one has no gap below it, hence the
        // added gap. At 240 pixels, 122 are available and (122 + 3) / 25 = 5. Negative space gives
        // 0.
        return Math.max(0, (available + BUTTON_GAP) / (BUTTON_HEIGHT + BUTTON_GAP));
    }

    /**
     * A button as far as placement cares about it, its slot, its priority
     * and whether this button leaves the current dialogue.
     *
     * @param asked whether the player already picked this button before
     */
    public record Entry(Identifier id, ButtonSlot slot, int priority, boolean leaves, boolean asked) {
        /**
         * Entries built without history count as not yet picked.
         */
        public Entry(Identifier id, ButtonSlot slot, int priority, boolean leaves) {
            this(id, slot, priority, leaves, false);
        }

        public static Entry of(Identifier id, ButtonDefinition button) {
            return of(id, button, false);
        }

        public static Entry of(Identifier id, ButtonDefinition button, boolean asked) {
            return new Entry(id, button.slot(), button.priority(), button.leadsTo().leaves(), asked);
        }

        /**
         * The weight decides what may be left out when a screen offers more buttons than fit.
         * Priority and slot go both into it, an unimportant QUEST button gives way before an important
         * smalltalk button.
         */
        public double score() {
            // Priority 10 scores 12 on QUEST and 8 on SMALLTALK. Once asked, the same buttons
            // score 0.012 and 0.008.
            return priority * slot.weight() * (asked ? ASKED_WEIGHT : 1.0);
        }
    }

    /**
     * The fixed display order, by slot, then the important buttons first, equal buttons fall back to their
     * identifier, so that the order stays stable.
     */
    public static final Comparator<Entry> DISPLAY_ORDER = Comparator
            .comparing((Entry e) -> e.slot().ordinal())
            .thenComparing(Comparator.comparingInt(Entry::priority).reversed())
            .thenComparing(Entry::id);

    /**
     * The ids of the two paging buttons
     */
    public static final String MORE_ID = "!more";
    public static final String BACK_ID = "!back";

    /**
     * All entries in display order, without fitting anything
     */
    public static List<Entry> arrange(Collection<Entry> entries) {
        List<Entry> list = new ArrayList<>(entries);
        // Buttons are ordered by slot declaration order first, then by descending priority.
        list.sort(DISPLAY_ORDER);
        return list;
    }

    /**
     * Selects what fits on one view of {@code max} buttons. When more buttons are given than fit, the least
     * important ones are left out and the rest is put back in display order.
     *
     * @param closable when not set and no kept button leaves, a leaving button is forced into the view
     */
    public static List<Entry> fit(Collection<Entry> entries, int max, boolean closable) {
        final List<Entry> shown = arrange(entries);
        if (shown.size() <= max) return shown;

        // who has to leave first,
        // buttons which were already picked, then the lowest score, then the lightest slot,
        // later buttons before earlier ones
        final List<Entry> dropOrder = new ArrayList<>(shown);
        // False sorts before true, so comparing !asked puts the buttons already picked at the
        // front of the drop order.
        dropOrder.sort(Comparator.<Entry, Boolean>comparing(e -> !e.asked())
                .thenComparingDouble(Entry::score)
                .thenComparingDouble(e -> e.slot().weight())
                .thenComparing(Comparator.comparingInt(shown::indexOf).reversed()));

        // Here shown holds more than max, so drop is positive. A negative max drops every entry.
        final int drop = shown.size() - Math.max(0, max);
        final List<Entry> dropped = new ArrayList<>(dropOrder.subList(0, drop));
        final List<Entry> kept = new ArrayList<>(dropOrder.subList(drop, dropOrder.size()));

        // The max > 0 check keeps kept non-empty, so the swap below always has an entry to give
        // up.
        if (!closable && max > 0 && kept.stream().noneMatch(Entry::leaves)) {
            // a view of only questions keeps the exit, the least important question leaves for it
            dropped.stream().filter(Entry::leaves)
                    .reduce((first, second) -> second)
                    .ifPresent(back -> {
                        // kept is still in drop order, so index 0 is the kept entry that would
                        // have gone next. The view stays at max entries, and the dropped leaving
                        // entry taken is the last one in drop order.
                        kept.remove(0);
                        kept.add(back);
                    });
        }

        // The drop order served only for choosing, so the result goes back to display order.
        kept.sort(DISPLAY_ORDER);
        return kept;
    }

    /**
     * How the buttons arrange onto one or several views of the screen.
     *
     * @param views buttons per view, in display order,
     *              every view but the first is reached with the MORE button, every view but the last with the BACK button
     */
    public record Layout(List<List<Entry>> views) {
        public int count() {
            return views.size();
        }

        public List<Entry> view(int index) {
            // Indices out of range clamp to the first or last view. layout always builds at least
            // one view.
            return views.get(Math.max(0, Math.min(index, views.size() - 1)));
        }

        public boolean hasMore(int index) {
            return index < views.size() - 1;
        }

        public boolean hasBack(int index) {
            return index > 0;
        }
    }

    /**
     * Arranges the buttons of a screen onto views of {@code max} buttons.
     * <p>
     * No paging is applied when everything fits or when {@code max} is too small to host the paging buttons.
     *
     * @param closable passed on to {@link #fit(Collection, int, boolean)} for the first view
     */
    public static Layout layout(Collection<Entry> entries, int max, boolean closable) {
        final List<Entry> all = arrange(entries);
        // A paged middle view needs room for MORE, BACK and at least one button, so below 3 the
        // buttons are only fitted.
        if (all.size() <= max || max < 3) {
            return new Layout(List.of(fit(entries, max, closable)));
        }

        final List<List<Entry>> views = new ArrayList<>();
        // The first view keeps one slot free for MORE.
        final List<Entry> main = fit(entries, max - 1, closable);
        views.add(main);

        // rest keeps display order minus every entry the first view shows, including an exit
        // forced in by fit.
        final Set<Entry> shown = new HashSet<>(main);
        List<Entry> rest = new ArrayList<>(all);
        rest.removeIf(shown::contains);
        while (!rest.isEmpty()) {
            // The last view needs only BACK, so it holds max - 1. Views in between carry MORE and
            // BACK and hold max - 2. With 10 entries and max 5 the views hold 4, 3 and 3.
            if (rest.size() <= max - 1) {
                views.add(rest);
                break;
            }
            final int take = max - 2;
            views.add(new ArrayList<>(rest.subList(0, take)));
            rest = new ArrayList<>(rest.subList(take, rest.size()));
        }

        return new Layout(views);
    }

    /**
     * Whether a button is left out of the view after a choice has already been made.
     *
     * @return true when this button was chosen and hides afterwards, or when a button of its group was chosen
     */
    public static boolean isHidden(
            ButtonDefinition button,
            Identifier id,
            Set<String> chosen,
            Collection<Map.Entry<Identifier, ButtonDefinition>> onScreen
    ) {
        // chosen holds identifiers as strings.
        if (button.afterChosen() == ButtonAfterChosen.HIDE && chosen.contains(id.toString())) {
            return true;
        }
        // An empty group means no group. When onScreen includes the button itself, choosing a
        // grouped button hides it even without HIDE.
        if (!button.group().isEmpty() && !chosen.isEmpty()) {
            for (Map.Entry<Identifier, ButtonDefinition> other : onScreen) {
                if (other.getValue().group().equals(button.group()) && chosen.contains(other.getKey().toString())) {
                    return true;
                }
            }
        }
        return false;
    }
}
