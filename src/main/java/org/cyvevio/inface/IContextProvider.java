/*
 * Pairs a snip builder provider with a connector provider for callers.
 */
package org.cyvevio.inface;

public interface IContextProvider {

    ISnipBuilderProvider getBuilder();

    IConnectorProvider getConnector();

}
