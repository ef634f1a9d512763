/*
 * Parses targeting conditions from JSON into a tree of typed nodes, evaluates them with
 * three-valued logic against an evaluation context, and writes them back to JSON. fromJson picks
 * one value source from the source keys present and maps the operator to a value shape through
 * operatorTypes. It then stores value in that shape, and toJson, evaluate and the evaluate helpers
 * all dispatch on the same shape and cast value to match. evaluate yields TRUE, FALSE or null,
 * where null means unknown or unsupported, and composite nodes let null spread unless a deciding
 * child settles the result. A separate walk over the tree builds request URLs from user
 * attributes, fills in placeholders and appends the app version; all JSON keys and log text come
 * from the strings table decoded when the class loads.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from fromJson and have no setters; collections stored in value are wrapped
 * unmodifiable at parse time.
 */
public class RuleCondition {

    static final String logTag = RuleCondition.class.getSimpleName();

    private HookContext context;

    /**
     * UNKNOWN when the name was not recognised, which also makes type UNKNOWN because UNKNOWN has
     * no entry in operatorTypes.
     */
    private Operator operator;
    /**
     * Its shape depends on type: COMPOSITE holds a List of child conditions (null for children
     * that failed to parse), LIST holds Strings, Numbers and nulls, SET holds Strings, MAP_LIST
     * holds a String-to-String map, and SINGLE or ATTRIBUTE hold a String, a Number or null. Any
     * other type keeps the raw JSON value.
     */
    private Object value;
    /**
     * Supplies the left-hand value. It is null when no source key was present, which is expected
     * for COMPOSITE and ATTRIBUTE but makes SINGLE, LIST, SET and MAP_LIST conditions evaluate to
     * null.
     */
    private ValueSource provider;
    /**
     * Derived from the operator alone and never read from JSON; it decides how value is parsed,
     * written back and evaluated.
     */
    private ValueType type;

