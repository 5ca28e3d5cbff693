/*
 * Starts the configurator and acts as its shared state: public static fields hold every panel and
 * dialog, the serial handler, and the gateway settings and addresses that other classes read and
 * write. main resolves the data folder, then builds the translator, the serial handler, the panels
 * and the dialogs, and shows the window. The channel helpers keep the channel pane and the slider
 * panel in step. The remaining methods convert KNX physical and group addresses to and from their
 * 16-bit integer form, check the gateway firmware version and stream a firmware file over the
 * serial link.
 */
package syteto;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Scanner;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class SyteTo {

    /**
     * Number of DMX channels; DMXCOM uses it to split SC replies into value words and state
     * bitmaps.
     */
    public static int chcount = 512;
    public static Dmxtranslator trans = null;
    public static dmxactions actionlistener = null;
    public static Dmxsliderpanel sliderp = null;
    public static dmxchannelpane chpanel = null;
    public static JScrollPane ch_scroller = null;
    public static JScrollPane sl_scroller = null;
    public static Dmxcontrolpanel cpanel = null;
    public static Dmxmenu Menubar;
    public static dmxscenetable scenetable;
    public static String projectfile = null;
    public static boolean dirty = false;
    public static dmxchannelsdialog chdialog = null;
    public static dmxscenedialog scdialog = null;
    public static dmxgroupdialog gndialog = null;
    public static dmxsequencedialog seqdialog = null;
    public static boolean isconnected = false;
    public static DMXCOM comPortthread = null;
    public static JFrame window = null;
    public static dmxaboutdialog about = null;
    public static dmxsettingsdialog settings = null;
    /**
     * Comma-separated list of accepted firmware version endings; an empty string accepts any
     * version.
     */
    public static String needsversion = "";
    public static String gw_version = "";
    /**
     * Gateway physical address as a 16-bit integer, -1 until the gateway reports one.
     */
    public static int gw_phys = -1;
    public static dmxcommpanel dmxcp = null;
    public static TreeMap<Integer, String> grouptable;

    public static int break_time = 88;
    public static int mab_time = 8;
    public static int inter_packet_time = 0;
    public static int inter_character_time = 0;
    public static int minchangeover = 7;
    public static int autodimm = 1;

    public static int use_switch = 0;
    public static int ga_stage = 0;
    public static int ga_offset = 0;
    public static int dimmpm = 1;
    public static int dimmtime = 30;
    public static int switches[] = {0, 0};

    public static int group_recall = 0;
    public static int group_dimm = 0;
    public static int group_set = 0;
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Default subpath under the application and documents folders, replaced when the registry
        // query below finds a value.
        String path = "\\ArcusEDS\\KNX-DMX-GW-II\\";
        
        // Runs the Windows reg tool for a string value. On each output line containing REG_SZ, the
        // text after it becomes the subpath, so the last such line wins. Any failure, including a
        // system without reg, leaves the default.
        ProcessBuilder builder = new ProcessBuilder("reg", "query", "\"HKEY_LOCAL_MACHINE\\Software\\WOW6432Node\\ArcusEDS\\DMX\"", "/v", "GlobalGroup");
        try (Scanner scanner = new Scanner(builder.start().getInputStream())) {
            while (scanner.hasNextLine()) {
                final String s = scanner.nextLine();

                if (s.contains("REG_SZ")) {
                    String[] subs = s.split("REG_SZ");
                    path = "\\" + subs[subs.length - 1].trim();
                }    
            }
        } catch (Exception e) {
        }
        
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | UnsupportedLookAndFeelException e) {
        }
        // app dirs
        DMXFiles.make_files(path);

        // translations
        trans = new Dmxtranslator(DMXFiles.appdir + File.separator + "languages" + File.separator + "words.txt");
        // actions
        actionlistener = new dmxactions();
        // comm 
        dmxcp = new dmxcommpanel();
        // channels with values
        chpanel = new dmxchannelpane();
        // scene storage
        scenetable = new dmxscenetable();
        // com port handler
        comPortthread = new DMXCOM();

        // bottom 
        JSplitPane spane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // sliders
        sliderp = new Dmxsliderpanel();
        sliderp.addslider(0);
        sliderp.addslider(1);
        sliderp.addslider(2);

        grouptable = new TreeMap<>();
        // Group 0 is the entry named None.
        grouptable.put(0, "None");

        // main pane 
        JPanel content = new JPanel();
        content.setLayout(new BorderLayout());

        // channels scroller
        ch_scroller = new JScrollPane(chpanel);
        content.add(ch_scroller, BorderLayout.CENTER);

        // comm pane on bottom left
        spane.add(dmxcp, JSplitPane.LEFT);
        // sliders on right
        sl_scroller = new JScrollPane(sliderp);
        // The slider strip scrolls only sideways.
        sl_scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        sl_scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        spane.add(sl_scroller, JSplitPane.RIGHT);

        // split pane on bottom
        content.add(spane, BorderLayout.SOUTH);

        // main controlpane
        cpanel = new Dmxcontrolpanel();
        content.add(cpanel, BorderLayout.NORTH);

        // main frame
        window = new JFrame(Dmxtranslator.get("DMX-GW-Configurator"));
        window.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        window.setIconImage(ImageIcon("dmxgw.gif").getImage());

        // dialogpanels
        settings = new dmxsettingsdialog(window);
        // The dialogs are built after the frame because each takes it as owner.
        about = new dmxaboutdialog(window);
        Menubar = new Dmxmenu();
        chdialog = new dmxchannelsdialog(window);
        scdialog = new dmxscenedialog(window);
        gndialog = new dmxgroupdialog(window);
        seqdialog = new dmxsequencedialog(window);
        // add menubar
        window.setJMenuBar(Menubar);
        window.setContentPane(content);
        window.setSize(640, 480);
        window.setLocation(100, 100);
        window.setVisible(true);
    }

    /**
     * State 1 enables the channel's slider and any other state disables it; the pane then
     * revalidates that channel.
     */
    public static void setchannelstate(int id, int chstate) {
        SyteTo.chpanel.dmxchsetstate(id, chstate);
        sliderp.enableslider(id, chstate == 1);
        SyteTo.chpanel.dmxchvalidate(id);
    }

    /**
     * Sets the same value in the pane and the slider so the two views agree.
     */
    public static void setchannelvalue(int chid, int chval) {
        SyteTo.chpanel.dmxchsetvalue(chid, chval);
        sliderp.setslidervalue(chid, chval);
        SyteTo.chpanel.dmxchvalidate(chid);
    }

    public static void setchannelname(int chid, String chname) {
        SyteTo.chpanel.dmxchsetname(chid, chname);
        sliderp.setslidername(chid, chname);
        SyteTo.chpanel.dmxchvalidate(chid);

    }

    public static int getchannelstate(int id) {
        return SyteTo.chpanel.dmxchgetstate(id);
    }

    public static String getchannelname(int id) {
        return SyteTo.chpanel.dmxchgetname(id);
    }

    public static int getchannelvalue(int id) {
        return SyteTo.chpanel.getvalue(id);
    }

    public static int getchannelgroup(int id) {
        return SyteTo.chpanel.dmxchgetgrp(id);
    }

    public static void setchannelgroup(int chid, int grpid) {
        SyteTo.chpanel.dmxchsetgrp(chid, grpid);
    }

    /**
     * The name is resolved under a relative images folder, so the result depends on the working
     * directory.
     */
    public static ImageIcon ImageIcon(String name) {
        return new ImageIcon("images" + File.separator + name);
    }

    /* send function for other files */
    public static void dmxsend(String s) {
        comPortthread.dmxsend(s);
    }

    /**
     * Switches the window between the wait cursor and the normal cursor; window must already
     * exist.
     */
    public static void setbusy(boolean b) {
        Cursor hourglassCursor = new Cursor(b ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR);
        window.setCursor(hourglassCursor);
    }

    public static void setgwversion(String gwversion) {
        gw_version = gwversion;
    }

    /**
     * Sends the file line by line, each line ending in "\n". The busy cursor is cleared here only
     * if the file cannot be opened; otherwise it stays until something else, such as a DONE reply,
     * clears it. A read error stops the sending silently.
     */
    public static void firmwareupgrade(String path) {
        setbusy(true);
        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(path));
        } catch (Exception ex) {
            setbusy(false);
            return;
        }
        try {
            String input;
            while ((input = reader.readLine()) != null) {
                dmxsend(input + "\n");
            }
        } catch (Exception ex) {
        }
        try {
            reader.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Accepts when needsversion is empty or the gateway version ends with one of its
     * comma-separated entries: with "1.2,1.3", the reply "Version: 1.3" passes. Otherwise it shows
     * a dialog and returns false.
     */
    static boolean checkfirmware_ok() {
        if (needsversion.equals("")) {
            return true;
        }
        String versions[] = needsversion.split(",");
        for (int i = 0; i < versions.length; i++) {
            if (gw_version.endsWith(versions[i])) {
                return true;
            }
        }
        JOptionPane.showMessageDialog(SyteTo.window, "Firmware " + needsversion + " required");
        return false;
    }

    /**
     * Splits a physical address into 4, 4 and 8 bits, so 4357 becomes 1.1.5. Values outside 0 to
     * 0xFFFF give the placeholder x.y.z.
     */
    static String IntToPhys(int addr) {
        String ret = "x.y.z";
        if (addr < 0x10000 && addr >= 0) {
            ret = "" + (addr >> 12) + "." + ((addr >> 8) & 0xF) + "." + (addr & 0xFF);
        }
        return ret;
    }

    /**
     * Inverse of IntToPhys: 1.1.5 gives (1<<12)+(1<<8)+5 = 4357. A wrong number of parts or a part
     * out of range gives -1, and non-numeric parts throw NumberFormatException.
     */
    static int PhysToInt(String phy) {
        int ret = -1;
        String[] parts = phy.split("\\.");
        if (parts.length == 3) {
            int p1 = Integer.parseInt(parts[0]);
            int p2 = Integer.parseInt(parts[1]);
            int p3 = Integer.parseInt(parts[2]);
            if ((p1 >= 0) && (p1 < 16) && (p2 >= 0) && (p2 < 16) && (p3 >= 0) && (p3 < 256)) {
                ret = (p1 << 12) + (p2 << 8) + p3;
            }
        }
        return ret;
    }

    /**
     * A ga_stage above 0 selects three levels of 5, 3 and 8 bits; otherwise two levels of 5 and 11
     * bits are used. So 2563 shows as 1/2/3 or as 1/515.
     */
    static String IntToGA(int addr) {
        String ret = "x/y/z";
        if (addr < 0x10000 && addr >= 0) {
            if (ga_stage > 0) {
                ret = "" + (addr >> 11) + "/" + ((addr >> 8) & 0x07) + "/" + (addr & 0xFF);
            } else {
                ret = "" + (addr >> 11) + "/" + (addr & 0x7FF);
            }
        }
        return ret;
    }

    /**
     * Accepts either form whatever ga_stage is: 1/2/3 gives (1<<11)+(2<<8)+3 = 2563, and 1/515
     * gives 2048+515 = 2563. Any other part count or an out-of-range part gives -1.
     */
    static int GaToInt(String ga) {
        int ret = -1;
        String[] parts = ga.split("/");
        if (parts.length == 3) {
            int p1 = Integer.parseInt(parts[0]);
            int p2 = Integer.parseInt(parts[1]);
            int p3 = Integer.parseInt(parts[2]);
            if ((p1 >= 0) && (p1 < 32) && (p2 >= 0) && (p2 < 8) && (p3 >= 0) && (p3 < 256)) {
                ret = (p1 << 11) + (p2 << 8) + p3;
            }
        } else {
            if (parts.length == 2) {
                int p1 = Integer.parseInt(parts[0]);
                int p2 = Integer.parseInt(parts[1]);

                if ((p1 >= 0) && (p1 < 32) && (p2 >= 0) && (p2 < 2048)) {
                    ret = (p1 << 11) + p2;
                }
            }
        }
        return ret;
    }
}
