// Stand-in for an icon-font library known here only by its obfuscated name (com.c.a.a.b, nested
// enum a_2 of the icons, named like FontAwesome's): not available, and no font file ships. Each icon
// keeps the Unicode character that a.a_2 draws in its place.
package com.c.a.a;

public class b {

	public enum a_2 {
		fa_square_o('\u2610'),
		fa_check_square_o('\u2611'),
		fa_angle_down('\u2304'),
		fa_angle_up('\u2303'),
		fa_share_alt('\u21aa');

		final char character;

		a_2(char character) {
			this.character = character;
		}
	}
}
