/*
 * Builds a three-entity schema with sample rows, arranges compounds, batches and projects into a
 * data tree, and drives one ViewDataProvider with one consumer that prints what it receives. The
 * main thread loads the root and batch ids, starts the provider and blocks in awaitData until a
 * request has delivered data. It then suspends the consumer, applies a query on the batch project,
 * resumes and waits again. Last it builds and filters a relational request by hand, feeds the
 * responses straight into the consumer's updateData, and then unregisters the consumer and
 * releases the provider.
 */
package com.im.df.example;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataResponse;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.friend.commons.StructureExportFormat;
import com.im.df.api.friend.data.DFViewDataRequests;
import com.im.df.api.friend.data.ViewDataProvider;
import com.im.df.api.friend.data.filter.ResultsFilterRegistry;
import com.im.df.api.friend.data.request.DFItemToItem;
import com.im.df.api.friend.data.request.RelationalDataRequests;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.support.ViewDataConsumer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.netbeans.api.sendopts.CommandLine;

/**
 * Plays the host application's part: builds a small schema on the in-memory stand-in, shows it in
 * one view through a ViewDataProvider, then filters the child data by a query.
 */
public final class FriendApiExample {

    public static void main(String[] args) throws Exception {
        // Command-line options are processed first, so passing --exportMolFormatOnly makes the
        // next line print true.
        CommandLine.getDefault().process(args);
        System.out.println("Structures export as MOL only: " + StructureExportFormat.isExportMolOnly());

        DFSchema schema = new DFSchema("example", "Example");
        // Each entity is created with the id of its own id field, and the row maps below use these
        // same field ids as keys.
        DFEntity compounds = schema.addEntity("compounds", "Compounds", "compound.id");
        DFField name = compounds.addField("compound.name", "Name");
        DFEntity batches = schema.addEntity("batches", "Batches", "batch.id");
        DFField batchCompound = batches.addField("batch.compound", "Compound");
        DFField batchProject = batches.addField("batch.project", "Project");
        DFField amount = batches.addField("batch.amount", "Amount");
        DFEntity projects = schema.addEntity("projects", "Projects", "project.id");
        projects.addField("project.title", "Title");
        // Batches 10 and 11 both link compound 1 but different projects, and batch 13 is the only
        // batch of compound 3.
        compounds.addRow(Map.of("compound.id", 1, "compound.name", "aspirin"));
        compounds.addRow(Map.of("compound.id", 2, "compound.name", "caffeine"));
        compounds.addRow(Map.of("compound.id", 3, "compound.name", "ibuprofen"));
        batches.addRow(Map.of("batch.id", 10, "batch.compound", 1, "batch.project", 100, "batch.amount", 5));
        batches.addRow(Map.of("batch.id", 11, "batch.compound", 1, "batch.project", 101, "batch.amount", 2));
        batches.addRow(Map.of("batch.id", 12, "batch.compound", 2, "batch.project", 100, "batch.amount", 7));
        batches.addRow(Map.of("batch.id", 13, "batch.compound", 3, "batch.project", 101, "batch.amount", 1));
        projects.addRow(Map.of("project.id", 100, "project.title", "Alpha"));
        projects.addRow(Map.of("project.id", 101, "project.title", "Beta"));
        // The tree is rooted at compounds. Batches hang under it through batch.compound (one
        // compound, many batches), and projects hang under batches through batch.project (many
        // batches, one project).
        DFDataTree tree = schema.addDataTree("tree", "Compounds", compounds);
        DFDataTree.Vertex batchVertex = tree.getRootVertex().addEdge(new DFRelationship("compound-batches", "Batches",
                compounds.getIdField(), batchCompound, DFRelationship.Type.ONE_TO_MANY));
        batchVertex.addEdge(new DFRelationship("batch-project", "Project", batchProject, projects.getIdField(),
                DFRelationship.Type.MANY_TO_ONE));

        DFResultSet resultSet = new DFResultSet(tree);
        ResultsFilterRegistry.getInstance().registerResultSet(resultSet);
        // The host loads the ids of the shown vertices before the view opens.
        resultSet.getRootVertexState().reload(DFEnvironmentRO.DEV_NULL);
        // The batch vertex is reloaded as well because the consumer shows it alongside the root;
        // DEV_NULL is passed as the environment.
        resultSet.getVertexState(batchVertex).reload(DFEnvironmentRO.DEV_NULL);

        ViewDataProvider provider = new ViewDataProvider(resultSet, "example view");
        // The consumer shows the root and batch vertices and prints the compound name and the
        // batch amount, reading ids from the same result set the provider serves.
        PrintingConsumer consumer = new PrintingConsumer(resultSet, List.of(tree.getRootVertex(), batchVertex), List.of(name, amount));
        provider.register(consumer);
        System.out.println("== All rows");
        // Requests run in the background after start; awaitData blocks this thread until one
        // finished request has delivered data, or throws after 30 seconds.
        provider.start();
        consumer.awaitData();

        System.out.println("== Query: batches of project 100, filtering child data");
        // Suspending before the query holds back the consumer's change notifications; resume hands
        // them over, and the wait below then gets the data of the queried result set.
        provider.suspend(consumer);
        // Only batches 10 and 12 belong to project 100, and they belong to compounds 1 and 2; the
        // option asks for the batch rows to be narrowed as well.
        resultSet.applyQuery(DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, batchProject,
                Map.of("query.option.filterChildData", true), 100));
        provider.resume(consumer);
        consumer.awaitData();

