/*
 * Declares an empty public final class that has no members.
 */
package ee.garrorel.nobreak;

public final class DeviceYouTube$$ExternalSyntheticBackport0 {}
