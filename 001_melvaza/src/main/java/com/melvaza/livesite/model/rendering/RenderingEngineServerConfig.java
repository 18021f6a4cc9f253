/*
 * Builds the server-side part of a rendering engine from a dom4j configuration element: the
 * precompiler, validator and transformer child elements are read in that order, their classes are
 * loaded by reflection, and each object created is given a back reference to the owning engine.
 * Loading failures are logged, not thrown, so a getter returns null whenever its class was not
 * configured or could not be created. RenderingEngine builds this only when a server-config
 * element exists, and derives isServerTransform, isPrecompilable and isPreRendered from these
 * getters.
 */
package com.melvaza.livesite.model.rendering;

import com.melvaza.livesite.runtime.rendering.templating.RenderingEnginePrecompiler;
import com.melvaza.livesite.runtime.rendering.templating.RenderingEngineTransformer;
import com.melvaza.livesite.runtime.rendering.templating.RenderingEngineValidator;

import java.io.Serializable;
import java.lang.reflect.Constructor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * Server-side configuration of a rendering engine.
 */
public class RenderingEngineServerConfig implements Serializable {
  /**
   * The serial UID.
   */
  private static final long serialVersionUID = -6977928675011461307L;

  private Log logger = LogFactory.getLog(getClass());

  private RenderingEngineTransformer transformer;
  private RenderingEngineValidator validator;
  private String precompilerCode;
  private RenderingEnginePrecompiler precompiler;

  /**
   * Stays false unless a precompiler element is present.
   */
  private Boolean isPreRendered = false;

