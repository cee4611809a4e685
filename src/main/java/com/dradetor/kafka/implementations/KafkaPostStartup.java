/*
 * Runs after the injector is built. Keeps the topic consumers and admin clients it holds in
 * registries that KafkaPreDestroy closes at shutdown.
 */
package com.dradetor.kafka.implementations;

import io.vertx.kafka.admin.KafkaAdminClient;
import io.vertx.kafka.client.consumer.KafkaConsumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

public class KafkaPostStartup
{
    @Getter
    private static final Map<String, KafkaConsumer<String, String>> topicConsumers = new ConcurrentHashMap<>();
    @Getter
    private static final Map<String, KafkaAdminClient> adminClients = new ConcurrentHashMap<>();
}
