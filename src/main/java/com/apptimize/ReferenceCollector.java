/*
 * Visits nestable nodes and gathers the URLs that their audience and constraint conditions resolve
 * to against one EvalContext. The URLs accumulate in a single set across every call. collectUrls
 * skips nodes that are not condition sources. It returns false after a node is fully resolved, and
 * true after logging a warning when a condition fails to resolve. The shown code never clears the
 * set, so one instance collects URLs for everything it visits.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class ReferenceCollector extends NestableVisitor
{
    /**
     * The set starts empty and grows with each collectUrls call. Duplicate URLs collapse because
     * it is a HashSet.
     */
    public ReferenceCollector(EvalContext evalContext) {
        super();
        this.context = evalContext;
        this.collectedUrls = new HashSet<String>();
    }
    
    @Override
    public boolean collectUrls(final Nestable nestable) {
        boolean debug = DebugFlags.debug;
        if (!(nestable instanceof ConditionSource) && !(nestable instanceof ConditionSource)) {
            return false;
        }
        try {
            List<RuleCondition> audienceConditions;
            if (nestable instanceof ConditionSource) {
                audienceConditions = ((ConditionSource)nestable).getAudienceConditions();
            } else {
                audienceConditions = ((ConditionSource)nestable).getAudienceConditions();
            }
            final Iterator<RuleCondition> audienceIterator = audienceConditions.iterator();
            while (audienceIterator.hasNext()) {
                // With debug set, only the first condition in this list is resolved.
                this.collectedUrls.addAll(audienceIterator.next().getResolvedUrls(this.context));
                if (debug) {
                    break;
                }
            }
            if (nestable instanceof ConditionSource) {
                final Iterator<RuleCondition> constraintIterator = ((ConditionSource)nestable).getConstraintConditions().iterator();
                while (constraintIterator.hasNext()) {
                    // With debug set, only the first constraint condition is resolved.
                    this.collectedUrls.addAll(constraintIterator.next().getResolvedUrls(this.context));
                    if (debug) {
                        break;
                    }
                }
            }
            return false;
        }
        catch (MalformedURLException ex) {
            Logger.warning(RuleCondition.logTag, strings[2], ex);
            return true;
        }
        catch (UnsupportedEncodingException ex) {
            Logger.warning(RuleCondition.logTag, strings[1], ex);
            return true;
        }
        catch (MissingValueException ex) {
            Logger.warning(RuleCondition.logTag, strings[0], ex);
            return true;
        }
    }
    
    /**
     * Shared across all visited nodes, and filled only through addAll in collectUrls.
     */
    private final Set<String> collectedUrls;
    /**
     * Passed to each condition's getResolvedUrls.
     */
    private final EvalContext context;
    /**
     * Has three slots, read by the three warning calls.
     */
    private static final String[] strings;

    // Decodes the string table
    static
    {
        // Slots are filled in the order 0, 1 and 2 through states -1, 0 and 1. State 1 writes the
        // last slot and publishes the table.
        String[] table = new String[3];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int state = -1;
        decode: while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int offset = position;
                    while (true) {
                        char ch = work[offset];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 126;
                                break;
                            case 1:
                                key = 52;
                                break;
                            case 2:
                                key = 96;
                                break;
                            case 3:
                                key = 90;
                                break;
                            default:
                                key = 101;
                                break;
                        }
                        work[offset] = (char) (ch ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        offset = limit;
                    }
                    phase = 1;
                    continue;
                }
                if (limit <= position) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = value;
                            target = table;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            strings = table;
                            break decode;
                        default:
                            target[index] = value;
                            target = table;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }
}
