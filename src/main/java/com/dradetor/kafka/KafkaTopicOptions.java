package com.dradetor.kafka;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configuration options for a {@link KafkaTopicDefinition}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface KafkaTopicOptions
{
    /**
     * Whether the consumer auto-commits offsets.
     */
    boolean autoCommit() default false;

    /**
     * Whether the consumer runs as a worker.
     */
    boolean worker() default false;

    /**
     * The number of consumers for this topic. Defaults to 1.
     */
    int consumerCount() default 1;

    /**
     * The partition to consume from; {@code -1} (the default) means no specific partition.
     */
    int partition() default -1;

    /**
     * The max poll interval in milliseconds.
     * Set to {@code 0} (the default) to use the Kafka client max-poll setting.
     */
    int maxPollIntervalMs() default 0;

    /**
     * When {@code true}, the consumer is paused on startup.
     */
    boolean pauseOnStart() default false;
}
