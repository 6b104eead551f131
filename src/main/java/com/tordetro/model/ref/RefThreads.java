/*
 * Holds a mutable static thread count, ten by default, on a Spring component.
 */
package com.tordetro.model.ref;

import org.springframework.stereotype.Component;

@Component
public class RefThreads {
public static Integer NUM_OF_THREADS = 10;
}
