// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the outputs of a task.
package org.gradle.api.tasks;

import org.gradle.api.file.FileCollection;

public interface TaskOutputs {
    FileCollection getFiles();

    /** Declares an output directory (resolved as {@link org.gradle.api.file.ConfigurableFileCollection#from} does). */
    TaskOutputs dir(Object path);
}
