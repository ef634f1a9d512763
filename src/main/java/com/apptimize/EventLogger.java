/*
 * Records diagnostic events and forwards them to an experiment manager sink, keeping only the
 * first occurrence of each event type with a copy of its attributes. Events logged before a sink
 * exists stay buffered in the map and are replayed when attachSink installs one. Later events are
 * sent to the sink outside the lock. The string-based log writes warnings, and stack traces when
 * verbose, to the logger, then stores the encrypted stack trace as an ERROR_DETAILS event. Other
 * entry points wrap messages or exceptions into attribute maps and funnel into log(type, map).
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class EventLogger {
	/**
	 * Current sink; null until attached, and replaced only when it is null or shut down.
	 */
	private ApptimizeExperimentManager sink;
	/**
	 * First attributes seen per event type. The map is never cleared, so it also serves as the
	 * replay source for each newly attached sink.
	 */
	private Map<DiagnosticEventType, Map<String, Object>> events = new HashMap<>();
	/**
	 * Two message prefixes filled by the static block: index 1 prefixes warnings and index 0
	 * prefixes stack traces.
	 */
	private static final String[] keys;

	static {
		// Each pass XORs one literal against a five-character repeating mask picked by k % 5,
		// stores the result, then loads the next literal until both slots are filled.
		String[] decodedKeys = new String[2];
		int keyIndex = 0;
		String obfuscatedString = "VG+L";
		int stringNumber = 0;
		// Decode the masked string table
		decode:
		for (char[] encryptedChars = obfuscatedString.toCharArray(); ; encryptedChars = obfuscatedString.toCharArray()) {
			int length = encryptedChars.length;
			int k;
			for (k = 0; length > k; k++) {
				char encryptedChar = encryptedChars[k];
				char mask;
				switch (k % 5) {
				case 0:
					mask = 's';
					break;
				case 1:
					mask = '|';
					break;
				case 2:
					mask = '6';
					break;
				case 3:
					mask = 'R';
					break;
				default:
					mask = '(';
				}

				encryptedChars[k] = (char) (encryptedChar ^ mask);
			}

			String decryptedString = new String(encryptedChars).intern();
			switch (stringNumber) {
			case 0:
				decodedKeys[keyIndex] = decryptedString;
				keyIndex = 1;
				obfuscatedString = "\u001708du4\u001e";
				stringNumber = 1;
				break;
			default:
				decodedKeys[keyIndex] = decryptedString;
				break decode;
			}
		}
		keys = decodedKeys;
	}

	/**
	 * Installs the sink only if none exists or the current one is shut down. The buffered events
	 * are copied under the lock so that replay can call the sink without holding it.
	 */
	public void attachSink(ApptimizeExperimentManager sink) {
		int debugOutput = Logger.debugSwitch;
		Map<DiagnosticEventType, Map<String, Object>> logged;
		synchronized (this) {
			if (this.sink == null || this.sink.shutdown) {
				this.sink = sink;
				logged = new HashMap<>(this.events);
				if (debugOutput != 0) {
					return;
				}
			} else {
				return;
			}
		}

		// Replays each buffered event type to the new sink, using the type's name as the event
		// name.
		Iterator<Entry<DiagnosticEventType, Map<String, Object>>> entryIterator = logged.entrySet().iterator();

		while (entryIterator.hasNext()) {
			Entry<DiagnosticEventType, Map<String, Object>> entry = entryIterator.next();
			sink.recordAttributes(entry.getKey().getName(), entry.getValue());
			if (debugOutput != 0) {
				break;
			}
		}

	}

	public void log(DiagnosticEventType eventType) {
		this.log(eventType, new HashMap<>());
	}

	public void logError(DiagnosticEventType errorType, Exception exception) {
		this.log(errorType, new ExceptionAttributes(this, exception));
	}

	/**
	 * Properties are copied first, so later changes by the caller reach neither the stored map nor
	 * the map that is sent.
	 */
	public void log(DiagnosticEventType eventType, Map<String, Object> properties) {
		int debugOutput = Logger.debugSwitch;
		HashMap<String, Object> attributes = new HashMap<>(properties);
		ApptimizeExperimentManager sink;
		synchronized (this) {
			// A type already present is dropped: logging MESSAGE twice stores and sends only the
			// first attributes.
			if (!this.events.containsKey(eventType)) {
				this.events.put(eventType, attributes);
				sink = this.sink;
				if (debugOutput != 0) {
					return;
				}
			} else {
				return;
			}
		}

		// The sink is read under the lock but called outside it. With no sink yet, the event waits
		// in events for attachSink.
		if (sink != null) {
			sink.recordAttributes(eventType.getName(), attributes);
		}

	}

	public void logMessage(String message) {
		this.log(DiagnosticEventType.MESSAGE, new DescribedMap(this, message));
	}

	public void logWarning(String tag, String errorMessage, String stackTrace) {
		this.log(tag, true, errorMessage, stackTrace);
	}

	public void logInfo(String tag, String errorMessage, String stackTrace) {
		this.log(tag, false, errorMessage, stackTrace);
	}

	/**
	 * isWarning decides whether the message is also written as a logged warning. The stack trace
	 * is echoed only when DiagnosticFlags.verbose is on.
	 */
	public void log(String tag, boolean isWarning, String errorMessage, String stackTrace) {
		if (isWarning) {
			String warning = keys[1] + errorMessage;
			Logger.warningTagged(tag, warning);
		}

		if (DiagnosticFlags.verbose) {
			String debugSymbolString = keys[0] + stackTrace;
			Logger.warningTagged(tag, debugSymbolString);
		}

		// An empty stack trace stays empty; a non-empty one is encrypted with the public key
		// before it is stored.
		String encryptedString = "".equals(stackTrace) ? "" : CryptoUtils.encryptWithPublicKey(stackTrace);
		this.log(DiagnosticEventType.ERROR_DETAILS, new ErrorDetails(this, errorMessage, encryptedString));
	}

	/**
	 * The payload built on the first line is discarded; the returned string comes from serializing
	 * sdkConfig against the EventPayload class.
	 */
	public String serialize(HookContext sdkConfig) {
		new EventPayload(this, null).putEntry(null, "");
		return ReflectionUtils.serialize(sdkConfig, EventPayload.class);
	}

	public static String describe() {
		return ReflectionUtils.describe(EventPayload.class);
	}

	/**
	 * Returns a new payload bound to this logger on each call.
	 */
	public Object createPayload() {
		return new EventPayload(this, null);
	}
}
