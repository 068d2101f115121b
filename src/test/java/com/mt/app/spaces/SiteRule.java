package com.mt.app.spaces;

import org.junit.rules.ExternalResource;

import java.nio.file.Paths;

import stubserver.StubServer;

/**
 * Starts the stand-in site server (stubs/server) from its seed for one test and stops it after:
 * HTTP on 80 and HTTPS on 443 at the address the hosts file gives the site's names.
 */
public class SiteRule extends ExternalResource {
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        server = StubServer.start(Paths.get("stubs/server/seed.json"), 80, 443,
                Paths.get("target/stub/server.p12"), "changeit".toCharArray());
    }

    @Override
    protected void after() {
        server.stop();
    }
}
