// Stand-in for the platform: left join of two DataSets: every left row with each right row whose column equals
// (by value) the left column, or once with empty right columns; selected columns come from the left row when it
// has them, else from the right one.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private String leftColumn;
    private String rightColumn;
    private String[] columns;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftColumn, String rightColumn) {
        this.leftColumn = leftColumn;
        this.rightColumn = rightColumn;
        return this;
    }

    public JoinDataSet select(String[] columns) {
        this.columns = columns;
        return this;
    }

    public DataSet finish() {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject l : left.rows()) {
            List<DynamicObject> matched = new ArrayList<>();
            Object key = l.dataMap().get(leftColumn);
            for (DynamicObject r : right.rows()) {
                if (key != null && QFilter.equalValues(key, r.dataMap().get(rightColumn))) {
                    matched.add(r);
                }
            }
            if (matched.isEmpty()) {
                matched.add(null);
            }
            for (DynamicObject r : matched) {
                DynamicObject row = DynamicObject.blank(null);
                for (String c : columns) {
                    row.dataMap().put(c, l.dataMap().containsKey(c) ? l.dataMap().get(c) : r == null ? null : r.dataMap().get(c));
                }
                out.add(row);
            }
        }
        return new DataSet(out);
    }
}
