// Stand-in for the platform's OperationTypeCache: which operation types act on the entity's data.
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class OperationTypeCache {
    private static final Set<String> ENTITY_OPERATIONS =
        new HashSet<>(Arrays.asList("save", "submit", "audit", "delete"));

    public static boolean isEntityOperation(String opType) {
        return ENTITY_OPERATIONS.contains(opType);
    }
}
