/*
 * Runs before the injector is built. Holds the discovery state, each class or field annotated with
 * KafkaTopicDefinition and its definition.
 */
package com.dradetor.kafka.implementations;

import com.dradetor.kafka.KafkaTopicDefinition;

import java.lang.reflect.AnnotatedElement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

public class KafkaPreStartup
{
    @Getter
    private static final Map<AnnotatedElement, KafkaTopicDefinition> definitions = new ConcurrentHashMap<>();

    public static void clearDiscovery()
    {
        definitions.clear();
    }
}
