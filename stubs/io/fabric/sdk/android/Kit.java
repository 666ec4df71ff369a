// Stand-in for the Fabric SDK, which no registry serves: it only starts its kits.
package io.fabric.sdk.android;

public abstract class Kit {
}
