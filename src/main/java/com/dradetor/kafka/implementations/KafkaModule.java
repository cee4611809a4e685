/*
 * The Guice module the host installs. Keeps the application's Kafka producers, consumers and admin
 * clients in registries that KafkaPreDestroy closes at shutdown.
 */
package com.dradetor.kafka.implementations;

import com.google.inject.AbstractModule;

import io.vertx.kafka.admin.KafkaAdminClient;
import io.vertx.kafka.client.consumer.KafkaConsumer;
import io.vertx.kafka.client.producer.KafkaProducer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

public class KafkaModule extends AbstractModule
{
    @Getter
    private static final Map<String, KafkaConsumer<String, String>> packageConsumers = new ConcurrentHashMap<>();
    @Getter
    private static final Map<String, KafkaProducer<String, String>> packageProducers = new ConcurrentHashMap<>();
    @Getter
    private static final Map<String, KafkaAdminClient> adminClients = new ConcurrentHashMap<>();
}
