/*
 * Keyed provider of DataSnip items, adding no members of its own.
 */
package org.cyvevio.inface;

import org.cyvevio.impl.DataSnip;

public interface IQueryProvider extends IProvider<DataSnip> {
}
