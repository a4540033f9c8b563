package org.cyvevio.parser;

import org.cyvevio.inface.IProvider;
import org.cyvevio.inface.IXMLReader;

/**
 * Base of the XML providers: each reader is explored and its root element is handed to
 * processRoot.
 */
public abstract class AbstractProvider<T> implements IProvider<T> {

    protected final IXMLReader[] readers;

    public AbstractProvider(IXMLReader... readers) {
        this.readers = readers;
    }

    @Override
    public void explore() throws Exception {
        for (IXMLReader reader : readers) {
            reader.explore();
            processRoot(reader);
        }
    }

    protected abstract void processRoot(IXMLReader root) throws Exception;

}
