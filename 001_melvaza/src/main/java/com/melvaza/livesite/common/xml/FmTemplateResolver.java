package com.melvaza.livesite.common.xml;

import com.melvaza.livesite.file.FileDal;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * FreeMarker cannot read the templates that a component template includes or imports from the
 * same roots the XSL {@link Resolver} knows (http://www.melvaza.com/custom/... from the file
 * store, http://www.melvaza.com/livesite/... from the class path). This reads each of them, also
 * those they include in turn, registers their text with the configuration under a plain name
 * (custom/... or livesite/...) and rewrites the directives to that name.
 */
public class FmTemplateResolver {

    private static final Pattern DIRECTIVE = Pattern.compile("(<#(?:include|import)\\s+\")([^\"]+)(\")");
    private static final Pattern CUSTOM_ROOT_REGEX = Resolver.CUSTOM_ROOT_REGEX;
    private static final Pattern LIVESITE_ROOT_REGEX = Pattern.compile("http://www\\.melvaza\\.com/livesite/(.*)");
    private static final String PATH_PREFIX = "com/melvaza/";

    private final FileDal mFileDal;
    private final String mFtl;

    public FmTemplateResolver(FileDal fileDal, String ftl) {
        mFileDal = fileDal;
        mFtl = ftl;
    }

    /**
     * @return the template text with its include/import paths rewritten; the configuration
     *         gets a template loader holding the included templates
     * @throws IOException an included template cannot be read
     */
    public String resolve(Configuration configuration) throws IOException {
        StringTemplateLoader loader = new StringTemplateLoader();
        String resolved = resolve(mFtl, loader);
        configuration.setTemplateLoader(loader);
        return resolved;
    }

    protected String resolve(String ftl, StringTemplateLoader loader) throws IOException {
        Matcher m = DIRECTIVE.matcher(ftl);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String href = m.group(2);
            String name = href;
            String text = null;
            Matcher custom = CUSTOM_ROOT_REGEX.matcher(href);
            Matcher livesite = LIVESITE_ROOT_REGEX.matcher(href);
            if (custom.matches() && mFileDal != null) {
                name = "custom/" + custom.group(1);
                if (loader.findTemplateSource(name) == null) {
                    text = read(mFileDal.getStream(mFileDal.getRoot() + "/" + custom.group(1)), href);
                }
            } else if (livesite.matches()) {
                name = "livesite/" + livesite.group(1);
                if (loader.findTemplateSource(name) == null) {
                    text = read(Thread.currentThread().getContextClassLoader()
                            .getResourceAsStream(PATH_PREFIX + livesite.group(1)), href);
                }
            }
            if (text != null) {
                // registered before its own includes are read, so a cycle ends here
                loader.putTemplate(name, text);
                loader.putTemplate(name, resolve(text, loader));
            }
            // absolute, so that a template included from an included one is found by the same name
            String path = name.equals(href) ? href : "/" + name;
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + path + m.group(3)));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String read(InputStream in, String href) throws IOException {
        if (in == null) {
            throw new IOException("Template not found: " + href);
        }
        try {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
