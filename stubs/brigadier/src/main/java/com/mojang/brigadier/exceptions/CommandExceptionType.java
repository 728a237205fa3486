// Stand-in for Brigadier (not served from Maven Central): the kind of a command syntax error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
