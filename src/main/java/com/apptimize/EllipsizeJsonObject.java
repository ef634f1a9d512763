/*
 * Builds a JSONObject preloaded with the ordinals of the TextUtils.TruncateAt constants START,
 * MIDDLE, END and MARQUEE, plus one entry holding Integer.MAX_VALUE, each under a key from the
 * static keys table.
 */
package com.apptimize;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class EllipsizeJsonObject extends JSONObject {

	EllipsizeJsonObject() {
		super();

		try {
			// The stored numbers are enum ordinals, so they follow the declaration order of
			// TruncateAt. A failing put is logged, and the remaining entries are skipped.
			put(keys[0], Integer.MAX_VALUE);
			put(keys[2], TextUtils.TruncateAt.START.ordinal());
			put(keys[3], TextUtils.TruncateAt.MIDDLE.ordinal());
			put(keys[1], TextUtils.TruncateAt.END.ordinal());
			put(keys[5], TextUtils.TruncateAt.MARQUEE.ordinal());
		} catch (JSONException e) {
			Logger.logException(EllipsizeProperty.TAG, keys[4], e);
		}
	}
    private static final String[] keys;

	// Decodes the obfuscated keys.
	static {
		final String[] encoded = {"", "", "", "", "", ""};
		final String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			final char[] chars = encoded[index].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				final int key;
				switch (i % 5) {
					case 0:
						key = 110;
						break;
					case 1:
						key = 84;
						break;
					case 2:
						key = 114;
						break;
					case 3:
						key = 64;
						break;
					default:
						key = 22;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		keys = decoded;
	}
}
