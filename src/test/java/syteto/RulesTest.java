/*
 * Unit-checks SyteTo's address conversions. It also checks how reply lines passed to the serial
 * thread's do_receive end up as channel values, channel states and rows of the sequence dialog
 * table. Physical addresses map to 4-bit, 4-bit and 8-bit fields. Group addresses are printed in
 * three-level or two-level form depending on the static ga_stage, which the test saves and
 * restores around its use. The reply tests start the GUI and build a fresh project first, then run
 * do_receive through Gui.edt and read the results back the same way.
 */
package syteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void physicalAddressesAreFourFourEightBits() {
        // Worked example: 0x1203 splits into the high nibble 1, the next nibble 2 and the low byte
        // 3, so it prints as "1.2.3"; 0xFFFF is the top of the range, 15.15.255.
        assertEquals("1.2.3", SyteTo.IntToPhys(0x1203));
        assertEquals("15.15.255", SyteTo.IntToPhys(0xFFFF));
        // Values above 0xFFFF or below zero give the placeholder "x.y.z" rather than an exception.
        assertEquals("x.y.z", SyteTo.IntToPhys(0x10000));
        assertEquals("x.y.z", SyteTo.IntToPhys(-1));
        assertEquals(0x1203, SyteTo.PhysToInt("1.2.3"));
        // Each field is checked against its own width (16 does not fit 4 bits, 256 does not fit 8
        // bits), and a wrong part count also gives -1; a part that is not a number throws instead,
        // as the last assertion shows.
        assertEquals(-1, SyteTo.PhysToInt("16.0.0"));
        assertEquals(-1, SyteTo.PhysToInt("1.16.0"));
        assertEquals(-1, SyteTo.PhysToInt("1.2.256"));
        assertEquals(-1, SyteTo.PhysToInt("1.2"));
        assertThrows(NumberFormatException.class, () -> SyteTo.PhysToInt("a.b.c"));
    }

    @Test
    void groupAddressesInBothForms() {
        // ga_stage is static and shared with every other test in the run, so it is restored in
        // finally even if an assertion fails.
        int stage = SyteTo.ga_stage;
        try {
            SyteTo.ga_stage = 1;
            // Worked example: 0x0A05 >> 11 is 1 and (0x0A05 >> 8) & 7 is 2, with low byte 5,
            // giving 1/2/5; in two-level form the low 11 bits, 0x205, give 1/517.
            assertEquals("1/2/5", SyteTo.IntToGA(0x0A05));
            SyteTo.ga_stage = 0;
            assertEquals("1/517", SyteTo.IntToGA(0x0A05));
            assertEquals("x/y/z", SyteTo.IntToGA(0x10000));
        } finally {
            SyteTo.ga_stage = stage;
        }
        // Both forms are parsed by their part count, here without setting ga_stage.
        assertEquals(0x0A05, SyteTo.GaToInt("1/2/5"));
        assertEquals(0x0A05, SyteTo.GaToInt("1/517"));
        assertEquals(0xFFFF, SyteTo.GaToInt("31/7/255"));
        // Rejected inputs: a main group above 31, a middle group above 7, a sub group above 255, a
        // two-level rest above 2047, a single part, four parts and a negative number.
        for (String bad : new String[] {"32/0/0", "1/8/0", "1/2/256", "32/0", "1/2048", "1", "1/2/3/4", "-1/0/0"}) {
            assertEquals(-1, SyteTo.GaToInt(bad), bad);
        }
    }

    @Test
    void sceneReplySetsValuesThenStatesFromTheMask() throws Exception {
        Gui.start();
        Gui.newProject("Replies", 32, 8);
        // values 1,2,3,4 for channels 0-3, 255 for channel 31; mask: only channels 0 and 31 clear
        String reply = "SC 0 67305985 0 0 0 0 0 0 -16777216 " + 0x7FFFFFFE;
        // 67305985 is 0x04030201, read low byte first as the values 1, 2, 3, 4 of channels 0 to 3.
        // -16777216 is 0xFF000000, whose top byte is channel 31 in the eighth int. A clear mask
        // bit reads back as state 1 and a set bit as state 0.
        Gui.edt(() -> SyteTo.comPortthread.do_receive(reply));
        assertEquals(1, SyteTo.getchannelvalue(0));
        assertEquals(4, SyteTo.getchannelvalue(3));
        assertEquals(255, SyteTo.getchannelvalue(31));
        assertEquals(1, SyteTo.getchannelstate(0));
        assertEquals(0, SyteTo.getchannelstate(1));
        assertEquals(1, SyteTo.getchannelstate(31));
    }

    @Test
    void sequenceReplyHoldsTwoStepsAnIntAndEndsAtHaltOrLoop() throws Exception {
        Gui.start();
        Gui.newProject("Steps", 8, 8);
        // The first combo box in the sequence dialog selects the sequence; indexes 1 and 2 show
        // the steps of SEQ 1 and SEQ 2.
        JComboBox<?> seqs = Gui.edt(() -> Gui.all(SyteTo.seqdialog, JComboBox.class, c -> true).get(0));
        // scene 5 (index 4) attack byte 7 -> 5, hold byte 5 -> 3; then a loop, then steps never read
        int first = 7 | 4 << 8 | 5 << 16 | 254 << 24;
        // Each int packs two steps, each a time byte then an action byte. Only two rows are
        // expected, so reading stops at the loop action 254 in the first int, and this int is
        // never shown.
        int second = 0 | 191 << 8 | 20 << 16 | 1 << 24;
        Gui.edt(() -> {
            SyteTo.comPortthread.do_receive("SEQ 1 " + first + " " + second + " " + first);
            // A reply with no step ints still gives one row, the halt.
            SyteTo.comPortthread.do_receive("SEQ 2");
            seqs.setSelectedIndex(1);
        });
        assertEquals(2, Gui.edt(SyteTo.seqdialog.table::getRowCount));
        // The scene column holds the text "5" (index 4 plus one), while the attack and hold
        // columns hold Integers, so the expected values differ in type.
        assertEquals("5", Gui.edt(() -> SyteTo.seqdialog.table.getValueAt(0, 2)));
        assertEquals(5, Gui.edt(() -> SyteTo.seqdialog.table.getValueAt(0, 3)));
        assertEquals(3, Gui.edt(() -> SyteTo.seqdialog.table.getValueAt(0, 4)));
        assertEquals(Dmxtranslator.get("seq_loop"), Gui.edt(() -> SyteTo.seqdialog.table.getValueAt(1, 1)));
        Gui.edt(() -> seqs.setSelectedIndex(2));
        assertEquals(1, Gui.edt(SyteTo.seqdialog.table::getRowCount));
        assertEquals(Dmxtranslator.get("seq_halt"), Gui.edt(() -> SyteTo.seqdialog.table.getValueAt(0, 1)));
    }
}
