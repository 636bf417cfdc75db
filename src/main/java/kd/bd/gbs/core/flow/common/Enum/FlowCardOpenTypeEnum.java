/*
 * Each constant pairs an open mode with the lower-case string that getOpenType returns.
 */
package kd.bd.gbs.core.flow.common.Enum;

/**
 * 流程图打开方式：新建、编辑、查看
 */
public enum FlowCardOpenTypeEnum {
    NEW("new"),
    EDIT("edit"),
    VIEW("view");

    private final String openType;

    FlowCardOpenTypeEnum(String openType) {
        this.openType = openType;
    }

    public String getOpenType() {
        return openType;
    }
}
