/*
 * Contract for passing an event context and its data onward.
 */
package jobs.scheduling;

import app.events.EventContext;
import app.events.EventData;

public interface Dispatcher {
    void dispatch(EventContext info, EventData data);
}