        System.out.println("== The same, through the results filter");
        // A request over the whole tree is filled by the consumer with the current root ids,
        // processed directly against the schema and then narrowed by the result set.
        RelationalDataRequest request = new RelationalDataRequest(DFItemToItem.createDataTree(tree));
        consumer.prepareRequest(request);
        RelationalDataResponse filtered = RelationalDataRequests.filterResponse(
                RelationalDataRequests.process(schema, request, null), resultSet);
        // These responses reach updateData on this thread with no following
        // viewDataRequestFinished, so no permit is released and nothing waits here.
        for (Iterator<EntityDataResponse> it = filtered.getResponses(); it.hasNext();) {
            consumer.updateData(it.next());
        }

        // Unregistering first cuts the consumer off; release then stops the provider's background
        // threads.
        provider.unregister(consumer);
        provider.release();
    }

    /** One view: the compound names of the result set's ids and the amounts of their batches. */
    private static final class PrintingConsumer implements ViewDataConsumer {

        private final DFResultSet resultSet;
        private final List<DFDataTree.Vertex> vertices;
        private final List<DFField> fields;
        /**
         * Starts with no permits, so each awaitData call needs one release from
         * viewDataRequestFinished.
         */
        private final Semaphore dataShown = new Semaphore(0);
        /**
         * Written and read from different threads, the provider's and main's, hence volatile.
         */
        private volatile boolean gotData;

        PrintingConsumer(DFResultSet resultSet, List<DFDataTree.Vertex> vertices, List<DFField> fields) {
            this.resultSet = resultSet;
            this.vertices = vertices;
            this.fields = fields;
        }

        void awaitData() throws InterruptedException {
            if (!dataShown.tryAcquire(30, TimeUnit.SECONDS)) {
                throw new IllegalStateException("No data arrived");
            }
        }

        @Override
        public Collection<DFDataTree.Vertex> getVertices() {
            return vertices;
        }

        @Override
        public boolean prepareRequest(RelationalDataRequest request) {
            // With no root ids there is nothing to fetch, so the request is declined by returning
            // false.
            List<Comparable<?>> ids = resultSet.getRootVertexState().getIds();
            if (ids.isEmpty()) {
                return false;
            }
            // The fields may belong to different entities; prepareRequest places each on the
            // vertex of its own entity.
            DFViewDataRequests.prepareRequest(request, resultSet.getRootVertexState(), fields, ids);
            return true;
        }

        @Override
        public void updateData(EntityDataResponse response) {
            gotData = true;
            RelationalData data = response.getData();
            System.out.println(response.getEntity().getName() + ":");
            for (Comparable<?> rowId : data.rowIds()) {
                StringBuilder row = new StringBuilder("  " + rowId);
                for (DFField field : fields) {
                    // A response covers one entity, so only that entity's fields are printed: Name
                    // on compound rows, Amount on batch rows.
                    if (field.getEntity().getId().equals(response.getEntity().getId())) {
                        row.append(", ").append(field.getName()).append('=').append(data.value(rowId, field.getId()));
                    }
                }
                System.out.println(row);
            }
            // The parent-to-child id mapping is printed only for responses that carry one.
            if (!response.getParentIDToChildIDsMapping().isEmpty()) {
                System.out.println("  parent -> child ids: " + response.getParentIDToChildIDsMapping());
            }
        }

        @Override
        public void viewDataRequestFinished() {
            // Only a request that delivered data releases a permit, so an empty round does not
            // wake awaitData; clearing the flag readies it for the next request.
            if (gotData) {
                gotData = false;
                dataShown.release();
            }
        }

        @Override
        public void startingViewDataRequest() {
        }

        @Override
        public void idsChanged(DFResultSet.VertexState vs, List<? extends Comparable<?>> oldIds, List<? extends Comparable<?>> newIds) {
        }

        @Override
        public boolean selectionChanged(DFResultSet.VertexState vs, SelectionDescription from, SelectionDescription to) {
            return false;
        }

        @Override
        public void sortDirectiveChanged(DFResultSet.VertexState vs, SortDirective oldSort, SortDirective newSort) {
        }

        @Override
        public void setQueryIsRunning(boolean running) {
        }
    }
}
