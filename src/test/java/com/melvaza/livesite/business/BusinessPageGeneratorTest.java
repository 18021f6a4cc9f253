/*
 * Builds the JSON answer that the class comment describes and checks that
 * BusinessPageGenerator.getResponse turns it back into a JsonResponse whose status and
 * PageGeneration fields match what went in. One test covers a successful render with its name,
 * destination and content; the other covers a failed render whose list of rendering errors must
 * survive the round trip.
 */
package com.melvaza.livesite.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.web.util.JsonResponse;

import java.util.Collections;

import org.junit.Test;

/**
 * The preview server answers a generate request with a JsonResponse wrapping the PageGeneration
 * (its post-processor left out); BusinessPageGenerator reads that answer back.
 */
public class BusinessPageGeneratorTest
{
    /**
     * Serializes pg inside a JsonResponse. When failed is true the status is set to error;
     * otherwise it keeps its default, which the first test expects to read back as success.
     */
    static String answer(PageGeneration pg, boolean failed)
    {
        JsonResponse resp = new JsonResponse();
        JsonConfig config = new JsonConfig();
        // Keeps the postProcessorInstance property, reached through data, out of the JSON text, so
        // only the plain fields are written.
        config.deny("data.postProcessorInstance");
        resp.setResponseBean(pg);
        if (failed)
        {
            resp.setStatusError();
        }
        return resp.toJson(config);
    }

    @Test
    public void renderedPageComesBackAsPageGeneration()
    {
        PageGeneration pg = new PageGeneration();
        pg.setName("home");
        pg.setDestinationDirectory("/out");
        pg.setDestinationWritable(true);
        pg.setContent("<html>home</html>");

        // getResponse is given the JSON text directly. The constructor's argument is null, so
        // these tests rely on parsing needing no collaborator.
        JsonResponse jr = new BusinessPageGenerator(null).getResponse(answer(pg, false));

        assertEquals("success", jr.getStatus());
        // The bean comes back as a PageGeneration, so the JSON must carry enough to rebuild that
        // type rather than a plain map.
        PageGeneration back = (PageGeneration) jr.getResponseBean();
        assertEquals("home", back.getName());
        assertEquals("/out", back.getDestinationDirectory());
        assertTrue(back.isDestinationWritable());
        assertEquals("<html>home</html>", back.getContent());
    }

    @Test
    public void failedRenderIsReportedWithItsErrors()
    {
        PageGeneration pg = new PageGeneration();
        pg.setName("broken");
        pg.setRenderingErrors(Collections.singletonList("component c1 failed"));

        JsonResponse jr = new BusinessPageGenerator(null).getResponse(answer(pg, true));

        assertEquals("error", jr.getStatus());
        // The errors are compared as a whole list, so both their size and their order must survive
        // parsing.
        assertEquals(Collections.singletonList("component c1 failed"), ((PageGeneration) jr.getResponseBean()).getRenderingErrors());
    }
}
