// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.dml;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.util.DIFUtilities;
import java.util.ArrayList;
import java.util.List;

public final class DFTermExpressions {

    private DFTermExpressions() {
    }

    public static boolean isLogical(DFTermExpression expr) {
        return expr.getOperator() == Operators.AND || expr.getOperator() == Operators.OR;
    }

    public static <T> List<T> filterOperands(DFTermExpression expr, Class<T> cls) {
        List<T> result = new ArrayList<>();
        for (DFTermExpression operand : expr.getOperands()) {
            if (cls.isInstance(operand)) {
                result.add(cls.cast(operand));
            }
        }
        return result;
    }

    /** @return the entity of a term's field, null for AND/OR */
    public static DFEntity getEntity(DFTermExpression expr) {
        return expr.getField() == null ? null : expr.getField().getEntity();
    }

    /**
     * @return true when the options hold query.option.filterChildData = true and a term lies on an
     * entity below the tree's root; false for null
     */
    public static boolean isFilterChildData(DFTermExpression expr, DFDataTree tree) {
        return expr != null && Boolean.TRUE.equals(expr.getOptions().get("query.option.filterChildData"))
                && hasTermBelowRoot(expr, tree);
    }

    private static boolean hasTermBelowRoot(DFTermExpression expr, DFDataTree tree) {
        if (isLogical(expr)) {
            for (DFTermExpression operand : expr.getOperands()) {
                if (hasTermBelowRoot(operand, tree)) {
                    return true;
                }
            }
            return false;
        }
        DFDataTree.Vertex vertex = DIFUtilities.findEntityInDataTree(tree.getRootVertex(), getEntity(expr));
        return vertex != null && vertex != tree.getRootVertex();
    }
}
