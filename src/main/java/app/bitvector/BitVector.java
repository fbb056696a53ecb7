/*
 * Keeps a growable sequence of bits packed 32 to an int, with bit i at position i mod 32 (least
 * significant first) of word i/32. Bits are only ever added at the end: as single bits, as a whole
 * other vector, or as the low bits of an int taken most significant first. getBit reads them back.
 * toBytes repacks a run of bits into bytes, most significant bit first. size marks the end of
 * valid data and is also where the next append goes.
 */
package app.bitvector;

import java.util.Arrays;

/**
 * A simple, fast array of bits, represented compactly by an array of ints internally.
 */
public final class BitVector implements Cloneable {
    /**
     * Count of bits appended so far, which is also the index the next appended bit is written to.
     */
    private int size;
    /**
     * Packed words; the capacity in bits is bits.length * 32.
     */
    private int[] bits;

    /**
     * Starts empty with one word, so the first 32 appends need no growth.
     */
    public BitVector() {
        size = 0;
        bits = new int[1];
    }

    /**
     * Adopts the given array as is, as clone does; size must not exceed bits.length * 32.
     */
    BitVector(int[] bits, int size) {
        this.bits = bits;
        this.size = size;
    }

    private void ensureCapacity(int size) {
        // Grows only past the current capacity, and to exactly the words needed: with 1 word and
        // size 33 requested, newArray gives (33+31)/32 = 2 words.
        if (size > bits.length << 5) {
            int[] ar = newArray(size);
            System.arraycopy(bits, 0, ar, 0, bits.length);
            this.bits = ar;
        }
    }

    private static int[] newArray(int size) {
        // Rounds up to whole words: 32 bits need 1 word, 33 need 2.
        return new int[(size + 31) / 32];
    }

    public void appendBit(boolean bit) {
        ensureCapacity(size + 1);
        if (bit) {
            // For size 37 this sets bit 5 of word 1, since 37/32 = 1 and 37 & 31 = 5.
            bits[size / 32] |= (1 << (size & 0x1F));
        }
        size++;
    }

    public void appendBitVector(BitVector bv) {
        // len is read before the loop, so appending a vector to itself copies exactly its original
        // bits instead of looping on the growing size.
        int len = bv.size;
        ensureCapacity(size + len);
        for (int i = 0; i < len; i++) {
            appendBit(bv.getBit(i));
        }
    }

    /**
     * Appends the lowest numBits bits of value, highest first: value 5 with numBits 3 appends 1,
     * 0, 1, and numBits 0 appends nothing.
     */
    public void appendBits(int value, int numBits) {
        if (numBits < 0 || numBits > 32) {
            throw new IllegalArgumentException("Num bits must be between 0 and 32");
        }
        ensureCapacity(size + numBits);
        for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
            // The shift is arithmetic, but only bit 0 is masked, so a negative value still yields
            // its own low bits.
            appendBit(((value >> (numBitsLeft - 1)) & 0x01) == 1);
        }
    }

    @Override
    public BitVector clone() { return new BitVector(bits.clone(), size); }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitVector)) {
            return false;
        }
        BitVector other = (BitVector) o;
        return size == other.size && Arrays.equals(bits, other.bits);
    }

    /**
     * i is not checked against size; an i past the last word throws ArrayIndexOutOfBoundsException
     * from the array access.
     */
    public boolean getBit(int i) { return (bits[i / 32] & (1 << (i & 0x1F))) != 0; }

    @Override
    public int hashCode() { return 31 * size + Arrays.hashCode(bits); }

    public int getSize() {
        return size;
    }

    public int getSizeInBytes() {
        // Bytes needed for size bits, rounded up: 9 bits need 2.
        return (size + 7) / 8;
    }

    /**
     * The first bit read goes to the top of each byte, so bits 1,0,0,0,0,0,0,1 produce 0x81;
     * bitOffset advances by 8 per byte.
     */
    public void toBytes(int bitOffset, byte[] array, int offset, int numBytes) {
        for (int i = 0; i < numBytes; i++) {
            int theByte = 0;
            for (int j = 0; j < 8; j++) {
                if (getBit(bitOffset)) {
                    theByte |= 1 << (7 - j);
                }
                bitOffset++;
            }
            array[offset + i] = (byte)theByte;
        }
    }

    public void xor(BitVector other) {
        // Both vectors must hold the same number of bits; the XOR is done whole words at a time,
        // in place.
        if (size != other.size) {
            throw new IllegalArgumentException("Sizes don't match");
        }
        for (int i = 0; i < bits.length; i++) {
            // The last int could be incomplete (i.e. not have 32 bits in
            // it) but there is no problem since 0 XOR 0 == 0.
            bits[i] ^= other.bits[i];
        }
    }

    @Override
    public String toString() {
        // Reserves one char per bit plus one space per group of 8.
        StringBuilder result = new StringBuilder(this.size + this.size / 8 + 1);
        for (int i = 0; i < this.size; i++) {
            // A space comes before every group of 8 bits, the first included, so 10 set bits
            // render as " XXXXXXXX XX".
            if ((i & 0x07) == 0) {
                result.append(' ');
            }
            result.append(getBit(i) ? 'X' : '.');
        }
        return result.toString();
    }
}
