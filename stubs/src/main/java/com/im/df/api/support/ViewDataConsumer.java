// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.support;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.dml.DFResultSet;
import java.util.Collection;
import java.util.List;

/** A view that shows data of some vertices of a result set's data tree. */
public interface ViewDataConsumer {

    Collection<DFDataTree.Vertex> getVertices();

    void startingViewDataRequest();

    /** @return true when the consumer added something to the request and wants the responses */
    boolean prepareRequest(RelationalDataRequest request);

    void updateData(EntityDataResponse response);

    void viewDataRequestFinished();

    void idsChanged(DFResultSet.VertexState vs, List<? extends Comparable<?>> oldIds, List<? extends Comparable<?>> newIds);

    /** @return true when the consumer needs new data for the new selection */
    boolean selectionChanged(DFResultSet.VertexState vs, SelectionDescription from, SelectionDescription to);

    void sortDirectiveChanged(DFResultSet.VertexState vs, SortDirective oldSort, SortDirective newSort);

    void setQueryIsRunning(boolean running);
}
