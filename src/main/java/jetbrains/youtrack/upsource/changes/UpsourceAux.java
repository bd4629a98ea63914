package jetbrains.youtrack.upsource.changes;

import java.util.concurrent.atomic.AtomicBoolean;

public class UpsourceAux {

  private AtomicBoolean discovering = new AtomicBoolean();

  public boolean isDiscovering() {
    return discovering.get();
  }

  /**
   * Invoked by the caller that wants to trigger discovery process
   * @return whether the caller should trigger discovery or not
   */
  public boolean startDiscovery() {
    // Only the caller that switches the flag from false to true gets true; concurrent callers get
    // false and must not start another discovery.
    return discovering.compareAndSet(false, true);
  }

  /**
   * Invoked by the caller to indicate that discovery process is over
   * @return true if discovery was marked as running before this call
   */
  public boolean endDiscovery() {
    return discovering.compareAndSet(true, false);
  }

}
