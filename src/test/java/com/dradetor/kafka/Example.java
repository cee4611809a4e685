/*
 * Does the host's part on an embedded broker: sends the arguments to this annotated class, which prints them.
 */
package com.dradetor.kafka;

import static org.junit.jupiter.api.Assertions.*;

import com.dradetor.kafka.implementations.*;
import com.google.inject.*;

import io.vertx.core.*;
import io.vertx.kafka.client.consumer.*;
import io.vertx.kafka.client.producer.*;

import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;
import org.springframework.kafka.test.*;
import org.springframework.kafka.test.context.EmbeddedKafka;

@KafkaTopicDefinition("example")
public class Example implements KafkaTopicConsumer<String, String>
{
    /**
     * Shared by every consumer in this file, each appending values in arrival order; copy-on-write
     * lets consumer threads append while the test thread reads.
     */
    static final List<String> consumed = new CopyOnWriteArrayList<>();
    private static KafkaProducer<String, String> producer;
    /**
     * Static so main and both tests reuse the Vertx that start creates.
     */
    static Vertx vertx;

    @Override
    public void consume(KafkaConsumerRecord<String, String> consumerRecord)
    {
        System.out.println("Consumed " + consumerRecord.value());
        consumed.add(consumerRecord.value());
    }

    /**
     * Order matters: the scan must fill the definitions before postLoad reads them, and Vertx is
     * bound as an instance so the module's providers and KafkaPostStartup share it. The producer
     * is looked up by its generic type through an anonymous TypeLiteral and served by
     * KafkaModule.producer.
     */
    static void start() throws IllegalAccessException
    {
        vertx = Vertx.vertx();
        new KafkaPreStartup().onStartup();
        Injector injector = Guice.createInjector(new KafkaModule(), binder -> binder.bind(Vertx.class).toInstance(vertx));
        injector.getInstance(KafkaPostStartup.class).postLoad();
        producer = injector.getInstance(Key.get(new TypeLiteral<>() {}));
    }

    /**
     * A null key and null partition leave the choice of partition to the producer, while a given
     * partition forces it, such as 1 for the field consumer pinned there.
     */
    static void send(String topic, Integer partition, String... values)
    {
        for (String value : values)
        {
            producer.send(KafkaProducerRecord.create(topic, null, value, null, partition));
        }
    }

    /**
     * Polls every 100 ms with no limit of its own, so only the test class's timeout bounds the
     * wait.
     */
    static void await(Callable<Boolean> condition) throws Exception
    {
        while (!condition.call())
        {
            Thread.sleep(100);
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Single-node KRaft broker with one partition for topic example, its address published
        // under kafka.bootstrap.servers, which KafkaModule.settings reads.
        EmbeddedKafkaBroker broker = new EmbeddedKafkaKraftBroker(1, 1, "example").brokerListProperty("kafka.bootstrap.servers");
        broker.afterPropertiesSet();
        start();
        send("example", null, args);
        await(() -> consumed.size() == args.length);
        new KafkaPreDestroy().onDestroy();
        vertx.close().await();
        broker.destroy();
    }
}

/**
 * Two partitions per topic let the test show that the field consumer, pinned to partition 1,
 * ignores partition 0. Methods run by name, so the shutdown test runs after the consuming test has
 * created the clients.
 */
@EmbeddedKafka(kraft = true, partitions = 2, topics = {"example", "field"}, bootstrapServersProperty = "kafka.bootstrap.servers")
@TestMethodOrder(MethodOrderer.MethodName.class)
@Timeout(60)
class KafkaTopicTest extends Example
{
    private static final Map<String, KafkaConsumer<String, String>> topicConsumers = KafkaPostStartup.getTopicConsumers();

    // Worker mode, paused at start and pinned to partition 1; Context.isOnWorkerThread is appended
    // so the assertion shows where consume ran.
    @KafkaTopicDefinition(value = "field", options = @KafkaTopicOptions(worker = true, pauseOnStart = true, partition = 1))
    private final KafkaTopicConsumer<String, String> field = record -> consumed.add(record.value() + Context.isOnWorkerThread());

    @Test
    void annotatedClassAndFieldReceiveTheirRecordsAsTheirOptionsSay() throws Exception
    {
        start();
        send("field", 0, "other partition");
        send("field", 1, "a", "b");
        send("example", 0, "a", "b");
        // Only the example records can arrive while the field consumer is paused, so the first two
        // entries are a and b.
        await(() -> consumed.size() == 2);
        // Resuming lets the two partition-1 records in, each tagged true from the worker thread,
        // while the partition-0 record never reaches this consumer.
        topicConsumers.get("field-0").resume();
        await(() -> consumed.size() == 4);
        assertEquals(List.of("a", "b", "atrue", "btrue"), consumed);
    }

    @Test
    void shutdownClosesEveryClientAndClearsTheRegistriesButNotOnTheEventLoop() throws Exception
    {
        CompletableFuture<Throwable> onEventLoop = new CompletableFuture<>();
        // Expects onDestroy to throw IllegalStateException when called on an event-loop thread,
        // with the result carried back through the future.
        vertx.runOnContext(v -> onEventLoop.complete(assertThrows(IllegalStateException.class, new KafkaPreDestroy()::onDestroy)));
        onEventLoop.get();
        KafkaConsumer<String, String> consumer = topicConsumers.get("field-0");
        new KafkaPreDestroy().onDestroy();
        // After shutdown the underlying Kafka consumer is expected to be closed, so querying its
        // subscription throws.
        assertThrows(IllegalStateException.class, () -> consumer.unwrap().subscription());
        assertTrue(topicConsumers.isEmpty() && KafkaModule.getPackageProducers().isEmpty() && KafkaPreStartup.getDefinitions().isEmpty());
    }
}
