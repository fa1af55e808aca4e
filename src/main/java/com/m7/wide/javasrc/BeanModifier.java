package com.m7.wide.javasrc;

import com.m7.util.BeanInfo;

/**
 * Edits a bean's source file. The creator returned by getMethodCreator is the one that modifyBean
 * itself uses while it runs.
 */
public interface BeanModifier
{
    /**
     * Add/remove bean properties to/from the backing Web App bean.
     * @param info description of the bean to modify
     * @param topLevel if TRUE does all that is needed for the first
     * level of the bean modification (should be TRUE for the first call
     * for each bean)
     */
    void modifyBean(BeanInfo info, boolean topLevel) throws Exception;

    /**
     * Return the object that modifies methods in the source file of the bean.
     * Modification occurs during the execution of {@link #modifyBean}.
     */
    MethodCreator getMethodCreator();
}
