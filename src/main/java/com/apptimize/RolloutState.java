/*
 * Places the current session into one rollout stage, held in static fields shared by the whole
 * process. applyRollout first reads a stage saved in a file, then maps bits of the session's UUID
 * to a fraction and tests it against each stage's fraction in turn, subject to the flags in
 * BooleanState. A saved stage always passes its own test. The static getters then report the
 * chosen stage, which stays UNINITIALIZED until applyRollout runs.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class RolloutState {

    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
    private static final String tag = RolloutState.class.getSimpleName();
    private static RolloutStage state = RolloutStage.UNINITIALIZED;
    private static RolloutStage storedState = RolloutStage.UNINITIALIZED;

    public static void applyRollout(Context context, String sessionId, BooleanState booleanState) {
        int flowMode = Apptimize.flowMode;
        // Resetting to NONE first means an unparsable session id leaves NONE rather than an
        // earlier result.
        state = RolloutStage.NONE;
        loadStoredState(context);
        UUID uuid;
        try {
            uuid = UUID.fromString(sessionId);
        } catch (Exception e) {
            return;
        }
        // A non-zero flow mode keeps checking the later stages after a match
        boolean chosen = false;
        // TEST is tried before ENABLED, and STAGED only when BooleanState is not ready. With flow
        // mode 0 the first match wins; otherwise later matches overwrite it.
        if (booleanState.isActive() && isSampled(uuid, RolloutStage.TEST)) {
            state = RolloutStage.TEST;
            chosen = flowMode == 0;
        }
        if (!chosen && booleanState.isEnabled() && isSampled(uuid, RolloutStage.ENABLED)) {
            state = RolloutStage.ENABLED;
            chosen = flowMode == 0;
        }
        if (!chosen && !booleanState.isReady() && isSampled(uuid, RolloutStage.STAGED)) {
            state = RolloutStage.STAGED;
        }
        Logger.debugLocal(tag, strings[0] + state.getValue());
    }

    /**
     * Numeric value of the stage from the last applyRollout, or of UNINITIALIZED before that call.
     */
    public static int getState() {
        return state.getValue();
    }

    public static boolean isEnabledState() {
        return state == RolloutStage.ENABLED;
    }

    public static boolean isTestState() {
        return state == RolloutStage.TEST;
    }

    public static boolean isStagedState() {
        return state == RolloutStage.STAGED;
    }

    /**
     * Example: low 28 bits of 0x8000000 give 134217728 / 268435455, about 0.5, which passes only
     * for a stage whose fraction exceeds 0.5.
     */
    private static boolean isSampled(UUID uuid, RolloutStage stage) {
        // A stage read from the file is accepted without the sampling check.
        if (storedState == stage) {
            return true;
        }
        // Map the lowest 28 bits of the UUID's least significant bits onto [0, 1] and compare with the stage's fraction
        return (uuid.getLeastSignificantBits() & 0xFFFFFFFL) / (double) 0xFFFFFFF < stage.getFraction();
    }

    private static void loadStoredState(Context context) {
        int flowMode = Apptimize.flowMode;
        // NONE is the fallback when the file is missing, holds no number, or matches no stage
        // value.
        storedState = RolloutStage.NONE;
        long storedValue = storedState.getValue();
        String storedValueFromFile = DeviceInfo.readFileContents(new File(strings[3], strings[4]));
        if (storedValueFromFile != null) {
            try {
                storedValue = Long.parseLong(storedValueFromFile);
            } catch (Exception e) {
                // On a parse failure the error is logged and storedValue keeps the NONE value.
                Logger.error(tag, strings[2] + storedValueFromFile, e);
            }
        }
        // With flow mode 0, the loop stops at the first stage whose value equals the stored one.
        for (RolloutStage stage : RolloutStage.values()) {
            if (stage.getValue() == storedValue) {
                storedState = stage;
                if (flowMode == 0) {
                    break;
                }
            }
            if (flowMode != 0) {
                break;
            }
        }
        // The result is logged only when a file was read.
        if (storedValueFromFile != null) {
            Logger.debugLocal(tag, strings[1] + storedState.getValue());
        }
    }

    /**
     * Per-character XOR with a key chosen by index mod 5, then interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
