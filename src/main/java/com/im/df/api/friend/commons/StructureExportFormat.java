/*
 * Exposes a process-wide flag that becomes true when the exportMolFormatOnly command-line option
 * is given. A nested OptionProcessor, registered through ServiceProvider, declares the option and
 * sets the flag when the option is processed. Nothing here resets the flag, so once set it stays
 * true for the rest of the run.
 */
package com.im.df.api.friend.commons;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;
import org.openide.util.lookup.ServiceProvider;

public final class StructureExportFormat {
    
    /**
     * Volatile so that threads reading the flag see the value written by the option processor.
     */
    private static volatile boolean exportMolOnly = false; 
    
    // constructor
    private StructureExportFormat(){
        
    }
    
    // getters/setters
    
    /**
     * Set by the <code>--exportMolFormatOnly</code> option.
     *
     * @return true if the option was given.
     */
    
    public static boolean isExportMolOnly() {
        return exportMolOnly;
    }
    
    @ServiceProvider(service = OptionProcessor.class)
    public static final class ExportFormatOptionProcessor extends OptionProcessor {
        
        private static final String EXPORT_MOL_FORMAT_ONLY = "exportMolFormatOnly";
        private Option exportMolFormatOnlyOption;

        @Override
        protected Set<Option> getOptions() {
            // Built on the first call and then reused, so every call returns the same Option
            // instance.
            if (exportMolFormatOnlyOption == null) {
                Option o = Option.withoutArgument('\uffff', EXPORT_MOL_FORMAT_ONLY);
                // The short description is loaded from the named resource bundle under the given
                // key.
                exportMolFormatOnlyOption = Option.shortDescription(o, "com.im.df.api.friend.commons.Bundle", "ExportFormatOptionProcessor.exportMolFormatOnlyOption");
            }
            return Collections.singleton(exportMolFormatOnlyOption);
        }

        @Override
        protected void process(Env env, Map<Option, String[]> maps) throws CommandException {
            // The argument map is ignored. Being called at all means the option was present, since
            // it takes no argument.
            StructureExportFormat.exportMolOnly = true;
        }
    }
}
