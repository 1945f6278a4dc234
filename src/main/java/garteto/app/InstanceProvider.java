package garteto.app;

import com.renlenex.privateapi.PABaseApplicationInstance;

/**
 * Implemented by the application: hands out the shared application instance.
 */
public interface InstanceProvider {
    PABaseApplicationInstance getInstance();
}
