/*
 * Mirrors one Android View as a node in a binding tree and keeps the view's binding state in step
 * with its parent's. A refresh derives a child state from the owner's state, and applyState then
 * refreshes child nodes, runs the state's actions, stores its trigger rules and posts a listener
 * task to the view. Property changes reported through bindMethod trigger a fresh refresh, and
 * refreshIfNeeded writes watched values back onto the view. toJson serializes the view's geometry,
 * path, properties and child nodes recursively. All view access goes through a weak reference, so
 * a collected view turns most operations into no-ops or empty results.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewNode implements BindingNode {
    private static final String[] STRINGS = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", ""
    });

    final static String TAG = ViewNode.class.getSimpleName();

    /**
     * Index of this view among its parent's children, used in the path element. After markDetached
     * it no longer changes.
     */
    private Integer position;
    private List<BindingNode> children;
    private BoundElement owner;
    /**
     * Once set, update stops changing owner and position, and refreshIfNeeded skips this node
     * unless includeDetached is true.
     */
    private boolean detached = false;
    private Integer lastVersion = null;
    /**
     * Properties currently being handled by bindMethod, so a change raised during that handling
     * does not start the same work again.
     */
    private Set<ViewProperty<?,?,?>> inProgress;

    private List<TriggerRule> rules = new ArrayList<TriggerRule>();

    private final ViewBinder factory;

    final BindingRegistry registry;
    private final ActivityDispatcher dispatcher;
    private final BindingActionRunner actionRunner;
    BindingState currentState;
    /**
     * Values this node keeps on the view. They are passed into each BindingContext, written back
     * by applyWatchedValues and preferred over reported defaults in addDefaultValues.
     */
    Map<ViewProperty<?, ?, ?>, Object> watchedValues;

    /**
     * Held weakly so the node does not keep a view alive. Every use checks for null first.
     */
    private final WeakReference<View> viewRef;

    /**
     * True while applyWatchedValues writes to the view, so bindMethod ignores the changes those
     * writes cause.
     */
    boolean updating = false;

    public ViewNode(View view, BoundElement owner, Integer position, ViewBinder factory) {
        inProgress = new HashSet<ViewProperty<?, ?, ?>>();
        viewRef = new WeakReference<View>(view);
        this.owner = owner;
        this.position = position;
        this.watchedValues = new HashMap<ViewProperty<?,?,?>, Object>();
        this.factory = factory;
        this.registry = factory.getRegistry();
        this.dispatcher = factory.getActivityDispatcher();
        this.actionRunner = factory.getActionRunner();
        this.children = new ArrayList<BindingNode>();
        this.currentState = BindingState.empty();
    }

    // strings are stored XOR-encoded with a repeating five-value key
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ keyAt(k));
            }
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 43;
            case 1:
                return 68;
            case 2:
                return 72;
            case 3:
                return 117;
            default:
                return 13;
        }
    }

    @Override //BindingNode
    public void onAttach() {
        // The state is refreshed before children are collected. At this point children still holds
        // the list from the constructor, which is empty unless set earlier.
        refreshState();
        children = collectChildren();
    }

    @Override //BindingNode
    public void update(BoundElement owner, Integer position) {
        if (!detached) {
	        this.owner = owner;
	        this.position = position;
        }
        refreshState();
    }

    @Override //BindingNode
    public void markDetached() {
        detached = true;
    }

    /**
     * A collected view yields an empty state, which makes applyState clear a non-empty current
     * state.
     */
    private BindingState createState() {
        View view = viewRef.get();
        if (view == null) return BindingState.empty();

        return owner.getState().childState(createPathElement(view), new BindingContext(registry, view, watchedValues));
    }

    @Override //BindingNode
    public void refreshState() {
        BindingState state = createState();
        applyState(state);
    }

    private void applyState(BindingState newState) {
        // Only skips when both states are empty. Moving from non-empty to empty still runs, which
        // clears the rules and the actions.
        if (currentState.isEmpty() && newState.isEmpty()) return;

        // The trace reports the action count of the outgoing state, because currentState is
        // replaced only after this line.
        Analytics.traceView(STRINGS[2] + position + STRINGS[0] + currentState.getActions().size(), viewRef.get());

        // This must be set before the children refresh, because each child's createState reads
        // owner.getState(), which returns this field.
        currentState = newState;

        for (BindingNode node : children) {
            node.refreshState();
        }
        for (BoundAction a : currentState.getActions()) {
            Analytics.trace(STRINGS[1], a);
            actionRunner.execute(a.getAction());
        }
        rules = currentState.getRules();

        // A listener task is posted on every applied state, not only the first one.
        attachListener();

        lastVersion = newState.getVersion();
    }

    @Override //BindingNode
    public JSONObject toJson() {
        try {
            return buildJson();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only children that factory.isOtherViewType accepts get nodes, but each node's position is
     * the child's index among all children. For example, if child 0 is skipped and child 1 is
     * accepted, that node gets position 1.
     */
    protected List<BindingNode> collectChildren() {
        List<BindingNode> result = new ArrayList<BindingNode>();

        View view = viewRef.get();
        if (view == null) {
            return result;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (!factory.isOtherViewType(viewGroup.getChildAt(i))) {
                    continue;
                }

                BindingNode node = factory.bindView(viewGroup.getChildAt(i), this, i);
                result.add(node);
            }
        }

        return result;
    }

    @Override //BindingNode
    public void onResume(){
        // The children are rebuilt first, and then each old child refreshes unless it equals a
        // node in the new subtree. Old nodes recurse into their own children with the same set.
        List<BindingNode> oldChildren = children;
        children = collectChildren();
        Set<BoundElement> set = new HashSet<BoundElement>();
        gatherNodes(set);
        for (BindingNode child: oldChildren){
            child.refreshIfNeeded(false, set);
        }
    }

    // collects all descendant nodes of this node
    @Override //BindingNode
    public void gatherNodes(Set<BoundElement> set){
        // Depth-first: each child is added before its own descendants, and this node itself is not
        // added.
        for (BindingNode node: children){
            set.add(node);
            node.gatherNodes(set);
        }
    }

    private JSONObject buildJson() throws JSONException {
        // The dispatcher's assertRunning check comes before any view access.
        dispatcher.assertRunning();

        View view = viewRef.get();
        if (view == null) return new JSONObject();

        JSONObject jsonObject = buildViewJson(view);
        JSONArray bindings = registry.describeProperties(view);

        addDefaultValues(view, bindings);
        if (bindings.length() == 0) {
            Logger.verboseTagged(TAG, STRINGS[20] + view.getClass().getName());
        }

        JSONArray childValuesArray = new JSONArray();
        for (BoundElement node : children) {
            childValuesArray.put(node.toJson());
        }
        // Child nodes are serialized recursively through toJson, so the whole subtree ends up in
        // one object.
        jsonObject.put(STRINGS[19], childValuesArray);
        jsonObject.put(STRINGS[21], bindings);

        return jsonObject;
    }

    /**
     * For each described property, the default is the watched value if one exists; otherwise it is
     * the value already in the property JSON under another key. containsKey is used, so a watched
     * null still wins.
     */
    private void addDefaultValues(View view, JSONArray bindings) throws JSONException {
        for (int i = 0; i < bindings.length(); i++ ) {
            JSONObject propertyJson = bindings.getJSONObject(i);
            String propertyName = propertyJson.getString(STRINGS[25]);

            ViewProperty<?, ?, ?> property = registry.findProperty(view, propertyName);
            Object defaultValue = watchedValues.containsKey(property) ? watchedValues.get(property) : propertyJson.get(STRINGS[23]);
            propertyJson.put(STRINGS[24], defaultValue);
        }
    }

    @Override
    public BindingState getState() {
        return currentState;
    }

    @Override
    public List<PathElement> getPath() {
        // A collected view gives an empty path, not the owner's path.
        View view = viewRef.get();
        if (view == null) return new ArrayList<PathElement>();

        List<PathElement> list = owner.getPath();
        list.add(createPathElement(view));
        return list;
    }

    protected PathElement createPathElement(View view) {
        return MarkerFactory.createIndexed(STRINGS[5], view.getClass(), null, position);
    }

    private JSONObject buildViewJson(View view) throws JSONException {
        Point scrollOffset = ViewGeometry.getOffset(view);

        JSONObject jsonObject = new JSONObject();
        // Left and top include the scroll offset from ViewGeometry, while width and height are raw
        // view sizes.
        jsonObject.put(STRINGS[10], view.getLeft() + scrollOffset.x);
        jsonObject.put(STRINGS[9], view.getClass().getName());
        jsonObject.put(STRINGS[8], PathElement.serializePath(getPath()));
        jsonObject.put(STRINGS[14], getClickableTags(view));
        jsonObject.put(STRINGS[15], createDescriptor(view));
        jsonObject.put(STRINGS[13], view.getWidth());
        jsonObject.put(STRINGS[7], view.getTop() + scrollOffset.y);
        jsonObject.put(STRINGS[11], view.getHeight());
        jsonObject.put(STRINGS[12], ViewGeometry.getVisibility(view));


        if (!(view instanceof ViewGroup)) {
            return jsonObject;
        }
        // Group details are added only for a ViewGroup, and only on API level 18 (JELLY_BEAN_MR2)
        // or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return jsonObject;
        }
        jsonObject.put(STRINGS[16], ViewGroupInfo.describe((ViewGroup) view));
        return jsonObject;
    }

    private JSONObject createDescriptor(View view) throws JSONException {
        return  new ScrollOffsetJson(view);
    }

    protected JSONArray getClickableTags(View view) {
        JSONArray tags = new JSONArray();
		// The array holds one entry for a clickable view and is empty otherwise.
		if(view.isClickable()) {
			tags.put(STRINGS[6]);
		}
        return tags;
    }

    @Override
    public void refreshIfNeeded(boolean includeDetached, Set<BoundElement> set) {
        // Children are always visited with includeDetached false, so the flag only affects this
        // node.
        if (detached && !includeDetached){
            return;
        }
        // A node found in the set skips the write-back, but its children are still visited.
        if (!set.contains(this)) { 
            refreshAll();
        }
        for (BoundElement container : children) {
            container.refreshIfNeeded(false, set);
        }
    }

    private  void refreshAll() {
        // Nothing is ignored here, so every watched property is checked.
        applyWatchedValues(Collections.<ViewProperty>emptySet());
    }

    // writes watched values back to the view wherever the view no longer holds them
    private void applyWatchedValues(Collection<ViewProperty> ignore) {
        // Must run on the main thread, as the dispatcher checks before touching the view.
        dispatcher.checkMainThread();
        View view = viewRef.get();
        if (view == null) return;

        // The previous flag is saved and restored in finally, so a nested call does not clear an
        // outer call's updating state, even if a setter throws.
        boolean wasUpdating = updating;
        updating = true;
        try {
            if (!watchedValues.isEmpty()) {
                Iterator<Map.Entry<ViewProperty<?, ?, ?>, Object>> mapIterator = watchedValues.entrySet().iterator();
                while (mapIterator.hasNext()) {
                    final Map.Entry<ViewProperty<?, ?, ?>, Object> entry = mapIterator.next();
                    final ViewProperty property = entry.getKey();
                    if (!ignore.contains(property)) {
                        boolean canSkip = false;
                        try {
                            // A value is written only when the view's current value differs. If
                            // reading fails, canSkip stays false and the value is written anyway.
                            if (JsonUtils.areEqual(property.getValue(view), entry.getValue()))
                                canSkip = true;
                        } catch (UnsupportedApiException e) {
                            Logger.warning(TAG, STRINGS[18] + property.getName(), e);
                        } catch (JSONException e) {
                            Logger.warning(TAG, STRINGS[17] + property.getName(), e);
                        }
                        if (!canSkip) {
                            property.setValue(view, entry.getValue());
                        }
                    }
                }
            }
        } finally {
            updating = wasUpdating;
        }
    }

    private void notifyChanged(final ViewProperty property) {
        // Changes to properties that are not watched are ignored. Watched ones are handed to a
        // PropertyChangeTask run under the dispatcher's guard.
        if (!AppEnvironment.isMainThread()) throw new IllegalStateException(STRINGS[22]);
        if (!watchedValues.containsKey(property)) return;

        View view = viewRef.get();
        if (view == null) return;

        dispatcher.runGuarded(new PropertyChangeTask(this, property, view));
    }

    private void attachListener() {
        final View view = viewRef.get();
        if (view == null) return;

        dispatcher.postAction(view, new ViewListenerTask(this, view));
    }

    @SuppressWarnings("unchecked")
    @Override //BindingNode
    public void bindMethod(ViewProperty property, Method method){
        // Returns early when the change comes from this node's own write-back, or when this
        // property is already being handled further up the stack. notifyChanged and refreshState
        // can report the same property again.
        if (updating || inProgress.contains(property)) return;
        try {
            inProgress.add(property);
            if (DiagnosticFlags.traceBindings) {
                BindingTracer.trace(property, method);
            }
            notifyChanged(property);
            refreshState();
        } finally {
            // Removing the property in finally keeps a throwing refresh from blocking that
            // property for good.
            inProgress.remove(property);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void onPause() {
        // The rules come from the last applied state. Only rules whose trigger matches one fixed
        // table entry run here; onStart matches a different entry.
        for (TriggerRule rule: rules) {
            if (rule.getTrigger().equals(STRINGS[4])) {
                actionRunner.execute(rule.getAction());
            }
        }
    }

    @Override
    public void onStart() {
        for (TriggerRule rule: rules) {
            if (rule.getTrigger().equals(STRINGS[3])) {
                actionRunner.execute(rule.getAction());
            }
        }
    }

}
