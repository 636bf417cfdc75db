// Stand-in for the platform's OperateOption: the options of an operation (the code passes none).
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
