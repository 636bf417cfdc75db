// Stand-in for the platform's MutexLockInfo: what a data lock is asked for (record id, group, entity, operation).
package kd.bos.mutex.impl;

public class MutexLockInfo {
    private final String dataObjId;
    private final String groupId;
    private final String entityKey;
    private final String opKey;

    public MutexLockInfo(String dataObjId, String number, String groupId, String entityKey, String opKey,
        boolean strict, String lockType) {
        this.dataObjId = dataObjId;
        this.groupId = groupId;
        this.entityKey = entityKey;
        this.opKey = opKey;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOpKey() {
        return opKey;
    }
}
