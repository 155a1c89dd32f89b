/**
 * Growable list of bytes.
 */
public class ByteList {

    public int size = 0;

    private byte[] data;

    public ByteList() {
        this(10);
    }

    public ByteList(int capacity) {
        // The capacity is at least 1, so the doubling in add always grows the array.
        data = new byte[Math.max(capacity, 1)];
    }

    public void add(byte b) {
        if (size == data.length) {
            // The capacity doubles when the array is full: 10, then 20, then 40.
            byte[] grown = new byte[data.length * 2];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        data[size++] = b;
    }

    public byte get(int i) {
        // The index is checked against size, not capacity, so stale bytes after a clear are not
        // returned.
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    public void set(int i, int v) {
        data[i] = (byte) v;
    }

    public void remove(int from, int n) {
        // Shifts the tail left over the n removed bytes.
        System.arraycopy(data, from + n, data, from, size - from - n);
        size -= n;
    }

    public void remove(byte value) {
        for (int i = 0; i < size; i++) {
            // Removes only the first matching byte.
            if (data[i] == value) {
                remove(i, 1);
                return;
            }
        }
    }

    public boolean contains(byte b) {
        for (int i = 0; i < size; i++) {
            if (data[i] == b) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        size = 0;
    }
}
