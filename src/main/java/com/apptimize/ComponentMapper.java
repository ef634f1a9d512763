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
	public static void putById(SettingDefinition settingDefinition, Map<Long, VariationRecord> aggregatedDefinitions) {
		long id = settingDefinition.value.getId();
		VariationRecord buildComponent = buildComponent(settingDefinition);
		if (buildComponent == null) {
			return;
		}
		aggregatedDefinitions.put(id, buildComponent);
	}

	/**
	 * Puts the first component of a setting into the maps, keyed by its name, when it is an experiment.
	 */
	public static void putNamedComponent(SettingDefinition settingDefinition, Map<String, Experiment> aggregatedComponents, Map<String, Long> componumentIds) {
		long versionId = settingDefinition.value.getId();
		VariationRecord buildComponent = buildComponent(settingDefinition);
		if (buildComponent == null || buildComponent.item.getComponents().isEmpty()) {
			return;
		}
		Config config = (Config) buildComponent.item.getComponents().get(0);
		if (config instanceof Experiment) {
			Experiment experiment = (Experiment) config;
			aggregatedComponents.put(experiment.getName(), experiment);
			componumentIds.put(experiment.getName(), versionId);
		}
	}

	public static VariationRecord buildComponent(SettingDefinition settingDefinition) {
		TrackedItem trackedItem = createRootNode(settingDefinition.value, settingDefinition.name);
		if (trackedItem == null) {
			return null;
		}
		return new VariationRecord(trackedItem, settingDefinition.metadata);
	}

	private static TrackedItem createRootNode(SettingValue typedDefinition, String namedComponent) {
		long SettingId = typedDefinition.getId();
		String temper = strings[1];
		String Id = temper + String.valueOf(SettingId);
		List<Config> experimentCfg = createComponents(typedDefinition, namedComponent);
		if (experimentCfg == null) {
			return null;
		}
		return new TrackedItem(Audience.NONE, Constraints.NONE, SettingId, null, namedComponent, Id, experimentCfg, null, 1, 1);
	}

	public static List<Config> createComponents(SettingValue componentDefinition, String namedComponent) {
		boolean debug = SettingValue.debug;
		if (componentDefinition instanceof VariablesSettingValue) {
			VariablesSettingValue variables = (VariablesSettingValue) componentDefinition;
			return Collections.singletonList(new TestDefinition(namedComponent, variables.getValue(), false, Audience.NONE, Constraints.NONE));
		}
		if (componentDefinition instanceof StringSettingValue) {
			String elementType = ((StringSettingValue) componentDefinition).getValue();
			if (elementType == null) {
				return null;
			}
			return Collections.singletonList(new StringComponent(namedComponent, elementType, false, Audience.NONE, Constraints.NONE));
		}
		if (componentDefinition instanceof IntegerSettingValue) {
			Integer elementType = ((IntegerSettingValue) componentDefinition).getValue();
			if (elementType == null) {
				return null;
			}
			return Collections.singletonList(new IntegerComponent(namedComponent, elementType, false, Audience.NONE, Constraints.NONE));
		}
		if (componentDefinition instanceof DoubleSettingValue) {
			Double elementType = ((DoubleSettingValue) componentDefinition).getValue();
			if (elementType == null) {
				return null;
			}
			return Collections.singletonList(new DoubleComponent(namedComponent, elementType, false, Audience.NONE, Constraints.NONE));
		}
		if (componentDefinition instanceof ListSettingValue) {
			ListSettingValue remoteSettings = (ListSettingValue) componentDefinition;
			List<Config> variable = new ArrayList<>();
			for (RemoteSetting remoteSetting : remoteSettings.getValue()) {
				for (EventBatch eventRule : remoteSetting.settings.rules) {
					variable.add(new ParticipantEvent((EventBatch) eventRule, Audience.NONE, Constraints.NONE));
					if (debug) {
						break;
					}
				}
				if (debug) {
					return variable;
				}
			}
			return variable;
		}
		throw new IllegalArgumentException(strings[0]);
	}

	public static Map<String, Experiment> filterComponents(final StateSnapshot stateSnapshot, Set<String> relevantSettings) {
		boolean debug = SettingValue.debug;
		Map<String, Experiment> aggregatedDefinitions = new HashMap<>();
		if (stateSnapshot.getContent() instanceof SettingGroup) {
			Iterator<SettingEntry> variables = ((SettingGroup) stateSnapshot.getContent()).getEntries().iterator();
			do {
				if (!variables.hasNext()) {
					return aggregatedDefinitions;
				}
				SettingEntry settings = variables.next();
				if (relevantSettings.contains(settings.getName())) {
					SettingValue namedComponent = settings.getValue();
					if (namedComponent != null) {
						List<Config> aggregatedComponents = createComponents(namedComponent, settings.getName());
						// A setting without a value yields no components
						if (aggregatedComponents == null || aggregatedComponents.isEmpty()) {
							continue;
						}
						Config config = aggregatedComponents.get(0);
						if (config == null || !(config instanceof Experiment)) {
							continue;
						}
						Experiment experimental = (Experiment) config;
						aggregatedDefinitions.put(experimental.getName(), experimental);
					}
				}
			} while (!debug);
		}
		return aggregatedDefinitions;
	}

	private static final String[] strings;

	// Decodes the string table
	static {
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
