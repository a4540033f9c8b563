/*
 * Callback that receives an EntityBundle through its single method, bundleChanged.
 */
package org.cyvevio.inface;

import org.cyvevio.bundle.EntityBundle;

public interface IBundleChangeListener {

    void bundleChanged(EntityBundle bundle);

}
