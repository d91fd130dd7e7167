package com.im.df.api.friend.extraproperties;

// Constants related to FieldMimeType
public class FieldMimeTypeConst {

    // Field mime type property name
    public static final String PROPERTY_NAME = "FieldMimeTypeProperty";

}
