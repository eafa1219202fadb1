/*
 * Holds one partition's type, column name and value, parsed by decode from "(type;name;value)"
 * text. Equality and hashing cover all three fields.
 */
package com.dalbetra.fusion.databricks.etl;

import java.util.Objects;

import static com.dalbetra.fusion.databricks.etl.ParametersEncoding.decodeTwice;

public final class Partition {

    private final String type;
    private final String name;
    private final String rawValue;

    private Partition(String type, String name, String rawValue) {
        this.type = type;
        this.name = name;
        this.rawValue = rawValue;
    }

    /**
     * Keeps the value as given, without the decoding that decode applies.
     */
    public static Partition fromUrl(String type, String name, String value) {
        return new Partition(type, name, value);
    }

    /**
     * Drops the first and last characters and splits at most twice on ';', so the value may itself
     * contain ';'. Fewer than two separators throws ArrayIndexOutOfBoundsException. For
     * "(int;year;2020)" the type is "int", the name is "year" and the value is decodeTwice applied
     * to "2020".
     */
    public static Partition decode(String encoded) {
        final String[] components = encoded.substring(1, encoded.length() - 1)
                .split(";", 3);
        return new Partition(components[0],components[1], decodeTwice(components[2]));
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getRawValue() {
        return rawValue;
    }

    /**
     * Writes the stored value without encoding it again.
     */
    public String encode() {
        return '(' + type + ';' + name + ';' + rawValue + ')';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Partition partition = (Partition) o;
        return Objects.equals(type, partition.type) &&
                Objects.equals(name, partition.name) &&
                Objects.equals(rawValue, partition.rawValue);
    }

    @Override
    public String toString() {
        return "Partition{" +
                "type=" + type +
                ", name=" + name +
                ", rawValue='" + rawValue + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, rawValue);
    }

}
