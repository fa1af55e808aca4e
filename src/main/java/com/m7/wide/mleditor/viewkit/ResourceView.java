/*
 * Shows a resource element as atomic text. The text is the document's value for the element's
 * bundle base name and key, looked up through the localizer plugin type the element names. A
 * localized placeholder message replaces it when the key is null or the lookup finds nothing. A
 * double-click left unconsumed by the superclass opens the resource's marker through the
 * environment's runBusy.
 */
package com.m7.wide.mleditor.viewkit;

import com.m7.wide.CoreResourceUtil;
import com.m7.wide.Marker;
import com.m7.wide.WideEnv;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.elemkit.ResourceElem;
import com.m7.wide.mleditor.LineView;
import com.m7.wide.mleditor.resources.ResourceKeys;
import com.m7.wide.webapp.Localizer;

import java.awt.event.MouseEvent;
import java.util.Locale;

public class ResourceView extends AtomicTextView
{
    public ResourceView(DocumentElement elem, LineView parentView) {
        super(elem, parentView);
    }
    
    protected ResourceElem getResourceElem() {
        return (ResourceElem) getElement();
    }
    
    public String getText() {
        ResourceElem rsrcElem = getResourceElem();
        
        String key = rsrcElem.getResourceKey();
        // A null key yields a fixed placeholder message without any lookup.
        if (key == null) {
            return CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "nullRsrcKey");
        }
        
        String rsrcText = DocumentUtil.getResourceValue(getElement().getDocument(),
                rsrcElem.getBundleBaseName(), key, rsrcElem.getLocalizerPluginType());
        // The fallback message carries the key itself, so the user can see which key did not
        // resolve.
        if (rsrcText == null) {
            rsrcText = CoreResourceUtil.getInstance().getMessage(ResourceKeys.baseName(), "missingRsrcKey", key);
        }

        return rsrcText;
    }
    
    public void handleMouseEvent(MouseEvent mouseEvent) {
        super.handleMouseEvent(mouseEvent);
        // Only events the superclass did not consume are handled here, so the base handling takes
        // priority.
        if (!mouseEvent.isConsumed()) {
            if (mouseEvent.getID() == MouseEvent.MOUSE_CLICKED
                    && mouseEvent.getClickCount() == 2) {
                // Mouse was double-clicked. Open resource, if possible.
                WideEnv.getEnv().runBusy(new Runnable() {
                    public void run() {
                        ResourceElem rsrcElem = getResourceElem();
                        Document document = getElement().getDocument();
                        Localizer localizer =
                                document.getCompoundLocalizer().getLocalizerByPluginType(rsrcElem.getLocalizerPluginType());
                        // Nothing opens if the document's compound localizer has no localizer for
                        // the plugin type, or if that localizer finds no marker for the bundle,
                        // key and document locale.
                        if (localizer != null) {
                            Locale locale = DocumentUtil.getDocLocale(document);
                            
                            Marker marker = localizer.getResourceMarker(
                                    rsrcElem.getBundleBaseName(), rsrcElem.getResourceKey(), locale);
                            if (marker != null) {
                                marker.open();
                            }
                        }
                    }
                });
            }
        }
    }

}
