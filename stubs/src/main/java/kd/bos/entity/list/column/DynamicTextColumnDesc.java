// Stand-in for the platform's DynamicTextColumnDesc: a list column whose text the plug-ins give.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc {
    private final String key;

    public DynamicTextColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
