package com.dradetor.kafka;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers a class or field as a Kafka topic consumer.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.PACKAGE})
public @interface KafkaTopicDefinition
{
    /** The Kafka topic name. */
    String value();

    /** Subscription and consumer options. */
    KafkaTopicOptions options() default @KafkaTopicOptions;
}
