import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

/**
 * An itemset used as a map output key. Its items are kept sorted, so one set is one key whatever
 * order its words were added in; toString gives "(bread, milk)", and "()" for the empty set.
 */
public class SetWritable implements WritableComparable<SetWritable> {

  /**
   * A TreeSet drops repeated words and orders items by Text's byte comparison, so equal sets
   * serialize alike.
   */
  private TreeSet<Text> items = new TreeSet<Text>();

  public void add(Text item) {
    items.add(item);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    // The count goes first so readFields knows how many items to read back; both methods must keep
    // this order.
    out.writeInt(items.size());
    for (Text item : items) {
      item.write(out);
    }
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    // Hadoop may refill one key object for each record, so the old items must go before reading.
    items.clear();
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      Text item = new Text();
      item.readFields(in);
      items.add(item);
    }
  }

  // Compares item by item; a set that is a prefix of the other comes first.
  @Override
  public int compareTo(SetWritable other) {
    Iterator<Text> mine = items.iterator();
    Iterator<Text> theirs = other.items.iterator();
    while (mine.hasNext() && theirs.hasNext()) {
      int cmp = mine.next().compareTo(theirs.next());
      if (cmp != 0) {
        return cmp;
      }
    }
    return Integer.compare(items.size(), other.items.size());
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SetWritable && items.equals(((SetWritable) o).items);
  }

  @Override
  public int hashCode() {
    // The default partitioner uses this hash, so equal sets reach the same reducer.
    return items.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("(");
    String separator = "";
    for (Text item : items) {
      sb.append(separator).append(item);
      separator = ", ";
    }
    return sb.append(")").toString();
  }
}
