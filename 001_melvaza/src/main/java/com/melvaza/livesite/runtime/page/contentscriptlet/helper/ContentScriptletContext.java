/*
 * Builds the per-request state a content scriptlet runs against: the page name, the content to
 * evaluate, the chosen configuration, the file root and site, and a fresh dom4j result document
 * that already holds a page-name element. Before it looks up the configuration, the public
 * constructor refreshes the shared configuration cache if the cache is empty or the request asks
 * for a reread. clone copies the context for another run with its own result document, and
 * clone(String) does the same for a different content snippet.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet.helper;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.page.contentscriptlet.declaration.ContentScriptletConfiguration;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * evaluation context for content scriptlets
 *
 */
public class ContentScriptletContext
{
   private static final String PARAM_CONFIGURATION = "configuration";
   private static final String NODE_RESULT = "result";
   private static final String NODE_PAGE_NAME = "page-name";

   public String getContent() { return content; }
   public String getPageName() { return pageName; }
   public ContentScriptletConfiguration getConfiguration() { return configuration; }
   public String getConfigurationVPath() { return configurationVPath; }
   public String getRootPath() { return rootPath; }
   public Document getDoc() { return doc; }
   public void setDoc(Document doc) { this.doc = doc; }
   public EndUserSite getSite() { return site; }
   public TestCaseInfo getTestCaseInfo() { return testCaseInfo; }

   //
   // Fields
   //
   private String content;
   private String pageName;

   private ContentScriptletConfiguration configuration;
   private String configurationVPath;

   private String rootPath;
   private Document doc;

   private TestCaseInfo testCaseInfo;
   private EndUserSite site;

   public ContentScriptletContext(RequestContext requestContext)
   {
      this(requestContext, null);
   }

   public ContentScriptletContext(RequestContext requestContext, String content)
   {
      pageName = requestContext.getPageName();
      // An explicit content argument wins, and the request parameter "content" is used only when
      // it is null, so the one-argument constructor always reads the parameter.
      this.content = (content != null) ? content : requestContext.getParameterString("content");

      // The reread check runs before getConfiguration below, so the lookup sees the reloaded
      // cache.
      if (ContentScriptletConfiguration.getContentScriptletsConfigurations() == null
            || "true".equals(requestContext
            .getParameterString("reread-content scriptlets")))
      {
         ContentScriptletConfiguration.reinitializeConfigurationCache();
      }

      doc = Dom4jUtils.newDocument();
      Element resultElement = doc.addElement(NODE_RESULT);
      resultElement.addElement(NODE_PAGE_NAME).addCDATA(pageName);

      FileDal fileAccessLayer = requestContext.getFileDal();
      rootPath = fileAccessLayer.getRoot();
      site = requestContext.getSite();
      setTestCaseInfo(null);

      // The configuration name comes from the "configuration" request parameter and is resolved
      // against the file root read just above.
      configuration = ContentScriptletConfiguration.getConfiguration(rootPath,
            requestContext.getParameterString(PARAM_CONFIGURATION), fileAccessLayer, site);
   }

   /**
    * The copy shares the configuration, path and content references with the source but leaves
    * site and testCaseInfo unset.
    */
   private ContentScriptletContext(ContentScriptletContext context)
   {
      // shallow copy, but with a new result document
      pageName = context.pageName;
      content = context.content;
      doc = Dom4jUtils.newDocument();
      Element resultElement = doc.addElement(NODE_RESULT);
      resultElement.addElement(NODE_PAGE_NAME).addCDATA(pageName);
      configuration = context.configuration;
      configurationVPath = context.configurationVPath;
      rootPath = context.rootPath;
   }

   @Override
   public ContentScriptletContext clone()
   {
      ContentScriptletContext context = new ContentScriptletContext(this);
      return context;
   }

   public ContentScriptletContext clone(String contentSnippet)
   {
      // The copy is built first and the snippet swapped in afterwards, so the copy's result
      // document still carries the source's page name.
      ContentScriptletContext context = clone();
      context.content = contentSnippet;
      return context;
   }

   public void setTestCaseInfo(TestCaseInfo testCaseInfo)
   {
      this.testCaseInfo = testCaseInfo;
   }
}
