/*
 * Tests the experiment manager and its rule engine: storing server updates, serving variables and
 * code-block tests from the active snapshot, forced variants and override rules, three-valued rule
 * evaluation, and rollout stages. Most tests set up with an app key and store a ServerUpdate built
 * by update or fullUpdate, then read values through Apptimize's static getters. A second setup
 * must serve the same values from the cache. Rules are built through construct, which calls a
 * class's first declared constructor by reflection. They are evaluated against the fixed data from
 * context, with null standing for an unknown result.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExperimentsTest extends SdkTestCase {

    @Test
    public void metadataApplyReachesTheListenersOnceAndIsReloadedFromTheCache() throws Exception {
        Apptimize.setup(app, "app-key");
        ApptimizeExperimentManager experiments = Apptimize.manager.getExperimentManager();
        AtomicInteger processed = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        // The listener counts processed updates, and the latch lets await pump the main looper
        // until the asynchronous store has gone through.
        experiments.addProcessedListener(() -> {
            processed.incrementAndGet();
            done.countDown();
        });

        // Because the store is asynchronous, the snapshot is read only after the listener fired; a
        // count of exactly 1 shows the update was processed once.
        experiments.storeUpdateAsync(update(2), "session", "source", false);
        await(done);
        ConfigSnapshot snapshot = experiments.getActiveState();
        assertEquals(2, snapshot.getSource().getOperation().getVersion());
        // Only the shapes variant, id 10, is active and only its "shape" variable is served; the
        // colors variant, id 11, stays out until it is forced.
        assertEquals(Set.of("shape"), snapshot.getExperiments().keySet());
        assertEquals(Set.of(10L), snapshot.getIds());
        assertEquals(1, processed.get());

        // A second setup builds a new manager, which must read the version-2 update back from the
        // cache.
        Apptimize.setup(app, "app-key");
        ApptimizeExperimentManager reloaded = Apptimize.manager.getExperimentManager();
        assertEquals(2, reloaded.getCurrentSnapshot().getOperation().getVersion());

        ConfigSnapshot current = reloaded.getActiveState();
        // Storing version 1 after version 2 leaves the active snapshot unchanged, checked by
        // identity with assertSame rather than by equality.
        reloaded.storeUpdate(update(1), "session", "source", false);
        assertSame(current, reloaded.getActiveState());
    }

    @Test
    public void forcedVariantIsServedToADynamicVariable() throws Exception {
        Apptimize.setup(app, "app-key");
        ApptimizeExperimentManager experiments = Apptimize.manager.getExperimentManager();
        experiments.storeUpdate(update(1), "session", "source", false);
        ApptimizeVar<String> color = ApptimizeVar.createString("color", "blue");
        // Before the override, only the default "blue" is served. addOverride(11L) forces the
        // colors variant under the slot, so color reads "red" and the active ids hold both 10 and
        // 11.
        assertEquals("blue", Apptimize.manager.getVariableValue(color));

        experiments.addOverride(11L);

        assertEquals("red", Apptimize.manager.getVariableValue(color));
        assertEquals(Set.of(10L, 11L), experiments.getActiveState().getIds());
    }

    @Test
    public void eventTriggerConfigsNeedTheGlobalFiltersToMatch() throws Exception {
        Apptimize.setup(app, "app-key");
        ApptimizeExperimentManager experiments = Apptimize.manager.getExperimentManager();

        // The same configs entry counts as one active experiment when the update has no global
        // filters. Version 2 adds a filters list holding one empty object, and that leaves none
        // active.
        experiments.storeUpdate(ServerUpdate.fromJson(
                new JSONObject("{\"version\":1,\"configs\":[{\"\":[]}]}"), Apptimize.environment), "s", "src", false);
        assertEquals(1, experiments.getActiveExperiments().size());

        experiments.storeUpdate(ServerUpdate.fromJson(
                new JSONObject("{\"version\":2,\"filters\":[{}],\"configs\":[{\"\":[]}]}"), Apptimize.environment), "s", "src", false);
        assertEquals(0, experiments.getActiveExperiments().size());
    }

    @Test
    public void cachedUpdateIsServedWholeByANewSetup() throws Exception {
        Apptimize.setup(app, "app-key");
        Apptimize.manager.getExperimentManager().storeUpdate(fullUpdate(), "session", "source", false);
        // Forcing id 11 makes "red" one of the values assertServed expects; after a second setup,
        // the cached update must serve the same values, forced color included.
        Apptimize.forceVariant(11L);
        assertServed();

        Apptimize.setup(app, "app-key");
        assertServed();
    }

    @Test
    public void onlyATestThatRanCountsAsParticipated() throws Exception {
        Apptimize.setup(app, "app-key");
        Apptimize.manager.getExperimentManager().storeUpdate(fullUpdate(), "session", "source", false);
        // Only the tests served to this user are listed: colors needs forcing and sizes is left
        // out by its targeting. Being served does not count as participating.
        assertEquals(Set.of("shapes", "checkout"), Apptimize.manager.getTestInfos().keySet());
        assertFalse(Apptimize.manager.getTestInfos().get("checkout").userHasParticipated());

        // Running checkout marks only checkout as participated; shapes is served but never run, so
        // it stays false.
        Apptimize.runTest("checkout", new ManagerTest.Checkout());

        assertTrue(Apptimize.manager.getTestInfos().get("checkout").userHasParticipated());
        assertFalse(Apptimize.manager.getTestInfos().get("shapes").userHasParticipated());
    }

    @Test
    public void aMatchingOverrideRuleServesAVariantItsTargetingLeavesOut() throws Exception {
        Apptimize.setup(app, "app-key");
        // With plan set to "gold", both items' audiences hold one unknown rule and so leave the
        // user out. gold's override constraints compare plan with "gold" and match, so "plan" is
        // served. silver's rule wants "silver" and fails, so "seats" falls back to 0.
        Apptimize.manager.setAttributes(Map.<String, Object>of("plan", "gold"));
        Audience unknown = Audience.parse(new JSONObject("{\"audience\":[{}]}"), Apptimize.environment);
        TrackedItem gold = new TrackedItem(unknown, overrideRule("gold"), 14L, null, "gold", "gold",
                List.of(text("plan", "gold")), null, 1, 14L);
        TrackedItem silver = new TrackedItem(unknown, overrideRule("silver"), 15L, null, "silver", "silver",
                List.of(new IntegerComponent("seats", 2, false, Audience.NONE, Constraints.NONE)), null, 1, 15L);

        Apptimize.manager.getExperimentManager().storeUpdate(
                new ServerUpdate(1, 0, null, null, null, List.of(gold, silver), null), "session", "source", false);

        assertEquals("gold", Apptimize.getString("plan", "none"));
        assertEquals(0, Apptimize.getInteger("seats", 0));
    }

    @Test
    public void singleComparisonsCoerceNumbersAndStrings() throws Exception {
        EvalContext ctx = context();
        // In context, age is the string "30" and score the integer 30, so EQUALS 30 and
        // GREATER_THAN "20" compare across types; since 30 > 20, LESS_OR_EQUAL "20" is false.
        assertEquals(true, rule(new AttributeSource("age"), Operator.EQUALS, 30).evaluate(ctx));
        assertEquals(true, rule(new AttributeSource("score"), Operator.GREATER_THAN, "20").evaluate(ctx));
        assertEquals(false, rule(new AttributeSource("score"), Operator.LESS_OR_EQUAL, "20").evaluate(ctx));
        // The stored name is "Alice", so EQUALS "alice" and MATCHES "al.*" both ignore case here.
        assertEquals(true, rule(new AttributeSource("name"), Operator.EQUALS, "alice").evaluate(ctx));
        assertEquals(true, rule(new AttributeSource("name"), Operator.MATCHES, "al.*").evaluate(ctx));
        assertEquals(false, rule(new AttributeSource("name"), Operator.NOT_MATCHES, "al.*").evaluate(ctx));
        // An invalid pattern such as "(" gives unknown (null) rather than throwing; ordering a
        // non-numeric name, or comparing it with the number 5, also gives unknown.
        assertNull(rule(new AttributeSource("name"), Operator.MATCHES, "(").evaluate(ctx));
        assertNull(rule(new AttributeSource("name"), Operator.GREATER_THAN, "a").evaluate(ctx));
        assertNull(rule(new AttributeSource("name"), Operator.EQUALS, 5).evaluate(ctx));
        // IS_TRUE takes no operand and reads the boolean attribute itself.
        assertEquals(true, rule(new AttributeSource("flag"), Operator.IS_TRUE, null).evaluate(ctx));
        // versions compare by a hidden pattern, so every version comparison is unknown
        assertNull(rule(new ContextSource("os", null), Operator.GREATER_THAN, "1.1").evaluate(ctx));
        // A missing attribute and a rule with no source both evaluate to unknown.
        // selectNonMatching keeps the unknown rule, so the evaluated JSON array has one entry.
        assertNull(rule(new AttributeSource("missing"), Operator.EQUALS, "x").evaluate(ctx));
        assertNull(rule(null, Operator.EQUALS, "x").evaluate(ctx));
        RuleCondition noSource = rule(null, Operator.EQUALS, "x");
        assertEquals(1, RuleCondition.toEvaluatedJsonArray(RuleCondition.selectNonMatching(List.of(noSource), ctx), ctx).length());
    }

    @Test
    public void listSetMapAndCompositeRulesAreThreeValued() throws Exception {
        EvalContext ctx = context();
        // IN ignores case ("Alice" is found through "ALICE"), and the integer 30 matches the
        // string "30". A null element turns what would be a non-match into unknown rather than
        // false.
        assertEquals(true, rule(new AttributeSource("name"), Operator.IN, Arrays.asList("x", "ALICE")).evaluate(ctx));
        assertEquals(false, rule(new AttributeSource("name"), Operator.NOT_IN, Arrays.asList("x", "ALICE")).evaluate(ctx));
        assertEquals(true, rule(new AttributeSource("score"), Operator.IN, Arrays.asList("30")).evaluate(ctx));
        assertNull(rule(new AttributeSource("name"), Operator.IN, Arrays.asList(null, "bob")).evaluate(ctx));
        // The groups segment holds only "beta", so it intersects {beta, gamma} and not {x}.
        // MATCHES_ANY matches the one history entry, whose "open" equals "OPEN" ignoring case, but
        // not "close".
        assertEquals(true, rule(new SegmentSource("groups"), Operator.INTERSECTS, Set.of("beta", "gamma")).evaluate(ctx));
        assertEquals(false, rule(new SegmentSource("groups"), Operator.INTERSECTS, Set.of("x")).evaluate(ctx));
        assertEquals(true, rule(new HistorySource("h"), Operator.MATCHES_ANY, Map.of("event", "OPEN")).evaluate(ctx));
        assertEquals(false, rule(new HistorySource("h"), Operator.MATCHES_ANY, Map.of("event", "close")).evaluate(ctx));

        RuleCondition yes = rule(new AttributeSource("name"), Operator.EQUALS, "alice");
        RuleCondition no = rule(new AttributeSource("name"), Operator.EQUALS, "bob");
        RuleCondition unknown = rule(new AttributeSource("missing"), Operator.EQUALS, "x");
        // AND is false as soon as a child is false, even beside an unknown, and unknown when no
        // child is false but one is unknown. OR is true once any child is true. NOT keeps unknown
        // unknown. IS_UNDEFINED and IS_DEFINED test whether the child's result is null. An empty
        // AND is unknown.
        assertEquals(true, rule(null, Operator.AND, Arrays.asList(yes, yes)).evaluate(ctx));
        assertNull(rule(null, Operator.AND, Arrays.asList(yes, unknown)).evaluate(ctx));
        assertEquals(false, rule(null, Operator.AND, Arrays.asList(unknown, no)).evaluate(ctx));
        assertEquals(true, rule(null, Operator.OR, Arrays.asList(unknown, yes)).evaluate(ctx));
        assertNull(rule(null, Operator.OR, Arrays.asList(no, unknown)).evaluate(ctx));
        assertEquals(true, rule(null, Operator.NOT, Arrays.asList(no)).evaluate(ctx));
        assertNull(rule(null, Operator.NOT, Arrays.asList(unknown)).evaluate(ctx));
        assertEquals(true, rule(null, Operator.IS_UNDEFINED, Arrays.asList(unknown)).evaluate(ctx));
        assertEquals(true, rule(null, Operator.IS_DEFINED, Arrays.asList(no)).evaluate(ctx));
        assertNull(rule(null, Operator.AND, Arrays.asList()).evaluate(ctx));
        // an entry that failed to parse is kept as null
        assertTrue(rule(null, Operator.NOT, Arrays.asList((RuleCondition) null)).getResolvedUrls(ctx).isEmpty());
    }

    @Test
    public void attributeChecksAndUnknownOperators() throws Exception {
        EvalContext ctx = context();
        // These operators take an attribute key as their value: "name" exists, so IS_NULL is
        // false, while a missing key or a null key counts as null.
        assertEquals(false, rule(null, Operator.IS_NULL, "name").evaluate(ctx));
        assertEquals(true, rule(null, Operator.IS_NOT_NULL, "name").evaluate(ctx));
        assertEquals(true, rule(null, Operator.IS_NULL, "missing").evaluate(ctx));
        assertEquals(true, rule(null, Operator.IS_NULL, null).evaluate(ctx));
        assertEquals(false, rule(null, Operator.IS_NOT_NULL, null).evaluate(ctx));
        assertEquals(true, rule(null, Operator.HAS_KEY, "name").evaluate(ctx));
        assertEquals(true, rule(null, Operator.LACKS_KEY, "missing").evaluate(ctx));
        // IS_KNOWN_OPERATOR accepts the name "and", and IS_UNKNOWN_OPERATOR accepts "nope".
        assertEquals(true, rule(null, Operator.IS_KNOWN_OPERATOR, "and").evaluate(ctx));
        assertEquals(true, rule(null, Operator.IS_UNKNOWN_OPERATOR, "nope").evaluate(ctx));

        // every key is hidden: only {} parses, and its operator is unknown
        assertNull(RuleCondition.fromJson(new JSONObject(), Apptimize.environment).evaluate(ctx));
        // Any other key makes fromJson throw JSONException, here even with a null environment.
        assertThrows(JSONException.class, () -> RuleCondition.fromJson(new JSONObject("{\"\":\"EQUALS\"}"), null));
    }

    @Test
    public void rolloutStageFollowsTheInstallIdAndFlags() {
        // The stage depends on both the install id and the flags (active, ready, enabled). Ready
        // without enabled gives test, all three flags give enabled, and ready false gives staged.
        // The third id with all flags set gives NONE, and an id that is not a UUID clears all
        // three states.
        RolloutState.applyRollout(app, "00000000-0000-0000-8000-000000000000", flags(true, true, false));
        assertTrue(RolloutState.isTestState());
        RolloutState.applyRollout(app, "00000000-0000-0000-8000-000000800000", flags(true, true, true));
        assertTrue(RolloutState.isEnabledState());
        RolloutState.applyRollout(app, "00000000-0000-0000-8000-000008000000", flags(true, false, true));
        assertTrue(RolloutState.isStagedState());
        RolloutState.applyRollout(app, "00000000-0000-0000-8000-000008000000", flags(true, true, true));
        assertEquals(RolloutStage.NONE.getValue(), RolloutState.getState());
        RolloutState.applyRollout(app, "not-a-uuid", flags(true, false, true));
        assertFalse(RolloutState.isTestState() || RolloutState.isEnabledState() || RolloutState.isStagedState());
    }

    // A color variant under a slot with no bucket range, served only when forced, listed before a shape variant every
    // user gets (the slot's filters must not reach the nodes after it), then the given nodes
    static ServerUpdate update(int version, Nestable... more) {
        // Any nodes passed in more are appended after these two fixed nodes; the version is passed
        // through, and the remaining arguments are 0 and nulls.
        Parameter slot = new Parameter(BucketRangeList.empty(), "slot", List.of(variant(11L, "colors", text("color", "red"))));
        List<Nestable> nodes = new ArrayList<>(List.of(slot, variant(10L, "shapes", text("shape", "circle"))));
        nodes.addAll(List.of(more));
        return new ServerUpdate(version, 0, null, null, null, nodes, null);
    }

    // update(1) with a code-block test and an integer, and an allocation node whose targeting leaves the user out
    private static ServerUpdate fullUpdate() throws Exception {
        // The checkout variant, id 12, carries the greenButton test definition, the integer count
        // 3, and a participant event whose trigger wants the text "Pay"; assertServed reads each
        // of these.
        TrackedItem checkout = variant(12L, "checkout",
                new TestDefinition("checkout", "greenButton", false, Audience.NONE, Constraints.NONE),
                new IntegerComponent("count", 3, false, Audience.NONE, Constraints.NONE),
                new ParticipantEvent(new EventBatch(List.of(new ExperimentInfo("checkout", "12")),
                        Trigger.parseList(new JSONArray("[{\"property\": \"text\", \"value\": \"Pay\"}]"))), Audience.NONE, Constraints.NONE));
        // an unknown rule (the only kind JSON can hold) leaves the user out; the digest is hidden, so the user's bucket is -1
        Parameter all = new Parameter(BucketRangeList.fromJson(new JSONArray("[[-1, 0]]")), null,
                List.of(variant(13L, "sizes", text("size", "large"))));
        // Built by reflection with an empty list, an audience holding one unknown rule, and the
        // all Parameter as its only child.
        Experiment3 untargeted = construct(Experiment3.class, List.of(),
                Audience.parse(new JSONObject("{\"audience\":[{}]}"), Apptimize.environment), Constraints.NONE, List.of(all));
        return update(1, checkout, untargeted);
    }

    private static void assertServed() throws JSONException {
        assertEquals("circle", Apptimize.getString("shape", "none"));
        assertEquals(3, Apptimize.getInteger("count", 0));
        assertEquals("red", Apptimize.getString("color", "none"));
        assertEquals("none", Apptimize.getString("size", "none"));
        // The first active event batch is checkout's participant event; listToJson nests the
        // experiment name under "experiments".
        EventBatch change = Apptimize.manager.getExperimentManager().getActiveExperiments().get(0);
        assertEquals("Pay", change.getTriggers().get(0).getValue());
        assertEquals("checkout", EventBatch.listToJson(List.of(change)).getJSONObject(0)
                .getJSONArray("experiments").getJSONObject(0).getString("name"));
        // ran must hold just "greenButton", the code block named by the served test definition.
        ManagerTest.Checkout test = new ManagerTest.Checkout();
        Apptimize.runTest("checkout", test);
        assertEquals(List.of("greenButton"), test.ran);
    }

    private static TrackedItem variant(long id, String test, Component... components) {
        // The test name fills both name arguments and the id is passed twice; Audience.NONE and
        // Constraints.NONE give these variants no targeting of their own.
        return new TrackedItem(Audience.NONE, Constraints.NONE, id, null, test, test, List.<Component>of(components), null, 1, id);
    }

    private static StringComponent text(String name, String value) {
        return new StringComponent(name, value, false, Audience.NONE, Constraints.NONE);
    }

    private static Constraints overrideRule(String plan) throws Exception {
        // Built by reflection from an empty JSON object and one EQUALS rule comparing the "plan"
        // attribute with the given plan.
        return construct(Constraints.class, new JSONObject(), List.of(rule(new AttributeSource("plan"), Operator.EQUALS, plan)));
    }

    private static <T> T construct(Class<T> type, Object... args) throws Exception {
        // Uses the first declared constructor and setAccessible so non-public constructors can be
        // called; args must match its parameters in count and type, or newInstance throws.
        Constructor<?> create = type.getDeclaredConstructors()[0];
        create.setAccessible(true);
        return type.cast(create.newInstance(args));
    }

    private static RuleCondition rule(ValueSource source, Operator operator, Object value) throws Exception {
        // typeForOperator supplies the rule type that matches the operator; the last constructor
        // argument is null.
        return construct(RuleCondition.class, RuleCondition.typeForOperator(operator), source, operator, value, null);
    }

    private static EvalContext context() {
        final Map<String, Object> attributes = new HashMap<>();
        // age is a string and score an integer, so the rules can test coercion both ways; "Alice"
        // is capitalised for the case-insensitive checks.
        attributes.put("age", "30");
        attributes.put("score", 30);
        attributes.put("name", "Alice");
        attributes.put("flag", true);
        AttributeLookup lookup = new AttributeLookup() {
            public Map<String, Object> collect() {
                return attributes;
            }

            public boolean contains(String key) {
                return attributes.containsKey(key);
            }

            public Object get(String key) {
                return attributes.get(key);
            }
        };
        // Supplies os "1.2" for ContextSource, one history entry with event "open" on screen
        // "home", and a groups segment of {beta}; the trailing values are 0L and 0.
        return new EvalContext(lookup, attributes, Map.<String, Object>of("os", "1.2"), null,
                List.<Map<String, Object>>of(Map.<String, Object>of("event", "open", "screen", "home")),
                Map.of("groups", Set.of("beta")), 0L, 0);
    }

    private static BooleanState flags(final boolean active, final boolean ready, final boolean enabled) {
        return new BooleanState() {
            public boolean isActive() {
                return active;
            }

            public boolean isReady() {
                return ready;
            }

            public boolean isEnabled() {
                return enabled;
            }
        };
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Idles Robolectric's main looper between 10 ms waits, so work posted to the main thread
        // can run; after 5 seconds the loop stops and the count assertion fails the test.
        while (!latch.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, latch.getCount());
    }
}
