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
    private final BindingListener listener;
    private final BindingStore<Activity> activityHolders;
    final BindingStore<Object> objectHolders;
    BindingStore<FragmentWrapper> viewHolders;
    final Map<Object, Boolean> trackedObjects;
    final ApptimizeExperimentManager manager;
    ImageLoader2 config;
    private ConfigWatcher configurator;
    private BindingRegistry registry;
    final SessionBuffer sessionBuffer;
    final ViewBinder loader;
    final boolean checkVisibility;
    BindingState nesting;
    private static final String[] keys;
    static final String TAG;

    // Decodes the obfuscated string constants.
    static {
        String[] decoded = new String[6];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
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
                            target[index] = value;
                            target = decoded;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[index] = value;
                            target = decoded;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[index] = value;
                            target = decoded;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[index] = value;
                            target = decoded;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[index] = value;
                            break outer;
                        default:
                            target[index] = value;
                            target = decoded;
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

    private static void initComponents(BindingRegistry registry, ImageLoader2 config) {
        Resources resources = config.getResources();
        ResourceBindings.register(registry, resources);
        DrawableBindings.register(registry, resources, config);
        BaseViewBindings.register(registry);
        TextViewBindings.register(registry);
        ButtonBindings.register(registry);
        AbsListViewRegistrar.register(registry);
        CompoundButtonBindings.register(registry);
        SwitchBindings.register(registry);
        ProgressBarBindings.registerBindings(registry);
        SeekBarBindings.register(registry);
        WebViewBindings.register(registry);
        ImageViewBindings.register(registry, config);
    }

    public ViewBindingManager(ClassLoader classLoader, ActivityMonitor lifecycleOwner, EventReporter changeNotifier, HookContext config, ApptimizeExperimentManager manager, ActivityDispatcher dispatcher, ImageLoader2 imageConfig, boolean checkVisibility) {
        this.activityHolders = new BindingStore<>(true);
        this.objectHolders = new BindingStore<>(true);
        this.viewHolders = new BindingStore<>(false);
        this.trackedObjects = new WeakHashMap<>();
        this.nesting = BindingState.create();
        this.dispatcher = dispatcher;
        this.config = imageConfig;
        this.manager = manager;
        this.configurator = new ConfigWatcher(this.dispatcher, config);
        this.configurator.addListener(new ConfigChangeListener(this, null));
        this.registry = new BindingRegistry();
        this.listener = new BindingListener(this);
        this.loader = new ViewBinder(classLoader, this.registry, this.dispatcher, this.listener, config);
        this.checkVisibility = checkVisibility;
        this.registry.attach(this.loader);
        initComponents(this.registry, imageConfig);
        this.sessionBuffer = new SessionBuffer(this, changeNotifier, config.getController(), this.dispatcher);
        if (lifecycleOwner != null) {
            lifecycleOwner.addListener(new ActivityLifecycleForwarder(this, null));
        }
        if (changeNotifier != null) {
            changeNotifier.setListener(new DataEventHandler(this, null));
        }
        imageConfig.setListener(this.sessionBuffer);
        if (manager.getActiveState() != null) {
            scheduleRefresh(false);
        }
        manager.addExperimentListener(new ExperimentStateListener(this, null));
        if (FeatureFlags.isExtendedTrackingEnabled()) {
            if (lifecycleOwner != null) {
                lifecycleOwner.addLifecycleListener(new FragmentLifecycleListener(this, null));
            }
            this.loader.getClassLoaderHelper().addListener(new ClassLoadListener(this, null));
        }
        if (debugEnabled) {
            CompletionCallback.counter ++;
        }
    }

    private void scheduleRefresh(boolean clearAttributes) {
        this.dispatcher.runWithActivity(new RefreshTask(this, clearAttributes));
    }

    public JSONArray collectViewsJson(Activity activity) {
        boolean z = debugEnabled;
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertRunning();
        JSONArray json = new JSONArray();
        if (isActivityEligible(activity)) {
            json.put(getActivityHolder(activity).toJson());
            Iterator it = this.viewHolders.getBindings().iterator();
            while (it.hasNext()) {
                json.put(((ViewBinding) it.next()).toJson());
                if (z) {
                    break;
                }
            }
        }
        return json;
    }

    final ViewBinding getActivityHolder(Activity activity) {
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertRunning();
        ViewBinding holder = this.activityHolders.getBinding(activity);
        if (holder != null) {
            return holder;
        }
        holder = ViewBinding.create(activity, this.nesting, this.loader);
        this.activityHolders.putBinding(activity, holder);
        return holder;
    }

    private ViewBinding getViewHolder(Activity parent, FragmentWrapper fragment, View view) {
        this.dispatcher.assertRunning();
        ViewBinding holder = this.viewHolders.getBinding(fragment);
        if (holder != null) {
            return holder;
        }
        holder = ViewBinding.createForFragment(fragment, parent, view, this.nesting, this.loader);
        this.viewHolders.putBinding(fragment, holder);
        return holder;
    }

    private ViewBinding getObjectHolder(Object key, View root, Integer parentId) {
        this.dispatcher.assertRunning();
        ViewBinding holder = this.objectHolders.getBinding(key);
        if (holder != null) {
            return holder;
        }
        holder = ViewBinding.createForView(key, root, parentId, this.nesting, this.loader);
        this.objectHolders.putBinding(key, holder);
        return holder;
    }

    final List<ComparableValue> getActivityMarkers(Activity activity) {
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertRunning();
        List<ComparableValue> markers = this.activityHolders.getMarkers(activity);
        if (markers != null) {
            return markers;
        }
        ComparableValue marker = MarkerFactory.create(keys[1], activity.getClass(), null);
        markers = new RootedComponentList(this, marker);
        this.activityHolders.putMarkers(activity, markers);
        return markers;
    }

    private List<ComparableValue> getViewMarkers(Activity parent, FragmentWrapper fragment) {
        this.dispatcher.assertRunning();
        List<ComparableValue> markers = this.viewHolders.getMarkers(fragment);
        if (markers != null) {
            return markers;
        }
        ComparableValue marker = MarkerFactory.create(keys[0], fragment.getFragment().getClass(), parent.getClass());
        markers = new RootedComponentList(this, marker);
        this.viewHolders.putMarkers(fragment, markers);
        return markers;
    }

    private List<ComparableValue> getObjectMarkers(Object object, Integer parentId) {
        this.dispatcher.assertRunning();
        List<ComparableValue> markers = this.objectHolders.getMarkers(object);
        if (markers != null) {
            return markers;
        }
        ComparableValue marker = MarkerFactory.createIndexed(keys[5], object.getClass(), null, parentId);
        markers = new RootedComponentList(this, marker);
        this.objectHolders.putMarkers(object, markers);
        return markers;
    }

    public List<Object> getBoundObjects() {
        boolean z = debugEnabled;
        List<Object> objects = new ArrayList();
        Iterator it = this.viewHolders.keySet().iterator();
        while (it.hasNext()) {
            objects.add(((FragmentWrapper) it.next()).getFragment());
            if (z) {
                break;
            }
        }
        return objects;
    }

    final List<ViewBinding> getAllHolders() {
        List<ViewBinding> holders = new ArrayList();
        holders.addAll(this.activityHolders.getBindings());
        holders.addAll(this.viewHolders.getBindings());
        holders.addAll(this.objectHolders.getBindings());
        return holders;
    }

    final void refresh() {
        this.dispatcher.checkMainThread();
        scheduleRefresh(true);
    }

    final void reset() {
        this.dispatcher.runWithActivity(new ResetTask(this));
    }

    private void processConfig(Activity activity, JSONObject configObject) {
        this.dispatcher.assertActivity(activity);
        this.dispatcher.assertRunning();
        this.sessionBuffer.setSource(configObject.optString(keys[4]));
        try {
            List configs = EventBatch.listFromJson(configObject.getJSONArray(keys[3]));
            Integer depth = this.nesting.getVersion();
            this.config.load(configs, new ConfigLoadCallback(this, depth, configs));
        } catch (JSONException e) {
            Logger.infoTagged(TAG, keys[2], e);
        }
        this.sessionBuffer.flush();
    }

    private void ingestConfig(JSONObject object) {
        this.sessionBuffer.ingest(object);
    }

    private void attachListeners(ViewBinding holder, View view) {
        this.dispatcher.assertRunning();
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnGlobalLayoutListener(new GlobalLayoutListener(this));
            viewTreeObserver.addOnScrollChangedListener(new ScrollListener(this));
        }
        if (holder != null) {
            holder.rebindState(this.nesting);
        }
        this.sessionBuffer.flush();
    }

    final void flushSession() {
        this.sessionBuffer.flush();
    }

    final void trackActivity(Activity activity) {
        this.dispatcher.onActivityResume(activity);
        this.dispatcher.runWithActivity(new ActivityTracker(this));
    }

    final void pruneActivity(Activity activity) {
        List<ComparableValue> markers = this.activityHolders.getMarkers(activity);
        if (markers != null) {
            this.manager.clearAttributes(markers);
        }
    }

    private void notifyActivityDestroyed(Activity activity) {
        this.dispatcher.onActivityPause(activity);
    }

    private void trackObject(Object object, Activity activity) {
        this.trackedObjects.put(object, isActivityEligible(activity));
    }

    private void applyObjectMarkers(Object object) {
        List<ComparableValue> markers = this.objectHolders.getMarkers(object);
        if (markers != null) {
            this.manager.applyAttributes(markers);
        }
    }

    private void pruneObject(Object object) {
        List<ComparableValue> markers = this.objectHolders.getMarkers(object);
        if (markers != null) {
            this.manager.clearAttributes(markers);
        }
    }

    final void scheduleObject(Object object, View rootView, Integer adapterPosition) {
        this.dispatcher.runWithActivity(new ObjectBindTask(this, object, rootView, adapterPosition));
    }

    private void applyView(FragmentWrapper fragment, View matchedView) {
        this.dispatcher.runWithActivity(new PopupTracker(this, fragment, matchedView));
    }

    private void pruneView(FragmentWrapper fragment) {
        List<ComparableValue> markers = this.viewHolders.getMarkers(fragment);
        if (markers != null) {
            this.manager.clearAttributes(markers);
        }
        this.dispatcher.runWithActivity(new FragmentCleanupTask(this, fragment));
    }

    private boolean isActivityEligible(Activity activity) {
        return !this.checkVisibility || AppEnvironment.isActivityExplicitlyEnabled(activity);
    }

    static boolean access$1400(ViewBindingManager instance, Activity activity) {
        return instance.isActivityEligible(activity);
    }

    static void access$1600(ViewBindingManager instance, ViewBinding holder, View view) {
        instance.attachListeners(holder, view);
    }

    static ViewBinding access$2100(ViewBindingManager instance, Object key, View root, Integer parentId) {
        return instance.getObjectHolder(key, root, parentId);
    }

    static List<ComparableValue> access$2200(ViewBindingManager instance, Object object, Integer parentId) {
        return instance.getObjectMarkers(object, parentId);
    }

    static ViewBinding access$2300(ViewBindingManager instance, Activity parent, FragmentWrapper fragment, View view) {
        return instance.getViewHolder(parent, fragment, view);
    }

    static List<ComparableValue> access$2400(ViewBindingManager instance, Activity parent, FragmentWrapper fragment) {
        return instance.getViewMarkers(parent, fragment);
    }

    static void access$2900(ViewBindingManager instance, Activity activity) {
        instance.notifyActivityDestroyed(activity);
    }

    static void access$3000(ViewBindingManager instance, Object object, Activity activity) {
        instance.trackObject(object, activity);
    }

    static void access$3100(ViewBindingManager instance, Object object) {
        instance.applyObjectMarkers(object);
    }

    static void access$3400(ViewBindingManager instance, Object object) {
        instance.pruneObject(object);
    }

    static void access$3500(ViewBindingManager instance, FragmentWrapper fragment, View matchedView) {
        instance.applyView(fragment, matchedView);
    }

    static void access$3600(ViewBindingManager instance, FragmentWrapper fragment) {
        instance.pruneView(fragment);
    }

    static void access$3700(ViewBindingManager instance, Activity activity, JSONObject configObject) {
        instance.processConfig(activity, configObject);
    }

    static void access$3900(ViewBindingManager instance, JSONObject object) {
        instance.ingestConfig(object);
    }

    static void access$4000(ViewBindingManager instance, boolean clearAttributes) {
        instance.scheduleRefresh(clearAttributes);
    }
}
