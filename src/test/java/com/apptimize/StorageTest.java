package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;

public class StorageTest extends SdkTestCase {

    // A server config naming this device turns bypass on; guarded public calls are skipped from then on,
    // and a new cache recognises the stored bypass set
    @Test
    public void serverBypassSetTurnsBypassOnAndIsRecognisedByANewCache() throws Exception {
        Apptimize.setup(app, "app-key");
        assertFalse(Apptimize.callGuard.isEnabled());
        assertNull(Apptimize.getUserId());

        // Lists this device's id under the hidden key.
        Apptimize.callGuard.applyServerConfig(
                new JSONObject().put("", new JSONArray().put(DeviceInfo.getDeviceId())));

        assertTrue(Apptimize.callGuard.isEnabled());
        // Under bypass getUserId gives "" where it gave null before.
        assertEquals("", Apptimize.getUserId());
        Apptimize.forceVariation("test", "variation");
        // forceVariation is one of the guarded calls, so no override is stored.
        assertTrue(Apptimize.variationOverrides.isEmpty());
        // A new cache reads the stored bypass set: it starts enabled and not sendable.
        SdkStateCache reloaded = new SdkStateCache(app, Apptimize.environment, true, false);
        assertTrue(reloaded.isEnabled());
        assertFalse(reloaded.isSendable());
    }

    // Bypass rules: another device's id leaves it off; without server or verbose mode the cache starts in bypass;
    // log() only speaks while bypass is on
    @Test
    public void bypassStaysOffForOtherDevicesAndIsOnWithoutServerOrVerbose() throws Exception {
        Apptimize.setup(app, "app-key");
        Apptimize.callGuard.applyServerConfig(
                new JSONObject().put("", new JSONArray().put("another-device")));
        // Another device's id leaves bypass off and sending on.
        assertFalse(Apptimize.callGuard.isEnabled());
        assertTrue(Apptimize.callGuard.isSendable());
        // log() returns false while bypass is off.
        assertFalse(Apptimize.callGuard.log(ApptimizeOptions.LogLevel.ERROR, "t", "m"));
        // The stored set names another device, so a new cache reading it stays off.
        assertFalse(new SdkStateCache(app, Apptimize.environment, true, false).isEnabled());

        // With the third argument false the cache starts in bypass without any stored set.
        SdkStateCache local = new SdkStateCache(app, Apptimize.environment, false, false);
        assertTrue(local.isEnabled());
        assertTrue(local.log(ApptimizeOptions.LogLevel.ERROR, "t", "m"));
    }

    // The crash-guard path is the files dir under the hidden name; the cache file is written and read with the
    // hidden charset name, so writing fails and reading yields nothing
    @Test
    public void crashGuardPathAndCacheFile() throws Exception {
        Apptimize.setup(app, "app-key");
        SdkStateCache cache = Apptimize.callGuard;

        // The appended name is empty, so the path is the files dir itself.
        assertEquals(app.getFilesDir().getAbsolutePath(), cache.getFilePath(app));
        assertFalse(cache.writeCache("state"));
        assertNull(cache.readCache());
    }

    // Preferences: values written through PreferenceStore are read back by a new store over the same Context
    @Test
    public void preferencesWrittenAreReadBackByANewStore() throws Exception {
        Apptimize.setup(app, "app-key");
        PreferenceStore.getInstance().putString(app, "", "value");

        PreferenceStore reopened = newPreferenceStore();
        // The null default goes unused: the value written under the hidden key is found.
        assertEquals("value", reopened.getString(app, "", null));
    }

    // Every hidden key is "": a value of another kind under the same key reads as the default, and reset clears
    @Test
    public void preferenceKindsShareTheHiddenKey() throws Exception {
        Apptimize.setup(app, "app-key");
        PreferenceStore store = PreferenceStore.getInstance();

        store.putLong(app, "", 5L);
        assertEquals(5L, store.getLong(app, "", 0L));
        // A long under the key reads as the default for the string and boolean kinds.
        assertEquals("default", store.getString(app, "", "default"));
        assertTrue(store.getBoolean(app, "", true));

        store.putBoolean(app, "", true);
        assertTrue(store.getBoolean(app, "", false));
        // The boolean write replaced the long, so getLong falls back to 7.
        assertEquals(7L, store.getLong(app, "", 7L));

        store.reset(app);
        // After reset the boolean is gone and its default false comes back.
        assertFalse(store.getBoolean(app, "", false));
    }

    // The install id setup uses is the same on every call, and a new store over the same Context gives it again
    @Test
    public void installationIdIsStableAcrossCalls() throws Exception {
        Apptimize.setup(app, "app-key");
        String key = AppEnvironment.fetchInstallationId(app, Apptimize.environment);

        // Round-tripping through UUID shows the id is already in UUID's own lower-case hyphenated
        // form.
        assertEquals(key, UUID.fromString(key).toString());
        assertEquals(key, AppEnvironment.fetchInstallationId(app, Apptimize.environment));
        // The device id is the install id.
        assertEquals(key, DeviceInfo.getDeviceId());
        // A new store over the same Context must find the stored id rather than make a new one.
        newPreferenceStore();
        assertEquals(key, AppEnvironment.fetchInstallationId(app, Apptimize.environment));
    }

