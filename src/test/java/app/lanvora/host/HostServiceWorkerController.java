package app.lanvora.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in (Robolectric has no WebView provider): the platform's service-worker controller,
 * which Capacitor's bridge sets a client on while it loads the WebView. It keeps the client and
 * serves no requests.
 */
@Implements(ServiceWorkerController.class)
public class HostServiceWorkerController {

    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    };

    /** The one controller of this process, as on a device. */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
