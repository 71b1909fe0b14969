/*
 * Serves the tests over HTTP as a JUnit rule. A handler thread records every request on a blocking
 * queue and answers it from a first-in, first-out queue kept for each exact path. Tests build
 * answers with ad and page, queue them with answer, and wait for requests with take, count or
 * waitUntil. Those waits run Robolectric's main looper, so answers the SDK hands to it are handled
 * while the test thread waits. url is valid only after before has started the server.
 */
package com.qualetia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * The tests' own server on 127.0.0.1: it records each request and answers with the bodies queued
 * for its path, "{}" when none is. Before each test it gives the device an ANDROID_ID, as a device
 * has one, and drops the BackendClient of an earlier test.
 */
public class TestServer extends ExternalResource {

    /**
     * NamoTest expects this value back as the android_id parameter of ad requests.
     */
    static final String DEVICE_ID = "test-device-1";

    /** A request the server got: its path and its query parameters, a repeated key once a value. */
    static class Recorded {
        final String path;
        /**
         * A LinkedHashMap keeps the parameters in the order the request gave them.
         */
        final Map<String, List<String>> params = new LinkedHashMap<>();

        Recorded(Uri uri) {
            path = uri.getPath();
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameters(name));
            }
        }

        String param(String name) {
            List<String> values = params.get(name);
            // Returns null when the parameter is absent, and the first value when it is repeated.
            return values == null ? null : values.get(0);
        }
    }

    /**
     * The handler thread fills this queue and the test thread drains it; a blocking queue allows
     * this without other locking.
     */
    private final BlockingQueue<Recorded> requests = new LinkedBlockingQueue<>();
    /**
     * Keyed by exact path and guarded by synchronizing on the map, because the handler thread and
     * the test thread both use it.
     */
    private final Map<String, Deque<byte[]>> answers = new LinkedHashMap<>();
    private HttpServer server;

    @Override
    protected void before() throws Throwable {
        // setAccessible lets the field be written whatever its access; the null target works only
        // because the field is static.
        Field client = Namo.class.getDeclaredField("backendClient");
        client.setAccessible(true);
        client.set(null, null);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        // Port 0 lets the system choose a free port, which url reads back; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is parsed with Android's Uri so that param can read its query values.
            requests.add(new Recorded(Uri.parse(exchange.getRequestURI().toString())));
            byte[] body;
            synchronized (answers) {
                // Answers are looked up by path only; the query string plays no part.
                Deque<byte[]> queued = answers.get(exchange.getRequestURI().getPath());
                // Each queued answer is used once, oldest first; when none is left, "{}" is sent.
                body = queued == null || queued.isEmpty() ? "{}".getBytes() : queued.poll();
            }
            // An empty body is sent as 500 with length -1, meaning no body; any other body is sent
            // as 200 with its exact length.
            exchange.sendResponseHeaders(body.length == 0 ? 500 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    /** Starts the SDK as an app does, pointed at this server. */
    void initialize(Context context) {
        Namo.initialize(context, "app-42");
        Namo.setDebugPref("ad_server_url", url("/ad"));
        Namo.setDebugPref("image_server_url", url("/img"));
    }

    /** An ad of an ad server answer, with its images and tracking URLs on this server. */
    String ad(String id, String actionType) {
        // Logo, image, click and impression URLs all point at this server under paths that end in
        // the id, so tests can queue answers and take requests for each ad.
        return "{\"ad_id\":\"" + id + "\",\"action_type\":\"" + actionType
                + "\",\"advertiser_name\":\"Name " + id + "\",\"ad_short_text\":\"Short " + id
                + "\",\"ad_medium_text\":\"Medium " + id + "\",\"ad_long_text\":\"The long text of " + id
                + "\",\"advertiser_logo\":\"" + url("/logo/" + id) + "\",\"ad_image\":\""
                + url("/img/" + id) + "\",\"ad_image_metadata\":\"meta-" + id
                + "\",\"click_target\":\"http://target.example/" + id + "\",\"click_url\":\""
                + url("/click/" + id) + "\",\"impression_url\":\"" + url("/impression/" + id) + "\"}";
    }

    /** An ad server answer: {@code ads} and {@code positions} are the items of JSON arrays. */
    static String page(String ads, String positions, String token) {
        // For example, page(ad, "0", null) gives {"ads":[ad],"positioning":{"positions":[0]}},
        // with no continuation_token.
        return "{\"ads\":[" + ads + "],\"positioning\":{\"positions\":[" + positions + "]"
                + (token == null ? "" : ",\"continuation_token\":\"" + token + "\"") + "}}";
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Queues {@code body} as the next answer to {@code path}; an empty body answers 500. */
    void answer(String path, byte[] body) {
        synchronized (answers) {
            answers.computeIfAbsent(path, p -> new ArrayDeque<>()).add(body);
        }
    }

    void answer(String path, String body) {
        answer(path, body.getBytes());
    }

    /** The next request to a path that matches {@code regex}; null after two seconds. */
    Recorded take(String regex) throws InterruptedException {
        List<Recorded> taken = await(regex, 1, 2000);
        return taken.isEmpty() ? null : taken.get(0);
    }

    /** The number of requests to paths that match {@code regex} within half a second. */
    int count(String regex) throws InterruptedException {
        // It waits the whole half second, and every request it matches is removed from the queue.
        return await(regex, Integer.MAX_VALUE, 500).size();
    }

    /** Up to {@code max} requests to paths that match {@code regex}, waited for while the main looper runs. */
    private List<Recorded> await(String regex, int max, long millis) throws InterruptedException {
        List<Recorded> taken = new ArrayList<>();
        long deadline = System.currentTimeMillis() + millis;
        // Requests that do not match are polled off as well and are lost to later take or count
        // calls.
        while (taken.size() < max && System.currentTimeMillis() < deadline) {
            // Each turn runs the looper's due tasks, then waits up to 10 ms for a request.
            shadowOf(Looper.getMainLooper()).idle();
            Recorded request = requests.poll(10, TimeUnit.MILLISECONDS);
            if (request != null && request.path.matches(regex)) {
                taken.add(request);
            }
        }
        return taken;
    }

    /**
     * Runs the main looper, its clock 10 ms on each turn, until {@code condition} holds, for at
     * most two seconds.
     */
    static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 2000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after the condition fails, so a condition that already
            // holds returns true at once.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // The sleep gives network threads time to deliver; idleFor then moves the clock on so
            // delayed tasks run too.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return true;
    }
}
