/*
 * Writes an HTML list of the group addresses that the project's channels, scenes and central
 * functions occupy, then opens it in the browser. make asks for the switch setting when switches
 * are in use, works out the start address, lets the user pick the output file and then calls the
 * section writers in a fixed order through the shared static writer. Each section takes
 * consecutive addresses from current_ga, including those for rows it leaves out, so the order of
 * the calls in make fixes every printed address. encodeHTML escapes project names before they go
 * into the page.
 */
package syteto;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class dmxmakehtml {
    /**
     * One chooser per instance, reused by every call to make.
     */
    public final JFileChooser fc;
    /**
     * Static, so it is shared by all instances; make opens it and every make_* helper prints
     * through it, so the helpers need it to be open.
     */
    public static PrintWriter writer;
    /**
     * Next address to hand out; make sets the start value and each section advances it by one per
     * address it covers.
     */
    public int current_ga;
    
    public dmxmakehtml(){
        this.fc = new JFileChooser();
        this.current_ga=0;
    }
    /**
     * Looks up text under the key with the prefix html_, so tr("intro") reads html_intro.
     */
    private String tr(String in)
    {
        return Dmxtranslator.get("html_"+in);
    }   
    
    /**
     * Must run before any section, because the start address it prints is current_ga as make left
     * it.
     */
    private void make_header()
    {
        writer.println("<!DOCTYPE html>");
        writer.println("<html><head><title>"+encodeHTML(dmxcommpanel.getprname())+"</title>");
        // The stylesheet is linked as an absolute file URL into the application directory, so the
        // page is styled only on a machine where that file exists.
        writer.println("<link rel=\"stylesheet\" href=\"file://"+DMXFiles.appdir+File.separator+"html"+File.separator+"style.css\"/>");
        writer.println("</head><body>");
        // The version is appended to the intro heading only when it is not empty.
        if(SyteTo.gw_version.equals(""))
        {
            writer.println("<h2>"+tr("intro")+"</h2>");
        }
        else
        {
            writer.println("<h2>"+tr("intro")+" "+SyteTo.gw_version+"</h2>");    
        }
        writer.println("<h2>Projekt : "+encodeHTML(dmxcommpanel.getprname())+"</h2>");
        if (SyteTo.use_switch==0)
        {
               writer.println("<h3>"+tr("offset")+SyteTo.IntToGA(SyteTo.ga_offset)+" , "+tr("noswitch")+"</h3>");
        }
        else
        {
               writer.println("<h3>"+tr("offset")+SyteTo.IntToGA(SyteTo.ga_offset)+" , "+tr("assume")+" S1-> "+SyteTo.switches[0]+" S2-> "+SyteTo.switches[1]+"</h3>");
        }
        writer.println("<h3>"+tr("startad")+" "+SyteTo.IntToGA(current_ga)+"</h3>");
    }
    private void make_footer()
    {
           writer.println("<h3><a class=\"SCLINK\" href=\""+Dmxtranslator.get("website")+"\">"+tr("footer")+"</a></h3>");      	      
           writer.println("</body></html>");
    }  
    
    /**
     * Writes the value table, one address per channel, with type 5.001, a group column and an S
     * column.
     */
    private void make_val_io()
    {
        String nm,grps;
        int last_i=0;
        writer.println("<h3>"+tr("channelpc")+"</h3><table>");
        writer.println("<thead><tr><th>"+tr("channel")+"</th><th>"+tr("name")+"</th><th>"+tr("ga")+"</th><th>"+tr("gatype")+"</th><th>"+"</th><th>"+"S"+"</th></tr></thead><tbody>");
        for(int i=0;i< SyteTo.chcount;i++)
        {
            nm=dmxchannelpane.dmxchgetname(i);
            grps="";
            int grp=dmxchannelpane.dmxchgetgrp(i);
            if (grp>0)
            {
                grps=grps+SyteTo.grouptable.get(grp)+" : "+dmxchannelpane.color_choices[dmxchannelpane.dmxchgetcolor(i)];
            }
            // Before the last channel, a "....." row marks that channels were left out just before
            // it. Example: with chcount 10 and i 1 to 8 all skipped, last_i stays 0, and at i 9 0
            // differs from 8, so the marker appears. If i 8 was printed, last_i is 8 and no marker
            // appears.
            if(i==SyteTo.chcount-1 && last_i!=SyteTo.chcount-2)
            {
                writer.println("<tr><th>.....</th><th></th><th></th><th></th><th></th><th></th></tr>");
            }
            // The first and last channels are always listed, so the table shows the whole address
            // range.
            if(i!=0 && i!=SyteTo.chcount-1)
            {
                // A channel counts as unused when its name is still its number as text (for
                // example "5" at i 4), it has no group and no scene uses it.
                if((nm.equals(""+(i+1))) && grps.equals("") && SyteTo.scenetable.is_channel_active(i)==false)
                {
                    // The address is still used up, so later channels keep the same address
                    // whether or not earlier rows are shown.
                    current_ga++;
                    continue;
                }
            }
            String s;
                     // A channel with the default name gets an empty name cell.
                     if (nm.equals(""+(i+1))) s="<tr><th>"+(i+1)+"</th><th></th><th>"+SyteTo.IntToGA(current_ga)+"</th><th>5.001</th>";
                else s="<tr><th>"+(i+1)+"</th><th>"+encodeHTML(dmxchannelpane.dmxchgetname(i))+"</th><th>"+SyteTo.IntToGA(current_ga)+"</th><th>5.001</th>"; 
            // The group cell shows the group name and its colour name, and is filled only when the
            // group number is above 0.
            if (grps.equals("")==false) s=s+"<th>"+encodeHTML(grps)+"</th>";
                                   else s=s+"<th></th>";
            // The S column gets an X for channels whose sending flag is set.
            if (dmxchannelpane.dmxchgetsending(i)) s=s+"<th>X</th>";
                                             else s=s+"<th></th>";
                                             
            s=s+"</tr>";
            
            writer.println(s);
            last_i=i;
            current_ga++;
        }
        writer.println("</tbody></table>");
    }
    
    /**
     * Same skipping, marker and address rules as the value table, but with type 1.001 and no S
     * column; its addresses follow directly after the value table's.
     */
    private void make_bit_io()
    {
        String nm,grps;
        int last_i=0;
        writer.println("<h3>"+tr("channelonoff")+"</h3><table>");
        writer.println("<thead><tr><th>"+tr("channel")+"</th><th>"+tr("name")+"</th><th>"+tr("ga")+"</th><th>"+tr("gatype")+"</th><th></th></tr></thead><tbody>");
        for(int i=0;i< SyteTo.chcount;i++)
        {
            nm=dmxchannelpane.dmxchgetname(i);
            grps="";
            int grp=dmxchannelpane.dmxchgetgrp(i);
            if (grp>0)
            {
                grps=grps+SyteTo.grouptable.get(grp)+" : "+dmxchannelpane.color_choices[dmxchannelpane.dmxchgetcolor(i)];
            }
            if(i==SyteTo.chcount-1 && last_i!=SyteTo.chcount-2)
            {
                writer.println("<tr><th>.....</th><th></th><th></th><th></th><th></th></tr>");
            }
            if(i!=0 && i!=SyteTo.chcount-1)
            {
                if((nm.equals(""+(i+1))) && grps.equals("") && SyteTo.scenetable.is_channel_active(i)==false)
                {
                    current_ga++;
                    continue;
                }
            }
            String s;
                     if (nm.equals(""+(i+1))) s="<tr><th>"+(i+1)+"</th><th></th><th>"+SyteTo.IntToGA(current_ga)+"</th><th>1.001</th>";
                else s="<tr><th>"+(i+1)+"</th><th>"+encodeHTML(dmxchannelpane.dmxchgetname(i))+"</th><th>"+SyteTo.IntToGA(current_ga)+"</th><th>1.001</th>"; 
            if (grps.equals("")==false) s=s+"<th>"+encodeHTML(grps)+"</th>";
                                   else s=s+"<th></th>";

            s=s+"</tr>";
            
            writer.println(s);
            last_i=i;
            current_ga++;
        }
        writer.println("</tbody></table>");
    }    
    
    /**
     * Same rules again with type 3.007, taking the next block of chcount addresses after the
     * switch table.
     */
    private void make_dimmer_io()
    {
        String nm,grps;
        int last_i=0;
        writer.println("<h3>"+tr("channeldimm")+"</h3><table>");
        writer.println("<thead><tr><th>"+tr("channel")+"</th><th>"+tr("name")+"</th><th>"+tr("ga")+"</th><th>"+tr("gatype")+"</th><th></th></tr></thead><tbody>");
        for(int i=0;i< SyteTo.chcount;i++)
        {
            nm=dmxchannelpane.dmxchgetname(i);
            grps="";
            int grp=dmxchannelpane.dmxchgetgrp(i);
            if (grp>0)
            {
                grps=grps+SyteTo.grouptable.get(grp)+" : "+dmxchannelpane.color_choices[dmxchannelpane.dmxchgetcolor(i)];
            }
            if(i==SyteTo.chcount-1 && last_i!=SyteTo.chcount-2)
            {
                writer.println("<tr><th>.....</th><th></th><th></th><th></th><th></th></tr>");
            }
            if(i!=0 && i!=SyteTo.chcount-1)
            {
                if((nm.equals(""+(i+1))) && grps.equals("") && SyteTo.scenetable.is_channel_active(i)==false)
                {
                    current_ga++;
                    continue;
                }
            }
            String s;
                     if (nm.equals(""+(i+1))) s="<tr><th>"+(i+1)+"</th><th></th><th>"+SyteTo.IntToGA(current_ga)+"</th><th>3.007</th>";
                else s="<tr><th>"+(i+1)+"</th><th>"+encodeHTML(dmxchannelpane.dmxchgetname(i))+"</th><th>"+SyteTo.IntToGA(current_ga)+"</th><th>3.007</th>"; 
            if (grps.equals("")==false) s=s+"<th>"+encodeHTML(grps)+"</th>";
                                   else s=s+"<th></th>";

            s=s+"</tr>";
            
            writer.println(s);
            last_i=i;
            current_ga++;
        }
        writer.println("</tbody></table>");
    }    

    /**
     * Returns before using any address when scene recall is off or there are no scenes, so the
     * following sections move down by the scene count.
     */
    private void make_recall_scenes()
    {
        int last_i=0;
        if (SyteTo.group_recall==0) return;
        if (SyteTo.scenetable.getSize()==0) return;
        
        writer.println("<h3>"+tr("recall_sc")+"</h3><table>");
        writer.println("<thead><tr><th>"+tr("scene")+"</th><th>"+tr("ga")+"</th><th>"+tr("gatype")+"</th></tr></thead><tbody>");
        for(int i=0;i< SyteTo.scenetable.getSize();i++)
        {
            // Same "....." rule as the channel tables, measured against the scene count.
            if(i==SyteTo.scenetable.getSize()-1 && last_i!=SyteTo.scenetable.getSize()-2)
            {
                writer.println("<tr><th>.....</th><th></th><th></th></tr>");
            }
            
            // Scene names are read by index as text; an unnamed scene's name is its number i+1.
            String sc=SyteTo.scenetable.get(""+i);
            String s2=""+(i+1);
            // A scene row is shown when the scene is the first or the last, has been renamed, or
            // is active; every other scene still uses up its address below.
            if(i==0 || i==SyteTo.scenetable.getSize()-1 || (sc.equals(s2)==false) || (SyteTo.scenetable.is_scene_active(i)==true))
            {
                // A default name is shown as the translated word for scene plus its number.
                if (sc.equals(s2)) sc=tr("scene")+" "+s2;
                writer.println("<tr><th>"+tr("recall")+" "+encodeHTML(sc)+"</th><th>"+SyteTo.IntToGA(current_ga)+"</th><th>1.001</th></tr>");
                last_i=i;
            }
            current_ga++;
        }
        writer.println("</tbody></table>");        
    }
    /**
     * Same selection rules as the recall table, using type 3.007, and it is written only when dimm
     * groups are enabled.
     */
    private void make_dimm_scenes()
    {
        int last_i=0;
        if (SyteTo.group_dimm==0) return;
        if (SyteTo.scenetable.getSize()==0) return;

        writer.println("<h3>"+tr("dimm_grp")+"</h3><table>");
        writer.println("<thead><tr><th>"+tr("grp")+"</th><th>"+tr("ga")+"</th><th>"+tr("gatype")+"</th></tr></thead><tbody>");
        for(int i=0;i< SyteTo.scenetable.getSize();i++)
        {
            if(i==SyteTo.scenetable.getSize()-1 && last_i!=SyteTo.scenetable.getSize()-2)
            {
                writer.println("<tr><th>.....</th><th></th><th></th></tr>");
            }
            
            String sc=SyteTo.scenetable.get(""+i);
            String s2=""+(i+1);
            if(i==0 || i==SyteTo.scenetable.getSize()-1 || (sc.equals(s2)==false) || (SyteTo.scenetable.is_scene_active(i)==true))
            {
                if (sc.equals(s2)) sc=tr("scene")+" "+s2;
                writer.println("<tr><th>"+tr("dimm")+" "+encodeHTML(sc)+"</th><th>"+SyteTo.IntToGA(current_ga)+"</th><th>3.007</th></tr>");
                last_i=i;
            }
            current_ga++;
        }
        writer.println("</tbody></table>");        
    }        
    /**
     * Same selection rules with type 5.001, written only when set groups are enabled.
     */
    private void make_set_scenes()
    {
        int last_i=0;
        if (SyteTo.group_set==0) return;
        if (SyteTo.scenetable.getSize()==0) return;

        writer.println("<h3>"+tr("set_grp")+"</h3><table>");
        writer.println("<thead><tr><th>"+tr("grp")+"</th><th>"+tr("ga")+"</th><th>"+tr("gatype")+"</th></tr></thead><tbody>");
        for(int i=0;i< SyteTo.scenetable.getSize();i++)
        {
            if(i==SyteTo.scenetable.getSize()-1 && last_i!=SyteTo.scenetable.getSize()-2)
            {
                writer.println("<tr><th>.....</th><th></th><th></th></tr>");
            }
            
            String sc=SyteTo.scenetable.get(""+i);
            String s2=""+(i+1);
            if(i==0 || i==SyteTo.scenetable.getSize()-1 || (sc.equals(s2)==false) || (SyteTo.scenetable.is_scene_active(i)==true))
            {
                if (sc.equals(s2)) sc=tr("scene")+" "+s2;
                writer.println("<tr><th>"+tr("set")+" "+encodeHTML(sc)+"</th><th>"+SyteTo.IntToGA(current_ga)+"</th><th>5.001</th></tr>");
                last_i=i;
            }
            current_ga++;
        }
        writer.println("</tbody></table>");        
    }     
    
    /**
     * Lists three central functions; each post-increment takes one address in the order shown, so
     * they use the last three addresses of the list.
     */
    private void make_centrals()
    {

        writer.println("<h3>"+tr("central")+"</h3><table>");
        writer.println("<thead><tr><th>"+tr("function")+"</th><th>"+tr("ga")+"</th><th>"+tr("gatype")+"</th><th>"+tr("desc")+"</th></tr></thead><tbody>");

        writer.println("<tr><th>"+tr("set_all")+"</th><th>"+SyteTo.IntToGA(current_ga++)+"</th><th>1.001</th><th>"+tr("set_all_desc")+"</th></tr>");

        writer.println("<tr><th>"+tr("set_rec_sc")+"</th><th>"+SyteTo.IntToGA(current_ga++)+"</th><th>18.001</th><th>"+tr("set_rec_sc_desc")+"</th></tr>");

        writer.println("<tr><th>"+tr("stst_seq")+"</th><th>"+SyteTo.IntToGA(current_ga++)+"</th><th>5.010</th><th>"+tr("stst_seq_desc")+"</th></tr>");
        
        writer.println("</tbody></table>");
    }
    
    /**
     * Runs the whole export. It leaves with a message, and writes nothing, on a bad switch value
     * or a zero start address, and leaves silently if the file dialog or the overwrite question is
     * not approved.
     */
    public void make()
    {
    //- start GA -------------------------------------------------------------
        if(SyteTo.use_switch>0)
        {
            // The default input shows the current switches as "a:b".
            String s = JOptionPane.showInputDialog(SyteTo.window, Dmxtranslator.get("EnterSwitchSetting"),""+SyteTo.switches[0]+":"+SyteTo.switches[1]);
            String [] part={"",""};
            try{
                   // Cancelling gives null and split throws; a missing part or a part that is not
                   // a number also throws. The catch sets both switches to -1, and that value
                   // stays in SyteTo.switches.
                   part = s.split(":");  
                   SyteTo.switches[0]=Integer.parseInt(part[0]);
                   SyteTo.switches[1]=Integer.parseInt(part[1]);
            }
            catch(Exception ex){
                   SyteTo.switches[0]=SyteTo.switches[1]=-1;
            }
            // Each switch must be in 0 to 15; larger values are marked as -1 so the check below
            // rejects them.
            if(SyteTo.switches[0]>15) SyteTo.switches[0]=-1;
            if(SyteTo.switches[1]>15) SyteTo.switches[1]=-1;

            if( (part.length<2) || (SyteTo.switches[0]<0) || (SyteTo.switches[1]<0))
            {
                JOptionPane.showMessageDialog(SyteTo.window, Dmxtranslator.get("BadSwitchValue"));
                return;
            }
            else
            {
                // The first switch sets bits from 11 upward and the second from 8 upward. Example:
                // switches 2:3 give 4096 + 768 = 4864 before the offset.
                current_ga=(SyteTo.switches[0]<<11)+(SyteTo.switches[1]<<8);
            }
        }
        else
        {
            current_ga=0;
        }
        // The offset is added in both branches; without switches the start is the offset alone.
        current_ga+=SyteTo.ga_offset;
        // A start of zero is rejected, which without switches means an offset of 0.
        if(current_ga==0)
        {
            JOptionPane.showMessageDialog(SyteTo.window, Dmxtranslator.get("BadStartAddress"));
            return;
        }
        
//- open export filename
        File file = new File(DMXFiles.exportsdir+File.separator+dmxcommpanel.getprname()+"_ga_list.html");
        // Proposes the project name plus _ga_list.html in the exports directory.
        fc.setSelectedFile(file);
        int ret = fc.showSaveDialog(SyteTo.window);
        if (ret==JFileChooser.APPROVE_OPTION)
        {
          if (fc.getSelectedFile().exists()==true)
          {
          	int n= JOptionPane.showConfirmDialog(SyteTo.window,Dmxtranslator.get("save_anyway") ,Dmxtranslator.get("file_exists"), JOptionPane.YES_NO_OPTION);
          	// Any answer other than Yes stops without writing.
          	if (n!=JOptionPane.YES_OPTION) return;
          }
          try{
		// PrintWriter on a path creates or truncates the file and throws FileNotFoundException, an
		// IOException, if it cannot.
		writer = new PrintWriter(fc.getSelectedFile().getAbsolutePath());
                
                // This order decides the addresses: header first so it shows the start, then
                // channel tables, scene tables and the central functions.
                make_header();
                make_val_io();
                make_bit_io();
                make_dimmer_io();
                make_recall_scenes();
                make_dimm_scenes();
                make_set_scenes();
                make_centrals();
                
                make_footer();
                
                // Closing flushes the buffered HTML into the file.
                writer.close();

              }
          catch(IOException ex){
                // On failure the method returns, so no browser is started.
                ex.printStackTrace(System.out);
                JOptionPane.showMessageDialog(SyteTo.window, ex.toString());
                return;	
          }
          
//- open browser
        final String url = "file://"+fc.getSelectedFile().getAbsolutePath();
        try {
             // The Windows rundll32 FileProtocolHandler opens the file URL with the default
             // handler. Where it cannot be started, start throws an IOException and the warning
             // below is shown.
             new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
            } 
        catch (IOException ex) {
             ex.printStackTrace(System.out);
             JOptionPane.showMessageDialog(SyteTo.window,"\n\n The system failed to invoke your default web browser while attempting to access: \n\n "+url+"\n\n", "Browser Error",JOptionPane.WARNING_MESSAGE);
             }       	  
        }
    }  
    /**
     * Escapes characters above 127 and the characters " & < > as numeric character references, for
     * example 'ü' becomes "&#252;". All other characters are copied unchanged.
     */
    public static String encodeHTML(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 127 || c == '"' || c == '&' || c == '<' || c == '>') {
                out.append("&#").append((int) c).append(";");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
