/*
 * Holds a width:height ratio reduced by its greatest common divisor, so equal ratios written
 * differently compare and hash the same and can serve as map keys for grouping camera sizes.
 * Instances come from of(), parse() or a Parcel, and inverse() swaps the terms.
 */
package com.norrarix.fobobridge.cameraview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A width:height ratio kept in lowest terms, so 16:12 and 4:3 are equal. Camera sizes are given in the sensor's
 * landscape orientation, so the ratios of a camera have x >= y.
 */
public class AspectRatio implements Parcelable {

    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Euclid's algorithm: for 1920x1080, (a, b) runs 1920,1080 → 1080,840 → 840,240 → 240,120 →
     * 120,0, so a is 120 and the result is 16:9. With both arguments zero, a stays 0 and the
     * division throws ArithmeticException.
     */
    public static AspectRatio of(int x, int y) {
        int a = x, b = y;
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return new AspectRatio(x / a, y / a);
    }

    /**
     * @param s a ratio written "x:y", e.g. "16:9"
     */
    public static AspectRatio parse(String s) {
        // Any count of parts other than two throws IllegalArgumentException; a part that is not a
        // number throws NumberFormatException from parseInt.
        String[] parts = s.split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Malformed aspect ratio: " + s);
        }
        return of(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public float toFloat() {
        // Float division: 16:9 gives about 1.778.
        return (float) x / y;
    }

    public AspectRatio inverse() {
        // Swapping already reduced terms keeps them reduced, so of() is not needed.
        return new AspectRatio(y, x);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AspectRatio && ((AspectRatio) o).x == x && ((AspectRatio) o).y == y;
    }

    @Override
    public int hashCode() {
        // Uses only x and y, like equals, so equal ratios hash alike.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(x);
        dest.writeInt(y);
    }

    public static final Parcelable.Creator<AspectRatio> CREATOR = new Parcelable.Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel source) {
            // Reads x, then y, the order writeToParcel wrote them.
            return new AspectRatio(source.readInt(), source.readInt());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };
}
