package com.zenlerio.jio.jiocore.utils.net;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    @Test
    public void aPostCarriesItsParametersAsAForm() throws Exception {
        BlockingQueue<String> bodies = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                int b;
                while ((b = in.read()) != -1) {
                    body.write(b);
                }
            }
            bodies.add(ex.getRequestMethod() + " " + body.toString("UTF-8"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("store", "A 1");
            NetworkRequest.getInstance().doPost("http://127.0.0.1:" + server.getAddress().getPort() + "/validate",
                    params, null, response -> { });
            assertEquals("POST store=A+1", bodies.poll(20, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
