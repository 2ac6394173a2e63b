package com.rentetra.android.loginbox.util;

import com.google.tagmanager.Container;

/**
 * Allows referencing a TagManager container from anywhere.
 */
public class ContainerHolderSingleton {
    /**
     * Null until setContainer is called. The last value set replaces any earlier one.
     */
    private static Container container;
    
    /** Private constructor prevents instantiation */
    private ContainerHolderSingleton() {
    }
    
    /**
     * @return the container
     */
    public static Container getContainer() {
        return container;
    }
    
    /**
     * @param c the container to set
     */
    public static void setContainer(Container c) {
        container = c;
    }
}
