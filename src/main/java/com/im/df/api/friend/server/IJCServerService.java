/*
 * Capability for reading server-side items visible to a given user: views, lists, queries, export
 * templates and Python scripts, optionally limited to a data tree or an entity. It also offers
 * lookups of structure ID mappings by SDF text or ID, of connect custom items by type and name,
 * and a listing of API keys. Only signatures are declared here, with no behaviour.
 */
package com.im.df.api.friend.server;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFExportTemplate;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFPythonScript;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFView;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import com.im.ijcs.api.ddl.dto.StructureIdMappingInfo;
import com.im.ijcs.api.util.DFUser;

import java.util.List;

public interface IJCServerService extends DFCapability {

    public List<? extends DFView> getViewsForUser(DFDataTree tree,
                                                  DFUser user);

    public List<? extends DFView> getViewsForUser(DFUser user);

    public List<? extends DFView> getAllViewsForUser(DFDataTree tree, DFUser user);

    public List<DFList> getListsForUser(DFEntity entity, DFUser user);

    public List<DFList> getAllListsForUser(DFEntity entity, DFUser user);

    public List<DFQuery> getQueriesForUser(DFDataTree tree, DFUser user);

    public List<DFQuery> getAllQueriesForUser(DFDataTree tree, DFUser user);

    public List<DFExportTemplate> getExportTemplatesForUser(DFDataTree tree, DFUser user);

    public List<DFPythonScript> getPythonScriptsForUser(DFDataTree tree, DFUser user);


    /**
     * Structure mapping wrappers
     */
    public List<StructureIdMappingInfo> getMatchingStructures(String sdf);

    public StructureIdMappingInfo getStructureById(String id);

    public ConnectCustomItemInfo getConnectCustomItem(String type, String name);

    public List<ApiKeyInfo> getApiKeys();
}
