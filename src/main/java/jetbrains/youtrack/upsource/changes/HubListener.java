/*
 * Reacts to any add, remove or update event from the listened DAO by starting an asynchronous
 * server discovery.
 */
package jetbrains.youtrack.upsource.changes;

import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.dao.api.Listener;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class HubListener implements Listener {
  public void added(Event event) {
    triggerDiscovery();
  }

  public void removed(Event event) {
    triggerDiscovery();
  }

  public void updated(Event event) {
    triggerDiscovery();
  }

  public void triggerDiscovery() {
    // The callback discards its string argument, so nothing here reacts to the discovery outcome.
    UpsourceServerImpl.discoverAsync(new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String dontcare) {
      }
    });
  }

}
