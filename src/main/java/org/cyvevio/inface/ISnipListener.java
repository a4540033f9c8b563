/*
 * Callback that receives a DataSnip through snipExecuted.
 */
package org.cyvevio.inface;

import org.cyvevio.impl.DataSnip;

public interface ISnipListener {

    void snipExecuted(DataSnip snip);

}
