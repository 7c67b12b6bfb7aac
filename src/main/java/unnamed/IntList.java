/*
 * A fixed-capacity int array with a fill count starting at zero and an unset dirty flag.
 */
package unnamed;

public class IntList {
    public int capacity;
    public int[] values;
    public int count;
    public boolean dirty;

    public IntList(int capacity) {
        this.capacity = capacity;
        this.values = new int[capacity];
        this.count = 0;
        this.dirty = false;
    }
}
