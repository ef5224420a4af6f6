package com.pelrerex.sdk.manager;

/**
 * A byte ring of a fixed size. As in the usual ring, one slot stays free to tell full from
 * empty: a ring of size n holds n - 1 bytes, and size() is n.
 */
public class Queue {
    private final byte[] data;
    private int front;
    private int rear;

    public Queue(int size) {
        data = new byte[size];
    }

    /**
     * Adds a byte at the tail; when the ring is full the oldest byte is dropped to make room.
     */
    public void write(byte b) {
        if (full()) {
            read();
        }
        data[rear] = b;
        rear = (rear + 1) % data.length;
    }

    /**
     * Takes the byte at the head; 0 when the ring is empty.
     */
    public byte read() {
        if (front == rear) {
            return 0;
        }
        byte b = data[front];
        front = (front + 1) % data.length;
        return b;
    }

    /**
     * The byte at the given place counted from the head.
     */
    public byte get(int index) {
        return data[(front + index) % data.length];
    }

    public int size() {
        return data.length;
    }

    public boolean full() {
        return (rear + 1) % data.length == front;
    }

    public void clear() {
        front = 0;
        rear = 0;
    }
}
