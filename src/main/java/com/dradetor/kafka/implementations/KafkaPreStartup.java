/*
 * Before the injector is built, finds the classes and fields annotated with KafkaTopicDefinition.
 */
package com.dradetor.kafka.implementations;

import com.dradetor.kafka.KafkaTopicDefinition;

import io.github.classgraph.*;

import java.lang.reflect.AnnotatedElement;
import java.util.*;
import java.util.stream.Stream;

import lombok.Getter;

public class KafkaPreStartup
{
    /**
     * Filled by onStartup and read by KafkaPostStartup.postLoad; keys are Class or Field objects,
     * so scanning twice replaces entries rather than duplicating them.
     */
    @Getter
    private static final Map<AnnotatedElement, KafkaTopicDefinition> definitions = new HashMap<>();

    public void onStartup()
    {
        // Visibility checks are off so private classes and fields, like the test's private field,
        // are found, and try-with-resources closes the scan result.
        try (ScanResult scan = new ClassGraph().enableFieldInfo().enableAnnotationInfo().ignoreClassVisibility().ignoreFieldVisibility().scan())
        {
            // Loads classes annotated on the type or on a field, then keeps the class and each
            // declared field only if it carries the annotation itself, so a class with just an
            // annotated field adds only that field.
            scan.getClassesWithAnnotation(KafkaTopicDefinition.class).union(scan.getClassesWithFieldAnnotation(KafkaTopicDefinition.class))
                    .loadClasses().stream().flatMap(type -> Stream.<AnnotatedElement>concat(Stream.of(type), Arrays.stream(type.getDeclaredFields())))
                    .filter(element -> element.isAnnotationPresent(KafkaTopicDefinition.class))
                    .forEach(element -> definitions.put(element, element.getAnnotation(KafkaTopicDefinition.class)));
        }
    }

    public static void clearDiscovery()
    {
        definitions.clear();
    }
}
