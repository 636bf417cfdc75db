/*
 * Each constant carries the jumpType string used in a node's config, such as the "app" in the
 * example's nodes; FlowCardFormUtil compares against these strings.
 */
package kd.bd.gbs.core.flow.common.Enum;

/**
 * 流程节点跳转类型：节点打开的是菜单、链接、报表、其他表单，或单据/基础资料列表
 */
public enum FlowCardJumpTypeEnum {
    APP("app"),
    LINK("link"),
    REPORT("report"),
    OTHER("other"),
    BILL("bill"),
    BASEDATA("basedata");

    private final String jumpType;

    FlowCardJumpTypeEnum(String jumpType) {
        this.jumpType = jumpType;
    }

    public String getJumpType() {
        return jumpType;
    }
}
