/*
 * Keeps one dmxcolorpanel per group in a grid and recolors them from the channel settings.
 * updatepanel sizes the list to grouptable.size()-1 panels, lays them out four to a row, resets
 * each to black and replays every channel's group, color slot and value through setgroupcolor.
 * setgroupcolor maps group number 1..numgrp to list index group-1.
 */
package syteto;

import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Panel used to display color of configured groups
 * Maintains colorpanel for each group.
 */

public class dmxgrouppanel extends JPanel
{
    ArrayList<dmxcolorpanel> grouppanels=new ArrayList<dmxcolorpanel>();
    int numgrp=0;
    GridLayout lo=new GridLayout(1,1,2,2);

    public dmxgrouppanel() {
        this.setLayout(lo);
    }

/**
 * Maintains the creation of colorpanel for each group. Adds or remove groups as
 * configuration changes.
 */
    
    public void updatepanel() {
      int group;
      int newsize;
        
      try
      {
        // Any exception while reading the table size empties the display.
        newsize=SyteTo.grouptable.size()-1;
      }
      catch(Exception e)
      {
        removeAll();
        grouppanels.clear();
        numgrp=0;
        return;
      }

      while(newsize<grouppanels.size())
      {
        // Surplus panels are removed from the end, so the panels for lower group numbers keep
        // their places.
        remove(grouppanels.remove(grouppanels.size()-1));
      }

      while(newsize>grouppanels.size())
      {
        dmxcolorpanel newpanel=new dmxcolorpanel();
        grouppanels.add(newpanel);
        add(newpanel);
      }

      numgrp=grouppanels.size();
      if(numgrp>0)
      {
        lo.setColumns(numgrp>4?4:numgrp);
        // The row count is the group count divided by four, rounded up: 5 groups give 4 columns
        // and 2 rows.
        lo.setRows((numgrp+3)/4);

        for(group=0;group<grouppanels.size();group++)
        {
          grouppanels.get(group).set_color(1,0);
          grouppanels.get(group).set_color(2,0);
          grouppanels.get(group).set_color(3,0);
          grouppanels.get(group).set_color(4,0);
          grouppanels.get(group).set_color(5,0);
        }

        for(int ch=0;ch<SyteTo.chcount;ch++)
        {
          int grp=SyteTo.chpanel.dmxchgetgrp(ch);
          int color=SyteTo.chpanel.dmxchgetcolor(ch);
          int val=SyteTo.chpanel.getvalue(ch);

          // Channels with no group or no color slot do not affect any panel.
          if(grp==0 || color==0) continue;
          setgroupcolor(grp,val,color);
        }

      }
      else
      {
        lo.setColumns(1);
        lo.setRows(1);
      }
      repaint();
    }

/**
 * Sets the color of group
 */

    
    public void setgroupcolor(int group,int value,int color) {
      // Group 0, negative numbers and numbers above the panel count are ignored.
      if(group>numgrp || group<=0) return;
      group--;
      grouppanels.get(group).set_color(color,value);
    }

}
