/*
 * Stand-in for Fabric's Kit: a part that Fabric.with sets up; a kit may bring kits of its own.
 */
package io.fabric.sdk.android;

import java.util.Collection;
import java.util.Collections;

public abstract class Kit {

    protected Collection<? extends Kit> getKits() {
        return Collections.emptyList();
    }
}
