/*
 * Filter over actions that returns each input unchanged, with null as its default value.
 */
package com.apptimize;

class PassThroughFilter extends FilterBase<Action, Action> {
    public PassThroughFilter() {
        super(Action.class, null);
    }

    @Override
    protected Action filter(Action input) {
        return input;
    }

    public Action getAction() {
        return getValue();
    }

}
