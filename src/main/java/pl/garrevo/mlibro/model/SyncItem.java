/*
 * Serializable entry for one item to synchronize, identified by type and key, with an on/off flag
 * that starts enabled.
 */
package pl.garrevo.mlibro.model;

import java.io.Serializable;

import pl.garrevo.mlibro.AppConfig;

public class SyncItem implements Serializable {

    /**
     * Extra key built from the package name plus ".synchro.item", so a package p gives
     * p.synchro.item.
     */
    public static final String EXTRA_SYNC_ITEM = AppConfig.getPackageName() + ".synchro.item";

    private ItemType type;
    private String key;
    private boolean enabled;

    public SyncItem(ItemType type, String key) {
        this.type = type;
        this.key = key;
        this.enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getKey() {
        return key;
    }

    public ItemType getType() {
        return type;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
