/*
 * Builds the main menu bar: File, Channels, Groups, Scenes, Sequences and a system menu, with
 * every label and mnemonic looked up by key through Dmxtranslator. The project menus start
 * disabled as a whole and are switched by chszsetEnabled (Channels, Groups, Scenes) and
 * seqSetEnabled (Sequences). Items that need a device connection are kept as fields and switched
 * together by setconnected, which the constructor calls with false at the end. The scene-read
 * checkbox has no listener; other code reads its state through is_storewithread.
 */
package syteto;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Main menu bar. Every item shares SyteTo.actionlistener, so the action command strings are
 * the only thing that tells items apart and must match what the listener expects.
 */
public final class Dmxmenu extends JMenuBar {
    static final long serialVersionUID = 1247L;
    /**
     * Menus kept as fields so the enable methods can switch a whole menu at once.
     */
    private JMenu seqmenu = null;
    private JMenu chmenu = null;
    private JMenu szmenu = null;
    private JMenu gnmenu = null;
    /**
     * Items whose enabled state changes after construction; other items stay local and are never
     * switched.
     */
    private JMenuItem firmwareItem = null;
    private JMenuItem screadItem = null;
    private JMenuItem scwriteItem = null;
    private JMenuItem screadallItem = null;
    private JMenuItem seqreadallItem = null;
    private JMenuItem seqwriteallItem = null;
    private JCheckBoxMenuItem cbMenuItem = null;
    private JMenuItem setPhysItem = null;

