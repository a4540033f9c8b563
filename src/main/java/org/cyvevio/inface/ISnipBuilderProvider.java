/*
 * Keyed provider of ISnipBuilder items, adding no members.
 */
package org.cyvevio.inface;

public interface ISnipBuilderProvider extends IProvider<ISnipBuilder> {

}
