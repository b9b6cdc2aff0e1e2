package com.example.oldmanphone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import appserver.AppServer;

/**
 * Starts the server replacement (stubs/server) in-process on a free local port for each test. The app keeps its
 * app_url (127.0.0.1:8080): a ProxySelector hands every request for app_url's host and port to the server, so
 * the app's own HTTP goes over a real socket to it whatever else listens on 8080. AsyncTasks run on the calling
 * thread; their results arrive when the main looper idles.
 */
public abstract class ServerTestBase extends AppTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public AppServer server;
    public File inbox;
    private ProxySelector systemProxy;

    @Before
    public void startServer() throws IOException {
        inbox = new File(tmp.getRoot(), "inquiry.txt");
        server = new AppServer(0, new File("stubs/server/data"), inbox);
        final URI appUrl = URI.create(RuntimeEnvironment.getApplication().getString(R.string.app_url));
        final Proxy toServer = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.port()));
        systemProxy = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (appUrl.getHost().equals(uri.getHost()) && appUrl.getPort() == uri.getPort()) {
                    return Collections.singletonList(toServer);
                }
                return systemProxy.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        ProxySelector.setDefault(systemProxy);
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
