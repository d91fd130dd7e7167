// Stand-in for the data-request library, written for the callers in this module.
package com.chemaxon.ijc.commons.datarequest.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class DataTree {

    private final String id;
    private final Vertex root;
    private String name;
    private String description;

    public DataTree(String id, Vertex root) {
        this.id = id;
        this.root = root;
    }

    public String getId() {
        return id;
    }

    public Vertex getRootVertex() {
        return root;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns this tree's vertices on the paths from the lowest common ancestor of the given
     * vertices down to each of them, leaving out the given ones. Vertices are matched by entity id;
     * ones not in this tree are ignored.
     */
    public Set<Vertex> findMissingTransitiveVertices(Set<Vertex> vertices) {
        List<List<Vertex>> paths = new ArrayList<>();
        for (Vertex vertex : vertices) {
            List<Vertex> path = pathTo(root, vertex.getEntityId());
            if (path != null) {
                paths.add(path);
            }
        }
        Set<Vertex> result = new LinkedHashSet<>();
        if (paths.isEmpty()) {
            return result;
        }
        int lca = 0;
        while (lca + 1 < paths.get(0).size() && allShare(paths, lca + 1)) {
            lca++;
        }
        for (List<Vertex> path : paths) {
            for (Vertex vertex : path.subList(lca, path.size())) {
                if (!vertices.contains(vertex)) {
                    result.add(vertex);
                }
            }
        }
        return result;
    }

    private static boolean allShare(List<List<Vertex>> paths, int index) {
        Vertex vertex = paths.get(0).get(index);
        for (List<Vertex> path : paths) {
            if (path.size() <= index || path.get(index) != vertex) {
                return false;
            }
        }
        return true;
    }

    /** The vertices from the given one down to the vertex with the entity id, or null. */
    private static List<Vertex> pathTo(Vertex from, String entityId) {
        if (from.getEntityId().equals(entityId)) {
            List<Vertex> path = new ArrayList<>();
            path.add(from);
            return path;
        }
        for (Edge edge : from.getEdges()) {
            List<Vertex> path = pathTo(edge.getDestination(), entityId);
            if (path != null) {
                path.add(0, from);
                return path;
            }
        }
        return null;
    }
}
