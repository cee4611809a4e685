/*
 * Stand-in for the host's lifecycle interface, which no registry serves.
 */
package com.dradetor.client.services.lifecycle;

public interface IGuicePreDestroy<J>
{
    void onDestroy();

    Integer sortOrder();
}
