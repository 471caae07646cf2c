package net.citizensnpcs.api;

/**
 * Stand-in for the Citizens API entry point: its class loader is the one that holds the Citizens
 * classes.
 */
public final class CitizensAPI {
}
