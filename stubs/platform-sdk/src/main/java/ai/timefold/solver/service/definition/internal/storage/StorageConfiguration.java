// Stand-in for the platform SDK: only what this project calls.
package ai.timefold.solver.service.definition.internal.storage;

public class StorageConfiguration {

    private int deleteAfter;

    public int getDeleteAfter() {
        return deleteAfter;
    }

    public void setDeleteAfter(int deleteAfter) {
        this.deleteAfter = deleteAfter;
    }
}
