// Stand-in for Adobe AIR's FlashRuntimeExtensions: an ActionScript value (String, int, Number,
// Boolean) handed between ActionScript and the native side.
package com.adobe.fre;

public class FREObject {
    private final Object value;

    private FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) {
        return new FREObject(value);
    }

    public static FREObject newObject(double value) {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) {
        return new FREObject(value);
    }

    public String getAsString() {
        return (String) as(String.class);
    }

    public int getAsInt() {
        return ((Number) as(Number.class)).intValue();
    }

    public double getAsDouble() {
        return ((Number) as(Number.class)).doubleValue();
    }

    public boolean getAsBool() {
        return (Boolean) as(Boolean.class);
    }

    private Object as(Class<?> type) {
        // A mismatched type throws IllegalStateException in this stub, where AIR throws
        // FRETypeMismatchException.
        if (!type.isInstance(value)) {
            throw new IllegalStateException("type mismatch: " + value + " is not " + type.getSimpleName());
        }
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
