/*
 * Serializes like its Serializer base, which is given a name from the string table and JSONArray
 * as its type. It then nests the inner serializer's output for the same key inside the result.
 */
package com.apptimize;

import org.json.JSONException;

import org.json.JSONArray;
import org.json.JSONObject;

public class WrappingSerializer extends Serializer<JSONArray> {
    private static final String[] strings;
    static {
        strings = new String[]{"", ""};
        // XOR-decode the string table
        for (int index = 0; index < strings.length; index++) {
            int key;
            char[] chars = strings[index].toCharArray();
    	    for (int i = 0, l = chars.length; l > i; i++) {
	    	    switch (i%5) {
			case 0:
		    		key = 66;
            	    		break;
	         	case 1:
		    		key = 62;
        	    		break;
        	    	case 2:
        	    		key = 98;
        	    		break;
        	    	case 3:
			    	key = 20;
        		    	break;
        	    	default:
			    	key = 57;
    		    }
    		    chars[i] = (char) (chars[i] ^ key);
    	    }
    	    strings[index] = (new String(chars)).intern();
        }
    }
	private Serializer<?> inner;

	public WrappingSerializer(Serializer<?> inner) {
		super(strings[0],JSONArray.class);
		this.inner=inner;
	}

@Override
public JSONObject serialize(String key) throws JSONException {
	// The base object is built first, then the inner serializer's object is added under a second
	// table key. A JSONException from either call goes on to the caller.
	JSONObject base=super.serialize(key);
	base.put(strings[1],inner.serialize(key));
	return base;
	}
}
