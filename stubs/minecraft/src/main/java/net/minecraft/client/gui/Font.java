// Stand-in for Minecraft (not served from Maven Central): the GUI font's metrics. Every character is 6 pixels wide and a line 9
// pixels high; splitting wraps at spaces (a word longer than the line is cut) and at line breaks, and keeps each character's style.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures and cuts styled text by counting code points: chars flattens the text into code points
 * with their styles, wrap breaks that list into lines (empty text gives one empty line), and join
 * merges neighbouring characters of equal style back into styled pieces, so split and splitLines
 * wrap alike and differ only in what each line becomes.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codepoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return chars >= count ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** The longest start of the styled text that fits the width. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        List<Styled> chars = chars(text, Style.EMPTY);
        return join(chars.subList(0, Math.min(chars.size(), Math.max(0, maxWidth / CHAR_WIDTH))));
    }

    /** The text wrapped into lines that fit the width. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (List<Styled> line : wrap(chars(text, Style.EMPTY), maxWidth)) {
            lines.add(sink -> {
                for (int i = 0; i < line.size(); i++) {
                    if (!sink.accept(i, line.get(i).style(), line.get(i).codepoint())) return false;
                }
                return true;
            });
        }
        return lines;
    }

    public StringSplitter getSplitter() {
        return new StringSplitter();
    }

    /** Wraps styled text into lines of styled pieces. */
    public class StringSplitter {
        public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
            List<FormattedText> lines = new ArrayList<>();
            for (List<Styled> line : wrap(chars(text, style), maxWidth)) lines.add(join(line));
            return lines;
        }
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    private record Styled(int codepoint, Style style) {
    }

    private static List<Styled> chars(FormattedText text, Style base) {
        List<Styled> chars = new ArrayList<>();
        text.visit((style, piece) -> {
            piece.codePoints().forEach(cp -> chars.add(new Styled(cp, style)));
            return Optional.empty();
        }, base);
        return chars;
    }

    private static FormattedText join(List<Styled> chars) {
        List<FormattedText> parts = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        Style runStyle = null;
        for (Styled c : chars) {
            if (runStyle != null && !runStyle.equals(c.style())) {
                parts.add(FormattedText.of(run.toString(), runStyle));
                run.setLength(0);
            }
            runStyle = c.style();
            run.appendCodePoint(c.codepoint());
        }
        if (runStyle != null) parts.add(FormattedText.of(run.toString(), runStyle));
        return FormattedText.composite(parts);
    }

    private static List<List<Styled>> wrap(List<Styled> chars, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<List<Styled>> lines = new ArrayList<>();
        int start = 0;
        while (start <= chars.size()) {
            int end = start;
            int lastSpace = -1;
            while (end < chars.size() && chars.get(end).codepoint() != '\n' && end - start < perLine) {
                if (chars.get(end).codepoint() == ' ') lastSpace = end;
                end++;
            }
            if (end >= chars.size() || chars.get(end).codepoint() == '\n') {
                lines.add(chars.subList(start, end));
                start = end + 1;
            } else if (chars.get(end).codepoint() == ' ') {
                lines.add(chars.subList(start, end));
                start = end + 1;
            } else if (lastSpace > start) {
                lines.add(chars.subList(start, lastSpace));
                start = lastSpace + 1;
            } else {
                lines.add(chars.subList(start, end));
                start = end;
            }
        }
        return lines;
    }
}