    public Dmxmenu() {
        JMenu menu;
        JMenuItem menuItem;
        // Each mnemonic is the first character of a translated key; because Dmxtranslator.get
        // returns the key itself when an entry is missing, a missing "File_Acc" still yields 'F',
        // but an empty translation would fail on charAt(0).
        char c;

        menu = new JMenu(Dmxtranslator.get("File"));
        c = Dmxtranslator.get("File_Acc").charAt(0);
        menu.setMnemonic(c);
        // A fixed string that is not passed through Dmxtranslator.
        menu.getAccessibleContext().setAccessibleDescription("Anything goes");
        add(menu);
        menuItem = new JMenuItem(Dmxtranslator.get("New_P"));
        c = Dmxtranslator.get("New_P_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("new_p");
        menuItem.addActionListener(SyteTo.actionlistener);
        menu.add(menuItem);
        menuItem = new JMenuItem(Dmxtranslator.get("New_TP"));
        c = Dmxtranslator.get("New_TP_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("new_tp");
        menuItem.addActionListener(SyteTo.actionlistener);
        menu.add(menuItem);
        menu.addSeparator();
        menuItem = new JMenuItem(Dmxtranslator.get("Open_P"));
        c = Dmxtranslator.get("Open_P_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("open_p");
        menuItem.addActionListener(SyteTo.actionlistener);
        menu.add(menuItem);
        JMenu lastOpened = new JMenu(Dmxtranslator.get("last_opened"));
        lastOpened.setMnemonic(Dmxtranslator.get("last_opened_Acc").charAt(0));
        menu.add(lastOpened);
        // DMXFiles.make_menu is handed the submenu to fill with its entries.
        DMXFiles.make_menu(lastOpened);
        menu.add(lastOpened);

        menuItem = new JMenuItem(Dmxtranslator.get("Save_P"));
        c = Dmxtranslator.get("Save_P_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("save_p");
        menuItem.addActionListener(SyteTo.actionlistener);
        menu.add(menuItem);
        menuItem = new JMenuItem(Dmxtranslator.get("Save_ASP"));
        c = Dmxtranslator.get("Save_ASP_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("save_asp");
        menuItem.addActionListener(SyteTo.actionlistener);
        menu.add(menuItem);
        menu.addSeparator();
        menuItem = new JMenuItem(Dmxtranslator.get("MakeHTML"));
        c = Dmxtranslator.get("MakeHTML_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("make_html");
        menuItem.addActionListener(SyteTo.actionlistener);
        menu.add(menuItem);
        menuItem = new JMenuItem(Dmxtranslator.get("MakeXML"));
        c = Dmxtranslator.get("MakeXML_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("make_xml");
        menuItem.addActionListener(SyteTo.actionlistener);
        menu.add(menuItem);
        menu.addSeparator();
        menuItem = new JMenuItem(Dmxtranslator.get("Exit_P"));
        c = Dmxtranslator.get("Exit_P_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("p_exit");
        menuItem.addActionListener(SyteTo.actionlistener);
        menuItem.setIcon(SyteTo.ImageIcon("quit.gif"));
        menu.add(menuItem);
        ///// channels
        chmenu = new JMenu(Dmxtranslator.get("Channels"));
        c = Dmxtranslator.get("Channels_Acc").charAt(0);
        chmenu.setMnemonic(c);
        // Disabled until a project is created or loaded and chszsetEnabled(true) is called, which
        // also enables Groups and Scenes.
        chmenu.setEnabled(false);
        menuItem = new JMenuItem(Dmxtranslator.get("SetCHN"));
        c = Dmxtranslator.get("SetCHN_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("ch_names");
        menuItem.addActionListener(SyteTo.actionlistener);
        chmenu.add(menuItem);
        add(chmenu);
        ///// group names
        gnmenu = new JMenu(Dmxtranslator.get("Groups"));
        c = Dmxtranslator.get("Groups_Acc").charAt(0);
        gnmenu.setMnemonic(c);
        gnmenu.setEnabled(false);
        menuItem = new JMenuItem(Dmxtranslator.get("SetGrpNames"));
        // Label and mnemonic keys are separate strings ("SetGrpNames" against "SetGRN_Acc"), and
        // each must exist under exactly that name in the language file.
        c = Dmxtranslator.get("SetGRN_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("gr_names");
        menuItem.addActionListener(SyteTo.actionlistener);
        gnmenu.add(menuItem);
        add(gnmenu);
        //scenes
        szmenu = new JMenu(Dmxtranslator.get("Scenes"));
        c = Dmxtranslator.get("Scenes_Acc").charAt(0);
        szmenu.setMnemonic(c);
        szmenu.setEnabled(false);
        menuItem = new JMenuItem(Dmxtranslator.get("SetSCN"));
        c = Dmxtranslator.get("SetSCN_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("sc_names");
        menuItem.addActionListener(SyteTo.actionlistener);
        szmenu.add(menuItem);
        szmenu.addSeparator();
        // Save and show use the same "sc_save" and "sc_show" commands as the control panel
        // buttons, so both routes reach the same handling; they are not fields, so setconnected
        // never disables them.
        menuItem = new JMenuItem(Dmxtranslator.get("scsave"));
        c = Dmxtranslator.get("scsave_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("sc_save");
        menuItem.setToolTipText(Dmxtranslator.get("scsave_TT"));
        menuItem.addActionListener(SyteTo.actionlistener);
        szmenu.add(menuItem);
        menuItem = new JMenuItem(Dmxtranslator.get("scshow"));
        c = Dmxtranslator.get("scshow_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("sc_show");
        menuItem.setToolTipText(Dmxtranslator.get("scshow_TT"));
        menuItem.addActionListener(SyteTo.actionlistener);
        szmenu.add(menuItem);
        szmenu.addSeparator();
        // Mirrors the control panel's write button, but it is switched by this class's
        // setconnected and not by the panel's.
        scwriteItem = new JMenuItem(Dmxtranslator.get("scwrite"));
        c = Dmxtranslator.get("scwrite_Acc").charAt(0);
        scwriteItem.setMnemonic(c);
        scwriteItem.setActionCommand("sc_write");
        scwriteItem.setToolTipText(Dmxtranslator.get("scwrite_TT"));
        scwriteItem.addActionListener(SyteTo.actionlistener);
        szmenu.add(scwriteItem);
        szmenu.addSeparator();
        screadItem = new JMenuItem(Dmxtranslator.get("scread"));
        c = Dmxtranslator.get("scread_Acc").charAt(0);
        screadItem.setMnemonic(c);
        screadItem.setActionCommand("sc_read");
        screadItem.setToolTipText(Dmxtranslator.get("scread_TT"));
        screadItem.addActionListener(SyteTo.actionlistener);
        szmenu.add(screadItem);
        // Has no action command or listener; its state matters only when is_storewithread is
        // called.
        cbMenuItem = new JCheckBoxMenuItem(Dmxtranslator.get("seq_store_with_read"));
        cbMenuItem.setToolTipText(Dmxtranslator.get("sswr_TT"));
        cbMenuItem.setSelected(false);
        szmenu.add(cbMenuItem);
        szmenu.addSeparator();
        screadallItem = new JMenuItem(Dmxtranslator.get("screadall"));
        c = Dmxtranslator.get("screadall_Acc").charAt(0);
        screadallItem.setMnemonic(c);
        screadallItem.setActionCommand("sc_readall");
        screadallItem.setToolTipText(Dmxtranslator.get("screadall_TT"));
        screadallItem.addActionListener(SyteTo.actionlistener);
        szmenu.add(screadallItem);
        add(szmenu);
        // sequences
        seqmenu = new JMenu(Dmxtranslator.get("Sequences"));
        // The mnemonic key is "Sequenzen_Acc" while the label key is "Sequences", so the language
        // file needs both names.
        c = Dmxtranslator.get("Sequenzen_Acc").charAt(0);
        seqmenu.setMnemonic(c);
        // chszsetEnabled does not touch this menu; only seqSetEnabled changes it.
        seqmenu.setEnabled(false);
        menuItem = new JMenuItem(Dmxtranslator.get("ShowSeq"));
        c = Dmxtranslator.get("ShowSeq_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("seq_show");
        menuItem.addActionListener(SyteTo.actionlistener);
        seqmenu.add(menuItem);
        seqreadallItem = new JMenuItem(Dmxtranslator.get("ReadSeq"));
        c = Dmxtranslator.get("ReadSeq_Acc").charAt(0);
        seqreadallItem.setMnemonic(c);
        seqreadallItem.setActionCommand("seq_readall");
        seqreadallItem.addActionListener(SyteTo.actionlistener);
        seqmenu.add(seqreadallItem);
        seqwriteallItem = new JMenuItem(Dmxtranslator.get("WriteSeq"));
        c = Dmxtranslator.get("WriteSeq_Acc").charAt(0);
        seqwriteallItem.setMnemonic(c);
        seqwriteallItem.setActionCommand("seq_writeall");
        seqwriteallItem.addActionListener(SyteTo.actionlistener);
        seqmenu.add(seqwriteallItem);
        add(seqmenu);
        //
        menu = new JMenu(Dmxtranslator.get("Sys"));
        c = Dmxtranslator.get("Sys_Acc").charAt(0);
        menu.setMnemonic(c);
        add(menu);
        // Settings and About are never disabled in this class.
        menuItem = new JMenuItem(Dmxtranslator.get("Settings"));
        c = Dmxtranslator.get("Settings_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("settings");
        menuItem.addActionListener(SyteTo.actionlistener);
        menu.add(menuItem);
        firmwareItem = new JMenuItem(Dmxtranslator.get("Firmware"));
        c = Dmxtranslator.get("Firmware_Acc").charAt(0);
        firmwareItem.setMnemonic(c);
        firmwareItem.setActionCommand("firmware");
        firmwareItem.addActionListener(SyteTo.actionlistener);
        // Firmware starts disabled and is switched only by setfirmwareEnabled, never by
        // setconnected.
        firmwareItem.setEnabled(false);
        menu.add(firmwareItem);
        // add option to set phys address
        setPhysItem = new JMenuItem(Dmxtranslator.get("SetPhys"));
        c = Dmxtranslator.get("SetPhys_Acc").charAt(0);
        setPhysItem.setMnemonic(c);
        setPhysItem.setActionCommand("set_phys");
        setPhysItem.addActionListener(SyteTo.actionlistener);
        menu.add(setPhysItem);
        menu.addSeparator();
        menuItem = new JMenuItem(Dmxtranslator.get("About"));
        c = Dmxtranslator.get("About_Acc").charAt(0);
        menuItem.setMnemonic(c);
        menuItem.setActionCommand("about");
        menuItem.addActionListener(SyteTo.actionlistener);
        menu.add(menuItem);
        // Must come after every switched item above has been created, since setconnected
        // dereferences them all.
        setconnected(false);
    }

    /**
     * The null check lets this run even if seqmenu is not yet set; the other setters assume
     * construction has finished.
     */
    public void seqSetEnabled(boolean b) { if (seqmenu != null) seqmenu.setEnabled(b); }

    public void chszsetEnabled(boolean b) {
        szmenu.setEnabled(b);
        chmenu.setEnabled(b);
        gnmenu.setEnabled(b);
    }

    public boolean is_storewithread() { return cbMenuItem.isSelected(); }

    public void setfirmwareEnabled(boolean b) { firmwareItem.setEnabled(b); }

    /**
     * Switches the six connection-dependent items together; firmwareItem is left to
     * setfirmwareEnabled.
     */
    public void setconnected(boolean b) {
        screadallItem.setEnabled(b);
        scwriteItem.setEnabled(b);
        screadItem.setEnabled(b);
        seqreadallItem.setEnabled(b);
        seqwriteallItem.setEnabled(b);
        setPhysItem.setEnabled(b);
    }


}
