/*
 * Builds, once at construction, a fixed set of the localizers that the web app's plugins offer for
 * one referring document, and answers lookups across that set. Plugins that return no localizer
 * are left out. Locale and base-name queries merge each localizer's results into a new HashSet, so
 * a value reported by several plugins appears once.
 */
package com.m7.wide.webapp;

import com.m7.wide.mldoc.Document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class CompoundLocalizer
{
    public CompoundLocalizer(WebApp webApp, Document referrerDoc) {
        WebAppPlugin[] plugins = webApp.getPlugins();
        int count = plugins.length;
        List localizers = new ArrayList(count);

        // Keeps plugin order, which decides which localizer getLocalizerByPluginType finds first.
        for (int i = 0; i < count; i++) {
            Localizer localizer = plugins[i].getLocalizer(referrerDoc);
            if (localizer != null) {
                localizers.add(localizer);
            }
        }
        mLocalizers = (Localizer[])localizers.toArray(new Localizer[localizers.size()]);
    }

    /**
     * Returns the first localizer, in plugin order, whose plugin metadata reports the given type.
     * A null type never matches and gives null.
     */
    public Localizer getLocalizerByPluginType(String pluginType) {
        for (int i = 0; i < mLocalizers.length; ++i) {
            Localizer localizer = mLocalizers[i];
            if (pluginType != null && pluginType.equals(localizer.getPlugin().getMetaData().getPluginType())) {
                return localizer;
            }
        }
        return null;
    }

    public Localizer[] getLocalizers() {
        // Hands out the internal array itself, so a caller that changes an element changes later
        // lookups.
        return mLocalizers;
    }

    public Collection getCompoundAvailableLocales(String baseName) {
        Collection locales = new HashSet();
        for (int i = 0; i < mLocalizers.length; ++i) {
            locales.addAll(mLocalizers[i].getAvailableLocales(baseName));
        }
        return locales;
    }

    public Collection getCompoundBaseNames() {
        Collection baseNames = new HashSet();
        for (int i = 0; i < mLocalizers.length; ++i) {
            baseNames.addAll(mLocalizers[i].getBaseNames());
        }
        return baseNames;
    }

    private Localizer[] mLocalizers;
}
