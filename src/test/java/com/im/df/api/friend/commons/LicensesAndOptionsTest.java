/*
 * Checks the licence queries after initialization with a licence library that grants nothing, and
 * checks the command-line option that switches structure export to MOL only.
 */
package com.im.df.api.friend.commons;

import static org.junit.jupiter.api.Assertions.*;

import org.netbeans.api.sendopts.CommandLine;
import org.junit.jupiter.api.Test;

class LicensesAndOptionsTest {

    @Test
    void reportsUnlicensedWithRefusingLicenceLibrary() {
        IJCLicenses.initialize();
        // With nothing licensed, the report is one sentence followed by two line breaks, and every
        // specific licence check below answers false.
        assertEquals("This application is not licensed.\n\n", IJCLicenses.checkLicenses());
        assertFalse(IJCLicenses.hasIJCLicense());
        assertFalse(IJCLicenses.hasVisualizationLicense());
        assertFalse(IJCLicenses.hasPivotingLicense());
        assertFalse(IJCLicenses.hasSharedProjectsLicense());
        assertFalse(IJCLicenses.hasRemoteDBLicense());
        assertFalse(IJCLicenses.hasIJCSupportLicense());
    }

    @Test
    void exportMolFormatOnlyOptionTurnsMolOnlyExportOn() throws Exception {
        assertFalse(StructureExportFormat.isExportMolOnly());
        // Processing an empty argument list leaves the option off; only the flag itself turns it
        // on.
        CommandLine.getDefault().process(new String[0]);
        assertFalse(StructureExportFormat.isExportMolOnly());
        CommandLine.getDefault().process(new String[]{"--exportMolFormatOnly"});
        assertTrue(StructureExportFormat.isExportMolOnly());
    }
}
