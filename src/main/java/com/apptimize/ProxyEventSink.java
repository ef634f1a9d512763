/*
 * Forwards each logged event, keyed by its context, to a handler from the SDK controller, passing
 * the message and parameters but dropping the timestamp. Errors, release, flush and reset do
 * nothing, and stop goes to the last attached listener, if any.
 */
package com.apptimize;

class ProxyEventSink extends EventSink {
  private SdkController delegate;
  private StateListener listener = null;

  public ProxyEventSink(final SdkController delegate) {
    this.delegate = delegate;
  }

  @Override
  public int getLevel() {
    return 0;
  }

  @Override
  public void logEvent(final String context, final String message, final long timestamp,
                       final Object[] parameters) {
    delegate.getHandler(context).invoke(message, parameters);
  }

  @Override
  public void logError(final String context, final String message, final long timestamp,
                       final Object[] parameters) {}

  @Override
  public void attach(final StateListener listener) {
    this.listener = listener;
  }

  @Override
  public void stop() {
    if (listener != null) {
      listener.stop();
    }
  }

  @Override
  public void release() {}

  @Override
  public void flush() {}

  @Override
  public void reset() {}
}
