// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.dml;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.im.df.api.ddl.DFField;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A query expression: a term (field, operator, values) or AND/OR over operands. */
public final class DFTermExpression {

    private final Operators operator;
    private final DFField field;
    private final List<Object> values;
    private final List<DFTermExpression> operands;
    private final Map<String, Object> options;

    DFTermExpression(Operators operator, DFField field, List<Object> values, List<DFTermExpression> operands,
            Map<String, Object> options) {
        this.operator = operator;
        this.field = field;
        this.values = values;
        this.operands = ImmutableList.copyOf(operands);
        this.options = options == null ? ImmutableMap.<String, Object>of() : options;
    }

    public Operators getOperator() {
        return operator;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    /** @return true when the options hold query.option.allData = true */
    public boolean isAllData() {
        return Boolean.TRUE.equals(options.get("query.option.allData"));
    }

    /** @return the term's field, null for AND/OR */
    DFField getField() {
        return field;
    }

    List<Object> getValues() {
        return values;
    }

    List<DFTermExpression> getOperands() {
        return operands;
    }

    @Override
    public String toString() {
        return field == null ? operator + operands.toString() : field.getName() + " " + operator + " " + values;
    }

    static List<Object> listOf(Object... values) {
        return Arrays.asList(values.clone());
    }
}
