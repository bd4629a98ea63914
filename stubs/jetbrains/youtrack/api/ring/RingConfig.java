// Stand-in for the host's hub switches: whether the hub is on and whether it is embedded in the tracker.
package jetbrains.youtrack.api.ring;

public class RingConfig {
    private boolean enabled;
    private boolean embeddedHub;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean hasEmbeddedHub() {
        return embeddedHub;
    }

    public void setEmbeddedHub(boolean embeddedHub) {
        this.embeddedHub = embeddedHub;
    }
}
