// Stand-in for Brigadier (not served from Maven Central): the errors that the reader, the built-in argument types and the
// dispatcher raise themselves.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptions {
    /**
     * The message texts here are the stub's own wording and differ from Brigadier's, which says,
     * for instance, "Unknown command" where this stub says "Unknown or incomplete command".
     */
    private static final SimpleCommandExceptionType EXPECTED_INT = simple("Expected an integer");
    private static final Dynamic2CommandExceptionType INVALID_NUMBER = new Dynamic2CommandExceptionType(
            (kind, value) -> new LiteralMessage("Not a valid " + kind + ": '" + value + "'"));
    private static final SimpleCommandExceptionType EXPECTED_END_OF_QUOTE = simple("The quoted string has no closing quote");
    private static final DynamicCommandExceptionType INVALID_ESCAPE = new DynamicCommandExceptionType(
            c -> new LiteralMessage("'\\" + c + "' is no valid escape in a quoted string"));
    private static final Dynamic2CommandExceptionType INTEGER_TOO_LOW = new Dynamic2CommandExceptionType(
            (found, min) -> new LiteralMessage("The integer must be at least " + min + ", but is " + found));
    private static final Dynamic2CommandExceptionType INTEGER_TOO_HIGH = new Dynamic2CommandExceptionType(
            (found, max) -> new LiteralMessage("The integer must be at most " + max + ", but is " + found));
    private static final DynamicCommandExceptionType LITERAL_INCORRECT = new DynamicCommandExceptionType(
            literal -> new LiteralMessage("Expected '" + literal + "'"));
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = simple("Unknown or incomplete command");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = simple(
            "Expected a space to end the argument, but found more text");

    private static SimpleCommandExceptionType simple(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message));
    }

    public SimpleCommandExceptionType readerExpectedInt() {
        return EXPECTED_INT;
    }

    /** Takes the kind of number and the text that did not convert. */
    public Dynamic2CommandExceptionType readerInvalidNumber() {
        // Brigadier has no such shared type: it gives one per number kind, such as
        // readerInvalidInt and readerInvalidLong, each taking only the text.
        return INVALID_NUMBER;
    }

    public SimpleCommandExceptionType readerExpectedEndOfQuote() {
        return EXPECTED_END_OF_QUOTE;
    }

    public DynamicCommandExceptionType readerInvalidEscape() {
        return INVALID_ESCAPE;
    }

    public Dynamic2CommandExceptionType integerTooLow() {
        return INTEGER_TOO_LOW;
    }

    public Dynamic2CommandExceptionType integerTooHigh() {
        return INTEGER_TOO_HIGH;
    }

    public DynamicCommandExceptionType literalIncorrect() {
        return LITERAL_INCORRECT;
    }

    public SimpleCommandExceptionType dispatcherUnknownCommand() {
        return UNKNOWN_COMMAND;
    }

    public SimpleCommandExceptionType dispatcherUnknownArgument() {
        return UNKNOWN_ARGUMENT;
    }

    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return EXPECTED_SEPARATOR;
    }
}
