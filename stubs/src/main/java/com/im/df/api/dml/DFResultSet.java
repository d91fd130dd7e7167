// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows of a data tree that the last query found: one vertex state per vertex. The result set
 * fires "queryIsRunning" and "lastExecutedQuery"; a vertex state fires "ids", "selection" and
 * "sort" with itself as the source.
 */
public final class DFResultSet {

    private final DFDataTree dataTree;
    private final Map<DFDataTree.Vertex, VertexState> states = new LinkedHashMap<>();
    private final Set<VertexState> loadIds = Collections.synchronizedSet(new HashSet<>());
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private volatile DFTermExpression lastExecutedQuery;

    public DFResultSet(DFDataTree dataTree) {
        this.dataTree = dataTree;
        addStates(dataTree.getRootVertex());
    }

    private void addStates(DFDataTree.Vertex vertex) {
        states.put(vertex, new VertexState(vertex));
        for (DFDataTree.Edge edge : vertex.getEdges()) {
            addStates(edge.getDestination());
        }
    }

    public DFDataTree getDataTree() {
        return dataTree;
    }

    public VertexState getVertexState(DFDataTree.Vertex vertex) {
        return states.get(vertex);
    }

    public VertexState getRootVertexState() {
        return states.get(dataTree.getRootVertex());
    }

    public boolean isLoadIds(VertexState vs) {
        return loadIds.contains(vs);
    }

    public void setLoadIds(VertexState vs) {
        loadIds.add(vs);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    /** Runs the query: stores it and reloads the vertex states marked to load ids. */
    public void applyQuery(DFTermExpression expr) {
        pcs.firePropertyChange("queryIsRunning", false, true);
        DFTermExpression old = lastExecutedQuery;
        lastExecutedQuery = expr;
        pcs.firePropertyChange("lastExecutedQuery", old, expr);
        for (VertexState vs : states.values()) {
            if (isLoadIds(vs)) {
                vs.reload(DFEnvironmentRO.DEV_NULL);
            }
        }
        pcs.firePropertyChange("queryIsRunning", true, false);
    }

    public final class VertexState {

        private final DFDataTree.Vertex vertex;
        private final PropertyChangeSupport vsPcs = new PropertyChangeSupport(this);
        private volatile List<Comparable<?>> ids = Collections.emptyList();
        private volatile SelectionDescription selection;
        private volatile SortDirective sort = SortDirective.EMPTY;

        private VertexState(DFDataTree.Vertex vertex) {
            this.vertex = vertex;
        }

        public DFDataTree.Vertex getVertex() {
            return vertex;
        }

        public List<Comparable<?>> getIds() {
            return ids;
        }

        public SortDirective getSort() {
            return sort;
        }

        /** Sets the ids from the last query and this state's sort; fires "ids" when they changed. */
        public void reload(DFEnvironmentRO env) {
            List<Comparable<?>> newIds = Collections.unmodifiableList(DFSchemas.find(dataTree).getDataProvider()
                    .queryForIds(vertex.getEntity(), dataTree, lastExecutedQuery, sort, null, env));
            List<Comparable<?>> oldIds;
            synchronized (this) {
                oldIds = ids;
                ids = newIds;
            }
            if (!oldIds.equals(newIds)) {
                vsPcs.firePropertyChange("ids", oldIds, newIds);
            }
        }

        public void setSelection(SelectionDescription newSelection) {
            SelectionDescription old = selection;
            selection = newSelection;
            vsPcs.firePropertyChange("selection", old, newSelection);
        }

        public void setSort(SortDirective newSort) {
            SortDirective old = sort;
            sort = newSort;
            vsPcs.firePropertyChange("sort", old, newSort);
            reload(DFEnvironmentRO.DEV_NULL);
        }

        public void addPropertyChangeListener(PropertyChangeListener l) {
            vsPcs.addPropertyChangeListener(l);
        }

        public void removePropertyChangeListener(PropertyChangeListener l) {
            vsPcs.removePropertyChangeListener(l);
        }

        @Override
        public String toString() {
            return "VertexState[" + vertex + "]";
        }
    }
}
