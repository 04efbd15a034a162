// Stand-in for the uni-app runtime's callback to a page's script, which no registry here serves. The
// host implements invoke; keeping the callback alive is the runtime's bookkeeping, so here both
// calls deliver the data to the page.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    default void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
