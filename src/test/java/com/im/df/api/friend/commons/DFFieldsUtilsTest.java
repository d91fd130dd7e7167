/*
 * Checks how DFFieldsUtils names grouped fields, formats values by field kind, and resolves fields
 * from references and ids. The three fields differ only in capability: mass carries groups, day is
 * a date field without time, and stamp is a date field with time.
 */
package com.im.df.api.friend.commons;

import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.ijc.commons.datarequest.api.FieldReference;
import com.google.common.base.Optional;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.FieldGroupCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import org.junit.jupiter.api.Test;

class DFFieldsUtilsTest {

    private final DFSchema schema = new DFSchema("s", "S");
    private final DFEntity e = schema.addEntity("e", "E", "e.id");
    /**
     * The groups "A", null and 3 are joined with " > " after the name, with null shown as text,
     * giving "Mass (A > null > 3)".
     */
    private final DFField mass = e.addField("mass", "Mass", (FieldGroupCapability) () -> Arrays.asList("A", null, 3));
    private final DFField day = e.addField("day", "Day", (DFFieldDateCapability) () -> false);
    private final DFField stamp = e.addField("stamp", "Stamp", (DFFieldDateCapability) () -> true);

    @Test
    void namesGroupsAndValueTexts() {
        assertEquals("Mass (A > null > 3)", DFFieldsUtils.getGroupedName(mass, "Mass"));
        assertEquals("Day", DFFieldsUtils.getGroupedName(day, "Day"));
        // A field without the group capability has no groups and keeps its plain name.
        assertEquals(List.of(), DFFieldsUtils.getFieldGroups(day));

        // GregorianCalendar months count from zero, so month 0 is January: 2 January 2020 at
        // 03:04:05 local time.
        Date date = new GregorianCalendar(2020, 0, 2, 3, 4, 5).getTime();
        assertEquals("2020-01-02", DFFieldsUtils.getValueAsText(date, day));
        assertEquals("2020-01-02 03:04:05", DFFieldsUtils.getValueAsText(date, stamp));
        // A null value turns into an empty string for both date and plain fields.
        assertEquals("", DFFieldsUtils.getValueAsText(null, day));
        assertEquals("1.5", DFFieldsUtils.getValueAsText(1.5, mass));
        assertEquals("", DFFieldsUtils.getValueAsText(null, mass));
        // A value that is not a Date makes a date field fail with ClassCastException.
        assertThrows(ClassCastException.class, () -> DFFieldsUtils.getValueAsText("x", day));
    }

    @Test
    void resolvesFieldReferencesAndIds() {
        // The result keeps one entry per reference in the same order; an unknown entity, an
        // unknown field and a null reference each give absent.
        List<Optional<DFField>> found = DFFieldsUtils.getDFFields(Arrays.asList(new FieldReference("e", "day"),
                new FieldReference("zz", "day"), new FieldReference("e", "zz"), null), schema);
        assertEquals(List.of(Optional.of(day), Optional.absent(), Optional.absent(), Optional.absent()), found);

        assertEquals(Optional.of(stamp), DFFieldsUtils.findDFFieldById(e.getFields().getItems(), "stamp"));
        assertEquals(Optional.absent(), DFFieldsUtils.findDFFieldById(e.getFields().getItems(), "zz"));
    }
}
