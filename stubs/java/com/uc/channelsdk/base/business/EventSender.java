// Stand-in for the UC channel SDK: hands requests to the SDK's request queue.
package com.uc.channelsdk.base.business;

public final class EventSender {

    public static final int DEFAULT_MODE = 0;

    private static final RequestQueue sQueue = new RequestQueue();

    /** mode: how requests are sent; DEFAULT_MODE is the only one. */
    public EventSender(int mode) {
    }

    public void send(BaseRequest request) {
        sQueue.add(request);
    }
}
