// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the factory of managed values.
package org.gradle.api.model;

import org.gradle.api.provider.Property;

public interface ObjectFactory {
    <T> Property<T> property(Class<T> valueType);
}
