/* Stand-in for the Kingdee Cosmic platform: the operation types, written from the callers. */
package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.List;

public class OperationTypeCache {
    private static final List<String> ENTITY_OPERATIONS = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit",
            "delete", "enable", "disable");

    /** Whether an operation type changes the entity data (what a balance or a rule can follow). */
    public static boolean isEntityOperation(String type) { return ENTITY_OPERATIONS.contains(type); }
}
