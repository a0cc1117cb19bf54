package shadows;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the WebView engine's ServiceWorkerController, which Robolectric lacks: getInstance
 * returns one controller that keeps the ServiceWorkerClient set on it, so a service-worker request
 * can be handed to that client.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static Controller instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) instance = new Controller();
        return instance;
    }

    @Resetter
    public static void reset() { instance = null; }

    /** The controller: it keeps the client that the app sets. */
    public static final class Controller extends ServiceWorkerController {
        private ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
        public ServiceWorkerClient getServiceWorkerClient() { return client; }
    }
}