    // A stored offline flag shares the install id's hidden key: the next start still makes an install id
    @Test
    public void nextStartAfterOfflineFlagStillGetsAnInstallId() throws Exception {
        Apptimize.setup(app, "app-key");
        // Stores the offline flag under the key the install id also uses.
        Apptimize.networkGate.updateEnabled(true);
        // A restart as the app would see it: watchdog stopped and statics cleared, preferences
        // left in place.
        stopWatchdog();
        resetLibrary();

        Apptimize.setup(app, "app-key");
        assertNotNull(Apptimize.manager);
        // A UUID still parses even though the shared key held the flag.
        assertNotNull(UUID.fromString(DeviceInfo.getDeviceId()));
    }

    private PreferenceStore newPreferenceStore() throws Exception {
        // The singleton is cleared first; initialize and then initStorage build the new one over
        // this test's Context.
        Field instance = PreferenceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PreferenceStore.initialize(Apptimize.environment);
        PreferenceStore.getInstance().initStorage(app);
        return PreferenceStore.getInstance();
    }

    // SQLite: a value written through a CacheHolder is read back by a new holder over a new provider
    @Test
    public void sqliteValueIsReadBackByANewHolder() {
        Apptimize.setup(app, "app-key");
        new CacheHolder(new LazyDatabaseProvider(app, DatabaseType.PRIMARY, ExecutorHolder.threadPool), "metrics")
                .write("{\"a\":1}");

        // A second provider reads it, so the value must come from the database, not memory.
        CacheHolder reopened = new CacheHolder(
                new LazyDatabaseProvider(app, DatabaseType.PRIMARY, ExecutorHolder.threadPool), "metrics");
        assertEquals("{\"a\":1}", reopened.read());
    }

    // Transactions: changes without commit roll back, a null write removes the value, and event rows come back
    // in insertion order through a new provider
    @Test
    public void sqliteTransactionsCommitOrRollBack() throws Exception {
        Apptimize.setup(app, "app-key");
        LazyDatabaseProvider provider = new LazyDatabaseProvider(app, DatabaseType.SECONDARY, ExecutorHolder.threadPool);
        CacheHolder holder = new CacheHolder(provider, "attributes");
        holder.write("kept");

        // An editor closed without commit rolls its put back.
        SettingsEditor editor = provider.getDatabase().openEditor();
        editor.put("attributes", "dropped");
        editor.close();
        assertEquals("kept", holder.read());

        // A null write removes the value.
        holder.write(null);
        assertNull(holder.read());

        QueueTransaction queue = new QueueTransaction(provider.getDatabase());
        queue.insert(new JSONObject().put("n", 1));
        queue.insert(new JSONObject().put("n", 2));
        // commit before end keeps rows n=1 and n=2.
        queue.commit();
        queue.end();
        QueueTransaction uncommitted = new QueueTransaction(provider.getDatabase());
        uncommitted.insert(new JSONObject().put("n", 3));
        // end without commit drops n=3.
        uncommitted.end();

        // A new provider reads only what was committed.
        Transaction reader = new LazyDatabaseProvider(app, DatabaseType.SECONDARY, ExecutorHolder.threadPool)
                .getDatabase().beginTransaction();
        try {
            // 2 rows, n=1 and n=2; n=3 was rolled back.
            assertEquals(2, reader.count());
            // getOne gives the oldest row.
            assertEquals(1, reader.getOne().getInt("n"));
            assertEquals(2, reader.getAll().get(1).getInt("n"));
        } finally {
            reader.end();
        }
    }

    // PersistentSettings: the participation history saved for an EventTracker is loaded by a new tracker over a
    // new store
    @Test
    public void persistentSettingsSaveAndLoad() {
        Apptimize.setup(app, "app-key");
        CacheHolder secondary = new CacheHolder(
                new LazyDatabaseProvider(app, DatabaseType.SECONDARY, ExecutorHolder.threadPool), "attributes");
        EventTracker tracker = new EventTracker(secondary, Apptimize.environment);
        tracker.recordRange(42L, 1L);
        PersistentSettings settings = new PersistentSettings(tracker, secondary, Apptimize.environment);
        // history is registered under jsonObjects so saveAll writes it.
        settings.register(PersistentSettings.jsonObjects, tracker.history);
        settings.saveAll();

        // The new tracker loads the saved history as it is built.
        EventTracker reloaded = new EventTracker(new CacheHolder(
                new LazyDatabaseProvider(app, DatabaseType.SECONDARY, ExecutorHolder.threadPool), "attributes"),
                Apptimize.environment);
        assertEquals(Collections.singleton(42L), reloaded.getTimestamps().keySet());
    }

    // SettingsStore: updated settings take the app key and reach the environment; applyDefaults puts back the defaults
    @Test
    public void settingsStoreUpdateSettings() throws Exception {
        Apptimize.setup(app, "app-key");
        Field field = HookContext.class.getDeclaredField("settingsStore");
        field.setAccessible(true);
        // settingsStore is private to HookContext and read through the environment.
        SettingsStore store = (SettingsStore) field.get(Apptimize.environment);
        long initial = store.getElapsedTime();

        store.updateSettings(SettingsBuilder.create().add("value").build());

        Settings settings = Apptimize.environment.getSettings();
        // The key is filled from setup's app key; the builder never set it.
        assertEquals("app-key", settings.key);
        assertEquals(Collections.singletonList("value"), settings.values);
        // An update changes the elapsed time; applyDefaults brings back the initial one.
        assertTrue(initial != store.getElapsedTime());
        store.applyDefaults();
        assertEquals(initial, store.getElapsedTime());
    }
}
