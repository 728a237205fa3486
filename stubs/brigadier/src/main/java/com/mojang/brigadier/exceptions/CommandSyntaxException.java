// Stand-in for Brigadier (not served from Maven Central): a parse or command error; carries the input and cursor when it
// was raised against a reader, and then shows where in the input it happened.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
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

    /** With the input, the message shows it whole, a bar marking where the error is. */
    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return message.getString();
        final int at = Math.min(input.length(), cursor);
        return message.getString() + " (at position " + cursor + ": " + input.substring(0, at) + "|" + input.substring(at) + ")";
    }
}
