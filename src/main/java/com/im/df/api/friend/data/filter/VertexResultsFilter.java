/*
 * Turns a query expression into a filter for one data-tree vertex. It keeps only the terms about
 * entities in that vertex's subtree, or terms marked as all-data, together with the AND/OR
 * structure around them. When no term survives, the filter matches every row, or no row when the
 * query ORs terms over more than one entity. getFilterExpression(ids) ANDs this filter with an ID
 * condition so that batches of row IDs can be checked. Two private visitors do the work through a
 * shared base that routes logical and plain expressions apart.
 */
package com.im.df.api.friend.data.filter;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class VertexResultsFilter {
    
    /**
     * True when any OR node, counting terms nested at any depth below it, refers to more than one
     * distinct entity. For example, (A.x=1 AND B.y=2) OR A.z=3 gives true because the OR sees {A,
     * B}. A.x=1 OR A.y=2 gives false, and so does an AND of single-entity ORs. The set passed in
     * here is only scratch space and is discarded.
     */
    static boolean multipleEntitiesInOr(DFTermExpression expr){
        return new MultipleEntitiesInOr().visit(expr, Sets.<DFEntity>newHashSet());
    }

    private static final Logger LOG = Logger.getLogger(VertexResultsFilter.class.getName());
    private final DFEntity entity;
    private final DFDataTree dataTree;
    private final DFTermExpression processedExpr;
    
    /** Creates an expression matching all rows (id not null) or no rows (id null). */
    private static DFTermExpression createAlways(boolean bool, DFEntity entity){
        return bool ?
                DFTermsFactory.createFieldOperatorValueExpr(Operators.NOT_NULL, entity.getIdField(), null)
                :
                DFTermsFactory.createFieldOperatorValueExpr(Operators.NULL, entity.getIdField(), null);
    }
    
    @VisibleForTesting
    VertexResultsFilter(DFTermExpression expr, DFDataTree.Vertex vertex){
        // This constructor computes the OR check from the expression itself; ResultsFilter passes
        // one value, computed once, to all vertices.
        this(expr, vertex, multipleEntitiesInOr(expr));
    }    
    
    VertexResultsFilter(DFTermExpression expr, DFDataTree.Vertex vertex, boolean multipleEntitiesInOr){
        this.entity = vertex.getEntity();
        this.dataTree = vertex.getDataTree();
        DFTermExpression processed = new ProcessExpression(vertex).visit(expr, null);
        // Null means no term applied to this subtree. If the query ORs several entities, the
        // fallback is id NULL, which matches nothing; otherwise it is id NOT NULL, which matches
        // all rows.
        if(processed == null){
            this.processedExpr = createAlways(!multipleEntitiesInOr, entity);
        }else{
            this.processedExpr = processed;
        }
        LOG.log(Level.FINE, "Processed expression of {0} for entity {1} is {2}", new Object[]{expr, entity.getName(), this.processedExpr});
    }
    
    DFEntity getEntity(){
        return entity;
    }
    
    DFDataTree getDataTree(){
        return dataTree;
    }
    
    public DFTermExpression getFilterExpression(){
        return processedExpr;
    }
    
    public DFTermExpression getFilterExpression(Collection<? extends Comparable<?>> ids) {
        // One ID uses EQUALS and more use IN_LIST; for example, ids [7] gives id = 7 AND
        // processedExpr.
        DFTermExpression idFilter = DFTermsFactory.createFieldOperatorValueExpr(
                        ids.size() == 1 ? Operators.EQUALS : Operators.IN_LIST, 
                        entity.getIdField(), 
                        null, 
                        ids.toArray()
                );
        return DFTermsFactory.createExprAndOr(
                        Operators.AND, 
                        Lists.newArrayList(idFilter, processedExpr), 
                        null
                );
    }
    
    
    /**
     * Dispatches an expression to the logical (AND/OR) or plain handler.
     * @param <R> result type
     * @param <P> parameter type
     */
    private static abstract class ExpressionVisitor<R, P>{
        
        protected final R visit(DFTermExpression expr, P param){
            if(DFTermExpressions.isLogical(expr)){
                return visitLogicalExpression(expr, param);
            }else{
                return visitPlainExpression(expr, param);
            }
        }
        
        protected final List<DFTermExpression> getSubexpressions(DFTermExpression expr){
            Preconditions.checkArgument(DFTermExpressions.isLogical(expr), "The operator must be AND or OR");
            return DFTermExpressions.filterOperands(expr, DFTermExpression.class);
        }

        protected abstract R visitLogicalExpression(DFTermExpression expr, P param);
        protected abstract R visitPlainExpression(DFTermExpression expr, P param);
    }
    
    private static final class MultipleEntitiesInOr extends ExpressionVisitor<Boolean, Set<DFEntity>>{

        @Override
        protected Boolean visitLogicalExpression(DFTermExpression expr, Set<DFEntity> entitiesInExpression) {
            // Each logical node gathers its own entity set from direct and nested children. It
            // then merges that set into the caller's set, so an enclosing OR also counts entities
            // from nested ANDs. A true from any child stops the walk at once.
            Set<DFEntity> entitiesInSubExpression = Sets.newHashSet();
            for(DFTermExpression subExpr : getSubexpressions(expr)){
                Boolean result = visit(subExpr, entitiesInSubExpression);
                if(result){
                    return true;
                }
            }
            entitiesInExpression.addAll(entitiesInSubExpression);
            // Only OR nodes can report true; an AND that spans several entities just passes its
            // entities upward.
            return expr.getOperator().equals(Operators.OR) && entitiesInSubExpression.size() > 1;
        }

        @Override
        protected Boolean visitPlainExpression(DFTermExpression expr, Set<DFEntity> entitiesInExpression) {
            DFEntity current = DFTermExpressions.getEntity(expr);
            entitiesInExpression.add(current);
            return false;
        }
        
    }

    private static final class ProcessExpression extends ExpressionVisitor<DFTermExpression, Void>{

        /**
         * Entities of the vertex and of all its descendants, filled once by the constructor.
         */
        private final Set<DFEntity> subtree = Sets.newHashSet();
        private ProcessExpression(DFDataTree.Vertex vertex){
            calculateSubtreeRecursively(vertex, subtree);
        }

        private void calculateSubtreeRecursively(DFDataTree.Vertex v, Set<DFEntity> subtree){
            subtree.add(v.getEntity());
            for(DFDataTree.Edge e : v.getEdges()){
                calculateSubtreeRecursively(e.getDestination(), subtree);
            }
        }

        @Override
        protected DFTermExpression visitLogicalExpression(DFTermExpression expr, Void param) {
            List<DFTermExpression> expressions = Lists.newArrayList();
            for(DFTermExpression subExpr : getSubexpressions(expr)){
                DFTermExpression processed = visit(subExpr, param);
                if(processed != null){
                    expressions.add(processed);
                }
            }
            // No surviving operand drops the whole node, and a single survivor replaces it. For
            // example, for a vertex whose subtree is {B, C}, A.x=1 AND C.y=2 becomes just C.y=2.
            if(expressions.isEmpty()){
                return null;
            }
            if(expressions.size() == 1){
                return expressions.get(0);
            }
            // Two or more survivors are rebuilt with the original operator and options.
            return DFTermsFactory.createExprAndOr(expr.getOperator(), expressions, expr.getOptions());
        }

        @Override
        protected DFTermExpression visitPlainExpression(DFTermExpression expr, Void param) {
            DFEntity current = DFTermExpressions.getEntity(expr);
            // A plain term survives if its entity is in the subtree, or if it is marked as
            // all-data whatever its entity.
            return subtree.contains(current) || expr.isAllData() ?
                expr
                : 
                null;
        }
        
    }
}
