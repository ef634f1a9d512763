/*
 * Generic base for builders of IdsRequest: the self-bounded type parameter lets setIds and
 * setItems return the concrete subclass through self(), so chained calls keep that subclass's own
 * setters available.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractRequestBuilder<T extends AbstractRequestBuilder<T>>
        extends Request<T, IdsRequest> {
    Set<Long> ids;
    List<EventItem> items;

    public AbstractRequestBuilder(final RequestState mode) {
        super(mode);
    }

    public T setIds(final Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setItems(final List<EventItem> items) {
        this.items = items;
        return self();
    }

    public T setProperties(final Map<String, Object> properties) {
        return self();
    }

    @Override
    public IdsRequest build() {
        return new IdsRequest(this);
    }
}
