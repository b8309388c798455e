/*
 * Empty marker interface that declares no methods for implementers.
 */
package dev.garlavik.internal.cpu;

public interface IAdvancedAeLifecycleBridge {
}
