/*
 * A named component whose value is a method name. getValue and getMethodName return the same
 * string, and its type is this class's simple name.
 */
package com.apptimize;

/** A code-block test: the method the variant runs. */
public class TestDefinition extends NamedComponent {
    private final String methodName;

    public TestDefinition(String name, String methodName, boolean isDefault, Audience audience, Constraints constraints) {
        super(name, isDefault, audience, constraints);
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    @Override
    public String getType() {
        return TestDefinition.class.getSimpleName();
    }

    @Override
    public String getValue() {
        return methodName;
    }
}
