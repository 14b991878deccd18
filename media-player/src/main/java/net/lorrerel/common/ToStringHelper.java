/*
 * Builds a text of the form Name[a, b, c] for an object, adding values in the order they are
 * appended. appendProperties adds name=value for each bean property that has a getter, and
 * toString closes the bracket.
 */
package net.lorrerel.common;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * Builds a description of an object: its class name followed by the values appended.
 */
public final class ToStringHelper {

    private final StringBuilder text = new StringBuilder();

    /**
     * Decides whether a separator is needed, so the first value gets no leading comma.
     */
    private boolean first = true;

    public ToStringHelper(Object object) {
        // The bracket opened here is closed only in toString, so toString can be called many times
        // while appending continues.
        text.append(object.getClass().getSimpleName()).append('[');
    }

    /**
     * Appends the value of each readable property of the bean, by its getter.
     */
    public ToStringHelper appendProperties(Object bean) {
        try {
            // Object.class is the stop class, so getClass does not show up as a property.
            BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
            for (PropertyDescriptor property : info.getPropertyDescriptors()) {
                Method getter = property.getReadMethod();
                if (getter == null) {
                    continue;
                }
                Object value;
                try {
                    // Lets getters of non-public classes be called too.
                    getter.setAccessible(true);
                    value = getter.invoke(bean);
                } catch (Exception e) {
                    // A getter that throws shows as its exception's simple name, so one bad
                    // property does not hide the others.
                    value = "<" + e.getClass().getSimpleName() + ">";
                }
                append(property.getName() + "=" + value);
            }
        } catch (Exception e) {
            // If introspection itself fails, the exception text is the only item added.
            append("<" + e + ">");
        }
        return this;
    }

    public ToStringHelper append(Object value) {
        if (!first) {
            text.append(", ");
        }
        first = false;
        text.append(value);
        return this;
    }

    @Override
    public String toString() {
        return text.toString() + ']';
    }
}
