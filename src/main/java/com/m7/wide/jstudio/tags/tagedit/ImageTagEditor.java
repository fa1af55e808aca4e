package com.m7.wide.jstudio.tags.tagedit;

import com.m7.wide.doceditor.ImageCache;
import com.m7.wide.jstudio.tags.DefaultTagEditor;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.html.HtmlImageElem;
import com.m7.wide.tagedit.AttrEditor;
import com.m7.wide.tagedit.TagEditInfo;

import java.awt.Image;
import java.net.URL;

public class ImageTagEditor extends DefaultTagEditor
{
  public ImageTagEditor(DocumentElement elem, TagEditInfo editInfo)
  {
    super(elem, editInfo);
  }

  protected void fieldChanged(AttrEditor attrEditor)
  {
    // Check if this was a change in the source attribute.
    HtmlImageElem imageElem = (HtmlImageElem)getElement();
    String fieldName = attrEditor.getAttribute().getName();
    // The URI attribute name is matched ignoring case.
    if (fieldName.equalsIgnoreCase(imageElem.getUriAttrName())) {
      // It was! get a clone of the element with the new uri and see if the
      // image is valid.
      imageElem = (HtmlImageElem)imageElem.clone();
      imageElem.setAttributeValue(fieldName, attrEditor.getValue());
      URL url = imageElem.getImageUrl();
      // If there is no URL or no cached image, width and height keep their current values.
      if (url != null) {
        Image image = ImageCache.getImage(imageElem.getDocument(), url, true);
        if (image != null) {
          // Cool, we have the image. Set the width and height accordingly.
          int width = image.getWidth(null);
          int height = image.getHeight(null);
          setAttrEditorValue("width", new AttributeValue(String.valueOf(width)));
          setAttrEditorValue("height", new AttributeValue(String.valueOf(height)));
        }
      }
    }
    super.fieldChanged(attrEditor);
  }
}
