/*
 * The Guice module the host installs: provides the Kafka clients, kept in registries.
 */
package com.dradetor.kafka.implementations;

import com.google.inject.*;

import io.vertx.core.Vertx;
import io.vertx.kafka.admin.KafkaAdminClient;
import io.vertx.kafka.client.consumer.KafkaConsumer;
import io.vertx.kafka.client.producer.KafkaProducer;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

public class KafkaModule extends AbstractModule
{
    /**
     * Static, so these registries are shared by every module instance and injector in the JVM, and
     * the providers below only ever use the key "default", so one client of each kind exists until
     * an entry is removed.
     */
    @Getter
    private static final Map<String, KafkaConsumer<String, String>> packageConsumers = new ConcurrentHashMap<>();
    @Getter
    private static final Map<String, KafkaProducer<String, String>> packageProducers = new ConcurrentHashMap<>();
    @Getter
    private static final Map<String, KafkaAdminClient> adminClients = new ConcurrentHashMap<>();

    /**
     * Copies into a HashMap because Map.of is immutable and callers such as KafkaPostStartup.start
     * add keys to the result; the broker list comes from the system property
     * kafka.bootstrap.servers, else KAFKA_BOOTSTRAP_SERVERS, else localhost:9092.
     */
    static Map<String, String> settings()
    {
        return new HashMap<>(Map.of("auto.offset.reset", "earliest", "bootstrap.servers", System.getProperty(
                "kafka.bootstrap.servers", System.getenv().getOrDefault("KAFKA_BOOTSTRAP_SERVERS", "localhost:9092"))));
    }

    /**
     * Unscoped, yet computeIfAbsent hands every injection point the same producer, created on the
     * first request with whichever Vertx that injector binds.
     */
    @Provides
    KafkaProducer<String, String> producer(Vertx vertx)
    {
        return packageProducers.computeIfAbsent("default", key -> KafkaProducer.create(vertx, settings(), String.class, String.class));
    }

    @Provides
    KafkaConsumer<String, String> consumer(Vertx vertx)
    {
        return packageConsumers.computeIfAbsent("default", key -> KafkaConsumer.create(vertx, settings(), String.class, String.class));
    }

    @Provides
    KafkaAdminClient adminClient(Vertx vertx)
    {
        return adminClients.computeIfAbsent("default", key -> KafkaAdminClient.create(vertx, settings()));
    }
}
