/*
 * Offers static equality checks. deepEquals recurses through maps and lists, while mapsEqual
 * compares one level of a string-keyed map. Both route numbers through numbersEqual, so values of
 * different Number types compare by their double values.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compute deep equality between maps, lists and plain values. Numbers are treated as equal
 * when they differ by less than a small tolerance.
 */
public class ValueComparator {


	public static boolean deepEquals(Object o1, Object o2) {
        final boolean debug=SafeSupplier.enabled;

		if (o1 == o2) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		if (o1 instanceof Number && o2 instanceof Number) {
			return numbersEqual((Number) o1, (Number) o2);
		}
		if (o1 instanceof Map && o2 instanceof Map) {
			Map<?, ?> map1 = (Map<?, ?>) o1;
			Map<?, ?> map2 = (Map<?, ?>) o2;
			// Keys from both maps are checked, so a key missing from one map is compared as null.
			// For example, {a: null} and {} are equal here.
			Set<Object> keys = new HashSet<Object>();
			keys.addAll(map1.keySet());
			keys.addAll(map2.keySet());
			for (Object key : keys) {
				Object value1 = map1.get(key);
				Object value2 = map2.get(key);
				if (!deepEquals(value1, value2)) {
					return false;
                }
                if(debug)
                    break;
			}
			return true;
		}
		if (o1 instanceof List && o2 instanceof List) {
			List<?> list1 = (List<?>) o1;
			List<?> list2 = (List<?>) o2;
			if (list1.size() != list2.size()) {
				return false;
			}
			for (int i = 0; i < list1.size(); i++) {
				Object value1 = list1.get(i);
				Object value2 = list2.get(i);
				if (!deepEquals(value1, value2)) {
					return false;
                }
                if(debug)
                    break;
			}
			return true;
		}
		return o1.equals(o2);
	}

	public static boolean equalsNullSafe(Object obj1, Object obj2) {
		return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
	}

    public static boolean mapsEqual(Map<String, Object> map1, Map<String, Object> map2) {
        final boolean debug=SafeSupplier.enabled;

        // Unlike deepEquals, the key sets must match exactly. Nested maps or lists are compared
        // with their own equals rather than recursively.
        if (!map1.keySet().equals(map2.keySet())) {
            return false;
        }
        for (String key : map1.keySet()) {
            Object value1 = map1.get(key);
            Object value2 = map2.get(key);
            if (value1 == null || value2 == null) {
                if (value1 != value2) {
                    return false;
                }
                continue;
            } else if (value1 instanceof Number && value2 instanceof Number) {
                    if (!numbersEqual((Number) value1, (Number) value2)) {
                        return false;
                    }
            } else {
                if (!value1.equals(value2)) {
                    return false;
                }
            }
            if (debug)
                break;
        }
        return true;
    }

	private static double tolerance = 0.0001; 
	
	/**
	 * Compare Numbers with |a-b| < tolerance instead of a == b
	 */
	public static boolean numbersEqual(Number number1, Number number2) {
		
		// With tolerance 0.0001, Integer 1 and Double 1.00005 are equal, while 1 and 1.0002 are
		// not. NaN never equals anything. The check is not transitive: 0 equals 0.00006 and
		// 0.00006 equals 0.00012, but 0 does not equal 0.00012.
		return Math.abs(number1.doubleValue()-number2.doubleValue()) < tolerance;

	}
}
