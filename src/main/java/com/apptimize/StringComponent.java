/*
 * A named component whose value is a fixed string. getType returns the simple name of String, so
 * every instance reports the type "String".
 */
package com.apptimize;

/** A string variable's value. */
public class StringComponent extends NamedComponent {
    private final String value;

    public StringComponent(String name, String value, boolean isDefault, Audience audience, Constraints constraints) {
        super(name, isDefault, audience, constraints);
        this.value = value;
    }

    @Override
    public String getType() {
        return String.class.getSimpleName();
    }

    @Override
    public String getValue() {
        return value;
    }
}
