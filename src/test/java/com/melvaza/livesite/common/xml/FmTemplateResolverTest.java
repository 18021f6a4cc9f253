/*
 * Writes two FreeMarker templates into a temporary folder, points a request context's
 * FileSystemDal at that folder, and transforms a skin that imports one of the templates through
 * the custom prefix. The imported macro in turn includes the second template by the same prefix.
 * The exact expected output shows that both the import and the nested include are resolved against
 * the context's files.
 */
package com.melvaza.livesite.common.xml;

import static org.junit.Assert.assertEquals;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.impl.FileSystemDal;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;
import com.melvaza.livesite.runtime.rendering.templating.FreemarkerTransformer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A component rendered with a FreeMarker skin that imports and includes templates kept with the
 * site's files (http://www.melvaza.com/custom/...).
 */
public class FmTemplateResolverTest
{
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    void write(String path, String text) throws Exception
    {
        File f = new File(root.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void skinRendersWithTheTemplatesItNames() throws Exception
    {
        // The include sits inside the macro body, so it is resolved when the macro runs from the
        // skin.
        write("ftl/lib.ftl", "<#macro title t><h1>${t}</h1><#include \"http://www.melvaza.com/custom/ftl/sep.ftl\"></#macro>");
        write("ftl/sep.ftl", "<hr/>");
        RuntimeRequestContext context = new RuntimeRequestContext();
        context.setFileDal(new FileSystemDal(root.getRoot().getPath()));

        // doc is the parsed document, and doc.Properties.Data.Title reads News from it.
        String html = new FreemarkerTransformer().transform(
                "<#import \"http://www.melvaza.com/custom/ftl/lib.ftl\" as lib><@lib.title t=doc.Properties.Data.Title/>",
                Dom4jUtils.newDocument("<Properties><Data><Title>News</Title></Data></Properties>"),
                context);

        // The templates contain no whitespace between their parts, so the output can be compared
        // exactly.
        assertEquals("<h1>News</h1><hr/>", html);
    }
}
