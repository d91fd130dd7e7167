/*
 * Builds one schema of six entities with fixed rows and one data tree whose root, compounds, has
 * four branches, and exposes every entity, field, relationship and vertex as a public final field
 * for the tests. Field initializers run in declaration order. As a result, entities and fields
 * exist before the relationships that join them, and relationships exist before the vertices added
 * with them. The constructor adds the rows after all initializers have run.
 */
package com.im.df.api.friend;

import com.im.df.api.capabilities.VirtualRelationshipCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import java.util.Map;

/**
 * A small schema on the in-memory host stand-in, shared by the tests. Data tree "tree":
 * compounds (root) → batches (1:N on batch.cid, not the batch id) → projects (N:1);
 * compounds → targets (M:N on family); compounds → details (1:1 on the detail id);
 * compounds → notes (virtual relationship on note.cid).
 */
public final class SampleSchema {

    /**
     * Each instance owns its schema and rows, so a test that adds trees or rows does not affect
     * another instance.
     */
    public final DFSchema schema = new DFSchema("sample", "Sample");
    public final DFEntity compounds = schema.addEntity("compounds", "Compounds", "c.id");
    public final DFField cName = compounds.addField("c.name", "Name");
    public final DFField cMass = compounds.addField("c.mass", "Mass");
    public final DFField cFamily = compounds.addField("c.family", "Family");
    public final DFEntity batches = schema.addEntity("batches", "Batches", "b.id");
    public final DFField bCid = batches.addField("b.cid", "Compound");
    public final DFField bPid = batches.addField("b.pid", "Project");
    public final DFField bAmount = batches.addField("b.amount", "Amount");
    public final DFEntity projects = schema.addEntity("projects", "Projects", "p.id");
    public final DFField pTitle = projects.addField("p.title", "Title");
    public final DFEntity targets = schema.addEntity("targets", "Targets", "t.id");
    public final DFField tFamily = targets.addField("t.family", "Family");
    public final DFField tName = targets.addField("t.name", "Target");
    public final DFEntity details = schema.addEntity("details", "Details", "d.id");
    public final DFField dInfo = details.addField("d.info", "Info");
    public final DFEntity notes = schema.addEntity("notes", "Notes", "n.id");
    public final DFField nCid = notes.addField("n.cid", "Compound");
    public final DFField nText = notes.addField("n.text", "Text");

    /**
     * Joins c.id to b.cid, so a compound's batches are found through their compound column, not
     * their own id.
     */
    public final DFRelationship compoundBatches = new DFRelationship("r.cb", "Batches", compounds.getIdField(), bCid, DFRelationship.Type.ONE_TO_MANY);
    public final DFRelationship batchProject = new DFRelationship("r.bp", "Project", bPid, projects.getIdField(), DFRelationship.Type.MANY_TO_ONE);
    /**
     * Joins on family values: compounds 1 and 3 (family A) reach target 1000, and compound 2
     * (family B) reaches target 1001.
     */
    public final DFRelationship compoundTargets = new DFRelationship("r.ct", "Targets", cFamily, tFamily, DFRelationship.Type.MANY_TO_MANY);
    /**
     * Joins the compound id to the detail id itself: compounds 1 and 2 have details d1 and d2, and
     * compound 3 has none.
     */
    public final DFRelationship compoundDetail = new DFRelationship("r.cd", "Detail", compounds.getIdField(), details.getIdField(), DFRelationship.Type.ONE_TO_ONE);
    /**
     * Through n.cid, notes reach compounds 1 and 3 only.
     */
    public final DFRelationship compoundNotes = new VirtualRelationship("r.cn", "Notes", compounds.getIdField(), nCid);

    /**
     * addEdge returns the new child vertex, so batchV and projectV form a path of depth two, while
     * targetV, detailV and noteV are direct children of the root.
     */
    public final DFDataTree tree = schema.addDataTree("tree", "Compounds tree", compounds);
    public final DFDataTree.Vertex compoundV = tree.getRootVertex();
    public final DFDataTree.Vertex batchV = compoundV.addEdge(compoundBatches);
    public final DFDataTree.Vertex projectV = batchV.addEdge(batchProject);
    public final DFDataTree.Vertex targetV = compoundV.addEdge(compoundTargets);
    public final DFDataTree.Vertex detailV = compoundV.addEdge(compoundDetail);
    public final DFDataTree.Vertex noteV = compoundV.addEdge(compoundNotes);

    public SampleSchema() {
        compounds.addRow(Map.of("c.id", 1, "c.name", "aspirin", "c.mass", 180, "c.family", "A"));
        compounds.addRow(Map.of("c.id", 2, "c.name", "caffeine", "c.mass", 194, "c.family", "B"));
        compounds.addRow(Map.of("c.id", 3, "c.name", "ibuprofen", "c.mass", 206, "c.family", "A"));
        // Compound 3 has no batch, while compound 1 has two batches in different projects, so a
        // parent has from zero to two batch rows.
        batches.addRow(Map.of("b.id", 10, "b.cid", 1, "b.pid", 100, "b.amount", 5));
        batches.addRow(Map.of("b.id", 11, "b.cid", 1, "b.pid", 101, "b.amount", 2));
        batches.addRow(Map.of("b.id", 12, "b.cid", 2, "b.pid", 100, "b.amount", 7));
        projects.addRow(Map.of("p.id", 100, "p.title", "Alpha"));
        projects.addRow(Map.of("p.id", 101, "p.title", "Beta"));
        targets.addRow(Map.of("t.id", 1000, "t.family", "A", "t.name", "COX"));
        targets.addRow(Map.of("t.id", 1001, "t.family", "B", "t.name", "ADORA"));
        details.addRow(Map.of("d.id", 1, "d.info", "d1"));
        details.addRow(Map.of("d.id", 2, "d.info", "d2"));
        notes.addRow(Map.of("n.id", 500, "n.cid", 1, "n.text", "n1"));
        notes.addRow(Map.of("n.id", 501, "n.cid", 3, "n.text", "n3"));
    }

    /** A relationship the host computes instead of storing: marked by its capability. */
    public static final class VirtualRelationship extends DFRelationship implements VirtualRelationshipCapability {

        /**
         * The type is fixed to ONE_TO_MANY; callers supply only the ids, name and the two join
         * fields.
         */
        public VirtualRelationship(String id, String name, DFField srcField, DFField destField) {
            super(id, name, srcField, destField, DFRelationship.Type.ONE_TO_MANY);
        }
    }
}
