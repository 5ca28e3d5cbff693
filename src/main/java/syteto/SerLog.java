/*
 * Writes log lines to logfile.txt in DMXFiles.appdir through one static PrintWriter shared by all
 * instances. open must come before write, because while the writer is null every line is dropped.
 * Lines sent toward DMX are written as given, lines from the other direction are indented by a
 * tab, and each line is flushed at once.
 */
package syteto;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/** Classe para logar conversas de/para DMX em um arquivo de texto
 * 
 */

public class SerLog {
    
    public static PrintWriter writer;
    
    
    /**
     * Only clears the shared writer; unlike close, it does not close an open one.
     */
    public final void dmxlog() {
        
        writer = null;
    }
    
    public final void open() {
        
        try {
            // Opening by file name truncates any existing log, and any IOException leaves writer
            // null, so later writes do nothing.
            writer = new PrintWriter(DMXFiles.appdir + File.separator + "logfile.txt", "UTF-8");
        } catch (IOException ex) {
            
            writer = null;
        } 
    }
    
    public final void close() {
        
        if (writer != null) writer.close();
        
        writer = null;
    }
    
    public final void write(String this_str, boolean dir_to_dmx) {
        
        if (writer != null) {
            
            if (dir_to_dmx) writer.println(this_str);
            else writer.println("\t" + this_str);
            
			writer.flush();
        }
        
    }
    
    
}
