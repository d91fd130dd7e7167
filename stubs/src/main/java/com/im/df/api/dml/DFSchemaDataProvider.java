// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Runs queries over the rows of a schema's entities. A term on another entity of the data tree
 * matches the rows related to its matching rows, following the tree's edges up to the common vertex
 * and then down; AND intersects, OR unites.
 */
public final class DFSchemaDataProvider {

    /**
     * @return the entity's row ids matching expr (all rows for null), in row order, then stably
     * sorted by the directive's items
     */
    public List<Comparable<?>> queryForIds(DFEntity entity, DFDataTree tree, DFTermExpression expr,
            SortDirective sort, Map<String, Object> options, DFEnvironmentRO env) {
        Map<Comparable<?>, Map<String, Object>> rows = entity.getRows();
        Set<Comparable<?>> matching = expr == null ? rows.keySet() : evaluate(expr, entity, tree);
        List<Comparable<?>> ids = new ArrayList<>();
        for (Comparable<?> id : rows.keySet()) {
            if (matching.contains(id)) {
                ids.add(id);
            }
        }
        if (sort != null) {
            ids.sort(comparator(sort, rows));
        }
        return ids;
    }

    private static Comparator<Comparable<?>> comparator(SortDirective sort, Map<Comparable<?>, Map<String, Object>> rows) {
        Comparator<Comparable<?>> result = (a, b) -> 0;
        for (SortDirective.Item item : sort.getSorts()) {
            String fieldId = item.getField().getId();
            Comparator<Comparable<?>> byField = Comparator.comparing(id -> (Comparable) rows.get(id).get(fieldId),
                    Comparator.nullsLast(Comparator.<Comparable>naturalOrder()));
            result = result.thenComparing(item.isAscending() ? byField : byField.reversed());
        }
        return result;
    }

    private Set<Comparable<?>> evaluate(DFTermExpression expr, DFEntity entity, DFDataTree tree) {
        if (DFTermExpressions.isLogical(expr)) {
            Set<Comparable<?>> result = null;
            for (DFTermExpression operand : expr.getOperands()) {
                Set<Comparable<?>> ids = evaluate(operand, entity, tree);
                if (result == null) {
                    result = new HashSet<>(ids);
                } else if (expr.getOperator() == Operators.AND) {
                    result.retainAll(ids);
                } else {
                    result.addAll(ids);
                }
            }
            return result == null ? new HashSet<>() : result;
        }
        DFField field = expr.getField();
        DFEntity termEntity = field.getEntity();
        Set<Comparable<?>> ids = new LinkedHashSet<>();
        for (Map.Entry<Comparable<?>, Map<String, Object>> row : termEntity.getRows().entrySet()) {
            if (matches(expr, row.getValue().get(field.getId()))) {
                ids.add(row.getKey());
            }
        }
        return termEntity.equals(entity) ? ids : relate(tree, termEntity, ids, entity);
    }

    private static boolean matches(DFTermExpression term, Object value) {
        switch (term.getOperator()) {
            case EQUALS:
                return Objects.equals(value, term.getValues().get(0));
            case IN_LIST:
                return value != null && term.getValues().contains(value);
            case NULL:
                return value == null;
            case NOT_NULL:
                return value != null;
            default:
                throw new IllegalArgumentException("Not a term operator: " + term.getOperator());
        }
    }

    /** Maps ids of one entity of the tree to the related ids of another, along the tree's edges. */
    private static Set<Comparable<?>> relate(DFDataTree tree, DFEntity from, Set<Comparable<?>> ids, DFEntity to) {
        DFDataTree.Vertex fromVertex = tree == null ? null : DIFUtilities.findEntityInDataTree(tree.getRootVertex(), from);
        DFDataTree.Vertex toVertex = tree == null ? null : DIFUtilities.findEntityInDataTree(tree.getRootVertex(), to);
        if (fromVertex == null || toVertex == null) {
            throw new IllegalArgumentException(from + " and " + to + " are not both in the data tree " + tree);
        }
        List<DFDataTree.Vertex> fromPath = pathToRoot(fromVertex);
        List<DFDataTree.Vertex> toPath = pathToRoot(toVertex);
        DFDataTree.Vertex common = null;
        for (DFDataTree.Vertex v : fromPath) {
            if (toPath.contains(v)) {
                common = v;
                break;
            }
        }
        Set<Comparable<?>> result = ids;
        for (DFDataTree.Vertex v : fromPath.subList(0, fromPath.indexOf(common))) {
            DFRelationship.Direction dir = v.getIncomingEdge().getRelationshipDir();
            result = join(v.getEntity(), dir.getDestField(), result, dir.getSrcField());
        }
        for (int i = toPath.indexOf(common) - 1; i >= 0; i--) {
            DFDataTree.Vertex v = toPath.get(i);
            DFRelationship.Direction dir = v.getIncomingEdge().getRelationshipDir();
            result = join(dir.getSrcField().getEntity(), dir.getSrcField(), result, dir.getDestField());
        }
        return result;
    }

    /** @return the ids of target's entity whose target value equals the source value of a given row */
    private static Set<Comparable<?>> join(DFEntity sourceEntity, DFField source, Collection<Comparable<?>> ids, DFField target) {
        Map<Comparable<?>, Map<String, Object>> sourceRows = sourceEntity.getRows();
        Set<Object> values = new HashSet<>();
        for (Comparable<?> id : ids) {
            Object value = sourceRows.get(id).get(source.getId());
            if (value != null) {
                values.add(value);
            }
        }
        Set<Comparable<?>> result = new LinkedHashSet<>();
        for (Map.Entry<Comparable<?>, Map<String, Object>> row : target.getEntity().getRows().entrySet()) {
            if (values.contains(row.getValue().get(target.getId()))) {
                result.add(row.getKey());
            }
        }
        return result;
    }

    private static List<DFDataTree.Vertex> pathToRoot(DFDataTree.Vertex vertex) {
        List<DFDataTree.Vertex> path = new ArrayList<>();
        for (DFDataTree.Vertex v = vertex; v != null; v = v.getIncomingEdge() == null ? null : v.getIncomingEdge().getOrigin()) {
            path.add(v);
        }
        return path;
    }
}
