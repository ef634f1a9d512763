/*
 * Creates and caches one BindingNode per View, reusing the cached node when the same view is bound
 * again. bindView tries adapter views first, then views ViewGroupHandler handles, then views
 * ClassLoaderHelper handles, and falls back to a plain ViewNode. bindSwitchView reuses an existing
 * ViewIdBinding or creates a new one. In every creation path the node is stored in the map before
 * onAttach is called. Nodes receive this binder and can reach its registry, dispatcher, action
 * runner and class loader helper through the getters.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewBinder {

    private static final String TAG = ViewBinder.class.getSimpleName();

    // Log text and class name, kept XOR-encoded and decoded once when the class loads
    private static final String[] messages = decode(new String[] {"", ""});

    /**
     * Keyed weakly by View, so entries drop once a view is garbage-collected. WeakHashMap is not
     * thread-safe, which is why the only access is through the two synchronized methods below.
     */
    private final Map<View, BindingNode> bindings = new WeakHashMap<View, BindingNode>();

    private final BindingRegistry registry;

    private final ActivityDispatcher activityDispatcher;

    private final BindingActionRunner actionRunner;

    private final AdapterViewHandler adapterHandler;
    private final ViewGroupHandler viewGroupHandler;
    private final TextHandler textHandler;
    private final ProgressHandler progressHandler;
    private final ClassLoaderHelper classLoaderHelper;

    private final HookContext context;

    public static boolean disabled = false;

    public ViewBinder(ClassLoader classLoader, BindingRegistry registry, ActivityDispatcher activityDispatcher, BindingActionRunner actionRunner, HookContext context) {
        boolean oldDisabled = disabled;
        this.registry = registry;
        this.activityDispatcher = activityDispatcher;
        this.actionRunner = actionRunner;
        adapterHandler = new AdapterViewHandler(this,context);
        viewGroupHandler = new ViewGroupHandler(context);
        textHandler = new TextHandler(this);
        progressHandler = new ProgressHandler(this);
        classLoaderHelper = new ClassLoaderHelper(this,classLoader,context);
        this.context = context;
        if (CompletionCallback.mode != 0) {
            disabled = !oldDisabled;
        }
    }

    /**
     * If the class named in messages[1] cannot be loaded, a warning is logged and every view
     * counts as another type (true).
     */
    public boolean isOtherViewType(View v) {
        try {
            return !Class.forName(messages[1]).isInstance(v);
        } catch (ClassNotFoundException e) {
            Logger.warning(TAG, messages[0], e);
            return true;
        }
    }

    /**
     * The class loader helper prepares the view before any lookup or node construction.
     */
    public BindingNode bindView(View view, BoundElement container, Integer key) {
        boolean oldDisabled = disabled;
        classLoaderHelper.prepare(view);
        // A view bound before keeps its node. For example, binding the same view twice returns the
        // first node after update is given the new container and key.
        BindingNode binding = findBinding(view);

        if (binding == null) {
            // AdapterView is itself a ViewGroup, so it is tested before the ViewGroupHandler
            // branch.
            if (view instanceof AdapterView) {
                final AdapterViewBinding adapterBinding = new AdapterViewBinding((AdapterView) view, container, key, this);

                // The adapter handler is attached before the node is registered and told it is
                // attached.
                adapterHandler.attach((AdapterView)view, adapterBinding);
                binding = adapterBinding;
                if (oldDisabled == false) {
                    registerBinding(view, binding);
                    binding.onAttach();
                    return binding;
                }
            }

            if (ViewGroupHandler.handles(view)) {
                binding = new ViewGroupBinding((ViewGroup) view, container, key, this);
                if (oldDisabled == false) {
                    registerBinding(view, binding);
                    binding.onAttach();
                    return binding;
                }
            }

            if (ClassLoaderHelper.handles(view)) {
                binding = new ChildViewCollector(view, container, key, this);
                if (oldDisabled == false) {
                    registerBinding(view, binding);
                    binding.onAttach();
                    return binding;
                }
            }

            binding = new ViewNode(view, container, key, this);
            registerBinding(view, binding);
            binding.onAttach();

            return binding;
        } else {
            // Only the container and key change; no onAttach is sent for a reused node.
            binding.update(container, key);

            return binding;
        }
    }

    public BindingNode bindSwitchView(View view, BoundElement container, Integer key) {
        BindingNode binding = findBinding(view);

        // An existing ViewIdBinding is updated with a null position, and the key is applied as its
        // view id. A cached node of any other type is replaced in the map by a new ViewIdBinding.
        if (binding != null && binding instanceof ViewIdBinding) {
            binding.update(container, null);
            ((ViewIdBinding) binding).setViewId(key);

            return binding;
        } else {

            // Adapter views and handled view groups still get a ViewIdBinding; a diagnostic event
            // is logged first.
            if (view instanceof AdapterView || ViewGroupHandler.handles(view)) {
                context.getEventLogger().log(DiagnosticEventType.UNSUPPORTED_SWITCH_VIEW);
            }

            binding = new ViewIdBinding(view, container, key, this);

            registerBinding(view, binding);
            binding.onAttach();

            return binding;
        }
    }

    /**
     * Synchronized on the binder instance, together with findBinding, to guard the shared map.
     */
    public synchronized void registerBinding(View view, BindingNode binding) {
        bindings.put(view, binding);
    }

    public synchronized BindingNode findBinding(View view) {
        return bindings.get(view);
    }

    public BindingRegistry getRegistry() {
        return registry;
    }

    public ActivityDispatcher getActivityDispatcher() {
        return activityDispatcher;
    }

    public BindingActionRunner getActionRunner() {
        return actionRunner;
    }

    public ClassLoaderHelper getClassLoaderHelper() {
        return classLoaderHelper;
    }

    /**
     * Keys cycle by index modulo 5 through 15, 79, 3, 26 and 97. For example, index 4 is XORed
     * with 97 and index 5 wraps back to 15.
     */
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                chars[i] = decodeChar(chars[i], i);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    private static char decodeChar(char c, int index) {
        switch (index % 5) {
            case 0:
                return (char) (c ^ 15);
            case 1:
                return (char) (c ^ 79);
            case 2:
                return (char) (c ^ 3);
            case 3:
                return (char) (c ^ 26);
            default:
                return (char) (c ^ 97);
        }
    }
}
