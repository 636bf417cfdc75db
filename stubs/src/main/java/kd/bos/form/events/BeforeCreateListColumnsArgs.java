// Stand-in for the platform's BeforeCreateListColumnsArgs: a list's columns before they are made.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<ListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<ListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public ListColumn getListColumn(String key) {
        return listColumns.stream().filter(c -> c.getKey().equals(key)).findFirst().orElse(null);
    }
}
