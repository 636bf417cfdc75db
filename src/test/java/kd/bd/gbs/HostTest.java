/*
 * Base for tests that drive forms through the host. Subclasses call the three open helpers instead
 * of building show parameters themselves. The list helper casts the opened view to ListView.
 */
package kd.bd.gbs;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;

/** Each test starts from a fresh stand-in host with its sample instance and opens forms as the host does. */
public abstract class HostTest {
    @BeforeEach
    void resetHost() {
        Host.reset();
    }

    protected static ListView openList(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        return (ListView)Host.open(parameter);
    }

    protected static FormView openForm(String formId, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // params alternate key and value, e.g. openForm("gbs_flowcard", "cardid", 5) sets cardid
        // to 5; an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String)params[i], params[i + 1]);
        }
        return Host.open(parameter);
    }

    protected static FormView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return Host.open(parameter);
    }
}
