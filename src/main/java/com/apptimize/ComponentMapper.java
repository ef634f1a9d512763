/*
 * Turns setting definitions into VariationRecord objects and component lists. buildComponent wraps
 * the result of createComponents in a TrackedItem keyed by the setting value's id, and returns
 * null when no components can be made. putById and putNamedComponent store that record in maps
 * supplied by the caller. createComponents chooses one component type for each SettingValue
 * subclass, and filterComponents runs it over the entries of a snapshot for a chosen set of
 * setting names. When SettingValue.debug is set, the loops stop early.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ComponentMapper
{
	/**
	 * The key is the setting value's id. A setting that yields no components leaves the map
	 * unchanged, and an existing entry with the same id is replaced.
	 */
	public static void putById(SettingDefinition settingDefinition, Map<Long, VariationRecord> recordsById) {
		long id = settingDefinition.value.getId();
		VariationRecord record = buildComponent(settingDefinition);
		if (record == null) {
			return;
		}
		recordsById.put(id, record);
	}

	/**
	 * Puts the first component of a setting into the maps, keyed by its name, when it is an experiment.
	 */
	public static void putNamedComponent(SettingDefinition settingDefinition, Map<String, NamedComponent> experimentsByName, Map<String, Long> componentIds) {
		long versionId = settingDefinition.value.getId();
		VariationRecord record = buildComponent(settingDefinition);
		if (record == null || record.item.getComponents().isEmpty()) {
			return;
		}
		Component config = record.item.getComponents().get(0);
		// Only the first component is considered, and it is stored only when it is a
		// NamedComponent. The stored id is the setting value's id. If two settings share a
		// component name, the later call overwrites both map entries.
		if (config instanceof NamedComponent) {
			NamedComponent experiment = (NamedComponent) config;
			experimentsByName.put(experiment.getName(), experiment);
			componentIds.put(experiment.getName(), versionId);
		}
	}

	/**
	 * Returns null exactly when createComponents returns null. The metadata is passed through to
	 * the record unchanged.
	 */
	public static VariationRecord buildComponent(SettingDefinition settingDefinition) {
		TrackedItem trackedItem = createRootNode(settingDefinition.value, settingDefinition.name);
		if (trackedItem == null) {
			return null;
		}
		return new VariationRecord(trackedItem, settingDefinition.metadata);
	}

	private static TrackedItem createRootNode(SettingValue settingValue, String name) {
		long settingId = settingValue.getId();
		// The variant name is table entry 1 followed by the decimal id, so id 42 gives that prefix
		// plus "42".
		String variantName = strings[1] + String.valueOf(settingId);
		List<Component> components = createComponents(settingValue, name);
		if (components == null) {
			return null;
		}
		// Audience and constraints are both NONE, and the last two arguments are fixed at 1.
		return new TrackedItem(Audience.NONE, Constraints.NONE, settingId, null, name, variantName, components, null, 1, 1);
	}

	/**
	 * Variables, string, integer and double values each give a one-element list, and a scalar
	 * whose getValue is null gives null. A list value gives one ParticipantEvent per rule of each
	 * element. Any other type, including a null settingValue (because instanceof is false for
	 * null), ends in IllegalArgumentException.
	 */
	public static List<Component> createComponents(SettingValue settingValue, String name) {
		boolean debug = SettingValue.debug;
		if (settingValue instanceof VariablesSettingValue) {
			VariablesSettingValue variables = (VariablesSettingValue) settingValue;
			return Collections.singletonList(new TestDefinition(name, variables.getValue(), false, Audience.NONE, Constraints.NONE));
		}
		if (settingValue instanceof StringSettingValue) {
			String value = ((StringSettingValue) settingValue).getValue();
			if (value == null) {
				return null;
			}
			return Collections.singletonList(new StringComponent(name, value, false, Audience.NONE, Constraints.NONE));
		}
		if (settingValue instanceof IntegerSettingValue) {
			Integer value = ((IntegerSettingValue) settingValue).getValue();
			if (value == null) {
				return null;
			}
			return Collections.singletonList(new IntegerComponent(name, value, false, Audience.NONE, Constraints.NONE));
		}
		if (settingValue instanceof DoubleSettingValue) {
			Double value = ((DoubleSettingValue) settingValue).getValue();
			if (value == null) {
				return null;
			}
			return Collections.singletonList(new DoubleComponent(name, value, false, Audience.NONE, Constraints.NONE));
		}
		// An empty list value gives an empty list, not null. With debug set, only the first rule
		// of the first element is converted.
		if (settingValue instanceof ListSettingValue) {
			ListSettingValue listValue = (ListSettingValue) settingValue;
			List<Component> components = new ArrayList<>();
			for (RemoteSetting remoteSetting : listValue.getValue()) {
				for (EventBatch rule : remoteSetting.settings.rules) {
					components.add(new ParticipantEvent(rule, Audience.NONE, Constraints.NONE));
					if (debug) {
						break;
					}
				}
				if (debug) {
					return components;
				}
			}
			return components;
		}
		throw new IllegalArgumentException(strings[0]);
	}

	/**
	 * Returns an empty map when the snapshot content is not a SettingGroup. Entries are skipped
	 * when their name is not in relevantSettings, when their value is null, or when their first
	 * component is not named. The result is keyed by the component's own name.
	 */
	public static Map<String, NamedComponent> filterComponents(final StateSnapshot stateSnapshot, Set<String> relevantSettings) {
		boolean debug = SettingValue.debug;
		Map<String, NamedComponent> experiments = new HashMap<>();
		if (stateSnapshot.getContent() instanceof SettingGroup) {
			Iterator<SettingEntry> entries = ((SettingGroup) stateSnapshot.getContent()).getEntries().iterator();
			// The continue statements jump to the while condition. With debug false, the loop ends
			// only at the hasNext check. With debug set, it stops after the first entry and falls
			// through to the final return.
			do {
				if (!entries.hasNext()) {
					return experiments;
				}
				SettingEntry entry = entries.next();
				if (relevantSettings.contains(entry.getName())) {
					SettingValue value = entry.getValue();
					if (value != null) {
						List<Component> components = createComponents(value, entry.getName());
						// A setting without a value yields no components
						if (components == null || components.isEmpty()) {
							continue;
						}
						Component config = components.get(0);
						if (config == null || !(config instanceof NamedComponent)) {
							continue;
						}
						NamedComponent experiment = (NamedComponent) config;
						experiments.put(experiment.getName(), experiment);
					}
				}
			} while (!debug);
		}
		return experiments;
	}

	/**
	 * Has two slots. Slot 0 is the message for the IllegalArgumentException and slot 1 is the
	 * variant-name prefix.
	 */
	private static final String[] strings;

	// Decodes the string table
	static {
		// Uses the same slot-by-slot decoding as the other tables, with two slots: state -1 writes
		// slot 0, then state 0 writes slot 1 and publishes the table.
		String[] table = new String[2];
		String[] target = table;
		int index = 0;
		String encoded = "";
		int state = -1;
		decode: while (true) {
			int current = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			int limit = length;
			char[] buffer = chars;
			int phase;
			if (length == 1) {
				phase = 0;
			} else {
				phase = 1;
			}
			while (true) {
				if (phase == 0) {
					char[] work = buffer;
					int offset = position;
					while (true) {
						char ch = work[offset];
						int key;
						switch (position % 5) {
							case 0:
								key = 33;
								break;
							case 1:
								key = 64;
								break;
							case 2:
								key = 58;
								break;
							case 3:
								key = 43;
								break;
							default:
								key = 83;
								break;
						}
						work[offset] = (char) (ch ^ key);
						position++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						offset = limit;
					}
					phase = 1;
					continue;
				}
				if (limit <= position) {
					String value = new String(buffer).intern();
					switch (current) {
						case 0:
							target[index] = value;
							strings = table;
							break decode;
						default:
							target[index] = value;
							target = table;
							index = 1;
							encoded = "";
							state = 0;
							continue decode;
					}
				}
				phase = 0;
			}
		}
	}
}
