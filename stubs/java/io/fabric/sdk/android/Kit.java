/* Stand-in for Fabric (stubs/): the crash-reporting service is not served. */
package io.fabric.sdk.android;

/** A service that Fabric starts. */
public abstract class Kit {
}
