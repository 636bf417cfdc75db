// Stand-in for the platform's DataEntityState: the changed flags of an object's properties, by ordinal.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private final Set<Integer> changed = new HashSet<>();

    public void setBizChanged(int ordinal, boolean value) {
        if (value) {
            changed.add(ordinal);
        } else {
            changed.remove(ordinal);
        }
    }

    public boolean isBizChanged() {
        return !changed.isEmpty();
    }
}
