/*
 * Closes every Kafka consumer, producer and admin client held in the shared registries of
 * KafkaPostStartup and KafkaModule during the Guice pre-destroy phase. Each close returns a Vert.x
 * future. All the futures are joined and awaited for up to thirty seconds. The registries and
 * discovery state are cleared afterwards, whether closing succeeded or not.
 */
package com.dradetor.kafka.implementations;

import com.dradetor.client.services.lifecycle.IGuicePreDestroy;

import io.vertx.core.Context;
import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class KafkaPreDestroy implements IGuicePreDestroy<KafkaPreDestroy>
{
    @Override
    public void onDestroy()
    {
        // The blocking wait below would hold the calling thread, so running this on an event loop
        // thread is refused.
        if (Context.isOnEventLoopThread())
        {
            throw new IllegalStateException("Kafka shutdown must run off the Vert.x event loop");
        }

        // An identity set means one instance stored under several keys is closed once, while
        // distinct instances that compare equal are each closed.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Future<?>> closing = new ArrayList<>();
        KafkaPostStartup.getTopicConsumers().values().forEach(c -> closeOnce(c, c::close, seen, closing));
        KafkaModule.getPackageConsumers().values().forEach(c -> closeOnce(c, c::close, seen, closing));
        KafkaModule.getPackageProducers().values().forEach(c -> closeOnce(c, c::close, seen, closing));
        KafkaModule.getAdminClients().values().forEach(c -> closeOnce(c, c::close, seen, closing));
        KafkaPostStartup.getAdminClients().values().forEach(c -> closeOnce(c, c::close, seen, closing));
        try
        {
            // The join fails if any close fails. A wait longer than thirty seconds throws
            // TimeoutException, which the generic catch reports.
            Future.join(closing).toCompletionStage().toCompletableFuture().get(30, TimeUnit.SECONDS);
            log.info("Kafka shutdown complete.");
        }
        catch (InterruptedException interrupted)
        {
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while closing Kafka clients", interrupted);
        }
        catch (Exception failure)
        {
            throw new IllegalStateException("Could not close all Kafka clients before Vert.x shutdown", failure);
        }
        finally
        {
            // This runs even after a failure or timeout, so no registry keeps references to closed
            // clients.
            KafkaPostStartup.getTopicConsumers().clear();
            KafkaModule.getPackageConsumers().clear();
            KafkaModule.getPackageProducers().clear();
            KafkaModule.getAdminClients().clear();
            KafkaPostStartup.getAdminClients().clear();
            KafkaPreStartup.clearDiscovery();
        }
    }

    /**
     * Closes a client only the first time it is seen, so clients registered under several keys are closed once.
     */
    private static void closeOnce(Object client, Supplier<Future<Void>> close, Set<Object> seen, List<Future<?>> closing)
    {
        if (seen.add(client))
        {
            try
            {
                closing.add(close.get());
            }
            catch (RuntimeException failure)
            {
                // A close that throws is recorded as a failed future, so the join still reports it
                // and the remaining clients are still closed.
                closing.add(Future.failedFuture(failure));
            }
        }
    }

    @Override
    public Integer sortOrder()
    {
        return Integer.MAX_VALUE - 1000;
    }
}
