// Replacement for the sibling tax module's decimal arithmetic on loosely typed values (null counts as zero).
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BigDecimalUtil {

    /** Null or blank gives zero; numbers and numeric text are converted. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal addObjects(Object... values) {
        BigDecimal sum = BigDecimal.ZERO;
        if (values != null) {
            for (Object value : values) {
                sum = sum.add(toBigDecimal(value));
            }
        }
        return sum;
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    public static BigDecimal multiplyObject(Object a, Object b, int scale) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.HALF_UP);
    }

    /** roundingMode is a BigDecimal.ROUND_* number (4 = half up). */
    public static BigDecimal multiplyObject(Object a, Object b, int scale, int roundingMode) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.valueOf(roundingMode));
    }

    /** Rounded half up; null when the divisor is zero. */
    public static BigDecimal divideObject(Object a, Object b, int scale) {
        BigDecimal divisor = toBigDecimal(b);
        if (divisor.signum() == 0) {
            return null;
        }
        return toBigDecimal(a).divide(divisor, scale, RoundingMode.HALF_UP);
    }

    /** The value as it is (the stored decimal fields have no length limit here). */
    public static BigDecimal checkLength(BigDecimal value) {
        return value;
    }

    /** The sum of one decimal field over the rows; zero for a null or empty list. */
    public static BigDecimal sumDynamicObjectAmount(List<DynamicObject> rows, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        if (rows != null) {
            for (DynamicObject row : rows) {
                sum = sum.add(toBigDecimal(row.get(field)));
            }
        }
        return sum;
    }
}
