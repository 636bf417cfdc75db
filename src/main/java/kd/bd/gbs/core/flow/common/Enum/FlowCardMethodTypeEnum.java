/*
 * Each constant carries the method name that FlowCardFormUtil.setDataToCustomCtl puts in the
 * method field of the data it sends.
 */
package kd.bd.gbs.core.flow.common.Enum;

/**
 * 发给流程图控件的方法
 */
public enum FlowCardMethodTypeEnum {
    INITGRAPH("initGraph"),
    SAVEGRAPH("saveGraph"),
    CANCELEDIT("cancelEdit"),
    OPENF7("openF7"),
    OPENF7ICON("openF7Icon");

    private final String method;

    FlowCardMethodTypeEnum(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
