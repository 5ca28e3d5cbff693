/*
 * Mirrors six timing values between SyteTo's static fields and spinners. set_values loads SyteTo
 * into the spinners, and get_values writes the spinner contents back. Both need the constructor to
 * have built every spinner first. The four integer fields copy across unchanged, while change-over
 * and dimm time are scaled by tenths in each direction.
 */
package syteto;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

/**
 * Two-column grid of labelled spinners that edit the timing fields of SyteTo.
 */
public class dmxtimingspanel extends JPanel {

	public JSpinner break_time_spinner=null;
	public JSpinner mab_time_spinner=null;
	public JSpinner inter_packet_time_spinner=null;
	public JSpinner inter_character_time_spinner=null;
	public JSpinner minchangeover_spinner=null;
	public JSpinner dimmtime_spinner=null;
	
	public dmxtimingspanel()
	{
		super();
		setLayout(new GridLayout(0,2));
		JLabel label;
		
		
		label=new JLabel(Dmxtranslator.get("BreakTime"),JLabel.LEFT);
		label.setBorder(new EmptyBorder(2,10,2,10));
		add(label);
		// The minimum equals the default, so the break time cannot go below 88 from the spinner
		// arrows.
		break_time_spinner=new JSpinner(new SpinnerNumberModel(
				88,88,10000,1));
				add(break_time_spinner);
			
		label=new JLabel(Dmxtranslator.get("MakeAfterBreakTime"),JLabel.LEFT);
		label.setBorder(new EmptyBorder(2,10,2,10));
		add(label);
		mab_time_spinner=new JSpinner(new SpinnerNumberModel(
				8,8,1000,1));
				add(mab_time_spinner);
				
		label=new JLabel(Dmxtranslator.get("InterPacketTime"),JLabel.LEFT);
		label.setBorder(new EmptyBorder(2,10,2,10));
		add(label);
		// Inter-packet and inter-character times may be 0, unlike the break and mark-after-break
		// floors.
		inter_packet_time_spinner=new JSpinner(new SpinnerNumberModel(
				0,0,10000,1));
				add(inter_packet_time_spinner);
		
		label=new JLabel(Dmxtranslator.get("InterCharacterTime"),JLabel.LEFT);
		label.setBorder(new EmptyBorder(2,10,2,10));
		add(label);
		inter_character_time_spinner=new JSpinner(new SpinnerNumberModel(
				0,0,100,1));
				add(inter_character_time_spinner);
	

		label=new JLabel(Dmxtranslator.get("ChangeOverTime"),JLabel.LEFT);
		label.setBorder(new EmptyBorder(2,10,2,10));
		add(label);
		// Change-over and dimm times are edited as doubles in steps of 0.1 but kept in SyteTo
		// as integer tenths.
		minchangeover_spinner=new JSpinner(new SpinnerNumberModel(
				0.0,0.0,2.0,.1));
				add(minchangeover_spinner);

		label=new JLabel(Dmxtranslator.get("DimmTime"),JLabel.LEFT);
		label.setBorder(new EmptyBorder(2,10,2,10));
		add(label);
		// The floor of 0.1 keeps the dimm time above zero, so the stored tenths stay at 1 or more.
		dimmtime_spinner=new JSpinner(new SpinnerNumberModel(
				1.0,.1,20.0,.1));
				add(dimmtime_spinner);
	}

	/**
	 * Converts integer tenths to doubles for display. A stored minchangeover of 5 shows as 0.5.
	 */
	void set_values(){
		break_time_spinner.setValue(SyteTo.break_time);
		mab_time_spinner.setValue(SyteTo.mab_time);
		inter_packet_time_spinner.setValue(SyteTo.inter_packet_time);
		inter_character_time_spinner.setValue(SyteTo.inter_character_time);
		minchangeover_spinner.setValue(SyteTo.minchangeover*0.1);
		dimmtime_spinner.setValue(SyteTo.dimmtime*0.1);
	}
	
	void get_values(){
		// These casts hold because models built from int arguments hold Integer values. The two
		// tenth-step models hold Double values.
		SyteTo.break_time=(Integer)break_time_spinner.getValue();
		SyteTo.mab_time=(Integer)mab_time_spinner.getValue();
		SyteTo.inter_packet_time=(Integer)inter_packet_time_spinner.getValue();
		SyteTo.inter_character_time=(Integer)inter_character_time_spinner.getValue();
		// round, the spinner's stepped doubles may lie just below the tenth
		SyteTo.minchangeover=(int)Math.round((Double)minchangeover_spinner.getValue()*10);
		// Scales back to tenths, so 1.5 becomes 15 and 0.1 becomes 1.
		SyteTo.dimmtime=(int)Math.round((Double)dimmtime_spinner.getValue()*10);
	}

}
