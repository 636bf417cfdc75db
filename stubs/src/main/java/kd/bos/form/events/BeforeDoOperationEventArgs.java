// Stand-in for the platform's BeforeDoOperationEventArgs: an operation about to run (the source is its FormOperate).
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
