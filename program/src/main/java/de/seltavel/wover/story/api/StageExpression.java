/*
 * Represents a comparison of a relationship stage against a fixed stage, read from and written to
 * text such as >=friendly. parse splits off an operator symbol and looks the remainder up with
 * RelationshipStage.byId. toString writes the symbol plus the stage id, so CODEC reads back what
 * it writes. matches compares an actual stage, or an affection value mapped to its stage, against
 * the stored stage.
 */
package de.seltavel.wover.story.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Optional;

/**
 * A relational test against a relationship stage, e.g. {@code >=friendly}.
 */
public record StageExpression(Operator operator, RelationshipStage stage) {
    public enum Operator {
        IS(""),
        NOT("!"),
        ABOVE(">"),
        AT_LEAST(">="),
        BELOW("<"),
        AT_MOST("<=");

        private final String symbol;

        Operator(String symbol) {
            this.symbol = symbol;
        }

        public String symbol() {
            return symbol;
        }
    }

    /**
     * Parses {@code [operator][=?] stageId}; a bare stage means {@link Operator#IS}.
     */
    public static final Codec<StageExpression> CODEC = Codec.STRING
            .comapFlatMap(StageExpression::parse, StageExpression::toString);

    public static StageExpression is(RelationshipStage stage) {return new StageExpression(Operator.IS, stage);}

    public static StageExpression not(RelationshipStage stage) {return new StageExpression(Operator.NOT, stage);}

    public static StageExpression above(RelationshipStage stage) {return new StageExpression(Operator.ABOVE, stage);}

    public static StageExpression atLeast(RelationshipStage stage) {return new StageExpression(Operator.AT_LEAST, stage);}

    public static StageExpression below(RelationshipStage stage) {return new StageExpression(Operator.BELOW, stage);}

    public static StageExpression atMost(RelationshipStage stage) {return new StageExpression(Operator.AT_MOST, stage);}

    public static DataResult<StageExpression> parse(String text) {
        var trimmed = text.trim();
        var operator = Operator.IS;
        var rest = trimmed;
        // Two-character symbols are tried before their one-character prefixes: for >=friendly,
        // testing ABOVE first would leave =friendly, which byId would not find. IS is left out
        // because its empty symbol is a prefix of every string.
        for (var candidate : new Operator[]{Operator.AT_LEAST, Operator.AT_MOST, Operator.ABOVE, Operator.BELOW, Operator.NOT}) {
            if (trimmed.startsWith(candidate.symbol)) {
                operator = candidate;
                rest = trimmed.substring(candidate.symbol.length());
                break;
            }
        }
        // an explicit leading '=' also means IS
        if (operator == Operator.IS && rest.startsWith("=")) {
            // Example: =friendly matches no candidate, stays IS and becomes friendly here.
            rest = rest.substring(1);
        }

        // Whitespace after the symbol is allowed, so >= friendly parses like >=friendly.
        var stage = RelationshipStage.byId(rest.trim());
        if (stage.isEmpty()) {
            return DataResult.error(() -> "Not a relationship stage expression: '" + text + "'");
        }
        return DataResult.success(new StageExpression(operator, stage.get()));
    }

    /**
     * Converts affection to its stage first, so the test compares stages, not raw numbers.
     */
    public boolean matches(int affection) {
        return matches(RelationshipStage.of(affection));
    }

    public boolean matches(RelationshipStage actual) {
        // The sign of compareTo against the stored stage decides every operator; AT_MOST, for
        // example, holds when actual compares at or below stage.
        int cmp = actual.compareTo(stage);
        return switch (operator) {
            case IS -> cmp == 0;
            case NOT -> cmp != 0;
            case ABOVE -> cmp > 0;
            case AT_LEAST -> cmp >= 0;
            case BELOW -> cmp < 0;
            case AT_MOST -> cmp <= 0;
        };
    }

    @Override
    public String toString() {
        // IS has an empty symbol, so it prints the bare id, which parse reads back as IS.
        return operator.symbol + stage.id();
    }
}
