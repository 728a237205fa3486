// Stand-in for Brigadier (not served from Maven Central): a parse or command error; carries the input and cursor when it
// was raised against a reader, and then shows where in the input it happened.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    /** How much of the input before the cursor an error message shows. */
    private static final int CONTEXT_AMOUNT = 10;
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString());
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        final String context = getContext();
        return context == null ? message.getString()
                : message.getString() + " (at position " + cursor + ": " + context + ")";
    }

    /** The input up to the error, cut to its last characters and marked at its end; null without input. */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        final int end = Math.min(input.length(), cursor);
        final int start = Math.max(0, end - CONTEXT_AMOUNT);
        return (start > 0 ? "..." : "") + input.substring(start, end) + "<--[HERE]";
    }
}