    private RuleCondition(ValueType type, ValueSource provider, Operator operator, Object value, HookContext context) {
        this.type = type;
        this.provider = provider;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    /**
     * Parse a RuleCondition from the API's JSON format.
     */
    public static RuleCondition fromJson(JSONObject configCondition, HookContext context) throws JSONException {
        // Each source key found replaces the provider chosen before it, but the count check after
        // value parsing rejects any condition that has more than one of them.
        ValueSource provider = null;
        String hashName = configCondition.optString(strings[36], null);
        if (hashName != null) {
            provider = new FeatureFlagSource(hashName);
        }
        String bucketName = configCondition.optString(strings[38], null);
        if (bucketName != null) {
            provider = new HistorySource(bucketName);
        }
        String segmentName = configCondition.optString(strings[40], null);
        if (segmentName != null) {
            provider = new SegmentSource(segmentName);
        }
        String contextName = configCondition.optString(strings[43], null);
        if (contextName != null) {
            provider = new ContextSource(contextName, context);
        }
        String attribute = configCondition.optString(strings[35], null);
        if (attribute != null) {
            provider = new AttributeSource(attribute);
        }

        Operator operator = parseOperator(configCondition.optString(strings[42]));
        ValueType type = typeForOperator(operator);
        Object value = null;
        // Nested conditions are parsed recursively with the same HookContext, so a composite can
        // nest to any depth.
        if (type == ValueType.COMPOSITE) {
            JSONArray array = configCondition.optJSONArray(strings[45]);
            if (array != null) {
                List<RuleCondition> list = new ArrayList<>();
                for (int i = 0; i != array.length(); i++) {
                    // A child that fails to parse becomes a null placeholder instead of failing
                    // the parent; evaluateComposite treats such a placeholder as an unknown
                    // result.
                    try {
                        list.add(RuleCondition.fromJson(array.getJSONObject(i), context));
                    } catch (Exception e) {
                        list.add(null);
                    }
                }
                value = Collections.unmodifiableList(list);
            }
        } else if (type == ValueType.LIST) {
            // Only Strings and Numbers are kept. Booleans, objects and nested arrays become null
            // entries, which later make a non-matching IN or NOT_IN evaluate to null.
            JSONArray array = configCondition.optJSONArray(strings[39]);
            if (array != null) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i != array.length(); i++) {
                    if (array.isNull(i)) {
                        list.add(null);
                        continue;
                    }
                    Object valueObj = array.get(i);
                    if (valueObj instanceof String || valueObj instanceof Number) {
                        list.add(array.get(i));
                    } else {
                        list.add(null);
                    }
                }
                value = Collections.unmodifiableList(list);
            }
        } else if (type == ValueType.SET && operator == Operator.INTERSECTS) {
            // Numbers are stored as their text form, for example 5 becomes "5" and 2.5 becomes
            // "2.5", so that they can be compared with the String members of the property set.
            JSONArray array = configCondition.optJSONArray(strings[41]);
            if (array != null) {
                Set<String> set = new HashSet<>();
                for (int i = 0; i != array.length(); i++) {
                    if (array.isNull(i)) {
                        set.add(null);
                    } else {
                        Object valueObj = array.get(i);
                        if (valueObj instanceof String) {
                            set.add((String)array.get(i));
                        } else if (valueObj instanceof Integer || valueObj instanceof Number) {
                            set.add(array.get(i).toString());
                        } else {
                            set.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableSet(set);
            }
        } else if (type == ValueType.MAP_LIST && operator == Operator.MATCHES_ANY) {
            // Stored as a String-to-String map, which evaluateMapList later wraps in an
            // EventPattern.
            JSONObject jsonObject = configCondition.optJSONObject(strings[48]);
            if (jsonObject != null) {
                value = Collections.unmodifiableMap(DeviceInfo.castValues(JsonUtils.toStringMap(jsonObject), String.class));
            }
        } else if (type == ValueType.SINGLE || type == ValueType.ATTRIBUTE) {
            // Anything other than a String or Number, such as a JSON boolean or object, is stored
            // as null.
            if (configCondition.isNull(strings[46])) {
                value = null;
            } else {
                // org.json's get throws JSONException when the key is absent, and that exception
                // leaves fromJson.
                value = configCondition.get(strings[37]);
                if (!(value instanceof String) && !(value instanceof Number)) {
                    value = null;
                }
            }
        } else {
            // The operator has no known value shape, so the raw value is kept only so that toJson
            // can write it back; evaluate returns null for such conditions.
            Logger.info(logTag, strings[34]);
            value = configCondition.opt(strings[47]);
        }

        // This runs after the value is parsed, so a bad composite child does not hide this error,
        // and it fails the whole parse.
        if (DeviceInfo.countNonNull(hashName, bucketName, segmentName, contextName, attribute) > 1) {
            throw new JSONException(strings[44]);
        }
        return new RuleCondition(type, provider, operator, value, context);
    }

    /**
     * Converts a RuleCondition back to the API's JSON format.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject res = new JSONObject();
        // The provider writes its own source key, which mirrors the key fromJson read it from.
        if (provider != null) {  provider.writeTo(res);  }
        res.put(strings[59], operatorToString(operator));
        // A condition without a value is written with only its source and operator.
        if (value == null) {
            return res;
        } else if (type == ValueType.COMPOSITE) {
            List<RuleCondition> value = (List<RuleCondition>)this.value;
            JSONArray list = new JSONArray();
            for (RuleCondition cond : value) {
                // JSONObject.NULL keeps the position of a child that failed to parse, so the list
                // keeps its length when written back.
                if (cond == null) {
                    list.put(JSONObject.NULL);
                } else {
                    list.put(cond.toJson());
                }
            }
            res.put(strings[61], list);
        } else if (type == ValueType.LIST) {
            List<Object> value = (List<Object>)this.value;
            JSONArray list = new JSONArray();
            for (Object item : value) {
                list.put(item);
            }
            res.put(strings[60], list);
        } else if (type == ValueType.SET) {
            // Writes whatever set was parsed. Numeric members already became strings in fromJson,
            // so they come back out as JSON strings.
            Set<String> value = (Set<String>)this.value;
            JSONArray list = new JSONArray();
            for (String item : value) {
                list.put(item);
            }
            res.put(strings[56], list);
        } else if (type == ValueType.MAP_LIST && operator == Operator.MATCHES_ANY) {
            Map<String, String> value = (Map<String, String>) this.value;
            res.put(strings[58], new JSONObject(value));
        } else {
            // SINGLE, ATTRIBUTE and UNKNOWN values are written back unchanged.
            res.put(strings[57], this.value);
        }
        return res;
    }

    /**
     * Converts a list of RuleConditions to the API's JSON format.
     */
    public static JSONArray toJsonArray(List<RuleCondition> conds) throws JSONException {
        // conds must not contain null, because each element is dereferenced.
        JSONArray res = new JSONArray();
        for (RuleCondition cond : conds) {
            res.put(cond.toJson());
        }
        return res;
    }

    /**
     * Parses a list of RuleConditions from the API's JSON format; no array gives an empty list.
     */
    public static List<RuleCondition> fromJsonArray(JSONArray array, HookContext context) throws JSONException {
        List<RuleCondition> res = new ArrayList<>();
        // A null array gives an empty list. Unlike composite children, one element that fails to
        // parse aborts the whole array with the JSONException.
        for (int i = 0; array != null && i < array.length(); i++) {
            res.add(fromJson(array.getJSONObject(i), context));
        }
        return res;
    }

    /**
     * Converts a RuleCondition that has been evaluated back to the API's JSON format.
     */
    public JSONObject toEvaluatedJson(EvalContext context) throws JSONException {
        // Only SINGLE and LIST conditions produce evaluated JSON; every other type returns null,
        // and toEvaluatedJsonArray skips it.
        if (type == ValueType.SINGLE || type == ValueType.LIST) {
            JSONObject res = toJson();
            // resolveAttributeValue may call reportMissing on the provider as a side effect. In
            // org.json, putting a null value removes the key, so a condition with no provider gets
            // no evaluated entry.
            res.put(strings[13], provider == null ? null : resolveAttributeValue(context));
            return res;
        }
        return null;
    }

    /**
     * Select from a list of conditions those which evaluate to true. Conditions that evaluate to
     * false or null are rejected.
     */
    public static Set<RuleCondition> selectMatching(List<RuleCondition> conditions, EvalContext context) {
        // RuleCondition does not override equals, so the set holds conditions by identity and a
        // single instance listed twice appears once.
        Set<RuleCondition> res = new HashSet<>();
        for (RuleCondition condition : conditions) {
            Boolean match = condition.evaluate(context);
            if (match != null && match) {
                res.add(condition);
            }
        }
        return res;
    }

    /**
     * Rejects from a list of conditions those which evaluate to true. Conditions that evaluate to
     * false or null are accepted.
     */
    public static Set<RuleCondition> selectNonMatching(final List<RuleCondition> conditions, final EvalContext context) {
        Set<RuleCondition> res = new HashSet<>();
        // A set difference: each condition is evaluated once inside selectMatching, and the result
        // keeps those that were FALSE or null. The list order is lost.
        res.addAll(conditions);
        res.removeAll(selectMatching(conditions, context));
        return res;
    }

    /**
     * Converts a collection of RuleConditions to an evaluated JSON format, as selectMatching and selectNonMatching would return.
     */
    public static JSONArray toEvaluatedJsonArray(Collection<RuleCondition> conds, EvalContext context) throws JSONException {
        JSONArray res = new JSONArray();
        for (RuleCondition cond : conds) {
            JSONObject evaluated = cond.toEvaluatedJson(context);
            if (evaluated != null) {
                res.put(evaluated);
            }
        }
        return res;
    }

    /**
     * Evaluate a RuleCondition. May return true or false, if supported with the provided external attributes.
     * This can return null if unsupported, or if it cannot determine the true or false of the comparison.
     */
    public Boolean evaluate(EvalContext context) {
        // Operators without a known shape are unsupported rather than false.
        if (type == ValueType.UNKNOWN) {
            Logger.info(logTag, strings[15]);
            return null;
        }
        if (type == ValueType.SINGLE || type == ValueType.LIST || type == ValueType.MAP_LIST || type == ValueType.SET) {
            if (provider == null) {
                Logger.warningTagged(logTag, strings[14]);
                return null;
            }
            // Asked before the value is fetched; it switches string comparisons between
            // case-insensitive text and version ordering.
            boolean versioned = provider.isVersioned(context);
            Object propVal = resolveAttributeValue(context);
            // A missing source value makes every value-based operator unknown, including NOT_IN
            // and NOT_EQUALS.
            if (propVal == null) {
                return null;
            }
            if (type == ValueType.SINGLE) {
                return evaluateSingle(propVal, versioned);
            }
            if (type == ValueType.LIST) {
                return evaluateList(propVal, versioned);
            }
            if (type == ValueType.SET) {
                return evaluateSetIntersects(propVal);
            }
            // Only MAP_LIST can reach this point, because the branches above return for SINGLE,
            // LIST and SET.
            return evaluateMapList(propVal);
        }
        if (type == ValueType.COMPOSITE) {
            return evaluateComposite(context);
        }
        if (type == ValueType.ATTRIBUTE) {
            // ATTRIBUTE conditions use the context's attribute lookup directly and never touch the
            // provider.
            return evaluateAgainst(context.getAttributeLookup());
        }

        Logger.error(logTag, strings[16] + type);
        return null;
    }

    private Boolean evaluateSingle(Object propertyValue, boolean versioned) {
        if (type != ValueType.SINGLE) {
            throw new IllegalStateException();
        }
        if (propertyValue == null) {
            Logger.info(logTag, strings[28]);
            return null;
        }
        return compareValues(propertyValue, operator, value, versioned);
    }

    private static Boolean compareValues(Object propertyValue, Operator op, Object operandValue, boolean versioned) {
        // maintain old semantics (predate force-version types) of coercing number and string triples into numbers if possible for equality only
        if (propertyValue != null) {
            // Example: property 3 (an Integer) with operand "3.0" becomes 3 against 3.0, and
            // compareDoubles finds them equal. An operand such as "abc" fails to parse, stays a
            // String, and reaches the Number branch below, which returns null.
            if (propertyValue instanceof Number && operandValue instanceof String) {
                try {
                    operandValue = Double.valueOf((String) operandValue);
                }
                catch (NumberFormatException exception) {
                }
            }

            // The mirror case: a numeric string property such as "10" compared with a Number
            // operand becomes 10.0, and a non-numeric one stays a String and yields null in the
            // String branch.
            if (propertyValue instanceof String && operandValue instanceof Number) {
                try {
                    propertyValue = Double.valueOf((String) propertyValue);
                }
                catch (NumberFormatException exception) {
                }
            }
        }

        // Strings compare only with strings. A null or non-string operand is logged and gives
        // unknown.
        if (propertyValue instanceof String) {
            if (operandValue == null) {
                Logger.warning(logTag, strings[75]);
                return null;
            }
            if (!(operandValue instanceof String)) {
                Logger.warning(logTag, strings[66] + operandValue + strings[69] + operandValue.getClass() + strings[67]);
                return null;
            }
            return compareStrings((String)propertyValue, op, (String) operandValue, versioned);
        }

        if (propertyValue instanceof Number) {
            if (operandValue == null) {
                Logger.warning(logTag, strings[71]);
                return null;
            }
            if (!(operandValue instanceof Number)) {
                Logger.warning(logTag, strings[65] + operandValue + strings[73] + operandValue.getClass() + strings[72]);
                return null;
            }
            return compareDoubles(((Number) propertyValue).doubleValue(), op, ((Number) operandValue).doubleValue());
        }

        // IS_TRUE with no operand simply returns a Boolean property, so true matches and false
        // does not.
        if (propertyValue instanceof Boolean && operandValue == null && (op == Operator.IS_TRUE)) {
            return (Boolean) propertyValue;
        }

        if (!(propertyValue instanceof Boolean)) {
            return null;
        }
        // A Boolean property compares only against an operand string equal to one of two table
        // entries, which map to true and false; any other operand gives null.
        if (!(operandValue instanceof String)) {
            return null;
        }
        boolean operandBool;
        if (((String)operandValue).equals(strings[68])) {
            operandBool = true;
        }
        else if (((String)operandValue).equals(strings[70])) {
            operandBool = false;
        }
        else {
            Logger.warning(logTag, strings[74] + operandValue);
            return null;
        }
        return compareBooleans((Boolean) propertyValue, op, operandBool);
    }

    static private Boolean compareBooleans(boolean a, Operator op, boolean b) {
        Logger.verboseTagged(logTag, strings[83] + operatorToString(op) + strings[84] + a + strings[85] + b);
        if (op == Operator.EQUALS) {
            return a == b;
        }
        Logger.warning(logTag, strings[86] + op);
        return null;
    }

    private static Boolean compareDoubles(double a, Operator op, double b) {
        Logger.verboseTagged(logTag, strings[62] + operatorToString(op) + strings[64] + a + strings[63] + b);
        // The tolerance absorbs floating-point noise. For example, a = 1.000000001 and b = 1 give
        // diff = 1e-9, so EQUALS is true and GREATER_THAN is false.
        final double diff = a - b;
        final double epsilon = 0.00000001;
        if(op == Operator.EQUALS) { return(Math.abs(diff) < epsilon); }
        if(op == Operator.NOT_EQUALS) { return(Math.abs(diff) > epsilon); }
        if(op == Operator.GREATER_THAN) { return(diff > epsilon); }
        if(op == Operator.GREATER_OR_EQUAL) { return(diff > -epsilon); }
        if(op == Operator.LESS_THAN) { return(diff < -epsilon); }
        if(op == Operator.LESS_OR_EQUAL) { return(diff < epsilon); }
        return(null);
    }

    private static Boolean compareStrings(String a, Operator op, String b, boolean versioned) {
        Logger.verboseTagged(logTag, strings[2] + operatorToString(op) + strings[3] + a + strings[1] + b);

        // Regex operators work the same whether or not the source is versioned.
        if (op == Operator.MATCHES) {
            return matchesRegex(a, b);
        }
        else if (op == Operator.NOT_MATCHES) {
            Boolean match = matchesRegex(a, b);
            if (match == null) {
                return null;
            }
            return !match.booleanValue();
        }
        else if (!versioned) {
            // simple string comparisons
            if(op == Operator.EQUALS) {
                return a.toLowerCase().equals(b.toLowerCase());
            }
            if(op == Operator.NOT_EQUALS) {
                return !a.toLowerCase().equals(b.toLowerCase());
            }
        }
        else {
            // Ordinality comparisons
            try {
                // compare version numbers
                if (op == Operator.EQUALS) {
                    return compareVersions(a, b) == 0;
                }
                if (op == Operator.NOT_EQUALS) {
                    return compareVersions(a, b) != 0;
                }
                if (op == Operator.GREATER_THAN) {
                    return compareVersions(a, b) > 0;
                }
                if (op == Operator.GREATER_OR_EQUAL) {
                    return compareVersions(a, b) >= 0;
                }
                if (op == Operator.LESS_THAN) {
                    return compareVersions(a, b) < 0;
                }
                if (op == Operator.LESS_OR_EQUAL) {
                    return compareVersions(a, b) <= 0;
                }
            } catch (NumberFormatException exception) {
                Logger.verboseTagged(logTag, strings[4], exception);
                return null;
            }
        }
        return null;
    }

    private static Boolean matchesRegex(String str, String expr) {
        try {
            // The pattern is compiled on every call. matches() requires the whole property string
            // to match, ignoring case, so a partial match is false.
            Pattern pattern = Pattern.compile(expr, Pattern.CASE_INSENSITIVE);
            return pattern.matcher(str).matches();
        }
        catch (PatternSyntaxException e) {
            Logger.errorTagged(logTag, strings[80] + expr);
            return null;
        }
    }

    /**
     * Compiled once at class load; compareVersions parses each of its matches as an int.
     */
    private static final Pattern versionPattern = Pattern.compile(decode(""));

    /**
     * Returns -1, 0 or 1 by comparing the successive matches of versionPattern in a and b as
     * integers, in pairs.
     */
    static int compareVersions(String a, String b) {
        Matcher ma = versionPattern.matcher(a);
        Matcher mb = versionPattern.matcher(b);
        boolean fa = true;
        boolean fb = true;
        // Runs until both strings run out of matches. The side that runs out first counts as 0, so
        // match sequences 1,2 and 1,2,0 compare equal, while 1,2 against 1,3 returns -1 at the
        // second pair.
        while(fa || fb) {
            int na = 0;
            fa = ma.find();
            if(fa) {
                String as = ma.group();
                na = Integer.parseInt(as);
            }
            int nb = 0;
            fb = mb.find();
            if(fb) {
                String bs = mb.group();
                nb = Integer.parseInt(bs);
            }

            // The first pair that differs decides the result; later pairs are not read.
            if(na < nb) { return(-1); }
            if(na > nb) { return(1); }
        }
        return(0);
    }

    /**
     * IN is true if the property equals any list entry and NOT_IN is its negation. Any other
     * operator returns null.
     */
    private Boolean evaluateList(Object propertyValue, boolean versioned) {
        if (type != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) value;
        if (propertyValue == null) {
            Logger.info(logTag, strings[18]);
            return null;
        }

        Boolean result;
        Logger.verboseTagged(logTag, strings[23] + operatorToString(operator) + strings[19] + propertyValue + strings[22] + list);
        result = Boolean.FALSE;
        // Entries that are null or not comparable make the result unknown, but a later match still
        // wins. For example, list [null, "a"] with property "A" is TRUE through the
        // case-insensitive compare, while [null, "b"] stays null.
        for (Object listval : list) {
            if (listval == null) {
                result = null;
                Logger.verboseTagged(logTag, strings[17] + propertyValue + strings[21]);
                continue;
            }

            // quick pre-eval
            if (propertyValue.equals(listval)) {
                result = Boolean.TRUE;
                Logger.verboseTagged(logTag, strings[20] + propertyValue + strings[24] + listval);
                break;
            }

            Boolean res = compareValues(propertyValue, Operator.EQUALS, listval, versioned);
            if (res == null) {
                result = null;
            }
            else {
                if (res) {
                    result = Boolean.TRUE;
                    break;
                }
            }
        }

        if(result == null) { return(null); }

        // Reached only with a definite result, so NOT_IN never turns an unknown into TRUE.
        if (operator == Operator.NOT_IN) {
            return(!result);
        } else if(operator == Operator.IN) {
            return(result);
        }

        return(null);
    }

    private Boolean evaluateSetIntersects(Object propertyValue) {
        if (type != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Set<String> valueSet = (Set<String>)value;
        if (propertyValue == null) {
            Logger.info(logTag, strings[8]);
            return null;
        }

        Logger.verboseTagged(logTag, strings[7] + operatorToString(operator) + strings[9] + propertyValue + strings[10] + valueSet);

        // For INTERSECTS conditions the source must supply a Set<String>; any other object fails
        // this cast.
        Set<String> propertySet = (Set<String>)propertyValue;
        // The copy is needed because valueSet is unmodifiable and retainAll would otherwise throw
        // on it.
        Set<String> intersection = new HashSet<String>(valueSet);
        intersection.retainAll(propertySet);
        // True when at least one member is shared. An empty set on either side gives false.
        return new Boolean(!intersection.isEmpty());
    }

    private Boolean evaluateMapList(Object propertyValue) {
        if (type != ValueType.MAP_LIST) {
            throw new IllegalStateException();
        }
        // fromJson only stores a map for MATCHES_ANY, so any other MAP_LIST operator has no usable
        // value.
        if (operator != Operator.MATCHES_ANY) {
            // shouldn't be seen, normally
            Logger.warningTagged(logTag, strings[51] + operator);
            return null;
        }

        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, String> condMap = (Map<String, String>) value;
        @SuppressWarnings("unchecked")
        List<Map<String, String>> valueList = (List<Map<String, String>>) propertyValue;
        if (valueList == null) {
            Logger.info(logTag, strings[50]);
            return null;
        }

        Logger.verboseTagged(logTag, strings[52] + operatorToString(operator) + strings[53] + propertyValue + strings[49] + condMap);

        // The condition map becomes the pattern, and each map from the source is tried against it.
        // A compare result of zero or more counts as a match, and the first match returns true.
        EventPattern cond = new EventPattern(condMap);
        for (Map<String, String> valueMap : valueList) {
            EventPattern value = new EventPattern(valueMap);
            if (cond.compare(value, new NullLookup()) >= 0) {
                return true;
            }
        }

        return false;
    }

    private Boolean evaluateComposite(EvalContext context) {
        if (type != ValueType.COMPOSITE) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<RuleCondition> condList = (List<RuleCondition>)value;
        // An empty list gives unknown for every composite operator, including AND and OR.
        if (condList.size() < 1) {
            Logger.debugTagged(logTag, strings[77]);
            return null;
        }

        // AND uses three-valued logic: any FALSE child returns FALSE at once, any unknown or null
        // child otherwise makes the result null, and only all-TRUE children give TRUE.
        if (operator == Operator.AND) {
            Boolean result = Boolean.TRUE;
            for (RuleCondition cond : condList) {
                if (cond == null) {
                    result = null;
                    continue;
                }
                Boolean res = cond.evaluate(context);
                if (res == null) {
                    result = null;
                }
                else if (!res) {
                    return Boolean.FALSE;
                }
            }
            return result;
        } else if (operator == Operator.OR) {
            // OR is the dual of AND: any TRUE child returns TRUE at once, unknown children
            // otherwise give null, and only all-FALSE children give FALSE.
            Boolean result = Boolean.FALSE;
            for (RuleCondition cond : condList) {
                if (cond == null) {
                    result = null;
                    continue;
                }
                Boolean res = cond.evaluate(context);
                if (res == null) {
                    result = null;
                }
                else if (res) {
                    return Boolean.TRUE;
                }
            }
            return result;
        } else if (operator == Operator.NOT) {
            // NOT requires exactly one child and leaves an unknown result unknown.
            if (condList.size() != 1) {
                Logger.error(logTag, strings[78]);
                return null;
            }
            RuleCondition cond = condList.get(0);
            if (cond == null) {
                return null;
            }
            Boolean result = cond.evaluate(context);
            if (result == null) {
                return null;
            }
            return !result;
        } else if (operator == Operator.IS_UNDEFINED || operator == Operator.IS_DEFINED) {
            if (condList.size() != 1) {
                Logger.error(logTag, strings[76] + operatorToString(operator) + strings[79]);
                return null;
            }
            RuleCondition cond = condList.get(0);
            if (cond == null) {
                return operator == Operator.IS_UNDEFINED;
            }
            Boolean result = cond.evaluate(context);
            if (result == null) {
                return operator == Operator.IS_UNDEFINED;
            }
            return operator != Operator.IS_UNDEFINED;
        }
        return null;
    }

    private Boolean evaluateAgainst(AttributeLookup lookup) {
        // For ATTRIBUTE operators, value is the attribute key (or operator name) being tested, not
        // a comparison operand.
        if (value == null || !(value instanceof String)) {
            // the value is missing or isn't a string
            if (operator == Operator.IS_NULL || operator == Operator.LACKS_KEY || operator == Operator.IS_UNKNOWN_OPERATOR) {
                return Boolean.TRUE;
            }
            if (operator == Operator.IS_NOT_NULL || operator == Operator.HAS_KEY || operator == Operator.IS_KNOWN_OPERATOR) {
                return Boolean.FALSE;
            }
            Logger.warning(logTag, strings[89] + operatorToString(operator));
            return null;
        }

        if (operator == Operator.IS_NULL) {
            return lookupValue((String)value, lookup) == null;
        }
        if (operator == Operator.IS_NOT_NULL) {
            return lookupValue((String)value, lookup) != null;
        }
        if (operator == Operator.HAS_KEY) {
            return containsKey((String)value, lookup);
        }
        if (operator == Operator.LACKS_KEY) {
            return !containsKey((String)value, lookup);
        }
        if (operator == Operator.IS_KNOWN_OPERATOR) {
            // Tests whether the stored string names a known operator; parseOperator logs a warning
            // when it does not.
            return parseOperator((String) value) != Operator.UNKNOWN;
        }
        if (operator == Operator.IS_UNKNOWN_OPERATOR) {
            return parseOperator((String) value) == Operator.UNKNOWN;
        }
        Logger.warning(logTag, strings[88] + operatorToString(operator));
        return null;
    }

    private Object resolveAttributeValue(EvalContext context) {
        // Only the value-based shapes read from a provider; other types must never reach this
        // point.
        if (type != ValueType.SINGLE && type != ValueType.LIST && type != ValueType.MAP_LIST && type != ValueType.SET) {
            throw new IllegalStateException(strings[31]);
        }

        Object res = provider.getValue(context);
        // Lets the provider record that its value was absent before null is passed back to the
        // caller.
        if (res == null) {
            provider.reportMissing();
        }
        return res;
    }

    private static Object lookupValue(String key, AttributeLookup lookup) {
        // Checking contains first separates an absent key from a key whose value is null, although
        // both give null here. HAS_KEY and LACKS_KEY use containsKey alone to tell them apart.
        if (!containsKey(key, lookup)) {
            return null;
        }
        try {
            Object result = lookup.get(key);
            if (result == null) {
                Logger.debugTagged(logTag, strings[26] + key);
            }
            return result;
        } catch (RuntimeException e) {
            Logger.verboseTagged(logTag, strings[27] + key, e);
            Logger.debugTagged(logTag, strings[25] + key);
            return null;
        }
    }

    private static boolean containsKey(String key, AttributeLookup lookup) {
        boolean found = lookup.contains(key);
        if (!found) {
            Logger.debugTagged(logTag, strings[82] + key + strings[81]);
        }
        return found;
    }

    /**
     * Builds a request URL from the user attribute named by an AttributeSource provider. Other
     * provider types, including none, give null.
     */
    private String resolveUrl(EvalContext context) throws MissingValueException, MalformedURLException, UnsupportedEncodingException {

        Object value = null;
        String attributeName = null;
        Map<String, Object> lookup;

        if (provider instanceof AttributeSource) {
            attributeName = AttributeSource.getAttributeName((AttributeSource)provider);
            if (attributeName != null) {
                lookup = context.getUserData().getAttributes();
                value = lookup.get(attributeName);
            }
            // A missing attribute name or attribute value throws MissingValueException, which
            // stops the whole getResolvedUrls walk.
            if (value == null) {
                throw new MissingValueException(strings[87]);
            }
            // The attribute value is used as a URL template, filled from the context properties
            // and tagged with the app version.
            return buildUrl((String)value, context.getProperties(), context.getAppVersion());
        }
        return null;
    }

    /**
     * Replaces each placeholder matched by the pattern with the URL-encoded value that group 1
     * names in values.
     */
    static String substitutePlaceholders(String url, Map<String, Object> values) throws UnsupportedEncodingException {
        String substituted = url;
        Pattern pattern = Pattern.compile(strings[55]);
        Matcher matcher = pattern.matcher(url);
        while (matcher.find()) {
            Object value = values.get(matcher.group(1));
            // One unresolved placeholder gives null for the whole URL rather than a partly filled
            // one.
            if (value == null) {
                return null;
            }
            String replacement = value.toString();
            // URL encoding turns $ and backslash into percent escapes, so replaceFirst does not
            // read the value as a group reference.
            replacement = URLEncoder.encode(replacement, strings[54]);
            substituted = matcher.replaceFirst(replacement);
            // continue searching after the inserted replacement
            int startAt = matcher.start(0) + replacement.length();
            matcher = pattern.matcher(substituted);
            matcher.region(startAt, substituted.length());
        }
        return substituted;
    }

    /**
     * Returns null when a placeholder has no value. It throws MalformedURLException when the
     * filled template is not a valid URL.
     */
    public static String buildUrl(String apiURL, Map<String, Object> properties, int appVersion) throws MalformedURLException, UnsupportedEncodingException {
        URL url = null;
        String resolved = substitutePlaceholders(apiURL, properties);
        if (resolved == null) {
            return null;
        }
        url = new URL(resolved);
        // The app version is always added as a query parameter under the name from the string
        // table.
        url = appendQueryParam(url, strings[0], Integer.toString(appVersion));
        return url.toString();
    }

    /* appends a query parameter, url-escaping name and value. */
    static URL appendQueryParam(URL originalUrl, String name, String value) throws UnsupportedEncodingException, MalformedURLException {
        String urlServiceQuery = originalUrl.getQuery();
        String suffix = (urlServiceQuery != null && urlServiceQuery.length() != 0) ? "" : "";
        String encodedName;
        String encodedValue;
        // Name and value are form-encoded with the charset named in the string table before they
        // are joined onto the URL text.
        encodedName = URLEncoder.encode(name, strings[5]);
        encodedValue = URLEncoder.encode(value, strings[6]);
        suffix = suffix + encodedName + "" + encodedValue;
        // The joined text is parsed again, so a result that is not a valid URL throws
        // MalformedURLException.
        return new URL(originalUrl.toString() + suffix);
    }

    /**
     * Returns the resolved URLs of this condition's attribute sources, including those of nested conditions.
     */
    public Set<String> getResolvedUrls(EvalContext context) throws MissingValueException, MalformedURLException, UnsupportedEncodingException {
        // Duplicate URLs from different nested conditions collapse in the set.
        Set<String> urls = new HashSet<>();
        collectResolvedUrls(urls, context);
        return urls;
    }

    private void collectResolvedUrls(Set<String> urls, EvalContext context) throws MissingValueException, MalformedURLException, UnsupportedEncodingException {
        // Composites only recurse, skipping children that failed to parse. A composite with no
        // value falls through to resolveUrl like a leaf.
        if (value != null && (type == ValueType.COMPOSITE)) {
            @SuppressWarnings("unchecked")
            List<RuleCondition> conds = (List<RuleCondition>)value;
            for (RuleCondition cond : conds) {
                if (cond != null) {
                    cond.collectResolvedUrls(urls, context);
                }
            }
            return ;
        }

        String res = resolveUrl(context);
        // Null and empty results are left out, so only non-empty URLs are collected.
        if (res != null && "".compareTo(res) != 0) {
            urls.add(res);
        }
    }

    static Operator parseOperator(String name) {
        // Unknown names are logged but still returned as UNKNOWN, which typeForOperator then maps
        // to ValueType.UNKNOWN.
        Operator operator = Operator.fromString(name);
        if (operator == Operator.UNKNOWN) {
            Logger.warningTagged(logTag, strings[32] + name + strings[33]);
        }
        return operator;
    }

    static String operatorToString(Operator operator) {
        if (operator == Operator.UNKNOWN) {
            Logger.warning(logTag, strings[11] + operator + strings[12]);
        }
        return operator.toString();
    }

    /**
     * Any operator missing from operatorTypes, UNKNOWN included, gets the UNKNOWN shape, which
     * evaluate answers with null.
     */
    static ValueType typeForOperator(Operator operator) {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        }
        else {
            Logger.warning(logTag, strings[29] + operator + strings[30]);
            return ValueType.UNKNOWN;
        }
    }

    /**
     * The single place that ties each operator to the value shape fromJson parses and evaluate
     * dispatches on. A new operator needs an entry here, or it is treated as unsupported.
     */
    private static final Map<Operator, ValueType> operatorTypes = new HashMap<>();
    static {
        operatorTypes.put(Operator.EQUALS, ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SINGLE);

        operatorTypes.put(Operator.MATCHES, ValueType.SINGLE);
        operatorTypes.put(Operator.NOT_MATCHES, ValueType.SINGLE);

        operatorTypes.put(Operator.GREATER_THAN, ValueType.SINGLE);
        operatorTypes.put(Operator.GREATER_OR_EQUAL, ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SINGLE);
        operatorTypes.put(Operator.LESS_OR_EQUAL, ValueType.SINGLE);

        operatorTypes.put(Operator.IS_TRUE, ValueType.SINGLE);

        operatorTypes.put(Operator.MATCHES_ANY, ValueType.MAP_LIST);

        operatorTypes.put(Operator.IN, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN, ValueType.LIST);

        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);

        operatorTypes.put(Operator.AND, ValueType.COMPOSITE);
        operatorTypes.put(Operator.OR, ValueType.COMPOSITE);
        operatorTypes.put(Operator.NOT, ValueType.COMPOSITE);
        operatorTypes.put(Operator.IS_UNDEFINED, ValueType.COMPOSITE);
        operatorTypes.put(Operator.IS_DEFINED, ValueType.COMPOSITE);

        operatorTypes.put(Operator.IS_NULL, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_NOT_NULL, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.HAS_KEY, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.LACKS_KEY, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_KNOWN_OPERATOR, ValueType.ATTRIBUTE);
        operatorTypes.put(Operator.IS_UNKNOWN_OPERATOR, ValueType.ATTRIBUTE);
    }

    public static int flowGuard;

    /**
     * Filled by the static block below. Static initializers run in textual order, so no
     * initializer above this line may read strings.
     */
    private static final String[] strings = new String[90];

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
        };
        // Each slot is decoded once at class load; the table holds every JSON key and log message
        // used above.
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // strings are stored masked with a repeating five-value XOR key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the character's position modulo 5, so positions 0, 5 and 10
            // share a key.
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 29;
                    break;
            }
            // XOR with the same key reverses itself, so the same routine both masks and unmasks a
            // string.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns one shared instance for equal decoded strings.
        return new String(chars).intern();
    }

}
