/*
 * Parses colour text into ints with RGB in the low 24 bits and alpha in the top 8 bits. parseRgb
 * does the parsing, and setColor and setAlpha splice its RGB or an opacity into an existing value.
 * Unreadable text gives 0 instead of an exception.
 */
package wsk.key.p12.utils;

import java.util.Locale;

/**
 * Converts CSS-style colour text to ARGB ints. A colour and its opacity may arrive separately and
 * in either order, so each can be set into an existing ARGB value without touching the other.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	/**
	 * @param color colour text such as "#rgb", "#rrggbb", "#aarrggbb", "rgb(r,g,b)" or
	 *              "rgba(r,g,b,a)"
	 * @param alpha opacity from 0 to 1
	 * @return the ARGB value; an unreadable colour gives black
	 */
	public static int parseColor(String color, double alpha) {
		return setAlpha(parseRgb(color), alpha);
	}

	/**
	 * Replaces the RGB part of the ARGB value and keeps its alpha.
	 */
	public static int setColor(int argb, String color) {
		// Example: argb 0x80FFFFFF with "#102030" gives 0x80102030; any alpha carried by
		// "#aarrggbb" text is masked away.
		return (argb & 0xFF000000) | (parseRgb(color) & 0x00FFFFFF);
	}

	/**
	 * Replaces the alpha of the ARGB value by the opacity (0 to 1, clamped) and keeps its RGB part.
	 */
	public static int setAlpha(int argb, double opacity) {
		double clamped = Math.max(0.0, Math.min(1.0, opacity));
		// Example: opacity 0.5 gives round(127.5) = 128, so the top byte is 0x80; results with
		// alpha above 127 are negative ints, which is normal for ARGB.
		int alpha = (int) Math.round(clamped * 255.0);
		return (alpha << 24) | (argb & 0x00FFFFFF);
	}

	/**
	 * The RGB part of the colour text, with an alpha of 0 unless the text carries one.
	 */
	private static int parseRgb(String color) {
		if (color == null) {
			return 0;
		}
		String text = color.trim().toLowerCase(Locale.ENGLISH);
		try {
			if (text.startsWith("#")) {
				String hex = text.substring(1);
				if (hex.length() == 3) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < 3; i++) {
						// Doubles each digit, so "#abc" becomes "aabbcc".
						sb.append(hex.charAt(i)).append(hex.charAt(i));
					}
					hex = sb.toString();
				}
				if (hex.length() == 6) {
					// Six digits leave the alpha byte at 0.
					return Integer.parseInt(hex, 16);
				}
				if (hex.length() == 8) {
					// Eight hex digits can exceed Integer.MAX_VALUE, so they are parsed as a long;
					// the cast keeps the low 32 bits, so "#ff000000" becomes 0xFF000000.
					return (int) Long.parseLong(hex, 16);
				}
			} else if (text.startsWith("rgb")) {
				int open = text.indexOf('(');
				int close = text.indexOf(')');
				if (open >= 0 && close > open) {
					String[] parts = text.substring(open + 1, close).split(",");
					// A fourth part, as in rgba(255,0,0,0.5), is an opacity applied through
					// setAlpha; parts after the fourth are ignored.
					if (parts.length >= 3) {
						int r = clampComponent(Integer.parseInt(parts[0].trim()));
						int g = clampComponent(Integer.parseInt(parts[1].trim()));
						int b = clampComponent(Integer.parseInt(parts[2].trim()));
						int rgb = (r << 16) | (g << 8) | b;
						if (parts.length >= 4) {
							return setAlpha(rgb, Double.parseDouble(parts[3].trim()));
						}
						return rgb;
					}
				}
			}
		} catch (NumberFormatException e) {
			// falls through to black
		}
		return 0;
	}

	private static int clampComponent(int value) {
		return Math.max(0, Math.min(255, value));
	}
}
