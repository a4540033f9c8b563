/*
 * Keyed provider of IContextConnector items that also lists available context ids as strings.
 */
package org.cyvevio.inface;

import java.util.List;

public interface IConnectorProvider extends IProvider<IContextConnector> {

    List<String> getAvailableContexts();
}
