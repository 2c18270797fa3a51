// Stand-in for the org.dorlerio library (maker's own, not fetched): the markers attached to a
// source file.
package org.dorlerio.marker;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class Markers {
    private final List<Object> markers;

    public Markers(Object... markers) {
        this.markers = Arrays.asList(markers);
    }

    public <M> Optional<M> findFirst(Class<M> type) {
        return markers.stream().filter(type::isInstance).map(type::cast).findFirst();
    }
}
