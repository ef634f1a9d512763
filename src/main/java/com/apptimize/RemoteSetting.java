package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSetting {
	static final String[] keys;
	public static int flag;
	private static final String TAG;
	public final DeviceTarget settings;
	public final String label;
	public final String type;

	private RemoteSetting(DeviceTarget settings, String label, String type) {
		this.settings = settings;
		this.label = label;
		this.type = type;
	}

	public static RemoteSetting fromJson(JSONObject json) throws JSONException {
		return new RemoteSetting(DeviceTarget.parse(json.getJSONObject(keys[1])), json.getString(keys[2]), json.getString(keys[0]));
	}

	public JSONObject toJson() throws JSONException {
		return new RemoteSettingJson(this);
	}

	public static List<RemoteSetting> fromJsonArray(JSONArray jsonArray) throws JSONException {
		int f = RemoteSetting.flag;
		List<RemoteSetting> list = new ArrayList<>();
		int i = 0;

		while (i < jsonArray.length()) {
			RemoteSetting setting = fromJson(jsonArray.getJSONObject(i));
			if (setting.isValid()) {
				list.add(setting);
			}

			++i;
			if (f != 0) {
				break;
			}
		}

		return list;
	}

	public static JSONArray toJsonArray(List<RemoteSetting> list) throws JSONException {
		int f = RemoteSetting.flag;
		JSONArray jsonArray = new JSONArray();
		Iterator<RemoteSetting> iterator = list.iterator();

		while (iterator.hasNext()) {
			RemoteSetting setting = iterator.next();
			jsonArray.put(setting.toJson());
			if (f != 0) {
				break;
			}
		}

		return jsonArray;
	}

	public boolean isValid() {
		boolean deviceIdEqual = this.settings.deviceId.equals(DeviceInfo.getDeviceId());
		if (!deviceIdEqual) {
			Logger.debugTagged(TAG, String.format(keys[3], DeviceInfo.getDeviceId(), this.settings.deviceId));
		}

		return deviceIdEqual;
	}

	static {
		String[] decodedKeys = new String[4];
		int keyIndex = 0;
		String obfuscatedString = "\u0018k&3Y,";
		int stringNumber = 0;
		// Decode the masked string table
		decode:
		for (char[] encryptedChars = obfuscatedString.toCharArray(); ; encryptedChars = obfuscatedString.toCharArray()) {
			int length = encryptedChars.length;
			int k;
			for (k = 0; length > k; k++) {
				char encryptedChar = encryptedChars[k];
				char keyChar;
				switch (k % 5) {
				case 0:
					keyChar = 'P';
					break;
				case 1:
					keyChar = '9';
					break;
				case 2:
					keyChar = 27;
					break;
				case 3:
					keyChar = ';';
					break;
				default:
					keyChar = '^';
				}

				encryptedChars[k] = (char) (encryptedChar ^ keyChar);
			}

			String decryptedString = new String(encryptedChars).intern();
			switch (stringNumber) {
			case 0:
				decodedKeys[keyIndex] = decryptedString;
				keyIndex = 1;
				obfuscatedString = "\u0018h!0\u0007l\u0004&0]p^3<\u000f";
				stringNumber = 1;
				break;
			case 1:
				decodedKeys[keyIndex] = decryptedString;
				keyIndex = 2;
				obfuscatedString = "\u001db";
				stringNumber = 2;
				break;
			case 2:
				decodedKeys[keyIndex] = decryptedString;
				keyIndex = 3;
				obfuscatedString = "u\u0000w*%kb25\u001e:kz";
				stringNumber = 3;
				break;
			default:
				decodedKeys[keyIndex] = decryptedString;
				break decode;
			}
		}
		keys = decodedKeys;
		TAG = RemoteSetting.class.getSimpleName();
	}
}
