package com.apptimize;

import java.util.Map;

/** Key/Value filter
 */
public interface EntryFilter {
	
	/** Entry matching predicate  */
	boolean matches(Map.Entry<String, Object> entry);

}
