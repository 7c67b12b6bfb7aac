package unnamed;

public final class SparseArray {
    private Object[] values;
    private int[] keys;
    public int count;
    private int capacity;
    /**
     * At zero, grow doubles the capacity; otherwise it adds this many slots.
     */
    private int growStep;

    public SparseArray(int capacity) {
        this.capacity = capacity;
        this.values = new Object[this.capacity];
        this.keys = new int[this.capacity];
        this.clear();
    }

    public final void add(Object value) {
        // The new value takes the first null slot and the key count, so with keys 0 and 1 in use
        // it gets key 2.
        if (this.count < this.capacity) {
            for (int i = 0; i < this.capacity; i++) {
                if (this.values[i] == null) {
                    this.keys[i] = this.count++;
                    this.values[i] = value;
                    return;
                }
            }
        } else {
            this.grow();
            this.add(value);
        }
    }

    private final void grow() {
        Object[] oldValues = this.values;
        this.values = null;

        if (this.growStep == 0) {
            this.capacity = oldValues.length << 1;
        } else {
            this.capacity = oldValues.length + this.growStep;
        }

        this.values = new Object[this.capacity];
        // grow runs only from add when count equals capacity, so the first count slots are the
        // whole old array; capacity 4 becomes 8, with keys 0..3 kept and slots 4..7 set to -1.
        System.arraycopy(oldValues, 0, this.values, 0, this.count);
        oldValues = null;

        int[] newKeys = new int[this.capacity];
        for (int i = 0; i < newKeys.length; i++) {
            if (i < this.count) {
                newKeys[i] = this.keys[i];
            } else {
                newKeys[i] = -1;
            }
        }

        this.keys = newKeys;
    }

    public final Object get(int key) {
        for (int i = 0; i < this.capacity; i++) {
            if (key == this.keys[i]) {
                return this.values[i];
            }
        }
        return null;
    }

    public final int size() {
        return this.count;
    }

    public final void clear() {
        this.count = 0;
        for (int i = 0; i < this.capacity; i++) {
            this.values[i] = null;
            // A key of -1 marks a free slot, so get with a real key never matches it.
            this.keys[i] = -1;
        }
    }

    public final void remove(int key) {
        for (int i = 0; i < this.capacity; i++) {
            if (key == this.keys[i]) {
                this.keys[i] = -1;
                this.values[i] = null;
                this.count--;
                break;
            }
        }

        // keep keys contiguous by shifting every later key down by one
        for (int j = 0; j < this.capacity; j++) {
            // Removing key 1 from keys 0, 1, 2 frees its slot and renumbers key 2 to 1.
            if (this.keys[j] > key) {
                this.keys[j]--;
            }
        }
    }

    public final void reset() {
        this.clear();
    }
}
