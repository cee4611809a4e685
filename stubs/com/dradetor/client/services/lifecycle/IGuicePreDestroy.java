/*
 * Stand-in for the host's lifecycle interface: the host calls onDestroy() at shutdown, in sortOrder.
 */
package com.dradetor.client.services.lifecycle;

public interface IGuicePreDestroy<J extends IGuicePreDestroy<J>>
{
    void onDestroy();

    Integer sortOrder();
}
