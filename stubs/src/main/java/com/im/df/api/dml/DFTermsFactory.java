// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.dml;

import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFField;
import java.util.List;
import java.util.Map;

public final class DFTermsFactory {

    private DFTermsFactory() {
    }

    public static DFTermExpression createFieldOperatorValueExpr(Operators operator, DFField field,
            Map<String, Object> options, Object... values) {
        return new DFTermExpression(operator, field, DFTermExpression.listOf(values), ImmutableList.of(), options);
    }

    public static DFTermExpression createExprAndOr(Operators operator, List<DFTermExpression> operands,
            Map<String, Object> options) {
        return new DFTermExpression(operator, null, null, operands, options);
    }
}
