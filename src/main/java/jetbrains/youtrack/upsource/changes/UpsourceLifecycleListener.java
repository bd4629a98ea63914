/*
 * On application start, and only when Ring is enabled, registers a HubListener on Ring's project
 * DAO inside a transaction, so project additions, removals and updates start server discovery;
 * stop removes nothing.
 */
package jetbrains.youtrack.upsource.changes;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.api.application.AppLifecycleListener;
import jetbrains.youtrack.api.ring.RingAPI;
import jetbrains.youtrack.api.ring.RingConfig;

public class UpsourceLifecycleListener implements AppLifecycleListener {

    @Override
    public void start() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
            @Override
            public void invoke() {
                if (((RingConfig) ServiceLocator.getBean("ringConfig")).isEnabled()) {
                    ((RingAPI) ServiceLocator.getBean("ringApi")).getProjectDAO().addListener(new HubListener());
                }
            }
        });

    }

    @Override
    public void stop() {

    }
}
