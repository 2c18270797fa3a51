// Stand-in for the org.dorlerio library (maker's own, not fetched): a parsed source file with the
// markers attached to it.
package org.dorlerio;

import org.dorlerio.marker.Markers;

public class SourceFile {
    private final Markers markers;

    public SourceFile(Markers markers) {
        this.markers = markers;
    }

    public Markers getMarkers() {
        return markers;
    }
}
