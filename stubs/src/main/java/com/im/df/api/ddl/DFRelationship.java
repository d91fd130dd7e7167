// Stand-in for the host application's in-memory data layer, written from this module's callers.
package com.im.df.api.ddl;

/**
 * A relationship between two entities. A row of the source entity relates to a row of the
 * destination entity when the source field's value equals the destination field's value. The host
 * marks a virtual relationship by a subclass that implements VirtualRelationshipCapability.
 */
public class DFRelationship extends DFItem {

    public enum Type {
        MANY_TO_MANY, MANY_TO_ONE, ONE_TO_MANY, ONE_TO_ONE
    }

    private final Direction direction;

    public DFRelationship(String id, String name, DFField srcField, DFField destField, Type type) {
        super(id, name);
        this.direction = new Direction(srcField, destField, type);
    }

    @Override
    public DFSchema getSchema() {
        return direction.srcField.getSchema();
    }

    Direction getDirection() {
        return direction;
    }

    public final class Direction {

        private final DFField srcField;
        private final DFField destField;
        private final Type type;

        private Direction(DFField srcField, DFField destField, Type type) {
            this.srcField = srcField;
            this.destField = destField;
            this.type = type;
        }

        public DFField getSrcField() {
            return srcField;
        }

        public DFField getDestField() {
            return destField;
        }

        public Type getType() {
            return type;
        }

        public DFRelationship getOwner() {
            return DFRelationship.this;
        }
    }
}
