/*
 * Defines the callback that receives each Kafka record a subscribed topic consumer delivers for
 * processing.
 */
package com.dradetor.kafka;

import io.vertx.kafka.client.consumer.KafkaConsumerRecord;

public interface KafkaTopicConsumer<K,V>
{
    /**
     * Called when a message from a topic is received or should be processed
     * @param consumerRecord The payload to process
     */
    void consume(KafkaConsumerRecord<K, V> consumerRecord);
}
