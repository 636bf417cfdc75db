// Stand-in for the platform's TextProp: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp(String name, String type, int ordinal, String displayName, boolean mustInput) {
        super(name, type, ordinal, displayName, mustInput);
    }
}
