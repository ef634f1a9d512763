/*
 * Keeps an event history of ID sets and key ranges, persists it through PersistentSettings, and
 * reports changes through a reflectively built method registry. The constructor registers the
 * history for persistence, builds the registry, then loads saved state via start. Every recording
 * method is synchronized on the tracker. An event is reported only when the history reports a
 * change, and it carries a checksum of the history taken after that change. stop asks for a
 * deferred save, while reset reports the current checksum.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

public class EventTracker implements SyncedComponent {
    static final String tag = EventTracker.class.getSimpleName();
    private static final String[] strings;
    static {
        strings = new String[]{"", "", "", "", ""};
        // XOR-decode the string table
        for (int index = 0; index < strings.length; index++) {
            int key;
            char[] chars = strings[index].toCharArray();
    		for (int i = 0, l = chars.length; l > i; i++) {
	    		switch (i%5) {
			    	case 0:
		    			key = 29;
        	    			break;
	         		case 1:
		    			key = 118;
        	    			break;
        	    		case 2:
        	    			key = 41;
        	    			break;
        	    		case 3:
			    		key = 65;
        		    		break;
        	    		default:
			    		key = 41;
    			}
    			chars[i] = (char) (chars[i] ^ key);
    		}
    		strings[index] = (new String(chars)).intern();
        }
    }

	private HookContext context;
	private PersistentSettings persistentSettings;
	private Invocation reporter;
    EventHistory history = new EventHistory();

	public EventTracker(CacheHolder cache, HookContext config) {
		context = config;
		persistentSettings = new PersistentSettings(this, cache, config);
		persistentSettings.register(PersistentSettings.jsonObjects, history);

		// If either method lookup fails, the error is logged and the registry is built with no
		// methods, so construction still finishes and start still runs.
		try {
			reporter = new MethodRegistry(this)
					.addMethod(strings[0], EventTracker.class.getDeclaredMethod(
											""
                                        , new Class<?>[]{Set.class, long.class}))
                    .addMethod(strings[2], EventTracker.class.getDeclaredMethod(
                                    ""
                            , new Class<?>[]{long.class, long.class, long.class}))
					.build(config.getController());
		} catch (NoSuchMethodException e) {
			Logger.error(tag, strings[1], e);
			reporter = new MethodRegistry(this).build(config.getController());
		}
		start();
	}

	@Override
	public synchronized long getElapsedTime() {
		Adler32 checksum = new Adler32();
		CryptoUtils.updateChecksum(checksum, CryptoUtils.mapChecksum(history.getTimestamps()));
		CryptoUtils.updateChecksum(checksum, CryptoUtils.mapChecksum(history.getRanges()));
		return checksum.getValue();
	}

    @Override
    public void stop() {
        context.getController().requireService();
        persistentSettings.saveSoon();
    }

	@Override
	public void reset() {
		context.getController().requireService();
		reporter.reportTime(getElapsedTime());
	}

	@Override
	public synchronized void start() {
		persistentSettings.loadAll();
	}

    /**
     * Record the IDs of the given snapshot with the current time
     */
    protected synchronized void recordSnapshotIds(ConfigSnapshot snapshot) {
        // A null snapshot records a null ID set; addIds decides what the history does with it.
        recordIds(
                snapshot == null ?
                        null : snapshot.getIds(),
                        System.currentTimeMillis()
        );
    }

	private synchronized void recordIds(Set<Long> ids, long timestamp) {
		if (history.addIds(ids, timestamp)) {
			reporter.recordEvent(strings[3], getElapsedTime(), new Object[]{ids, timestamp});
		}
	}

    /**
     * Record a range with the current time
     */
    protected synchronized boolean recordRange(long key, long end) {
            return recordSpan(key, end, System.currentTimeMillis());
    }

    private synchronized boolean recordSpan(long key, long end, long timestamp) {
            boolean changed = history.addRange(key, end, timestamp);
        if(changed){
            reporter.recordEvent(strings[4], getElapsedTime(), new Object[]{key, end, timestamp});
        }
        return changed;
    }

    /**
     * Record the given ID
     */
    protected synchronized boolean recordId(long id) {
        // Unlike the other record methods, this one reports no event; it only returns whether the
        // history changed.
        return history.addId(id);
    }

	protected synchronized Map<Long, Long>getTimestamps() {
		return history.getTimestamps();
	}

}
