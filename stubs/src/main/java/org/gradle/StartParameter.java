// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the options the build was started with.
package org.gradle;

public class StartParameter {
    private boolean offline;
    private int maxWorkerCount = Runtime.getRuntime().availableProcessors();

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public int getMaxWorkerCount() {
        return maxWorkerCount;
    }

    public void setMaxWorkerCount(int maxWorkerCount) {
        // This stub accepts any count, including zero or a negative one, unlike Gradle, which
        // throws IllegalArgumentException for a count below 1.
        this.maxWorkerCount = maxWorkerCount;
    }
}
