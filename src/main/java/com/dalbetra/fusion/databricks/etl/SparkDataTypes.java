/*
 * Converts a partition's raw string value into the Java object for its SQL type name. toTypedValue
 * finds the DataType whose sql() name matches, or the shared decimal key, then applies that type's
 * parse function from a fixed map.
 */
package com.dalbetra.fusion.databricks.etl;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.spark.sql.catalyst.util.IntervalUtils;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.DecimalType;

import scala.Tuple2;

/**
 * Spark by default can decode here basic types such as: Bool, Byte, Float, int, long, Short, String,
 * time and decimals. The list doesn't contain Char type. This may have impact on jobs using
 * char/varchar.
 */
final class SparkDataTypes {

    //`DecimalType.SYSTEM_DEFAULT()` returns Decimal(38,18); it serves as the single key for every decimal type.
    private static final DataType decimalMarkerType = DecimalType.SYSTEM_DEFAULT();
    /**
     * Lookups rely on DataType equality, so only the listed types match; NullType turns any input
     * into null.
     */
    private static final Map<DataType, Function<String, Object>> typeConversions = mapOf(
            entry(DataTypes.BooleanType, Boolean::valueOf),
            entry(DataTypes.ByteType, Byte::valueOf),
            entry(DataTypes.DoubleType, Double::valueOf),
            entry(DataTypes.FloatType, Float::valueOf),
            entry(DataTypes.IntegerType, Integer::valueOf),
            entry(DataTypes.LongType, Long::valueOf),
            entry(DataTypes.NullType, in -> null),
            entry(DataTypes.ShortType, Short::valueOf),
            entry(DataTypes.StringType, in -> in),

            entry(DataTypes.DateType, Date::valueOf),
            entry(DataTypes.TimestampType, Timestamp::valueOf),
            entry(DataTypes.CalendarIntervalType, IntervalUtils::fromIntervalString),

            entry(decimalMarkerType, BigDecimal::new)
    );

    private SparkDataTypes() {
    }

    static Object toTypedValue(String sqlDataType, String rawValue) {
        DataType dataType = findDataType(sqlDataType);
        return toTypedValue(dataType, rawValue);
    }

    private static DataType findDataType(String sqlDataType) {
        // Any type name containing "decimal", such as "decimal(10,2)", maps to the marker, so the
        // value is parsed by new BigDecimal without the declared precision or scale.
        if (sqlDataType.toLowerCase().contains("decimal")) {
            return decimalMarkerType;
        }
        // Other names are matched case-insensitively against sql(), for example "int" to
        // IntegerType (INT) and "bigint" to LongType (BIGINT), and no match throws
        // IllegalStateException. Parse errors such as NumberFormatException reach the caller.
        return typeConversions.keySet().stream()
                .filter(dataType -> dataType.sql().equalsIgnoreCase(sqlDataType))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Unsupported type: " + sqlDataType));
    }

    private static Object toTypedValue(DataType dataType, String rawValue) {
        return typeConversions.getOrDefault(dataType, in -> {
            throw new IllegalStateException("Can't convert " + in);
        }).apply(rawValue);
    }

    /**
     * Collectors.toMap throws IllegalStateException on a duplicate key, so each DataType may be
     * listed only once.
     */
    @SafeVarargs
    private static <K, V> Map<K, V> mapOf(Tuple2<K, V>... entries) {
        return Arrays.stream(entries)
                .collect(Collectors.toMap(Tuple2::_1, Tuple2::_2));
    }

    private static <K, V> Tuple2<K, V> entry(K key, V value) {
        return Tuple2.apply(key, value);
    }

}
