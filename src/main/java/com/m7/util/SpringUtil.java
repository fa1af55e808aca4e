/*
 * Helpers that read and set a component's SpringLayout constraints, plus springs built from a
 * component's own minimum, preferred and maximum sizes. Width springs are constants fixed when
 * they are made. Height springs are HeightSpring objects that read the component's sizes again
 * each time they are asked. SpringTableHelper combines both kinds to place table cells.
 */
package com.m7.util;

import java.awt.Component;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
* Util for styling the SpringLayout
*/
public class SpringUtil {

    public static SpringLayout.Constraints getConstraint(SpringLayout layout, Component c) {
        return layout.getConstraints(c);
    }

    public static int getXConstraint(SpringLayout layout, Component c) {
        // The int getters return the spring's current value, not its preferred size.
        return layout.getConstraints(c).getX().getValue();    
    }

    public static void setXConstraint(SpringLayout layout, Component c, int x) {
        layout.getConstraints(c).setX(Spring.constant(x));
    }

    public static void setXConstraint(SpringLayout layout, Component c, Spring x) {
        layout.getConstraints(c).setX(x);
    }
    
    public static int getWidthConstraint(SpringLayout layout, Component c) {
        return layout.getConstraints(c).getWidth().getValue();    
    }

    public static Spring getWidthSpring(Component c) {
        // The three sizes are read once, so later changes to the component's size hints do not
        // affect this spring.
        return Spring.constant(c.getMinimumSize().width, c.getPreferredSize().width, c.getMaximumSize().width);
    }

    public static void setWidthConstraint(SpringLayout layout, Component c, int width) {
        layout.getConstraints(c).setWidth(Spring.constant(width));
    }

    public static void setWidthConstraint(SpringLayout layout, Component c, Spring width) {
        layout.getConstraints(c).setWidth(width);
    }

    public static int getYConstraint(SpringLayout layout, Component c) {
        return layout.getConstraints(c).getY().getValue(); 
    }

    public static void setYConstraint(SpringLayout layout, Component c, int y) {
        layout.getConstraints(c).setY(Spring.constant(y));
    }

    public static void setYConstraint(SpringLayout layout, Component c, Spring y) {
        layout.getConstraints(c).setY(y);
    }

    public static Spring getHeightSpring(Component c) {
        return new HeightSpring(c);
    }
    
    public static int getHeightConstraint(SpringLayout layout, Component c) {
        return layout.getConstraints(c).getHeight().getValue();    
    }

    public static void setHeightConstraint(SpringLayout layout, Component c, int height) {
        layout.getConstraints(c).setHeight(Spring.constant(height));
    }

    public static void setHeightConstraint(SpringLayout layout, Component c, Spring height) {
        layout.getConstraints(c).setHeight(height);
    }

    public static void setEastSouthConstraints(SpringLayout layout, Component c, int east, int south) {
        SpringLayout.Constraints constraints = layout.getConstraints(c);
        // "East" and "South" are SpringLayout's edge names; set on a container, they fix its right
        // and bottom edges and so its size.
        constraints.setConstraint("East", Spring.constant(east));
        constraints.setConstraint("South", Spring.constant(south));
    }

    public static void setEastSouthConstraints(SpringLayout layout, Component c, Spring east, Spring south) {
        SpringLayout.Constraints constraints = layout.getConstraints(c);
        constraints.setConstraint("East", east);
        constraints.setConstraint("South", south);
    }

    private static class HeightSpring extends Spring {
        /**
         * Integer.MIN_VALUE marks that no value has been set, and getValue then reports the
         * preferred height.
         */
        protected int size = Integer.MIN_VALUE;
        private Component c;

        public HeightSpring(Component c) {
            this.c = c;
        }
        
        public int getMinimumValue() { return c.getMinimumSize().height; }        
        public int getPreferredValue() { return c.getPreferredSize().height; }
        /**
         * The maximum is capped at Short.MAX_VALUE, so summing several of these heights stays far
         * from int overflow.
         */
        public int getMaximumValue() { return Math.min(Short.MAX_VALUE, c.getMaximumSize().height); }
        public int getValue() { return (size != Integer.MIN_VALUE) ? size : getPreferredValue(); }
        
        public void setValue(int size) {
            // Setting Integer.MIN_VALUE clears the stored value instead of storing it.
            if (size == Integer.MIN_VALUE) clear();
            else this.size = size;
        }

        protected void clear() { size = Integer.MIN_VALUE; }
    }

}
