/*
 * Declares an abstract class with no fields, methods or declared constructors.
 */
package fr.welrotra.app;

public abstract class ShareMetadataBase {}
