package com.zenlerio.jio.jioswitch.utils;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;

import server.ReplacementServer;

/**
 * Runs the replacement server (stubs/server) on the ports that res/xml/config.xml names.
 */
public class ServerRule extends ExternalResource {
    ReplacementServer server;

    /** The server's data file with the given changes: key, value, key, value ... */
    public ServerRule start(Object... changes) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), "UTF-8"));
        for (int i = 0; i < changes.length; i += 2) {
            data.put((String) changes[i], changes[i + 1]);
        }
        server = new ReplacementServer(data);
        // another build on this machine may hold the ports for a while
        for (int i = 0; ; i++) {
            try {
                server.start(ReplacementServer.SERVER_PORT, ReplacementServer.BOX_PORT, new File("stubs/server/localhost.p12"));
                return this;
            } catch (BindException e) {
                server.stop();
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop();
        }
    }
}
