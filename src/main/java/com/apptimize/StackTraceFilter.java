/*
 * Post-processes a hooked method's result. Null passes through unchanged, and any result that is
 * not a StackTraceElement array is logged and passed through. An array is copied into a list,
 * certain native frames are removed depending on the frame kept before them, and a new array is
 * returned, so the input array is not modified.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Filters stack trace element arrays.
 */
class StackTraceFilter implements ReplacementHook {

    // XOR-encoded strings, decoded once when the class is loaded.
    private static final String[] STRINGS = { decode(""), decode(""), decode("") };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The private constructor keeps code outside this class from creating instances.
     */
    private StackTraceFilter() {
    }

    @Override
    public Object filter(Method method, Object target, Object originalResult) {
        int flowValue = FlowGuard.value;

        // A null result is returned as is, without a warning.
        if(originalResult == null) {
            return originalResult;
        }
        if(!(originalResult instanceof StackTraceElement[])) {
            Logger.warning(SuppressedApiProbe.TAG, STRINGS[0] + originalResult.getClass().getName());
            return originalResult; 
        }
        StackTraceElement[] frames = (StackTraceElement[])originalResult;


        //removing duplicate elements
        List<StackTraceElement> frameList = new ArrayList<StackTraceElement>(Arrays.asList(frames));
        // The first frame is always kept, since nothing comes before it to compare with.
        StackTraceElement last = null;
        Iterator<StackTraceElement> elements = frameList.iterator();
        while (elements.hasNext()){
            StackTraceElement next = elements.next();
            if (last != null){
                // This drops a native frame that directly follows a non-native frame with the same
                // class and method. For example, [A.run, A.run(native), B.go] becomes [A.run,
                // B.go].
                if (!last.isNativeMethod() && next.isNativeMethod() 
                    && last.getClassName().equals(next.getClassName())
                    && last.getMethodName().equals(next.getMethodName())){
                    elements.remove();
                  // Continuing without updating last means the next frame is still compared with
                  // the kept frame, so [A.run, A.run(native), A.run(native)] loses both native
                  // frames; it also avoids calling remove twice on one element, which the iterator
                  // would reject.
                  if(flowValue == 0)  continue;
                }


                // This drops a native frame that follows a frame whose class has one given prefix,
                // unless the native frame's own class starts with another given prefix.
                if(last.getClassName().startsWith(STRINGS[2])
                    && next.isNativeMethod() && !next.getClassName().startsWith(STRINGS[1])
                  )  {
                        elements.remove();
                        if(flowValue == 0) continue;
                    }

            }
            // Only frames that survive both checks become the comparison point for the next frame.
            last = next;
            if(flowValue != 0) break;
        }

        // The list was copied out of Arrays.asList because that fixed-size view does not support
        // remove.
        return frameList.toArray(new StackTraceElement[frameList.size()]);
    }
}