  /**
   * Constructor.
   * 
   * @param serverConfigElement
   *          the XML element defining the server-side configuration.
   * @param renderingEngine
   *          the rendering engine this configuration belongs to.
   */
  @SuppressWarnings("unchecked")
  protected RenderingEngineServerConfig(Element serverConfigElement,
      RenderingEngine renderingEngine) {
    // check precompiler label
    Element precompilerElem = (Element) serverConfigElement
        .selectSingleNode(RenderingEngine.PRECOMPILER_ELEMENT);
    if (precompilerElem != null) {
    	// Boolean.valueOf gives true only for the text "true" in any case; the default "0", or a
    	// value such as "yes", gives false.
    	isPreRendered = Boolean.valueOf(precompilerElem.attributeValue(RenderingEngine.PRE_RENDER_ATTR, "0"));

    	// The type picks one of the two branches below; any other type value leaves precompiler
    	// and precompilerCode null but still keeps the prerender flag read above.
    	String precompilerType = precompilerElem.attributeValue(RenderingEngine.TYPE_ATTR); 
        if (precompilerType.equalsIgnoreCase("javascript")) {
          // The element text is kept for getPrecompilerCode and also passed to the single String
          // constructor of the fixed JavaScript precompiler class.
          precompilerCode = precompilerElem.getText();
          String precompilerClassName = RenderingEngine.JS_PRECOMPILE_CLASSNAME;
          try {
            Class<RenderingEnginePrecompiler> precompilerClass = (Class<RenderingEnginePrecompiler>) Class
                .forName(precompilerClassName);
            Constructor<?> cons = precompilerClass.getConstructor(String.class);
            this.precompiler = (RenderingEnginePrecompiler) cons.newInstance(precompilerCode);
          } catch (Exception e) {
            // On failure the precompiler stays null, so the engine reports itself as not
            // precompilable even though precompilerCode still holds the script text.
            logger.error(
                "Can't instantiate the JS precompiler, "
                    + precompilerClassName, e);
          }
        } else if (precompilerType.equalsIgnoreCase("classname")) {
          // In this branch the element text is a fully qualified class name, and precompilerCode
          // stays null.
          String precompilerClassName = precompilerElem.getText();
          try {
                Class<RenderingEnginePrecompiler> precompilerClass = (Class<RenderingEnginePrecompiler>) Class
                    .forName(precompilerClassName);
                // Needs an accessible no-argument constructor; because the Class cast is
                // unchecked, a class that does not implement RenderingEnginePrecompiler only fails
                // here, as the ClassCastException caught below.
                this.precompiler = precompilerClass.newInstance();
          } catch (NoClassDefFoundError e) {
           // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch; it
           // covers a class whose dependencies cannot be loaded.
           logger.warn("The precompiler class was not found on the classpath. This " +
                        "class only applies to the authoring environment. " 
                        + precompilerClassName);
          } catch (ClassNotFoundException e) {
            logger.warn("The precompiler class was not found on the classpath. This " +
                 "class only applies to the authoring environment. " + precompilerClassName);
          } catch (ClassCastException e) {
            logger.error(
                "The precompiler class must implement RenderingEnginePrecompiler, "
                    + precompilerClassName, e);
          } catch (Exception e) {
            logger.error("Can't instantiate the precompiler class, "
                + precompilerClassName, e);
          }
        }
      }

    // The validator to use, if present
    Element validatorClassElem = (Element) serverConfigElement
        .selectSingleNode(RenderingEngine.VALIDATOR_ELEMENT);
    // With no validator element the name stays null and no validator is created.
    String validatorClassName = null;
    if (validatorClassElem != null) {
      validatorClassName = validatorClassElem.getText();
    }

    if (validatorClassName != null) {
      try {
        // Same loading rule as the precompiler: the class needs a no-argument constructor and must
        // implement RenderingEngineValidator.
        Class<RenderingEngineValidator> validatorClass = (Class<RenderingEngineValidator>) Class
            .forName(validatorClassName);
        this.validator = validatorClass.newInstance();
      } catch (ClassNotFoundException e) {
          logger.warn("The validator class was not found on the classpath. This " +
               "class only applies to the authoring environment. " + validatorClassName);
      } catch (ClassCastException e) {
        logger.error(
            "The validator class must implement RenderingEngineValidator, "
                + validatorClassName, e);
      } catch (Exception e) {
        logger.error("Can't instantiate the validator class, "
            + validatorClassName, e);

      }
    }

    Element transformerClassElem = (Element) serverConfigElement
        .selectSingleNode(RenderingEngine.TRANSFORMER_ELEMENT);
    // With no transformer element the name stays null, so isServerTransform on the engine reports
    // false.
    String transformerClassName = null;
    if (transformerClassElem != null) {
      transformerClassName = transformerClassElem.getText();
    }

    if (transformerClassName != null) {
      try {
        Class<RenderingEngineTransformer> transformerClass = (Class<RenderingEngineTransformer>) Class
            .forName(transformerClassName);
        this.transformer = transformerClass.newInstance();
      } catch (ClassNotFoundException e) {
        // Unlike a missing precompiler or validator class, a missing transformer class is logged
        // as an error.
        logger.error("The transformer class was not found on the classpath, "
            + transformerClassName, e);
      } catch (ClassCastException e) {
        logger.error(
            "The transformer class must implement RenderingEngineTransformer, "
                + transformerClassName, e);
      } catch (Exception e) {
        logger.error("Can't instantiate the transformer class, "
            + transformerClassName, e);

      }
    }

    // Give the transformer, validator and precompiler a reference back to
    // the rendering engine they apply to.
    if (null != transformer) {
      // The engine passed in is still inside its own constructor here, so its serverConfig and
      // clientConfig fields are not yet assigned when the back references are set.
      transformer.setRenderingEngine(renderingEngine);
    }
    if (null != validator) {
      validator.setRenderingEngine(renderingEngine);
    }
    if (null != precompiler) {
      precompiler.setRenderingEngine(renderingEngine);
    }
  }

  /**
   * Gets the server-side transformer class.
   * 
   * @return the transformer implementation that applies to the rendering engine in the server-side configuration.
   */
  public RenderingEngineTransformer getTransformer() {
    return transformer;
  }

  /**
   * Gets the server-side validator class.
   * 
   * @return the validator implementation that applies to the rendering engine in the server-side configuration.
   */
  public RenderingEngineValidator getValidator() {
    return validator;
  }

  /**
   * Gets the precompiler code.
   * 
   * @return the precompilerCode.
   */
  public String getPrecompilerCode() {
    return precompilerCode;
  }

  /**
   * Gets the precompiler.
   * 
   * @return the precompiler.
   * @publish
   */
  public RenderingEnginePrecompiler getPrecompiler() {
    return precompiler;
  }

  /**
   * Gets the boolean value which indicates if the templates should be pre-rendered or not.
   * 
   * @return a boolean.
   */
  protected Boolean isPreRendered() {
    // False when no precompiler element was configured.
    return isPreRendered;
  }
}
