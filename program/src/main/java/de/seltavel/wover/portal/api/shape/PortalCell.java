package de.seltavel.wover.portal.api.shape;

import org.jetbrains.annotations.Nullable;

/**
 * One cell of a portal shape: frame ({@code 1}), opening ({@code 0}),
 * ignored ({@code X}) or keystone ({@code K}).
 */
public enum PortalCell {
	FRAME('1'),
	PORTAL('0'),
	IGNORED('X'),

	/** A frame cell with its own symbol; counts as frame (see {@link #isFrameLike()}). */
	KEYSTONE('K');

	public final char symbol;

	PortalCell(char symbol) {
		this.symbol = symbol;
	}

	/** Whether this cell is frame or keystone. */
	public boolean isFrameLike() {
		return this == FRAME || this == KEYSTONE;
	}

	/**
	 * @return the cell, or {@code null} if the character is no known cell symbol
	 */
	public static @Nullable PortalCell fromSymbol(char c) {
		return switch (c) {
			case '1' -> FRAME;
			case '0' -> PORTAL;
			// Lowercase x and k are accepted, but symbol stays uppercase, so shapes written back
			// use X and K.
			case 'X', 'x' -> IGNORED;
			case 'K', 'k' -> KEYSTONE;
			default -> null;
		};
	}
}
