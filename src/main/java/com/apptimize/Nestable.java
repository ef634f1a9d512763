/*
 * A node that accepts a RuleAcceptor and exposes child Nestables for nested traversal.
 */
package com.apptimize;

import java.util.List;

public interface Nestable {
    boolean accept(RuleAcceptor ruleAcceptor);

    List<Nestable> getVariants();
}
