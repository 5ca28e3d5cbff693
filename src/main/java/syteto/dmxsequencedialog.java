/*
 * Keeps a list of light sequences, each a list of steps, and lets the user edit the selected one
 * in a table, send it to and read it from the device through SyteTo.dmxsend, and save all of them
 * in a project XML file. The combo box gives the sequence index that the table model, the button
 * handlers and writeseq all use to reach sequences, so every view works on the same list.
 * readxmltable fills the list from a file and pads it to at least 16 sequences, new_project makes
 * exactly 16 empty ones, putseq appends steps decoded from device codes, and writedata turns the
 * list back into SAX events. A step's action is 0, 1 or 2, an index into actions, and only action
 * 1 carries a scene name and times.
 */
package syteto;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class dmxsequencedialog  extends JDialog implements ActionListener
{
    private JButton exitb;
    public  JTable  table;
    private JComboBox cbox;
    private MyTableModel tbm;
    private JButton writeb,readb,playb,stopb;
    /**
     * Display names of the step actions; a step's action field is an index into this array, and
     * setValueAt maps an edited name back to that index by matching against it.
     */
    private String actions[]={Dmxtranslator.get("seq_halt"),Dmxtranslator.get("seq_scene"),Dmxtranslator.get("seq_loop")};
    /**
     * The outer index is the sequence number shown in the combo box and sent in device commands;
     * each inner list holds that sequence's steps in play order.
     */
    private ArrayList< ArrayList<seqitem> > sequences;
    
    /**
     * One step; only a scene step (action 1) shows or accepts a scene name and times in the table.
     */
    private class seqitem {
        int action=0;
        String scname = null;
        int atttime=0;
        int holdtime=0;
        public seqitem(int ac,String nm,int att,int hold){
            action=ac;
            scname=nm;
            atttime=att;
            holdtime=hold;
        }
    }
    public dmxsequencedialog(Frame parent){
        // Non-modal, so the main window stays usable while the table is open.
        super(parent,Dmxtranslator.get("sequence_table"),false);
        
        sequences= new ArrayList< ArrayList<seqitem> >(); 
        
        setLayout(new BorderLayout());
        JPanel swpane=new JPanel();
        add(swpane,BorderLayout.SOUTH);
        exitb= new JButton(Dmxtranslator.get("close"));
        exitb.addActionListener(this);
        exitb.setActionCommand("close");
        swpane.add(exitb); 
       
        tbm = new MyTableModel();
        table = new JTable(tbm);
        // An edit in progress is stopped and stored when focus leaves the table, so clicking a
        // button such as write sees the edited value.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE );
      
        JScrollPane scrollPane = new JScrollPane(table);
        add(scrollPane, BorderLayout.CENTER);
        swpane=new JPanel(new GridLayout(1, 0));
        
        // The combo lists one entry per element of sequences; selecting one fires the redraw
        // command handled in actionPerformed.
        cbox = new JComboBox(new seq_combomodel());
        cbox.setActionCommand("redraw");
        cbox.addActionListener(this);
        swpane.add(cbox);

        writeb= new JButton(Dmxtranslator.get("seq_writesngl"));
        writeb.setActionCommand("seq_write");
        writeb.addActionListener(this);
        swpane.add(writeb);
        readb= new JButton(Dmxtranslator.get("seq_readsngl"));
        readb.setActionCommand("seq_read");
        readb.addActionListener(this);
        swpane.add(readb);
        
        playb= new JButton(Dmxtranslator.get("seq_play"));
        playb.setActionCommand("seq_play");
        playb.addActionListener(this);
        playb.setIcon(SyteTo.ImageIcon("play24.png"));
        swpane.add(playb);
        stopb= new JButton(Dmxtranslator.get("seq_stop"));
        stopb.setActionCommand("seq_stop");
        stopb.setIcon(SyteTo.ImageIcon("stop24.png"));
        stopb.addActionListener(this);
        swpane.add(stopb);

        
        add(swpane,BorderLayout.NORTH);
        setSize(600, 300);
        setLocationRelativeTo(SyteTo.window);
        
        //Set up the editors for the scene, action and time columns.
        TableColumn col = table.getColumnModel().getColumn(2);
        // The scene column picks from the scene names in SyteTo.scenetable, and the chosen name
        // string is what setValueAt stores.
        JComboBox comboBox = new JComboBox(SyteTo.scenetable);
        col.setCellEditor(new DefaultCellEditor(comboBox));

        col = table.getColumnModel().getColumn(1);
        comboBox = new JComboBox(actions);
        col.setCellEditor(new DefaultCellEditor(comboBox));
        
        // The attack and hold columns are edited with a spinner limited to 0 to 3600.
        col = table.getColumnModel().getColumn(3);
        col.setCellEditor (new SpinnerEditor());
        col = table.getColumnModel().getColumn(4);
        col.setCellEditor (new SpinnerEditor());
        
        table.setRowHeight(20);
                
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        // Device buttons start disabled until setconnected(true) is called.
        setconnected(false);
    }
    public void actionPerformed(ActionEvent e) {
        String cmd=e.getActionCommand();
        if (cmd.equals("close")){
            // Closing also stops any running sequence, using the same 0 start_seq command as the
            // stop button.
            SyteTo.dmxsend("0 start_seq\n");
            setVisible(false); 
        } else if (cmd.equals("seq_read")){
            // read sequence from device
            int n=cbox.getSelectedIndex();
            // Read and write send the 0-based combo index as the sequence number.
            SyteTo.dmxsend(""+n+" seq?\n");
       
        } else if (cmd.equals("seq_play")){
            // play the selected sequence
            int n=cbox.getSelectedIndex()+1;
            // Play shifts the index by one because 0 start_seq is the stop command used by close
            // and seq_stop; the entry Sequence:1 is sent as 1.
            SyteTo.dmxsend(""+n+" start_seq\n");

        } else if (cmd.equals("seq_stop")){
            // stop all running sequences
            SyteTo.dmxsend("0 start_seq\n");
            
        } else if (cmd.equals("seq_write")){
            // write selected sequence to device
            int seqnr=cbox.getSelectedIndex();
            writeseq(seqnr);
        
        } else if (cmd.equals("redraw")){
            int seqnr=cbox.getSelectedIndex();

            // An empty sequence gets a single halt step through putseq with code 0xFF, so the
            // table always has a row to edit and a first row to take column classes from.
            if (sequences.get(seqnr).size()==0)
                putseq(seqnr,255,0);
               
            tbm.fireTableDataChanged();
        }
    }
    /**
     * Reads and writes the selected sequence's steps in place and holds no rows of its own, so
     * fireTableDataChanged is needed whenever the list changes.
     */
    class MyTableModel extends AbstractTableModel {
        public int getColumnCount() {
            return 5;
        }
        public int getRowCount() {
            int seqnr=cbox.getSelectedIndex();
            // -1 means no sequence is selected yet, which shows an empty table.
            if (seqnr < 0) return 0;
            return sequences.get(seqnr).size();
        }
        public String getColumnName(int col) {
            String columnNames[]= {
                Dmxtranslator.get("Seqstep"),
	        Dmxtranslator.get("Seqaction"),
	        Dmxtranslator.get("SeqName"),
	        Dmxtranslator.get("Seqattack"),
	        Dmxtranslator.get("Seqhold")
            };
            return columnNames[col];
        }
        public Object getValueAt(int row, int col) {
            int seqnr=cbox.getSelectedIndex();
            if (col == 0){
                // Step numbers are shown from 1.
                return ""+ (row+1);
            } else if (col == 1){
                return actions[sequences.get(seqnr).get(row).action];
            } else {
                // Halt and loop steps show empty cells for scene and times.
                if (sequences.get(seqnr).get(row).action != 1){
                    return "";
                } else if (col == 2){
                    return sequences.get(seqnr).get(row).scname;
                } else if (col == 3){
                    return sequences.get(seqnr).get(row).atttime;
                } else if (col == 4){
                    return sequences.get(seqnr).get(row).holdtime;
                } else {
                    return SyteTo.scenetable.getElementAt(row);
                }
            }
        }
        public Class getColumnClass(int c) {
            // The class comes from row 0, so a scene step in the first row gives Integer for the
            // time columns and any other first step gives String.
            return getValueAt(0, c).getClass();
        }
        public boolean isCellEditable(int row, int col) {
            // Step numbers are read-only, and rows from 128 on cannot be edited.
            return (col >0 && row < 128);
        }
        public void setValueAt(Object value, int row, int col) {
            int seqnr=cbox.getSelectedIndex();
            
            if (col == 0){
                // nothing
            } else if (col == 1){
                String val=(String)value;
                for (int i=0;i<actions.length;i++){
                    if(val.equals(actions[i])){
                        sequences.get(seqnr).get(row).action=i;
                        // Turning the last row into a scene step appends a halt step named none,
                        // so the sequence keeps a closing step and gains a fresh row; for example
                        // [halt] edited to scene becomes [scene, halt].
                        if (i==1 && row == getRowCount()-1) {
                            sequences.get(seqnr).add(new seqitem(0,"none",0,0));
                            fireTableDataChanged();
                        }
                        return;
                    }
                }
                
               
            } else {
                // Scene and time edits on a halt or loop step are dropped.
                if (sequences.get(seqnr).get(row).action != 1){
                    return;
                } else if (col == 2){
                    sequences.get(seqnr).get(row).scname=(String)value;
                } else if (col == 3){
                    // The spinner editor returns an Integer, which this cast relies on.
                    sequences.get(seqnr).get(row).atttime=(Integer)value;
                } else if (col == 4){
                    sequences.get(seqnr).get(row).holdtime=(Integer)value;
                }
            }
        }
    }
    /**
     * Reads its size live from sequences and labels entries Sequence:1, Sequence:2 and so on; it
     * keeps no listeners, so it sends no change events when sequences grows or shrinks.
     */
    private class seq_combomodel implements ComboBoxModel {
        Object selectedItem=null;
        public  Object getSelectedItem(){return selectedItem;}
        public  void   setSelectedItem(Object anItem){selectedItem=anItem;}
        public  int    getSize(){return sequences.size();}
        public  void   addListDataListener(ListDataListener l){}
        public  void	removeListDataListener(ListDataListener l){}
        public  Object getElementAt(int index){return "Sequence:"+(index+1);}
    }
    
    class SpinnerEditor extends AbstractCellEditor implements TableCellEditor {
        final JSpinner spinner = new JSpinner();
     
        // Initializes the spinner.
        public SpinnerEditor() {
            spinner.setModel(new SpinnerNumberModel(0, 0, 3600, 1));
        }
     
        public Component getTableCellEditorComponent(JTable table,Object value,boolean isSelected,int row,int column){
            // Cells of non-scene steps hold an empty string, which is not a number, so the spinner
            // keeps its previous value.
            if (value.equals(""))
                return spinner;
            spinner.setValue(value);
            return spinner;
        }
     
        public boolean isCellEditable(EventObject evt) {
            // Mouse editing starts only on a double click; keyboard and other events start it at
            // once.
            if (evt instanceof MouseEvent) {return (((MouseEvent)evt).getClickCount() >= 2);}
            return true;
        }
        public Object getCellEditorValue() {return spinner.getValue();}
     }
    
    public void readxmltable(String f){
        FileInputStream  instream = null;    
        InputSource       is  = null;        
        try {         
            // First clear the old table
            for (int i=0; i<sequences.size(); i++){
                sequences.get(i).clear();
            }
            sequences.clear();
           
            SAXParserFactory spf = SAXParserFactory.newInstance();  
            spf.setNamespaceAware(true);
            // Do not resolve external entities or DTDs
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // If the parser does not recognise one of these features, setFeature throws, and the
            // catch below leaves sequences empty.
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
             
            // Create an XMLReader.  
            SAXParser saxParser = spf.newSAXParser(); 
            XMLReader xmlReader = saxParser.getXMLReader(); 

            // Define the ContentHandler  
            ContentHandler handler = new MyContentHandler();  
            // The handler appends to sequences while parsing runs, so the list is filled in file
            // order.
            xmlReader.setContentHandler(handler);  
            
            instream  = new FileInputStream(f); 
            is  =  new InputSource(instream);
            xmlReader.parse(is);
            // Files with fewer than 16 sequences are padded with empty ones so the combo offers at
            // least 16; any beyond 16 are kept.
            while (sequences.size()<16) {
                sequences.add(new ArrayList<seqitem>());
            }
            SyteTo.Menubar.seqSetEnabled(true);
        } catch (IOException  | SAXException | ParserConfigurationException e) {
          e.printStackTrace(System.out);
        } 
     }     
    /**
     * Builds sequences directly: each Sequence element appends a new list, and each Item inside
     * one becomes a step.
     */
    class MyContentHandler extends XMLFilterImpl{

        int seqid;
        String token="";
        /**
         * action, atttime and holdtime are not reset between Items, so an Item lacking one of
         * these attributes reuses the value from the previous Item.
         */
        int action;
        int atttime=0;
        int holdtime=0;
        /**
         * Non-null only between a Sequence start and end, so Items outside a Sequence are ignored.
         */
        ArrayList<seqitem> newseq=null;
        /** The text of the Item, which the parser may hand over in several pieces. */
        StringBuilder text = new StringBuilder();

        @Override
        public void characters(char ch[], int start, int length) {
            text.append(ch, start, length);
        }
         
        @Override
        public void startElement(String namespaceURI, final String localName, String qName,Attributes attributes) {
            token="";
            // Text is reset at every start tag, so only the text after the last start tag within
            // an Item is kept.
            text.setLength(0);
            if(localName.equals("Sequence")){
                newseq = new ArrayList<seqitem>();
                sequences.add(newseq);
                token="";
                
            } else if(localName.equals("Item")) {
                // Read the timing and action attributes
                int attrsLength = attributes.getLength();
                for(int i = 0;i < attrsLength;i++) {
                    if (attributes.getLocalName(i).equals("att")) {
                        atttime=Integer.parseInt(attributes.getValue(i));
                    } else if (attributes.getLocalName(i).equals("hold")) {
                        holdtime=Integer.parseInt(attributes.getValue(i));
                    } else if (attributes.getLocalName(i).equals("action")) {
                        action=Integer.parseInt(attributes.getValue(i));
                    }
                }  
                // Marks that the last start tag was an Item, which endElement checks before adding
                // a step.
                token=localName;
            } 
        }
        @Override
        public void endElement(String namespaceURI, String  localName, String qName) {
            //If there are any newlines at the start or end, remove them
            String gotString = text.toString();
            // Items whose trimmed text is empty are dropped, and the trimmed text becomes the
            // scene name; for example an Item with action 1, att 2 and text Red between newlines
            // adds a scene step named Red with attack 2.
            if (localName.equals("Item") && token.equals("Item") && !gotString.trim().equals("") && newseq!=null){
                newseq.add(new seqitem(action , gotString.trim(),atttime,holdtime));
            }
            if(localName.equals("Sequence")){
                newseq=null;
            }
        }
    }
    /**
     * Writes only Sequence elements with one Item per step, in the form MyContentHandler reads
     * back; it starts and ends no document itself.
     */
    public void writedata(TransformerHandler hd) {
        try {
            AttributesImpl atts = new AttributesImpl();
            for (int cnt=0; cnt < sequences.size(); cnt++) {
                hd.startElement("","","Sequence",null);
                ArrayList<seqitem> seqi=sequences.get(cnt);
                
                for (int j=0; j<seqi.size(); j++){
                    atts.clear();
                    atts.addAttribute("", "", "action", "CDATA", ""+seqi.get(j).action);
                    atts.addAttribute("", "", "att", "CDATA", ""+seqi.get(j).atttime);
                    atts.addAttribute("", "", "hold", "CDATA", ""+seqi.get(j).holdtime);
                    hd.startElement("","","Item",atts);
                    String xname=seqi.get(j).scname;
                    // Empty names are written as none because the reader drops Items with blank
                    // text, which would lose the step.
                    if (xname.equals("")) xname="none";
                    hd.characters(xname.toCharArray(),0,xname.length());
                    hd.endElement("","","Item");
                    // Writing stops after the first halt or loop step, so any steps after it are
                    // not saved; [scene A, loop, scene B] is written as two Items.
                    if (seqi.get(j).action != 1) break;
                }
                hd.endElement("","","Sequence");
            }
        } catch (SAXException e){
            e.printStackTrace();
        }
   }
    public void clearsequence(int nr){
        sequences.get(nr).clear();
    }
    /**
     * Decodes one device step code: below 64 a scene whose name is looked up in SyteTo.scenetable,
     * 0xFE a hold time for the previous step, 0xFF a halt, 64 to 191 a loop, while 192 to 253 add
     * nothing.
     */
    public void putseq(int seqnr,int action,int time){
        if (action < 64){
            String scene=SyteTo.scenetable.get(""+action);
            sequences.get(seqnr).add(new seqitem(1,scene,time,0));
        } else if (action == 0xFE){
            // Needs at least one step already in the sequence, since it changes the last one.
            seqitem s=sequences.get(seqnr).get(sequences.get(seqnr).size()-1);
            s.holdtime=time;
        } else if (action == 0xFF){
            sequences.get(seqnr).add(new seqitem(0,"",0,0));
        } else if (action < 192 ){
            sequences.get(seqnr).add(new seqitem(2,"",0,0));
        }
    }
    public int seqsize(){
        return sequences.size();
    }
    /**
     * Sends each step as time, action, sequence, step and seq!, then saveseq; cnt counts device
     * steps, which differ from table rows because hold times add steps and unknown scenes are
     * skipped.
     */
    public void writeseq(int seqnr){
        int cnt=0;
        ArrayList<seqitem> sequence = sequences.get(seqnr);
        
        for (int i=0;i<sequence.size();i++){
            // Times are multiplied by 10 before sending, so an attack of 2 goes out as 20.
            int time=sequence.get(i).atttime*10;
            int action=sequence.get(i).action;
            if (action == 0){
                action=255;
            } else if (action == 1){
                action=SyteTo.scenetable.getindexbyname(sequence.get(i).scname);
                // A scene name missing from the scene table gives a negative index, and the step
                // is skipped without using a step number.
                if (action < 0) continue;
            } else if (action == 2){
                // A loop is sent as 191 minus its step number, so a loop at step 3 goes out as
                // 188.
                action=(191-cnt);
            }
            String s=""+time+" "+action+" "+seqnr+" "+cnt+" seq!\n";
            cnt++;
            SyteTo.dmxsend(s);
            time=sequence.get(i).holdtime*10;
            // A non-zero hold becomes its own step with action 254; for example sequence 0 =
            // [scene index 5, attack 2, hold 3; halt] sends 20 5 0 0 seq!, 30 254 0 1 seq!, 0 255
            // 0 2 seq!, then 0 saveseq.
            if (time != 0){
                s= ""+time+" 254 "+seqnr+" "+cnt+" seq!\n";
                cnt++;
                SyteTo.dmxsend(s);
            }
        }
        SyteTo.dmxsend(""+seqnr+" saveseq\n");
    }
    /**
     * Only the four device buttons follow the connection state; the combo, the table and the close
     * button stay usable offline.
     */
    public void setconnected(boolean b){
        writeb.setEnabled(b);
        readb.setEnabled(b);
        playb.setEnabled(b);
        stopb.setEnabled(b);
    }
    /**
     * Replaces all sequences with 16 empty ones; each one gets its halt step the first time it is
     * selected and redrawn.
     */
    public void new_project() {
        for (int i=0; i<sequences.size(); i++){
                sequences.get(i).clear();
        }
        sequences.clear();
        for (int i=0;i<16; i++){
            sequences.add(new ArrayList<seqitem>());
            SyteTo.Menubar.seqSetEnabled(true);
        }
    }

}
