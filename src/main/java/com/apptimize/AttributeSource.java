/*
 * Value source that reads its named attribute from the evaluation context's attributes.
 */
package com.apptimize;

/** A custom attribute of the user. */
public class AttributeSource extends ValueSource {
    public AttributeSource(String name) {
        super(name);
    }

    @Override
    public Object getValue(EvalContext context) {
        return context.getAttributes().get(name);
    }

    /**
     * Static accessor for the source's name.
     */
    static String getAttributeName(AttributeSource source) {
        return source.name;
    }
}
