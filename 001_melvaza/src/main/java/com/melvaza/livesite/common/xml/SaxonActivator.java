package com.melvaza.livesite.common.xml;

import com.melvaza.livesite.runtime.rendering.RenderingException;
import com.saxonica.config.ProfessionalConfiguration;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;

import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.trans.XPathException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to activate the Saxon Professional Edition license and load its configuration once.
 */
public final class SaxonActivator
  {
  /** Logger proxy for this class. */
  protected static final Log LOGGER = LogFactory.getLog(SaxonActivator.class);

  /** Singleton Instance for loading the config file. */
  private static SaxonActivator activator;

  /** Saxon PE config instance. */
  protected static ProfessionalConfiguration pConfig;

  /** Tracker to know if the Saxon PE is activated or not. */
  protected static boolean isActivated;

  /**
   * Obfuscated Saxon license key.
   */
  private static final String LICENSE_KEY =
      "k03b90v0f0j0q03bfb00k0j00ba0009bfb3b9bb0bbbbq0v03bk0309bb0b03b30j0a0bb3b30v0fbj0b0f0k0a000j000kbv00b00kbkb0b00kbbbfbkb0b0000f0000bb0v00bb09bbbf0kb90a090q03bbb0ba090f0a0b0f0k0a00bk0a000r093kj9jbjf3w3j3q309zaza30k0v0f0r00jqjf3bb9303w3f3w393bjw3q3f3rbza30k0v0f0r00jqjf3bb93b3f3kjj3aj99zakj933j93w3r0w3d3q3bjf3kjq3ajvj9bzad3w3r0w3d3q3bjf39j$3f33j9bzaf0a0a0a0a9r0kj930j99zaq090b000a0a009r0$3f3q3kj9309za09r00j93q3kj9309zaj0f0rkj0a0rk90f0a0k0r0b3939j0j0jqbzad3w3r039fb09za0j93qjr0f9fb09za0j93qjr0b9fb09za9ba9r0w3d3q3bjq3b39bzar3d303wkajv3abv3bjkjf3w3wk$39jf3ajr0$3q3f3r39bzad30bakb3kjf3;303f3a9rkbjbj93$3jj93vbakrb9bdbr0qjw3f3ajr3d30bzav3bjkjf3wbak$39jf3a9r093930jw39303q3$bzaf303q3w3d3vjf309r0kjd30jw39303q3$b";

  /**
   * Default Constructor.
   */
  private SaxonActivator()
    {
    }

  /**
   * instance method to load activator once.
   * 
   * @return Saxon activator instance.
   */
  protected synchronized static SaxonActivator activateOnce()
    {
    if (activator == null)
      {
      activator = new SaxonActivator();
      try
        {
        pConfig = (ProfessionalConfiguration) ProfessionalConfiguration.newConfiguration();
        pConfig.supplyLicenseKey(new BufferedReader(new StringReader(deobfuscate(LICENSE_KEY))));
        if (LOGGER.isDebugEnabled())
          {
          LOGGER.debug("Is Licensed for PE? : " + pConfig.isLicensedFeature(8));
          }
        isActivated = true;
        }
      catch (Exception e)
        {
        isActivated = false;
        throw new RenderingException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid Saxon license KEY", e);
        }

      try
        {
        final InputStream input = Thread.currentThread().getContextClassLoader().getResourceAsStream("/com/melvaza/xslconfig/saxon-pe-config.xml");
        final Source source = new StreamSource(input);
        ProfessionalConfiguration.readConfiguration(source);
        if (LOGGER.isDebugEnabled())
          {
          LOGGER.debug("Configuration parameters from file loaded");
          }
        }
      catch (XPathException e)
        {
        LOGGER
            .warn(
                "Syntax error in Saxon configuration file saxon-pe-config.xml. Switching to API default configuration",
                e);
        }
      catch (Exception e)
        {
        LOGGER
            .warn(
                "Error reading Saxon configuration file saxon-pe-config.xml. Switching to API default configuration",
                e);
        }
      }
    return activator;
    }

  /**
   * deobfuscate method to avoid plain license key in code.
   * 
   * @param obfuscatedKey
   *          license key value in an obfuscated string.
   * @return deobfuscated string.
   */
  private static String deobfuscate(String obfuscatedKey)
    {
    // Alphabet of the obfuscated hex digits, read from the end in pairs.
    String digits = "afk0b93jvqz;$rwd";
    StringBuffer buff = new StringBuffer(obfuscatedKey.length());
    for (int i = obfuscatedKey.length() - 1; i >= 0; i -= 2)
      {
      int c1 = digits.indexOf(obfuscatedKey.charAt(i));
      int c2 = digits.indexOf(obfuscatedKey.charAt(i - 1));
      buff.append((char) (c1 << 4 | c2));
      }
    return buff.toString();
    }
  }
