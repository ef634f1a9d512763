/*
 * Represents an experiment read from JSON: its hashing rules, audience targeting, constraints and
 * nested parameter variants, which toJson writes back out. computeBucket turns an input value into
 * a bucket number. It hashes each rule in order, using either a string rule's own value or the
 * input's bytes, and folds each hash into one outer digest whose last four bytes give the bucket.
 * Targeting and constraint conditions are exposed to rule evaluation through ConditionSource, and
 * variants through Nestable. State is fixed after construction, and each caught bucketing failure
 * is logged and yields null.
 */
package com.apptimize;

import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Experiment3 implements ConditionSource, Nestable {
    /**
     * Log tag for every message here; the static block assigns it right after STRINGS, and it
     * holds the class's simple name.
     */
    private static final String TAG;
    /**
     * Order matters: computeBucket feeds one hash per rule into its digest in list order, so
     * reordering rules changes every bucket.
     */
    private final List<Condition> rules;
    private final Audience targeting;
    private final Constraints overrides;
    private final List<Parameter> variants;
    /**
     * Filled once by the static block and read by position as JSON keys, digest and charset names,
     * and log text, so each index must keep matching its use.
     */
    private static final String[] STRINGS;

    static {
        String[] strings = new String[21];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
        strings[13] = decode("");
        strings[14] = decode("");
        strings[15] = decode("");
        strings[16] = decode("");
        strings[17] = decode("");
        strings[18] = decode("");
        strings[19] = decode("");
        strings[20] = decode("");
        STRINGS = strings;
        TAG = Experiment3.class.getSimpleName();
    }

    // XORs every character with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    private Experiment3(List<Condition> rules, Audience targeting, Constraints overrides, List<Parameter> variants) {
        this.rules = Collections.unmodifiableList(rules);
        this.targeting = targeting;
        this.overrides = overrides;
        this.variants = Collections.unmodifiableList(variants);
    }

    /**
     * A missing rules array yields an empty rule list, which later makes computeBucket return
     * null. A non-object array element throws JSONException. Targeting, constraints and variants
     * are read from the same object.
     */
    public static Experiment3 fromJson(JSONObject json, HookContext config) throws JSONException {
        List<Condition> rules = new ArrayList<>();
        JSONArray rulesArray = json.optJSONArray(STRINGS[12]);
        if (rulesArray != null) {
            for (int i = 0; i != rulesArray.length(); i++) {
                rules.add(Condition.fromJson(rulesArray.getJSONObject(i)));
            }
        }
        return new Experiment3(rules, Audience.parse(json, config), Constraints.parse(json, config), parseVariants(json, config));
    }

    /**
     * Empty rule and variant lists are left out rather than written as empty arrays; targeting and
     * constraints add their own keys to the same object.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (!this.rules.isEmpty()) {
            JSONArray rulesArray = new JSONArray();
            for (Condition condition : this.rules) {
                rulesArray.put(condition.toJson());
            }
            json.put(STRINGS[10], rulesArray);
        }
        this.targeting.writeTo(json);
        this.overrides.writeTo(json);
        if (!this.variants.isEmpty()) {
            JSONArray variantsArray = new JSONArray();
            for (Parameter parameter : this.variants) {
                variantsArray.put(parameter.toJson());
            }
            json.put(STRINGS[11], variantsArray);
        }
        return json;
    }

    /**
     * When overrideValue is set, its bytes in the named charset are hashed under a fixed label and
     * hexValue is ignored. Otherwise hexValue is parsed as hex, so it must then be non-null or a
     * NullPointerException escapes. An empty rule list and every caught failure give null instead
     * of a bucket.
     */
    public Integer computeBucket(String hexValue, String overrideValue) {
        if (this.rules.isEmpty()) {
            Logger.debugTagged(TAG, STRINGS[5]);
            return null;
        }
        try {
            MessageDigest bucketDigest = MessageDigest.getInstance(STRINGS[2]);
            // hashRules fills bucketDigest as a side effect, so digest() must come after it.
            String description = overrideValue != null ? hashRules(STRINGS[7], overrideValue.getBytes(STRINGS[3]), bucketDigest) : hashRules(hexValue, hexToBytes(hexValue), bucketDigest);
            byte[] digest = bucketDigest.digest();
            // For a 20-byte digest the offset is 16. Example: final bytes FF 00 00 01 form
            // 0xFF000001, and the 30-bit mask leaves 0x3F000001 = 1056964609. The result always
            // lies in 0..1073741823, so it is never negative.
            int offset = digest.length - 4;
            // The last four digest bytes, big-endian, limited to 30 bits
            int bucket = ((digest[offset + 3] & 0xff) << 0
                    | (digest[offset + 2] & 0xff) << 8
                    | (digest[offset + 1] & 0xff) << 16
                    | (digest[offset] & 0xff) << 24) & 0x3fffffff;
            Logger.debugTagged(TAG, STRINGS[4] + description + STRINGS[1] + String.valueOf(bucket));
            return Integer.valueOf(bucket);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, STRINGS[9], e);
            return null;
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, STRINGS[6], e);
            return null;
        } catch (IllegalArgumentException e) {
            Logger.debugTagged(TAG, STRINGS[8] + e.getMessage());
            return null;
        } catch (ConditionException e) {
            Logger.debugTagged(TAG, STRINGS[0] + e.getMessage());
            return null;
        }
    }

    /**
     * For each rule a fresh per-rule hash is taken and added to digest in order. A StringCondition
     * hashes its own value; a HashCondition hashes the given bytes. The returned text joins each
     * value or label with a separator for logging. Any other rule type throws ConditionException,
     * leaving digest partly updated.
     */
    private String hashRules(String label, byte[] bytes, MessageDigest digest)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, ConditionException {
        String description = "";
        MessageDigest ruleDigest = MessageDigest.getInstance(STRINGS[16]);
        for (Condition condition : this.rules) {
            if (condition instanceof StringCondition) {
                String value = ((StringCondition) condition).getValue();
                ruleDigest.update(value.getBytes(STRINGS[20]));
                // digest() also resets ruleDigest, so each rule's hash starts from a clean state.
                digest.update(ruleDigest.digest());
                description = ((description + value) + STRINGS[17]);
            } else if (condition instanceof HashCondition) {
                // Every HashCondition hashes the same bytes, so two of them add identical per-rule
                // hashes.
                ruleDigest.update(bytes);
                digest.update(ruleDigest.digest());
                description = ((description + label) + STRINGS[18]);
            } else {
                throw new ConditionException(STRINGS[19] + condition);
            }
        }
        return description;
    }

    /**
     * Each pair of hex digits becomes one byte as high * 16 + low; "a1" gives 10 * 16 + 1 = 161,
     * stored as byte -95. An odd length or any non-hex character throws IllegalArgumentException,
     * and an empty string yields an empty array.
     */
    private static byte[] hexToBytes(String hex) {
        String digits = hex.replace("", "");
        int length = digits.length();
        if (length % 2 != 0) {
            throw new IllegalArgumentException(STRINGS[15] + digits);
        }
        int size = length / 2;
        byte[] bytes = new byte[size];
        int index = 0;
        while (index < length) {
            int high = hexDigit(digits.charAt(index));
            int low = hexDigit(digits.charAt(index + 1));
            if (high == -1 || low == -1) {
                throw new IllegalArgumentException(STRINGS[14] + digits);
            }
            bytes[index / 2] = (byte) ((high * 16) + low);
            index += 2;
        }
        return bytes;
    }

    /**
     * Character.digit accepts 0-9, a-f and A-F and returns -1 for anything else, which hexToBytes
     * treats as invalid.
     */
    private static int hexDigit(char c) {
        return Character.digit(c, 16);
    }

    @Override
    public List<RuleCondition> getAudienceConditions() {
        return this.targeting.getItems();
    }

    @Override
    public List<RuleCondition> getConstraintConditions() {
        return this.overrides.getItems();
    }

    @Override
    public boolean accept(RuleAcceptor ruleAcceptor) {
        return ruleAcceptor.accepts(this);
    }

    /**
     * A missing variants array gives an empty list; each element must be a JSON object.
     */
    private static List<Parameter> parseVariants(JSONObject json, HookContext config) throws JSONException {
        List<Parameter> variants = new ArrayList<>();
        JSONArray variantsArray = json.optJSONArray(STRINGS[13]);
        if (variantsArray != null) {
            for (int i = 0; i != variantsArray.length(); i++) {
                variants.add(Parameter.fromJson(variantsArray.getJSONObject(i), config));
            }
        }
        return variants;
    }

    @Override
    public List<Nestable> getVariants() {
        // Returns a fresh read-only copy, so callers get a snapshot typed as Nestable.
        return Collections.unmodifiableList(new ArrayList<>(this.variants));
    }
}
