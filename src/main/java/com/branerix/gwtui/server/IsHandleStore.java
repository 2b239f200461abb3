package com.branerix.gwtui.server;

/**
 * Hands out integer handles for server side resources, so that the client can refer to them.
 */
public interface IsHandleStore {

    /**
     * A resource kept in a handle store. It is destroyed with the store.
     */
    interface Resource {
        void destroy();
    }

    int createHandle(Resource a_resource);

    Resource getObjectFromHandle(int a_id);

    void removeObject(int a_id);

    void destroy();
}
