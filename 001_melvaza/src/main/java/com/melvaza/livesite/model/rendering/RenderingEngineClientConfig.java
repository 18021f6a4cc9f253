package com.melvaza.livesite.model.rendering;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Client-side configuration of a rendering engine.
 */
public class RenderingEngineClientConfig implements Serializable {
  /**
   * The serial UID.
   */
  private static final long serialVersionUID = 3992508311078788501L;

  private String transformerCode;
  private List<String> libPaths;

  /**
   * Constructor.
   * @param clientConfigElement the XML element defining the client-side configuration.
   */
  protected RenderingEngineClientConfig(Element clientConfigElement) {
    Element transformerCodeElem = (Element) clientConfigElement.selectSingleNode(RenderingEngine.TRANSFORMER_ELEMENT);
    if (null != transformerCodeElem) {
      // transformerCode stays null without a transformer element; RenderingEngine.isServerRendered
      // depends on that.
      this.transformerCode = transformerCodeElem.getText();
    }

    // check if there is lib-paths configuration
    this.libPaths = new ArrayList<String>();
    // Path "lib-paths/lib-path", in document order. libPaths is never null; with no entries it is
    // empty.
    List<Node> libElems = clientConfigElement.selectNodes(RenderingEngine.LIB_PATHS_ELEMENT.concat("/")
        .concat(RenderingEngine.LIB_PATH_ELEMENT));
    for (Node libElem : libElems) {
        libPaths.add(libElem.getText());
    }
  }

  /**
   * Gets the libPaths.
   * @return the libPaths.
   * @publish
   */
  public List<String> getLibPaths() {
      // Returns the live list, not a copy.
      return libPaths;
  }

  /**
   * @return the transformerCode
   */
  public String getTransformerCode() {
    return transformerCode;
  }
}
