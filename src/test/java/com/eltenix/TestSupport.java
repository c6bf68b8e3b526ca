package com.eltenix;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import backend.BackEnd;
import com.eltenix.core.ElteNix;
import com.eltenix.core.logic.SDKClient;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the back end's stand-in on this machine for a test, waits on the main looper, and clears
 * the SDK's singletons between tests.
 */
public class TestSupport {
    public static final String KEY = "app-key";
    public static final String SECRET = "secret-key";

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private HttpServer server;
    private int port;

    /**
     * Starts the back end and points the SDK's balancer setting at it.
     */
    public TestSupport startBackEnd(int sendCount, int sessionDelay) throws Exception {
        server = BackEnd.start(port, KEY, SECRET, sendCount, sessionDelay, new PrintStream(received, true));
        port = server.getAddress().getPort();
        System.setProperty("eltenix.balancer", "http://127.0.0.1:" + port + "/web");
        return this;
    }

    /**
     * A balancer that gives these answers in turn, in place of the back end's own; the bodies it
     * received are kept.
     */
    public static HttpServer startBalancer(final List<String> bodies, String... answers) throws Exception {
        final LinkedList<String> left = new LinkedList<>(Arrays.asList(answers));
        HttpServer balancer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        balancer.createContext("/", exchange -> {
            bodies.add(new Scanner(exchange.getRequestBody()).useDelimiter("\\A").next());
            byte[] answer = left.removeFirst().getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        balancer.start();
        System.setProperty("eltenix.balancer", "http://127.0.0.1:" + balancer.getAddress().getPort() + "/web");
        return balancer;
    }

    public void stopBackEnd() {
        server.stop(0);
    }

    /**
     * What the back end printed so far.
     */
    public synchronized String received() {
        return received.toString();
    }

    /**
     * Starts the SDK as a host app does and waits for the balancer's answer.
     */
    public static SDKClient startSdk() throws Exception {
        ElteNix.init(RuntimeEnvironment.getApplication(), KEY, SECRET);
        idleUntil(() -> SDKClient.getInstance().isInitialized());
        return SDKClient.getInstance();
    }

    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Idles the main looper for a while, so that callbacks that should not come get the time to.
     */
    public static void idleFor(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Gives the app a launcher activity, "GameActivity", as a host app has.
     */
    public static void addLauncher(Application app) {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = app.getPackageName();
        launcher.activityInfo.name = "GameActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), launcher);
    }

    public static void reset() throws Exception {
        clear("com.eltenix.core.logic.SDKClient", "instance");
        clear("com.eltenix.push.PushClient", "instance");
        clear("com.eltenix.push.ElteNixPushManager", "instance");
        clear("com.eltenix.push.unityplugin.PushProxy", "instance");
        clear("com.eltenix.DTDApplication", "dtdApplicationLifecycle");
        clear("com.unity3d.player.UnityPlayer", "currentActivity");
    }

    private static void clear(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }
}
