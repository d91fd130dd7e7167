package com.im.df.api.friend.server;

import com.im.commons.progress.DFFeedback;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.dml.DFExportTemplateContent;
import com.im.df.api.dml.DFPythonScriptContent;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import com.im.ijcs.api.ddl.dto.StructureIdMappingInfo;

import java.util.List;

/**
 * Server-side write operations on schema items, exposed as a capability.
 */
public interface IJCModificationServerService extends DFCapability {

    /**
     * Creates a list.
     */
    public String createDFList(DFField field, String listlabel, List<String> path, String comment, List<?> options, String listlabelCaption, DFFeedback feedback);

    /**
     * Creates a query.
     */
    public String createDFQuery(DFDataTree view, DFTermExpression expression, String queryname, String comment, String queryLabelCaption, DFFeedback feedback);

    /**
     * Creates an export template.
     */
    public String createDFExportTemplate(DFDataTree view, String templateName, String comment, String queryLabelCaption, DFExportTemplateContent tmpCont);

    /**
     * Creates a python script.
     */
    public String createDFPythonScript(DFDataTree view, String name, String comment, DFPythonScriptContent scriptCont);

    /**
     * Deletes the item; progress is reported through the feedback.
     */
    public void deleteDFItem(DFItem item, DFFeedback feedback);

    /**
     * Renames the given item and set as new name the given String.
     */
    public void renameDFItem(DFItem item, String name, DFFeedback feedback);

    /**
     * Globally shares the given item.
     */
    public void shareDFItemWithAll(DFItem item, DFFeedback fb);

	/*
     * Structure mapping wrappers
     */
    public void addStructureIdMapping(StructureIdMappingInfo m);

	/*
     * Connect Custom Item wrappers
     */
    public void addConnectCustomItem(ConnectCustomItemInfo m);

    /**
     * Replaces the stored custom item described by the info object.
     */
    public void updateConnectCustomItem(ConnectCustomItemInfo m);

    /*
     * API Key wrappers
     */
    public void addApiKey(ApiKeyInfo m);

    public void updateApiKey(ApiKeyInfo m);

    /**
     * Removes the API key with this id.
     */
    public void deleteApiKey(String id);
}
