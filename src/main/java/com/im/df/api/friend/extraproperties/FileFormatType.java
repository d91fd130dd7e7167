/*
 * Lists two file formats whose extension and description texts are looked up in the resource
 * bundle by key on each request. toString returns the extension text.
 */
package com.im.df.api.friend.extraproperties;

import org.openide.util.NbBundle;

public enum FileFormatType {

    MRV("FileFormatType.ext.mrv", "FileFormatType.desc.mrv"), SMILES("FileFormatType.ext.smiles", "FileFormatType.desc.smiles");

    private String extensionBundle;
    private String descriptionBundle;

    private FileFormatType(String extensionBundle, String descriptionBundle) {
        this.extensionBundle = extensionBundle;
        this.descriptionBundle = descriptionBundle;
    }

    public String getExtension() {
        return NbBundle.getMessage(FileFormatType.class, this.extensionBundle);
    }

    public String getDescription() {
        // Both constants pass a description key, so the empty-string branch only runs for a
        // constant declared with a null key.
        if (descriptionBundle == null) {
            return "";
        } else {
            return NbBundle.getMessage(FileFormatType.class, this.descriptionBundle);
        }
    }

    @Override
    public String toString() {
        return this.getExtension();
    }
}
