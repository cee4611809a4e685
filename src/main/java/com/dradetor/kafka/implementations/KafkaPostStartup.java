/*
 * After the injector is built, starts the consumers of each KafkaTopicDefinition.
 */
package com.dradetor.kafka.implementations;

import com.dradetor.kafka.*;
import com.google.inject.*;

import io.vertx.core.*;
import io.vertx.kafka.admin.KafkaAdminClient;
import io.vertx.kafka.client.common.TopicPartition;
import io.vertx.kafka.client.consumer.*;

import java.lang.reflect.*;
import java.util.Map;
import java.util.concurrent.*;

import lombok.Getter;

public class KafkaPostStartup
{
    /**
     * Keyed as topic-index, so topic "field" with two consumers gives field-0 and field-1, and
     * starting the same topic again replaces those entries.
     */
    @Getter
    private static final Map<String, KafkaConsumer<String, String>> topicConsumers = new ConcurrentHashMap<>();
    @Getter
    private static final Map<String, KafkaAdminClient> adminClients = new ConcurrentHashMap<>();

    @Inject
    private Vertx vertx;
    @Inject
    private Injector injector;

    /**
     * Must run after KafkaPreStartup.onStartup has filled its definitions, or nothing starts. A
     * static field is read with a null receiver, an instance field is read from an object the
     * injector builds for its declaring class, and an annotated class is itself built by the
     * injector.
     */
    public void postLoad() throws IllegalAccessException
    {
        for (Map.Entry<AnnotatedElement, KafkaTopicDefinition> entry : KafkaPreStartup.getDefinitions().entrySet())
        {
            Object consumer = entry.getKey() instanceof Field field && field.trySetAccessible()
                    ? field.get(Modifier.isStatic(field.getModifiers()) ? null : injector.getInstance(field.getDeclaringClass()))
                    : injector.getInstance((Class<?>) entry.getKey());
            start((KafkaTopicConsumer<String, String>) consumer, entry.getValue().value(), entry.getValue().options());
        }
    }

    private void start(KafkaTopicConsumer<String, String> consumer, String topic, KafkaTopicOptions options)
    {
        // A fresh map per call, and group.id is the topic name, so all clients of one topic share
        // a group and Kafka splits its partitions among them when they subscribe.
        Map<String, String> config = KafkaModule.settings();
        config.put("group.id", topic);
        config.put("enable.auto.commit", String.valueOf(options.autoCommit()));
        // Zero or less leaves Kafka's own max.poll.interval.ms default in place.
        if (options.maxPollIntervalMs() > 0)
        {
            config.put("max.poll.interval.ms", String.valueOf(options.maxPollIntervalMs()));
        }
        // Each iteration creates a separate client, and all of them read the same config map,
        // which is no longer changed from here on.
        for (int index = 0; index < options.consumerCount(); index++)
        {
            KafkaConsumer<String, String> kafka = KafkaConsumer.create(vertx, config, String.class, String.class);
            topicConsumers.put(topic + "-" + index, kafka);
            Handler<KafkaConsumerRecord<String, String>> deliver = record ->
            {
                consumer.consume(record);
                if (!options.autoCommit())
                {
                    // Commits the offset after the one just consumed, because a committed offset
                    // names the next record to read: a record at offset 41 commits 42. It runs
                    // only after consume returns, so a throw leaves the record uncommitted.
                    kafka.commit(Map.of(new TopicPartition(topic, record.partition()), new OffsetAndMetadata(record.offset() + 1, "")));
                }
            };
            // With worker set, consume and the commit run through executeBlocking off the event
            // loop, with Executors.callable wrapping the Runnable and its result ignored.
            kafka.handler(options.worker() ? record -> vertx.executeBlocking(Executors.callable(() -> deliver.handle(record))) : deliver);
            // Paused before assign or subscribe, so no records are delivered until resume is
            // called, as the test does through topicConsumers.
            if (options.pauseOnStart())
            {
                kafka.pause();
            }
            // A non-negative partition pins this client to that single partition without group
            // rebalancing; otherwise it subscribes to the whole topic.
            if (options.partition() >= 0)
            {
                kafka.assign(new TopicPartition(topic, options.partition()));
            }
            else
            {
                kafka.subscribe(topic);
            }
        }
    }
}
