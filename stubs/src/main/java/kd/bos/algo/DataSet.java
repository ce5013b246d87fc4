// Stand-in for the platform: a set of rows made by HRBaseServiceHelper.queryDataSet (columns = the select names,
// refs as ids). Rows are read with hasNext()/next() (a row answers get/getString/getLong by column name);
// leftJoin(..).on(..).select(..).finish() builds a new set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements AutoCloseable {
    private final List<DynamicObject> rows;
    private int next;

    public DataSet(List<DynamicObject> rows) {
        this.rows = new ArrayList<>(rows);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public DynamicObject next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(next++);
    }

    List<DynamicObject> rows() {
        return rows;
    }

    /** Nothing to release: the rows are in memory. */
    @Override
    public void close() {
    }
}
