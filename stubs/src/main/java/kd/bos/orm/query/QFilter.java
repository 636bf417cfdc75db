// Stand-in for the platform's QFilter: a condition on a property path, joined with others by and / or; the host's
// object-relational layer turns it into SQL with parameters.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.stub.SqlContext;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final Object[] expressionParams;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.expression = null;
        this.expressionParams = null;
    }

    private QFilter(String expression, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expression = expression;
        this.expressionParams = params;
    }

    /** A condition written as SQL over the entity's columns, with ? for each parameter. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params);
    }

    public QFilter and(QFilter other) {
        nested.add(new Object[] {"AND", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nested.add(new Object[] {"OR", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSql(SqlContext ctx) {
        StringBuilder sb = new StringBuilder("(").append(expression != null ? own(ctx) : leaf(ctx));
        for (Object[] n : nested) {
            sb.append(' ').append(n[0]).append(' ').append(((QFilter)n[1]).toSql(ctx));
        }
        return sb.append(')').toString();
    }

    private String own(SqlContext ctx) {
        if (expressionParams != null) {
            ctx.params().addAll(Arrays.asList(expressionParams));
        }
        return expression;
    }

    private String leaf(SqlContext ctx) {
        String col = ctx.column(property);
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<Object> values = new ArrayList<>();
            if (value instanceof Collection) {
                values.addAll((Collection<?>)value);
            } else if (value instanceof Object[]) {
                values.addAll(Arrays.asList((Object[])value));
            } else {
                values.add(value);
            }
            if (values.isEmpty()) {
                return "in".equals(cp) ? "1 = 0" : "1 = 1";
            }
            ctx.params().addAll(values);
            return col + ("in".equals(cp) ? " IN (" : " NOT IN (") + "?" + ", ?".repeat(values.size() - 1) + ")";
        }
        if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
            return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
        }
        ctx.params().add(value);
        return col + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase()) + " ?";
    }

    @Override
    public String toString() {
        return expression != null ? expression : property + " " + cp + " " + value;
    }
}
