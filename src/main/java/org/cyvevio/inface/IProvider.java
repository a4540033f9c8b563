/*
 * Generic provider with an explore step that may throw any Exception and item lookup by string
 * key.
 */
package org.cyvevio.inface;

public interface IProvider<Item> {

    void explore() throws Exception;

    Item getItem(String key);

}
