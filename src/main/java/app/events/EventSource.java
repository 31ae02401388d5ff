/*
 * Declares an empty interface that inherits EventBase and adds no members of its own.
 */
package app.events;

import core.EventBase;

public interface EventSource extends EventBase
{

}
