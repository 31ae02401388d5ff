package core;

/**
 * Base of the project's event interfaces. It declares no members.
 */
public interface EventBase
{

}
