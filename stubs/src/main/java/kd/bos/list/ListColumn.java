// Stand-in for the platform's list column: a column of a list, by field key.
package kd.bos.list;

public class ListColumn {
    private final String key;
    private final String type;
    private boolean hyperlink;

    public ListColumn(String key, String type) {
        this.key = key;
        this.type = type;
        this.hyperlink = "number".equals(key);
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
