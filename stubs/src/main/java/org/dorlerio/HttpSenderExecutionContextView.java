// Stand-in for the org.dorlerio library (maker's own, not fetched): the HTTP senders that an
// execution context carries, one for small requests and one for large file downloads.
package org.dorlerio;

import java.util.function.Consumer;

import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.ipc.http.HttpSender;

public class HttpSenderExecutionContextView implements ExecutionContext {
    private static final String HTTP_SENDER = "org.dorlerio.httpSender";
    private static final String LARGE_FILE_HTTP_SENDER = "org.dorlerio.largeFileHttpSender";

    protected final ExecutionContext delegate;

    protected HttpSenderExecutionContextView(ExecutionContext delegate) {
        this.delegate = delegate;
    }

    public static HttpSenderExecutionContextView view(ExecutionContext ctx) {
        return ctx instanceof HttpSenderExecutionContextView ? (HttpSenderExecutionContextView) ctx :
                new HttpSenderExecutionContextView(ctx);
    }

    public HttpSenderExecutionContextView setHttpSender(HttpSender httpSender) {
        putMessage(HTTP_SENDER, httpSender);
        return this;
    }

    public HttpSenderExecutionContextView setLargeFileHttpSender(HttpSender httpSender) {
        putMessage(LARGE_FILE_HTTP_SENDER, httpSender);
        return this;
    }

    public @Nullable HttpSender getHttpSender() {
        return getMessage(HTTP_SENDER);
    }

    @Override
    public void putMessage(String key, @Nullable Object value) {
        delegate.putMessage(key, value);
    }

    @Override
    public <T> @Nullable T getMessage(String key) {
        return delegate.getMessage(key);
    }

    @Override
    public Consumer<Throwable> getOnError() {
        return delegate.getOnError();
    }
}
