/*
 * Checks that AMSHttpClient.getAsync reports an HTTP 404 through onFailure with the status code in
 * its message, for both client implementations chosen by setClient. The helper runs one request
 * against a fresh AMSServer, collects callback names into a queue and waits for the first one.
 */
package com.jalbetec.utils;

import static org.junit.Assert.assertEquals;

import com.jalbetec.AMSServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AMSHttpClientTest {
    /** Runs getAsync against a path the server answers with 404 and returns the callback seen. */
    private static String getMissing(String client) throws Exception {
        // Room for two entries, so a second callback would not block; only the first is read.
        BlockingQueue<String> calls = new ArrayBlockingQueue<>(2);
        try (AMSServer server = new AMSServer()) {
            new AMSHttpClient().setClient(client).getAsync(server.url() + "/missing", null, null,
                    new AMSHttpClient.OnRequestCallBack() {
                        @Override
                        public void onSuccess(String response) {
                            calls.add("onSuccess:" + response);
                        }

                        @Override
                        public void onFailure(String errMsg) {
                            calls.add("onFailure:" + errMsg);
                        }
                    });
            // Returns null after 10 s with no callback, which fails the equality assertion.
            return calls.poll(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void a404GivesOnFailureOnBothPaths() throws Exception {
        // "SYSTEM" and "OKHTTP" select the two request paths; both must give the same failure
        // text.
        assertEquals("onFailure:request fail code:404", getMissing("SYSTEM"));
        assertEquals("onFailure:request fail code:404", getMissing("OKHTTP"));
    }
}
