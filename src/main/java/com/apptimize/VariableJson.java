package com.apptimize;

import org.json.JSONException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

class VariableJson extends JSONObject {
	final String type;
	final Object defaultValue;
	final ApptimizeVar variable;
	final EventReporter notifier;
	private static final String[] keys;
	static {
		String[] decodedKeys = new String[9];
		int keyIndex = 0;
		String obfuscatedString = "CYr\u007fv#0\t,";
		int stringNumber = 0;
		// Decode the masked string table
		decode:
		for (char[] encryptedChars = obfuscatedString.toCharArray(); ; encryptedChars = obfuscatedString.toCharArray()) {
			int length = encryptedChars.length;
			int k;
			for (k = 0; length > k; k++) {
				char encryptedChar = encryptedChars[k];
				char key;
				switch (k % 5) {
				case 0:
					key = 62;
					break;
				case 1:
					key = 20;
					break;
				case 2:
					key = 63;
					break;
				case 3:
					key = 2;
					break;
				default:
					key = 45;
				}

				encryptedChars[k] = (char) (encryptedChar ^ key);
			}

			String decryptedString = new String(encryptedChars).intern();
			switch (stringNumber) {
			case 0:
				decodedKeys[keyIndex] = decryptedString;
				keyIndex = 1;
				obfuscatedString = "\\y@Po(C";
				stringNumber = 1;
				break;
			case 1:
				decodedKeys[keyIndex] = decryptedString;
				keyIndex = 2;
				obfuscatedString = "QeDW=\\T";
				stringNumber = 2;
				break;
			case 2:
				decodedKeys[keyIndex] = decryptedString;
				keyIndex = 3;
				obfuscatedString = "SN[]\u001dqV";
				stringNumber = 3;
				break;
			case 3:
				decodedKeys[keyIndex] = decryptedString;
				keyIndex = 4;
				obfuscatedString = "]\\TX+NV^";
				stringNumber = 4;
				break;
			case 4:
				decodedKeys[keyIndex] = decryptedString;
				keyIndex = 5;
				obfuscatedString = "RzbL,-N";
				stringNumber = 5;
				break;
			case 5:
				decodedKeys[keyIndex] = decryptedString;
				keyIndex = 6;
				obfuscatedString = "\u0006^[-0uq\u000b";
				stringNumber = 6;
				break;
			case 6:
				decodedKeys[keyIndex] = decryptedString;
				keyIndex = 7;
				obfuscatedString = "s\u000bmyrF<";
				stringNumber = 7;
				break;
			case 7:
				decodedKeys[keyIndex] = decryptedString;
				keyIndex = 8;
				obfuscatedString = "ZRt[\u001fDW";
				stringNumber = 8;
				break;
			default:
				decodedKeys[keyIndex] = decryptedString;
				break decode;
			}
		}
		keys = decodedKeys;
	}

	VariableJson(EventReporter notifier, ApptimizeVar variable, String type, Object defaultValue) throws JSONException {
		this.notifier = notifier;
		this.variable = variable;
		this.type = type;
		this.defaultValue = defaultValue;
		final int debugOutput = EventReporter.flag;
		this.put(keys[0], VariableAccessor.getIdentifier(variable));
		this.put(keys[2], this.type);
		if (VariableAccessor.getDetails(variable) != null) {
			this.put(keys[5], VariableAccessor.getDetails(variable));
		}

		if (this.defaultValue == null) {
			this.put(keys[1], JSONObject.NULL);
			if (debugOutput == 0) {
				return;
			}
		}

		if (keys[8].equals(this.type)) {
			this.put(keys[3], new JSONArray((List) this.defaultValue));
			if (debugOutput == 0) {
				return;
			}
		}

		if (keys[7].equals(this.type)) {
			Map<String, Object> stringMap = (Map<String, Object>) this.defaultValue;
			JSONObject valuesJsonObject = new JSONObject();
			Iterator<Entry<String, Object>> itr = stringMap.entrySet().iterator();
			while (itr.hasNext()) {
				Entry<String, Object> entry = itr.next();
				if (entry.getValue() != null) {
					valuesJsonObject.put(entry.getKey(), entry.getValue());
					if (debugOutput != 0) {
						valuesJsonObject.put(entry.getKey(), JSONObject.NULL);
					}
				} else {
					valuesJsonObject.put(entry.getKey(), JSONObject.NULL);
				}

				if (debugOutput != 0) {
					break;
				}
			}

			this.put(keys[6], valuesJsonObject);
			if (debugOutput == 0) {
				return;
			}
		}

		this.put(keys[4], this.defaultValue);
	}
}
