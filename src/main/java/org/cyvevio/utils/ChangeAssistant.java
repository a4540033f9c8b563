/*
 * Moves recorded changes between data managers as a gzip-compressed, Java-serialized file.
 * flushChanges gathers every DataSnip created at or after the last restore and rebuilds its where
 * and what values from the stored Condition and LogicValue rows. It converts each one through the
 * user manager into a Snip and writes them all as one GROUP snip. restoreChanges reads such a file
 * back through decodePackage, whose filter admits only the listed classes, and executes the
 * package on the user manager.
 */
package org.cyvevio.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.Snip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.utils.policy.Constraint;
import org.cyvevio.utils.policy.SnipType;

public class ChangeAssistant {

    /**
     * What a change package holds: the snips, their type and the values of their data as
     * LogicValue rebuilds them (strings, numbers, booleans, dates). Any other class is refused.
     */
    private static final ObjectInputFilter PACKAGE_FILTER = ObjectInputFilter.Config.createFilter(
            "org.cyvevio.impl.Snip;org.cyvevio.utils.policy.SnipType;java.lang.*;java.math.*;java.util.Date;!*");

    public void flushChanges(String path, Date lastRestore,
            IDataManager dsManager, IDataManager userManager) throws IOException {
        // The output file is created or truncated before the package is built, so a failure while
        // building leaves it empty; the stream is closed either way.
        FileOutputStream fout = new FileOutputStream(path);
        try {
            fout.write(encodePackage(buildChangePackage(lastRestore, dsManager,
                    userManager)));
            fout.flush();
        } finally {
            fout.close();
        }
    }

    public void restoreChanges(String path, IDataManager userManager)
            throws IOException, ClassNotFoundException {
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(path);
            byte[] array = new byte[5000];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read;
            // The whole file is buffered in memory before decoding, since decodePackage takes a
            // byte array.
            while ((read = fin.read(array)) > 0) {
                out.write(array, 0, read);
            }
            // The decoded object is cast to Snip, so any other top-level object that passes the
            // filter gives a ClassCastException.
            Snip pkg = (Snip) decodePackage(out.toByteArray());
            System.out.println("------------decodedPackage---------"
                    + pkg.getFetch().length);
            userManager.execute(pkg);
        } finally {
            if (fin != null) {
                fin.close();
            }
        }
    }

    public Snip buildChangePackage(Date lastRestore,
            IDataManager dsManager, IDataManager userManager) {
        DataSnip dataSnip = DataSnip
                .select(DataSnip.class)
                .where("created", lastRestore, Constraint.GREATER_THAN_OR_EQUAL);
        // replayed in the order the changes were made
        dataSnip.setOrderBy(true);
        dataSnip.setExtraAttribute("created");
        List<DataSnip> changes = dsManager.list(dataSnip);
        List<Snip> installSnips = new ArrayList<Snip>();
        System.out.println("-------------found changes: ---------"
                + changes.size());
        for (DataSnip change : changes) {
            // the where and what conditions and their values are rows of their own, linked by id
            for (Condition condition : dsManager.<Condition>list(Condition.class, "snipId", change.getId())) {
                for (LogicValue value : dsManager.<LogicValue>list(LogicValue.class, "conditionId", condition.getId())) {
                    // Values of a where condition go back as where clauses with their constraint;
                    // all others, including conditions whose flag is null, go back as what values.
                    if (condition.getIsWhere()) {
                        change.where(value.getAttribute(), value.getValue(), value.getConstraint());
                    } else {
                        change.what(value.getAttribute(), value.getValue());
                    }
                }
            }
            // userManager turns each rebuilt change into the Snip to replay; the GROUP below keeps
            // them in list order.
            installSnips.add(userManager.getSnip(change));
        }
        return new Snip(SnipType.GROUP,
                installSnips.toArray(new Snip[installSnips.size()]), null);
    }

    public byte[] encodePackage(Object object) throws IOException {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        GZIPOutputStream zout = new GZIPOutputStream(byteArray);
        ObjectOutputStream out = new ObjectOutputStream(zout);
        try {
            out.writeObject(object);
            // finish writes the gzip trailer before the bytes are taken; without it the array
            // would end early and fail to decompress.
            zout.finish();
            return byteArray.toByteArray();
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            zout.close();
            out.close();
        }
    }

    public Object decodePackage(byte[] array) throws IOException,
            ClassNotFoundException {
        // Any failure, including a class rejected by the filter, is printed and rethrown wrapped
        // in a RuntimeException.
        try {
            GZIPInputStream zin = new GZIPInputStream(new ByteArrayInputStream(
                    array));
            ObjectInputStream in = new ObjectInputStream(zin);
            // The filter must be set before readObject runs; with its final !* it rejects each
            // class the pattern does not name.
            in.setObjectInputFilter(PACKAGE_FILTER);
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
