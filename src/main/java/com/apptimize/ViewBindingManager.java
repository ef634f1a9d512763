/*
 * Coordinates view bindings for activities, fragments and other view-owning objects. The
 * constructor wires a BindingRegistry, ViewBinder, SessionBuffer and ConfigWatcher, registers the
 * widget bindings, and subscribes to lifecycle, data and experiment events, plus fragment and
 * class-load events when extended tracking is on. Each kind of owner has its own BindingStore,
 * which lazily caches one ViewBinding and one marker list per key. The experiment manager applies
 * or clears attributes on those marker lists. Most work is queued through the ActivityDispatcher,
 * and the static forwarders give helper classes access to the private steps.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBindingManager {
    public static boolean debugEnabled;
    final ActivityDispatcher dispatcher;
    private final BindingActionRunner actionRunner;
    /**
     * Per-activity cache, filled on first request by getActivityHolder and getActivityMarkers.
     */
    private final BindingStore<Activity> activityHolders;
    /**
     * Per-object cache for adapter items and other view owners, filled by getObjectHolder and
     * getObjectMarkers.
     */
    final BindingStore<Object> objectHolders;
    /**
     * Per-fragment cache; its keys also supply the list returned by getBoundFragments.
     */
    BindingStore<FragmentWrapper> fragmentHolders;
    /**
     * Weakly keyed, so an object drops out once nothing else references it. The value records
     * whether its activity was eligible when trackObject ran.
     */
    final Map<Object, Boolean> trackedObjects;
    final ApptimizeExperimentManager manager;
    ImageManager imageManager;
    private ConfigWatcher configurator;
    private BindingRegistry registry;
    final SessionBuffer sessionBuffer;
    final ViewBinder binder;
    /**
     * When false, every activity is eligible; when true, only activities that AppEnvironment
     * reports as explicitly enabled are eligible.
     */
    final boolean checkVisibility;
    /**
     * Shared state handed to every new ViewBinding and reapplied by attachListeners. Its version
     * is captured when images start loading.
     */
    BindingState bindingState;
    /**
     * Six strings filled in slot order 0 to 5. Slots 0, 1 and 5 go to MarkerFactory for fragment,
     * activity and object markers; slots 4 and 3 are config fields; slot 2 is the log text for a
     * bad config.
     */
    private static final String[] keys;
    static final String TAG;

    // Decodes the obfuscated string constants.
    static {
        String[] decoded = new String[6];
        int index = 0;
        String encoded = "";
        int next = -1;
        // Each outer pass yields one string. The step switch stores it directly in decoded and
        // moves to the next slot: default fills slot 0, and step 4 fills slot 5 and leaves the
        // loop.
        outer:
        while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            boolean skipDecode = length != 1;
            while (true) {
                if (!skipDecode) {
                    int cursor = position;
                    while (true) {
                        char c = chars[cursor];
                        int mask;
                        // The character at position i is XORed with the mask for i % 5; position
                        // 8, for example, takes the case-3 mask.
                        switch (position % 5) {
                            case 0:
                                mask = 68;
                                break;
                            case 1:
                                mask = 110;
                                break;
                            case 2:
                                mask = 58;
                                break;
                            case 3:
                                mask = 59;
                                break;
                            default:
                                mask = 108;
                                break;
                        }
                        chars[cursor] = (char) (c ^ mask);
                        position++;
                        if (length != 0) {
                            break;
                        }
                        cursor = length;
                    }
                    skipDecode = true;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            decoded[index] = value;
                            break outer;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                skipDecode = false;
            }
        }
        keys = decoded;
        TAG = ViewBindingManager.class.getSimpleName();
    }

    /**
     * Resources are fetched once and given to the resource and drawable registrars. The drawable
     * and image-view registrars also receive the ImageManager; the rest need only the registry.
     */
    private static void initComponents(BindingRegistry registry, ImageManager imageManager) {
        Resources resources = imageManager.getResources();
        ResourceBindings.register(registry, resources);
        DrawableBindings.register(registry, resources, imageManager);
        BaseViewBindings.register(registry);
        TextViewBindings.register(registry);
        ButtonBindings.register(registry);
        AbsListViewRegistrar.register(registry);
        CompoundButtonBindings.register(registry);
        SwitchBindings.register(registry);
        ProgressBarBindings.registerBindings(registry);
        SeekBarBindings.register(registry);
        WebViewBindings.register(registry);
        ImageViewBindings.register(registry, imageManager);
    }

    public ViewBindingManager(ClassLoader classLoader, ActivityMonitor lifecycleOwner, EventReporter changeNotifier, HookContext config, ApptimizeExperimentManager manager, ActivityDispatcher dispatcher, ImageManager imageManager, boolean checkVisibility) {
        this.activityHolders = new BindingStore<>(true);
        this.objectHolders = new BindingStore<>(true);
        this.fragmentHolders = new BindingStore<>(false);
        this.trackedObjects = new WeakHashMap<>();
        this.bindingState = BindingState.create();
        this.dispatcher = dispatcher;
        this.imageManager = imageManager;
        this.manager = manager;
        this.configurator = new ConfigWatcher(this.dispatcher, config);
        this.configurator.addListener(new ConfigChangeListener(this, null));
        this.registry = new BindingRegistry();
        this.actionRunner = new BindingActionRunner(this);
        this.binder = new ViewBinder(classLoader, this.registry, this.dispatcher, this.actionRunner, config);
        this.checkVisibility = checkVisibility;
        // The binder is attached to the registry before initComponents fills the registry with
        // bindings.
        this.registry.attach(this.binder);
        initComponents(this.registry, imageManager);
        // The session buffer is built before the lifecycle, data and image listeners below are
        // added, and it then becomes the ImageManager's listener.
        this.sessionBuffer = new SessionBuffer(this, changeNotifier, config.getController(), this.dispatcher);
        // Both subscriptions are optional: a null monitor or a null notifier just skips that
        // listener.
        if (lifecycleOwner != null) {
            lifecycleOwner.addListener(new ActivityLifecycleForwarder(this, null));
        }
        if (changeNotifier != null) {
            changeNotifier.setListener(new DataEventHandler(this, null));
        }
        imageManager.setListener(this.sessionBuffer);
        // If experiment state already exists, a refresh is queued at once with clearAttributes
        // false, whereas refresh() passes true.
        if (manager.getActiveState() != null) {
            scheduleRefresh(false);
        }
        manager.addExperimentListener(new ExperimentStateListener(this, null));
        // Fragment lifecycle and class-load listeners are added only when extended tracking is on.
        // The fragment listener additionally needs a non-null lifecycle owner.
        if (FeatureFlags.isExtendedTrackingEnabled()) {
            if (lifecycleOwner != null) {
                lifecycleOwner.addLifecycleListener(new FragmentLifecycleListener(this, null));
            }
            this.binder.getClassLoaderHelper().addListener(new ClassLoadListener(this, null));
        }
        if (debugEnabled) {
            CompletionCallback.counter ++;
        }
    }

    /**
     * Queues a RefreshTask on the dispatcher. The flag tells the task whether to clear attributes:
     * true from refresh() and false from the constructor.
     */
    private void scheduleRefresh(boolean clearAttributes) {
        this.dispatcher.runWithActivity(new RefreshTask(this, clearAttributes));
    }

    /**
     * Builds a JSON array with the activity's binding first, followed by bindings taken from
     * fragmentHolders. An ineligible activity yields an empty array. The call creates the
     * activity's binding if none exists yet.
     */
    public JSONArray collectViewsJson(Activity activity) {
        boolean debug = debugEnabled;
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertRunning();
        JSONArray json = new JSONArray();
        if (isActivityEligible(activity)) {
            json.put(getActivityHolder(activity).toJson());
            Iterator<ViewBinding> it = this.fragmentHolders.getBindings().iterator();
            while (it.hasNext()) {
                json.put(it.next().toJson());
                if (debug) {
                    break;
                }
            }
        }
        return json;
    }

    /**
     * Lookup-or-create: the first call for an activity builds a ViewBinding with the shared
     * bindingState and stores it. Later calls return that same instance.
     */
    final ViewBinding getActivityHolder(Activity activity) {
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertRunning();
        ViewBinding holder = this.activityHolders.getBinding(activity);
        if (holder != null) {
            return holder;
        }
        holder = ViewBinding.create(activity, this.bindingState, this.binder);
        this.activityHolders.putBinding(activity, holder);
        return holder;
    }

    /**
     * Same lookup-or-create, keyed by fragment; parent and view are used only when the binding is
     * first created.
     */
    private ViewBinding getFragmentHolder(Activity parent, FragmentWrapper fragment, View view) {
        this.dispatcher.assertRunning();
        ViewBinding holder = this.fragmentHolders.getBinding(fragment);
        if (holder != null) {
            return holder;
        }
        holder = ViewBinding.createForFragment(fragment, parent, view, this.bindingState, this.binder);
        this.fragmentHolders.putBinding(fragment, holder);
        return holder;
    }

    /**
     * Keyed by object. Root and position matter only on first creation, so a later call with
     * another position returns the existing binding unchanged.
     */
    private ViewBinding getObjectHolder(Object key, View root, Integer position) {
        this.dispatcher.assertRunning();
        ViewBinding holder = this.objectHolders.getBinding(key);
        if (holder != null) {
            return holder;
        }
        holder = ViewBinding.createForObject(key, root, position, this.bindingState, this.binder);
        this.objectHolders.putBinding(key, holder);
        return holder;
    }

    /**
     * Lazily builds a RootedMarkerList rooted at a marker for the activity's class, and caches it
     * per activity.
     */
    final List<PathElement> getActivityMarkers(Activity activity) {
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertRunning();
        List<PathElement> markers = this.activityHolders.getMarkers(activity);
        if (markers != null) {
            return markers;
        }
        PathElement marker = MarkerFactory.create(keys[1], activity.getClass(), null);
        markers = new RootedMarkerList(this, marker);
        this.activityHolders.putMarkers(activity, markers);
        return markers;
    }

    private List<PathElement> getFragmentMarkers(Activity parent, FragmentWrapper fragment) {
        this.dispatcher.assertRunning();
        List<PathElement> markers = this.fragmentHolders.getMarkers(fragment);
        if (markers != null) {
            return markers;
        }
        // A fragment marker records both the fragment's class and its parent activity's class.
        PathElement marker = MarkerFactory.create(keys[0], fragment.getFragment().getClass(), parent.getClass());
        markers = new RootedMarkerList(this, marker);
        this.fragmentHolders.putMarkers(fragment, markers);
        return markers;
    }

    private List<PathElement> getObjectMarkers(Object object, Integer position) {
        this.dispatcher.assertRunning();
        List<PathElement> markers = this.objectHolders.getMarkers(object);
        if (markers != null) {
            return markers;
        }
        // The marker also records the adapter position from the first call. If it is first called
        // with 3 and later with 7, the cached list still holds the marker made with 3.
        PathElement marker = MarkerFactory.createIndexed(keys[5], object.getClass(), null, position);
        markers = new RootedMarkerList(this, marker);
        this.objectHolders.putMarkers(object, markers);
        return markers;
    }

    public List<Object> getBoundFragments() {
        boolean debug = debugEnabled;
        List<Object> objects = new ArrayList<>();
        Iterator<FragmentWrapper> it = this.fragmentHolders.keySet().iterator();
        while (it.hasNext()) {
            objects.add(it.next().getFragment());
            if (debug) {
                break;
            }
        }
        return objects;
    }

    /**
     * Returns a new list in fixed order: activity bindings, then fragment bindings, then object
     * bindings.
     */
    final List<ViewBinding> getAllHolders() {
        List<ViewBinding> holders = new ArrayList<>();
        holders.addAll(this.activityHolders.getBindings());
        holders.addAll(this.fragmentHolders.getBindings());
        holders.addAll(this.objectHolders.getBindings());
        return holders;
    }

    /**
     * The dispatcher checks that this runs on the main thread. Unlike the constructor's refresh,
     * this one asks the task to clear attributes.
     */
    final void refresh() {
        this.dispatcher.checkMainThread();
        scheduleRefresh(true);
    }

    final void reset() {
        this.dispatcher.runWithActivity(new ResetTask(this));
    }

    /**
     * Records the config's source string, then reads its array of batches and asks the
     * ImageManager to load their images. The callback receives the batches and the binding-state
     * version current at this moment. If reading or parsing throws JSONException, the error is
     * logged at info level and no images load. The session buffer is flushed either way.
     */
    private void processConfig(Activity activity, JSONObject configObject) {
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertRunning();
        this.sessionBuffer.setSource(configObject.optString(keys[4]));
        try {
            List<EventBatch> configs = EventBatch.listFromJson(configObject.getJSONArray(keys[3]));
            Integer version = this.bindingState.getVersion();
            this.imageManager.load(configs, new ImagesLoadedCallback(this, version, configs));
        } catch (JSONException e) {
            Logger.infoTagged(TAG, keys[2], e);
        }
        this.sessionBuffer.flush();
    }

    private void ingestConfig(JSONObject object) {
        this.sessionBuffer.ingest(object);
    }

    /**
     * Adds a new layout listener and a new scroll listener on every call, so calling it twice for
     * one view registers two of each; a null observer skips this. A non-null holder is rebound to
     * the current bindingState before the session buffer flushes.
     */
    private void attachListeners(ViewBinding holder, View view) {
        this.dispatcher.assertRunning();
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(new GlobalLayoutListener(this));
            viewTreeObserver.addOnScrollChangedListener(new ScrollListener(this));
        }
        if (holder != null) {
            holder.rebindState(this.bindingState);
        }
        this.sessionBuffer.flush();
    }

    final void flushSession() {
        this.sessionBuffer.flush();
    }

    /**
     * The dispatcher is told of the resume before the ActivityTracker task is queued through it.
     */
    final void trackActivity(Activity activity) {
        this.dispatcher.onActivityResume(activity);
        this.dispatcher.runWithActivity(new ActivityTracker(this));
    }

    /**
     * Clears the manager's attributes for this activity's markers, if any were ever built. The
     * cached binding and markers stay in the store.
     */
    final void pruneActivity(Activity activity) {
        List<PathElement> markers = this.activityHolders.getMarkers(activity);
        if (markers != null) {
            this.manager.clearAttributes(markers);
        }
    }

    private void notifyActivityDestroyed(Activity activity) {
        this.dispatcher.onActivityPause(activity);
    }

    /**
     * Records eligibility as of this call; a later change in the activity's enablement does not
     * update the stored value.
     */
    private void trackObject(Object object, Activity activity) {
        this.trackedObjects.put(object, isActivityEligible(activity));
    }

    private void applyObjectMarkers(Object object) {
        List<PathElement> markers = this.objectHolders.getMarkers(object);
        if (markers != null) {
            this.manager.applyAttributes(markers);
        }
    }

    private void pruneObject(Object object) {
        List<PathElement> markers = this.objectHolders.getMarkers(object);
        if (markers != null) {
            this.manager.clearAttributes(markers);
        }
    }

    final void scheduleObject(Object object, View rootView, Integer adapterPosition) {
        this.dispatcher.runWithActivity(new ObjectBindTask(this, object, rootView, adapterPosition));
    }

    private void bindFragment(FragmentWrapper fragment, View matchedView) {
        this.dispatcher.runWithActivity(new FragmentBindTask(this, fragment, matchedView));
    }

    /**
     * Attributes are cleared at once on the calling thread, while the rest of the cleanup is
     * queued as a FragmentCleanupTask.
     */
    private void pruneFragment(FragmentWrapper fragment) {
        List<PathElement> markers = this.fragmentHolders.getMarkers(fragment);
        if (markers != null) {
            this.manager.clearAttributes(markers);
        }
        this.dispatcher.runWithActivity(new FragmentCleanupTask(this, fragment));
    }

    /**
     * With checkVisibility false this returns true without consulting AppEnvironment.
     */
    private boolean isActivityEligible(Activity activity) {
        return !this.checkVisibility || AppEnvironment.isActivityExplicitlyEnabled(activity);
    }

    /**
     * These static forwarders let helper classes reach the private methods. Each one passes its
     * arguments to the instance method unchanged.
     */
    static boolean isActivityEligible(ViewBindingManager instance, Activity activity) {
        return instance.isActivityEligible(activity);
    }

    static void attachListeners(ViewBindingManager instance, ViewBinding holder, View view) {
        instance.attachListeners(holder, view);
    }

    static ViewBinding getObjectHolder(ViewBindingManager instance, Object key, View root, Integer position) {
        return instance.getObjectHolder(key, root, position);
    }

    static List<PathElement> getObjectMarkers(ViewBindingManager instance, Object object, Integer position) {
        return instance.getObjectMarkers(object, position);
    }

    static ViewBinding getFragmentHolder(ViewBindingManager instance, Activity parent, FragmentWrapper fragment, View view) {
        return instance.getFragmentHolder(parent, fragment, view);
    }

    static List<PathElement> getFragmentMarkers(ViewBindingManager instance, Activity parent, FragmentWrapper fragment) {
        return instance.getFragmentMarkers(parent, fragment);
    }

    static void notifyActivityDestroyed(ViewBindingManager instance, Activity activity) {
        instance.notifyActivityDestroyed(activity);
    }

    static void trackObject(ViewBindingManager instance, Object object, Activity activity) {
        instance.trackObject(object, activity);
    }

    static void applyObjectMarkers(ViewBindingManager instance, Object object) {
        instance.applyObjectMarkers(object);
    }

    static void pruneObject(ViewBindingManager instance, Object object) {
        instance.pruneObject(object);
    }

    static void bindFragment(ViewBindingManager instance, FragmentWrapper fragment, View matchedView) {
        instance.bindFragment(fragment, matchedView);
    }

    static void pruneFragment(ViewBindingManager instance, FragmentWrapper fragment) {
        instance.pruneFragment(fragment);
    }

    static void processConfig(ViewBindingManager instance, Activity activity, JSONObject configObject) {
        instance.processConfig(activity, configObject);
    }

    static void ingestConfig(ViewBindingManager instance, JSONObject object) {
        instance.ingestConfig(object);
    }

    static void scheduleRefresh(ViewBindingManager instance, boolean clearAttributes) {
        instance.scheduleRefresh(clearAttributes);
    }
}
