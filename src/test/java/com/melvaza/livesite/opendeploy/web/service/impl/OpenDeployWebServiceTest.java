package com.melvaza.livesite.opendeploy.web.service.impl;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The deployment client's smoke test as run from the command line: it starts the client for
 * localhost:11111 with the build's Axis2 settings and prints the service's description.
 */
public class OpenDeployWebServiceTest
{
    @Test
    public void startsTheClientAndPrintsTheServiceDescription() throws Exception
    {
        System.setProperty("cssdk.root", Files.createTempDirectory("cssdk").toString());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try
        {
            OpenDeployWebService.main(new String[0]);
        }
        finally
        {
            System.setOut(console);
        }
        assertTrue(out.toString("UTF-8").contains("localhost:11111/iw/services/cd/1.2/opendeployservice"));
    }
}
