// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.SortDirective;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads the values of one entity's rows. */
public final class DFEntityDataProvider {

    private final DFEntity entity;

    DFEntityDataProvider(DFEntity entity) {
        this.entity = entity;
    }

    /** @return id to (field id to value) for the ids that exist, in the ids' order */
    public Map<Comparable<?>, Map<String, Object>> getData(DFDataTree tree, List<? extends Comparable<?>> ids,
            Collection<? extends DFField> fields, DFEnvironmentRO env) {
        Map<Comparable<?>, Map<String, Object>> rows = entity.getRows();
        Map<Comparable<?>, Map<String, Object>> result = new LinkedHashMap<>();
        for (Comparable<?> id : ids) {
            Map<String, Object> row = rows.get(id);
            if (row != null) {
                Map<String, Object> values = new HashMap<>();
                for (DFField field : fields) {
                    values.put(field.getId(), row.get(field.getId()));
                }
                result.put(id, values);
            }
        }
        return result;
    }

    /** @return the field's values on the rows that match expr, in the sorted row order */
    public List<Comparable<?>> queryForValues(DFTermExpression expr, DFField field, SortDirective sort, DFEnvironmentRO env) {
        Map<Comparable<?>, Map<String, Object>> rows = entity.getRows();
        List<Comparable<?>> values = new ArrayList<>();
        for (Comparable<?> id : entity.getSchema().getDataProvider().queryForIds(entity, null, expr, sort, null, env)) {
            values.add((Comparable<?>) rows.get(id).get(field.getId()));
        }
        return values;
    }
}
