// Stand-in for the sort-menu item of a popup-menu library known here only by its obfuscated name
// (com.b.b.a.a_2): not available. An item holds the label shown and matched (field a), a title
// without the sort arrow, and an icon drawable resource (0 for none).
package com.b.b.a;

public class a_2 {

	public String a;
	public String b;
	public int c;

	public a_2(String label, String title, int iconRes) {
		this.a = label;
		this.b = title;
		this.c = iconRes;
	}
}
